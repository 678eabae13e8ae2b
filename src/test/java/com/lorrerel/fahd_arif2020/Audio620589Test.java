package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620589Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming()));
        System.out.println(app.screen());
    }

    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.open(Audio620589.class).waitSeconds(1);
        android.content.IntentFilter f = new android.content.IntentFilter();
        for (String a : new String[]{"STATE_CHANGED","ERROR","NOW_PLAYING_TEXT_CHANGED","TRACK_CHANGED"}) f.addAction("com.lorrerel.fahd_arif2020.broadcast." + a);
        f.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app.activity()).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, android.content.Intent i) { System.out.println("BC " + i.getAction() + " " + i.getExtras()); }
        }, f);
        Audio620589 a = (Audio620589) app.activity();
        app.longPressRow(0, "Track info");
        System.out.println("after press: dlg=" + app.openDialog() + " task=" + a.metadataTask + " item=" + a.pendingTrackInfoItem + " showing=" + a.showingTrackInfo);
        app.waitSeconds(2);
        System.out.println("after wait: dlg=" + app.openDialog() + " task=" + a.metadataTask + " item=" + a.pendingTrackInfoItem + " showing=" + a.showingTrackInfo + " title=" + a.trackInfoTitle);
        app.dialogButton("OK");
        System.out.println("after ok: dlg=" + app.openDialog() + " showing=" + a.showingTrackInfo);
        app.longPressRow(1, "Track info");
        System.out.println("after press1: dlg=" + app.openDialog() + " task=" + a.metadataTask + " item=" + a.pendingTrackInfoItem + " showing=" + a.showingTrackInfo);
        app.waitSeconds(3);
        System.out.println("after wait1: dlg=" + app.openDialog() + " task=" + a.metadataTask + " item=" + a.pendingTrackInfoItem + " showing=" + a.showingTrackInfo + " title=" + a.trackInfoTitle);
        java.lang.reflect.Field f2 = Audio620589.class.getDeclaredField("trackInfoView"); f2.setAccessible(true);
        android.view.View tiv = (android.view.View) f2.get(a);
        android.widget.TextView t1 = tiv.findViewById(R.id.title_text);
        android.widget.TextView t2 = app.openDialog().findViewById(R.id.title_text);
        System.out.println("tiv text=" + t1.getText() + " dlg text=" + t2.getText() + " same=" + (t1 == t2));
        dump(app, "url info");
        app.rotate();
        System.out.println("rotated same=" + (a == app.activity()) + " shown=" + app.activity().getWindow().getDecorView().isShown());
        dump(app, "rotated");
    }
}
