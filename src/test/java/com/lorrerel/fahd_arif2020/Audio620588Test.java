package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620588Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming())
            + " toast=" + app.lastToast() + " status=" + Audio620588_PlaylistManager.readStatus(app.activity()));
        System.out.println(app.screen());
        try {
            java.lang.reflect.Field f = Audio620588.class.getDeclaredField("playlist");
            f.setAccessible(true);
            if (!(app.activity() instanceof Audio620588)) return;
            Playlist p = (Playlist) f.get(app.activity());
            System.out.println("screen list " + desc(p) + " svc list " + (svc == null ? null : desc(svc.getPlaylist())) + " same=" + (svc != null && p == svc.getPlaylist()));
            System.out.println("dialog " + app.openDialog());
        } catch (Exception e) { throw new RuntimeException(e); }
    }
    static String desc(Playlist p) {
        if (p == null) return "null";
        StringBuilder b = new StringBuilder("@" + System.identityHashCode(p) + "[" + p.getCurrentIndex() + "]");
        for (int i = 0; i < p.size(); i++) b.append(" ").append(p.getItem(i).title);
        return b.toString();
    }

    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3);
        Audio620588 a = (Audio620588) app.activity();
        app.longPressRow(2, "Track info");
        System.out.println("after press: pending=" + a.pendingItem + " task=" + a.pendingTask + " showing=" + a.showingTrackInfo + " dlg=" + app.openDialog());
        app.waitSeconds(2);
        System.out.println("after 2s: pending=" + a.pendingItem + " task=" + a.pendingTask + " showing=" + a.showingTrackInfo + " title=" + a.trackTitle + " dlg=" + app.openDialog());
        app.dialogButton("OK");
        System.out.println("after ok: showing=" + a.showingTrackInfo + " dlg=" + app.openDialog());
        app.longPressRow(0, "Track info");
        System.out.println("after press: pending=" + a.pendingItem + " task=" + a.pendingTask + " showing=" + a.showingTrackInfo + " dlg=" + app.openDialog());
        app.waitSeconds(2);
        System.out.println("after 2s: pending=" + a.pendingItem + " task=" + a.pendingTask + " showing=" + a.showingTrackInfo + " title=" + a.trackTitle + " artist=" + a.trackArtist + " dlg=" + app.openDialog());
        System.out.println(app.screen());
    }
}
