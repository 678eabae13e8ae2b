package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620590Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming())
            + " toast=" + app.lastToast() + " status=" + Audio620590_PlaylistManager.readStatus(app.activity()));
        System.out.println(app.screen());
    }

    static void dbg(AppHost app, String w) {
        Audio620590 a = (Audio620590) app.activity();
        System.out.println("DBG " + w + " showing=" + a.showingTrackInfo + " title=" + a.trackInfoTitle + " artist=" + a.trackInfoArtist + " pending=" + a.pendingTrackInfoItem + " task=" + a.metadataTask + " dlg=" + app.openDialog() + " lastBad=" + a.lastBadHtml + " view=" + tv(a));
    }

    static String tv(Audio620590 a) {
        try { java.lang.reflect.Field f = Audio620590.class.getDeclaredField("trackInfoView"); f.setAccessible(true);
        android.view.View v = (android.view.View) f.get(a); if (v == null) return "noview";
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return System.identityHashCode(v) + ":" + ((android.widget.TextView) v.findViewById(R.id.title_text)).getText() + " dlgview=" + (d == null ? null : System.identityHashCode(d.findViewById(R.id.scrollview)) + "/" + System.identityHashCode(v.findViewById(R.id.scrollview)));
        } catch (Exception e) { return e.toString(); }
    }

    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        AudioService svc = app.service(AudioService.class);
        final java.util.List<String> log = new java.util.ArrayList<>();
        android.content.BroadcastReceiver r = new android.content.BroadcastReceiver() { public void onReceive(android.content.Context c, android.content.Intent i) { log.add(i.getAction() + " " + i.getExtras()); } };
        android.content.IntentFilter f = new android.content.IntentFilter("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED");
        f.addAction("com.lorrerel.fahd_arif2020.broadcast.ERROR"); f.addAction("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED"); f.addCategory("android.intent.category.DEFAULT");
        android.support.v4.content.LocalBroadcastManager.getInstance(app.activity()).registerReceiver(r, f);
        app.tapRow(2);
        for (String l : log) System.out.println("LOG " + l);
    }
}
