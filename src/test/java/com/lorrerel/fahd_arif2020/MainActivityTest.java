/*
 * Checks, under Robolectric, that the launcher lists every entry of MainActivity.SCREENS with its
 * TITLES string and has no Up arrow, that a tapped row opens that screen class, and that Up from a
 * screen brings the launcher back.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads the Up flag from the support action bar's display option bits; the cast assumes the
     * shown activity is an AppCompatActivity with a bar.
     */
    private static boolean showsUp(AppHost app) {
        ActionBar bar = ((AppCompatActivity) app.activity()).getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        AppHost app = AppHost.launch();
        assertTrue(app.activity() instanceof MainActivity);
        assertFalse("the root has no Up arrow", showsUp(app));
        // Each row must read "row i: " then its title, with the whole screen dump as the failure
        // message.
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertTrue(app.screen(), app.screen().contains("row " + i + ": "
                    + app.activity().getString(MainActivity.TITLES[i])));
        }
        int last = MainActivity.SCREENS.length - 1;
        app.tapRow(last);
        assertEquals(MainActivity.SCREENS[last], app.activity().getClass());
    }

    @Test
    public void upReturnsFromAScreenToTheLauncher() {
        AppHost app = AppHost.launch().tapRow(0);
        assertTrue("the screen's parent is reachable", showsUp(app));
        app.click("home");
        assertTrue(app.activity() instanceof MainActivity);
        assertFalse(app.screen().contains(MainActivity.SCREENS[0].getSimpleName()));
    }
}
