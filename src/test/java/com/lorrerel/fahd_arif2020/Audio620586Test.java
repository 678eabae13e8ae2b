package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620586Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming())
            + " toast=" + app.lastToast());
        System.out.println(app.screen());
    }

    static Object f(Object o, String name) throws Exception {
        java.lang.reflect.Field fl = o.getClass().getDeclaredField(name); fl.setAccessible(true); return fl.get(o);
    }
    static void dbg(AppHost app) throws Exception {
        AudioService svc = app.service(AudioService.class);
        Playlist p = (Playlist) f(app.activity(), "playlist");
        System.out.println("DBG playlist=" + System.identityHashCode(p) + " idx=" + p.getCurrentIndex() + " svcPl=" + (svc == null ? "nosvc" : "" + System.identityHashCode(svc.getPlaylist())) + " svcObj=" + System.identityHashCode(svc) + " audioService=" + System.identityHashCode(f(app.activity(), "audioService")) + " gti=" + f(app.activity(), "gettingTrackInfo") + " ext=" + android.os.Environment.getExternalStorageState());
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppHost app = AppHost.open(Audio620586.class).waitSeconds(1);
        app.longPressRow(0, "Track info");
        System.out.println("DLG0 " + app.openDialog() + " title=" + f(app.activity(), "trackInfoTitle") + " view=" + ((android.view.View) f(app.activity(), "trackInfoView")).findViewById(R.id.title_text) + " txt=" + ((android.widget.TextView)((android.view.View) f(app.activity(), "trackInfoView")).findViewById(R.id.title_text)).getText());
        dump(app, "info asset 0");
        app.waitSeconds(2);
        dump(app, "info asset");
        app.dialogButton("OK");
        dump(app, "after ok");
        System.out.println("DLG before " + app.openDialog());
        app.longPressRow(1, "Track info");
        dbg(app);
        System.out.println("DLG " + app.openDialog() + " title=" + f(app.activity(), "trackInfoTitle") + " showing=" + f(app.activity(), "showingTrackInfo") + " view=" + ((android.view.View) f(app.activity(), "trackInfoView")).findViewById(R.id.title_text) + " txt=" + ((android.widget.TextView)((android.view.View) f(app.activity(), "trackInfoView")).findViewById(R.id.title_text)).getText());
        dump(app, "info url 0");
        app.waitSeconds(3);
        dump(app, "info url");
        app.dialogButton("OK");
        app.longPressRow(2, "Track info");
        app.waitSeconds(3);
        dump(app, "info stream");
        System.out.println(app.contextMenu(1));
    }
}
