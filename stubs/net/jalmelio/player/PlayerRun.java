package net.jalmelio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/** Stand-in for Android starting the player: under Robolectric, with the
 *  Radio's access points in the air, it starts the real PlayerService and
 *  sends it the requests of -Drequests ("action [ssid [password]]", separated
 *  by ';'), printing every line the player notes and every activity it
 *  starts.  No test: run it with mvn -q test -Dtest=PlayerRun.*/
@RunWith(RobolectricTestRunner.class)
public class PlayerRun {

    /** Puts the README's access points in the air. */
    static void air(Context c) {
        Radio radio = Shadow.extract(c.getSystemService(Context.WIFI_SERVICE));
        radio.put("Cafe", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", -70, 2437, "espresso42");
        radio.put("Cafe", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", -52, 5180, "espresso42");
        radio.put("Library", "[ESS]", -60, 2412, null);
        radio.put("Home", "[RSN-SAE-CCMP][ESS]", -65, 5745, "homesweethome");
        radio.put("Campus", "[RSN-EAP-CCMP][ESS]", -80, 5955, null);
        radio.put("", "[WPA2-PSK-CCMP][ESS]", -40, 2462, "unseen99");
    }

    /** Starts the request and idles the main looper until it is done. */
    static void send(PlayerService player, String action, String ssid, String password) throws Exception {
        Intent i = new Intent(action).putExtra("ssid", ssid).putExtra("password", password);
        player.onStartCommand(i, 0, 1);
        Future<?> done = player.jobs.submit(() -> { });
        while (!done.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        air(app);
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        String requests = System.getProperty("requests",
                "status;scan;connect Cafe espresso42;status;forget Cafe;settings");
        int seen = 0;
        for (String request : requests.split(";")) {
            String[] w = request.trim().split("\\s+", 3);
            System.out.println("> " + request.trim());
            send(player, w[0], w.length > 1 ? w[1] : null, w.length > 2 ? w[2] : null);
            List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("player");
            for (; seen < lines.size(); seen++) System.out.println(lines.get(seen).msg);
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started);
        }
    }
}
