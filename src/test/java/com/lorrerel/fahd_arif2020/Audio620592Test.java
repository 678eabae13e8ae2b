package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620592Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming())
            + " toast=" + app.lastToast());
        System.out.println(app.screen());
    }

    static void f(AppHost app, String w) {
        Audio620592 a = (Audio620592) app.activity();
        System.out.println("F " + w + " pending=" + (a.pendingInfoItem == null ? null : a.pendingInfoItem.title) + " task=" + a.infoTask + " showing=" + a.showingTrackInfo + " title=" + a.infoTitle + " dlg=" + app.openDialog() + " toast=" + app.lastToast());
    }
    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.open(Audio620592.class).waitSeconds(1);
        app.longPressRow(0, "Track info");
        f(app, "lp0");
        app.waitSeconds(2);
        f(app, "lp0+2");
        dump(app, "info asset");
        app.dialogButton("OK");
        f(app, "ok");
        app.longPressRow(1, "Track info");
        f(app, "lp1");
        app.waitSeconds(2);
        f(app, "lp1+2");
        dump(app, "info url");
        app.dialogButton("OK");
        app.longPressRow(2, "Track info");
        f(app, "lp2");
        app.waitSeconds(2);
        f(app, "lp2+2");
        dump(app, "info stream");
    }
}
