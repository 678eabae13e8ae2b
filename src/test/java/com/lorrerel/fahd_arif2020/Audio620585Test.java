package com.lorrerel.fahd_arif2020;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620585Test {
    static void dump(AppHost app, String what) {
        AudioService svc = app.service(AudioService.class);
        System.out.println("### " + what + " svc=" + (svc == null ? null : svc.getState() + " item=" + (svc.getCurrentItem() == null ? null : svc.getCurrentItem().uri) + " pos=" + svc.getPosition() + "/" + svc.getDuration() + " streaming=" + svc.isStreaming())
            + " toast=" + app.lastToast() + " env=" + android.os.Environment.getExternalStorageState());
        System.out.println(app.screen());
    }

    @Test
    public void explore() throws Exception {
        AppHost app = AppHost.open(Audio620585.class).waitSeconds(3);
        System.out.println(app.contextMenu(1));
        app.longPressRow(0, "Track info").waitSeconds(2);
        dump(app, "info asset");
        app.dialogButton("OK");
        app.longPressRow(1, "Track info").waitSeconds(2);
        dump(app, "info url");
        app.dialogButton("OK");
        app.longPressRow(1, "Share");
        dump(app, "share");
        app.longPressRow(0, "Set as alarm sound");
        dump(app, "alarm");
        app.dialogButton("OK");
        dump(app, "alarm ok");
        app.dialogButton("Allow");
        dump(app, "settings allow");
        app.dialogButton("Allow").waitSeconds(2);
        dump(app, "perm allow");
        System.out.println("alarm=" + android.media.RingtoneManager.getActualDefaultRingtoneUri(app.activity(), android.media.RingtoneManager.TYPE_ALARM));
        app.longPressRow(2, "Set as ringtone");
        dump(app, "ringtone stream");
        app.menu("Shuffle"); app.menu("On");
        dump(app, "shuffle on menu");
        app.click("indicator_repeat");
        dump(app, "repeat btn");
        app.rotate();
        dump(app, "rotated");
    }
}
