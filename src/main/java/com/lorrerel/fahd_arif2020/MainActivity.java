/*
 * Shows a plain list of screen titles and starts the matching screen activity when an item is
 * tapped. The two parallel arrays map list positions to classes and title strings.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the playlist screens by their titles and opens the tapped one. */
public class MainActivity extends AndromoActivity {
    /** The screens, in the order they are listed, and their titles. */
    static final Class<?>[] SCREENS = {
            Audio620585.class,
            Audio620586.class,
            Audio620588.class,
            Audio620589.class,
            Audio620590.class,
            Audio620592.class,
    };
    /**
     * Indexed in step with SCREENS: onCreate sizes the list by SCREENS and reads TITLES[i], so
     * both arrays must keep the same length and order.
     */
    static final int[] TITLES = {
            R.string.Audio620585_activity_title,
            R.string.Audio620586_activity_title,
            R.string.Audio620588_activity_title,
            R.string.Audio620589_activity_title,
            R.string.Audio620590_activity_title,
            R.string.Audio620592_activity_title,
    };

    private ListView listView;

    /**
     * Builds the ListView field; listView is null until this runs, and onCreate uses it right
     * after super.onCreate.
     */
    @Override
    protected void setContentView() {
        listView = new ListView(this);
        setContentView(listView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes SCREENS directly, because the adapter lists the titles in the
                // same order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
