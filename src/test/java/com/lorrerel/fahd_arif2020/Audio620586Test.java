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

    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.launch().tapRow(1).waitSeconds(1);
        dump(app, "open");
        System.out.println(app.contextMenu(0));
        System.out.println(app.contextMenu(1));
        System.out.println(app.contextMenu(2));
        app.tapRow(0).waitSeconds(0.5);
        dump(app, "tap 0");
        app.longPressRow(0, "Track info").waitSeconds(2);
        dump(app, "info asset");
        app.dialogButton("OK");
        app.longPressRow(1, "Track info").waitSeconds(2);
        dump(app, "info url");
        app.dialogButton("OK");
        app.longPressRow(2, "Track info").waitSeconds(2);
        dump(app, "info stream");
        app.dialogButton("OK");
        app.tapRow(2).waitSeconds(1);
        dump(app, "stream");
        app.tapRow(1).waitSeconds(1);
        dump(app, "url");
        app.longPressRow(1, "Download").waitSeconds(3);
        dump(app, "download");
        System.out.println(app.contextMenu(1));
    }
}
