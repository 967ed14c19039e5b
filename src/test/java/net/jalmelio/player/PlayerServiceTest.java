/*
 * Drives the real PlayerService one intent per request through PlayerRun.send, then reads back the
 * last line the player logged under its tag, so each test checks a job's whole path from intent to
 * note. Requests within one test share the same service and whatever networks it has joined or
 * remembered.
 */
package net.jalmelio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each job, sent to the real service as an intent. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService player;

    @Before public void start() {
        PlayerRun.air(app);
        // Built after air(app), so the access points are already in place when onCreate makes its
        // WifiControl.
        player = Robolectric.buildService(PlayerService.class).create().get();
    }

    /** The last line the player noted for the request. */
    private String request(String action, String ssid, String password) throws Exception {
        PlayerRun.send(player, action, ssid, password);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("player");
        // Takes only the newest line, so a request that notes nothing would return an older one;
        // that is why the settings test calls send directly and reads the started activity
        // instead.
        return lines.get(lines.size() - 1).msg;
    }

    @Test public void status() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        request("connect", "Cafe", "espresso42");
        // Only fine location is granted, so the nearby Wi-Fi devices permission stays in the
        // missing list. Cafe is joined on its stronger entry at -52 dBm, where the Radio scale
        // gives (48 * 4) / 45 = 4 of 4, hence 100%.
        assertEquals("wifi: on \"Cafe\" at 100%, remembers [Cafe], still needs ["
                + Manifest.permission.NEARBY_WIFI_DEVICES + "]", request(null, null, null));
    }

    @Test public void scan() throws Exception {
        JSONArray list = new JSONArray(request("scan", null, null).substring("wifi: ".length()));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            seen.add(n.getString("ssid") + " " + n.getString("band") + " " + n.getString("security") + " " + n.getInt("signal"));
        }
        assertEquals(List.of("Cafe 5GHz WPA2 100", "Library 2.4GHz open 75", "Home 5GHz WPA3 75", "Campus 6GHz 802.1X 25"), seen);
    }

    @Test public void join() throws Exception {
        assertEquals("wifi: joined \"Cafe\"", request("connect", "Cafe", "espresso42"));
    }

    @Test public void forget() throws Exception {
        request("connect", "Library", null);
        assertEquals("wifi: forgot \"Library\"", request("forget", "Library", null));
        // The second forget fails, and the service's catch logs the exception message after the
        // same "wifi: " prefix.
        assertEquals("wifi: \"Library\" is not a network this tablet remembers", request("forget", "Library", null));
    }

    @Test public void settings() throws Exception {
        PlayerRun.send(player, "settings", null, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.Panel.ACTION_WIFI, started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
