package net.jalmelio.player;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The player's start: each intent is one request (scan, connect, forget,
 *  settings or status), carried out in the order it came on one background
 *  thread, since a scan waits for a broadcast on the main thread and a join
 *  may hold for 30 seconds.*/
public class PlayerService extends Service {

    final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private WifiControl wifi;

    /** One line of the player's log. */
    static void note(String line) { Log.i("player", line); }

    @Override public void onCreate() {
        super.onCreate();
        wifi = new WifiControl(this);
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        String action = i == null || i.getAction() == null ? "status" : i.getAction();
        String ssid = i == null ? null : i.getStringExtra("ssid");
        String password = i == null ? null : i.getStringExtra("password");
        jobs.execute(() -> {
            try { run(action, ssid, password); }
            catch (Exception e) { note("wifi: " + e.getMessage()); }
        });
        return START_NOT_STICKY;
    }

    private void run(String action, String ssid, String password) throws Exception {
        switch (action) {
            case "scan": note("wifi: " + wifi.scan()); break;
            case "connect": wifi.connect(ssid, password); break;
            case "forget": wifi.forget(ssid); break;
            case "settings": wifi.settings(); break;
            default: status();
        }
    }

    private void status() {
        if (!wifi.present()) { note("wifi: no Wi-Fi on this device"); return; }
        List<String> missing = new ArrayList<>();
        for (String p : WifiControl.needed())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        String on = wifi.current();
        note("wifi: " + (on.isEmpty() ? "on no network" : "on \"" + on + "\" at " + wifi.signal() + "%")
                + ", remembers " + wifi.remembered() + ", still needs " + missing);
    }
}
