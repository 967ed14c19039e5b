package net.jalmelio.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Scanning, joining and forgetting Wi-Fi networks on the tablet's radio.*/
final class WifiControl {

    private final Context ctx;
    private final WifiManager wm;

    WifiControl(Context c) {
        // The application context lets the receiver and the settings activity outlive whichever
        // caller built this object.
        ctx = c.getApplicationContext();
        wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    }

    boolean present() { return wm != null; }

    /** The permissions Android wants before it will hand over a scan: from
     *  Android 13 NEARBY_WIFI_DEVICES as well as the location permission, on
     *  older versions the location permission alone.*/
    static String[] needed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.NEARBY_WIFI_DEVICES};
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /** A fresh look at the airwaves.

     *  If {@link android.net.wifi.WifiManager#startScan()} accepts the request,
     *  the player waits for the broadcast the platform sends when new results
     *  are in.  If the scan is refused there is no wait, and the answer is the
     *  list the platform already has.  The wait is bounded to eight seconds.*/
    JSONArray scan() throws Exception {
        if (wm == null) throw new Exception("no Wi-Fi on this device");
        if (!wm.isWifiEnabled()) throw new Exception("Wi-Fi is switched off");
        final Object lock = new Object();
        // A one-element array because the receiver can only capture effectively final variables.
        // The flag is set under the lock, so a spurious wakeup does not end the wait early.
        final boolean[] fresh = {false};
        BroadcastReceiver got = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                synchronized (lock) { fresh[0] = true; lock.notifyAll(); }
            }
        };
        // Registered before startScan, so a results broadcast that arrives quickly is not missed.
        ctx.registerReceiver(got, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        try {
            if (wm.startScan()) {
                synchronized (lock) {
                    long deadline = System.currentTimeMillis() + 8000;
                    // Re-checks the deadline on every wakeup. The 50 ms floor keeps wait(0), which
                    // waits forever, from ever being called. With 3 ms left it waits 50 ms, so the
                    // whole wait can overrun eight seconds by up to 50 ms.
                    while (!fresh[0] && System.currentTimeMillis() < deadline)
                        lock.wait(Math.max(50, deadline - System.currentTimeMillis()));
                }
            }
        } finally {
            // Always unregistered, even when the wait throws. A failure to unregister is swallowed
            // so it cannot replace the real outcome.
            try { ctx.unregisterReceiver(got); } catch (RuntimeException ignored) { }
        }
        List<ScanResult> results;
        try { results = wm.getScanResults(); }
        catch (SecurityException e) { throw new Exception("Android will not show the networks: " + e.getMessage()); }

        String joined = current();
        List<String> saved = remembered();
        // One name can be broadcast by several access points at once — a mesh, a
        // router split into 2.4 and 5 GHz — so keep the strongest, which is the
        // one worth offering.
        Map<String, ScanResult> loudest = new HashMap<>();
        for (ScanResult r : results) {
            String name = ssidOf(r);
            // Hidden networks report no name and cannot be offered, so they are dropped.
            if (name.isEmpty()) continue;
            ScanResult seen = loudest.get(name);
            // Level is in dBm, so less negative is stronger: -45 beats -70. On a tie the first one
            // seen stays.
            if (seen == null || r.level > seen.level) loudest.put(name, r);
        }
        List<ScanResult> best = new ArrayList<>(loudest.values());
        best.sort((a, b) -> Integer.compare(b.level, a.level));

        JSONArray out = new JSONArray();
        for (ScanResult r : best) {
            String name = ssidOf(r);
            JSONObject n = new JSONObject();
            n.put("ssid", name);
            n.put("signal", percent(r.level));
            n.put("security", security(r.capabilities));
            // Frequency is in MHz. For example, 2437 gives 2.4GHz, 5180 gives 5GHz and 5955 gives
            // 6GHz.
            n.put("band", r.frequency >= 5925 ? "6GHz"
                        : r.frequency >= 4900 ? "5GHz" : "2.4GHz");
            n.put("active", name.equals(joined));
            n.put("known", saved.contains(name));
            out.put(n);
        }
        return out;
    }

    private static String ssidOf(ScanResult r) {
        String s = r.SSID;
        return s == null ? "" : s.trim();
    }

    static String security(String caps) {
        if (caps == null) caps = "";
        // Order matters. Enterprise, WPA3 and enhanced-open (OWE) capability strings also carry
        // RSN, and "WPA2" contains "WPA", so each broader match comes after the narrower one.
        if (caps.contains("EAP")) return "802.1X";
        if (caps.contains("SAE")) return "WPA3";
        if (caps.contains("OWE")) return "OWE";
        if (caps.contains("WPA2") || caps.contains("RSN")) return "WPA2";
        if (caps.contains("WPA")) return "WPA";
        if (caps.contains("WEP")) return "WEP";
        return "open";
    }

    /** 0..100 for a signal.  On API 30+ the platform's own calculation scaled
     *  by the platform's own top level; below that a 101-level calculation;
     *  a rough estimate from the RSSI if either throws. */
    private int percent(int rssi) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int max = wm.getMaxSignalLevel();
                // For example, a top level of 4 and a level of 3 gives 75. A top level of 0
                // returns 0 rather than dividing by zero.
                return max > 0
                        ? Math.round(100f * wm.calculateSignalLevel(rssi) / max) : 0;
            }
            return WifiManager.calculateSignalLevel(rssi, 101);
        } catch (RuntimeException e) {
            // Maps -100 dBm to 0 and -50 dBm to 100, so -75 dBm gives 50.
            return Math.max(0, Math.min(100, (rssi + 100) * 2));
        }
    }

    String current() {
        try {
            WifiInfo i = wm == null ? null : wm.getConnectionInfo();
            return unquote(i == null ? null : i.getSSID());
        } catch (RuntimeException e) { return ""; }
    }

    /** 0..100, or 0 when no network is joined. */
    int signal() {
        try {
            WifiInfo i = wm == null ? null : wm.getConnectionInfo();
            // An empty or placeholder SSID means nothing is joined, so no RSSI is reported.
            if (i == null || unquote(i.getSSID()).isEmpty()) return 0;
            return percent(i.getRssi());
        } catch (RuntimeException e) { return 0; }
    }

    /** Every network this tablet remembers, by name; ones without a name are
     *  left out, and each name appears once. */
    List<String> remembered() {
        List<String> out = new ArrayList<>();
        try {
            List<WifiConfiguration> configs = wm == null ? null : wm.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration c : configs) {
                    String s = unquote(c.SSID);
                    if (!s.isEmpty() && !out.contains(s)) out.add(s);
                }
            }
        } catch (RuntimeException ignored) { }
        return out;
    }

    /** Android hands SSIDs quoted ({@code "Cafe"}) and substitutes a named
     *  placeholder for one it will not reveal.  Neither is worth showing a
     *  guest, and the placeholder is worse than nothing: it looks like a
     *  network and joins like one.*/
    static String unquote(String ssid) {
        if (ssid == null) return "";
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
        // Quotes are stripped only when both ends have one; a lone quote character is kept.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid.trim();
    }

    /** Holds until the network is joined, or until 30 seconds have passed
     *  without it being joined. */
    void connect(String ssid, String password) throws Exception {
        if (wm == null) throw new Exception("no Wi-Fi on this device");
        if (!wm.isWifiEnabled() && !wm.setWifiEnabled(true))
            throw new Exception("Wi-Fi is switched off");

        // Find the network rather than guess how it is secured: the wrong
        // guess here is not an error but a silent failure to join, which is
        // much later and much harder to explain.
        String caps = "";
        try {
            // If the network is not in the last scan, caps stays empty and security() reports it
            // as open.
            for (ScanResult r : wm.getScanResults())
                if (ssidOf(r).equals(ssid)) { caps = r.capabilities; break; }
        } catch (RuntimeException ignored) { }
        String sec = security(caps);
        if (sec.equals("802.1X"))
            throw new Exception("\"" + ssid + "\" wants a login (802.1X), which this player cannot give");

        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = "\"" + ssid + "\"";
        if (password != null && !password.isEmpty()) {
            // A WPA passphrase is 8 to 63 characters; anything outside that cannot be a valid key.
            if (password.length() < 8 || password.length() > 63)
                throw new Exception("a Wi-Fi password is 8 to 63 characters");
            // SAE key management exists only from API 29. Below that a WPA3 network is tried as
            // WPA_PSK.
            if (sec.equals("WPA3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
            else
                cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // The quotes mark the key as a passphrase for the platform.
            cfg.preSharedKey = "\"" + password + "\"";
        } else if (sec.equals("open") || sec.equals("OWE") || caps.isEmpty()) {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            throw new Exception("\"" + ssid + "\" needs a password");
        }

        int id = -1;
        // An already remembered network keeps its id and is updated in place. If the update fails
        // it returns -1, and the network falls through to being added.
        for (WifiConfiguration have : configured())
            if (unquote(have.SSID).equals(ssid)) {
                cfg.networkId = have.networkId;
                id = wm.updateNetwork(cfg);
                break;
            }

        // A network that is not remembered yet, or could not be updated, is added anew.
        boolean added = false;
        if (id < 0) {
            // Clears the id copied from the remembered entry so addNetwork creates a new one.
            cfg.networkId = -1;
            id = wm.addNetwork(cfg);
            added = true;
        }
        if (id < 0)
            throw new Exception("Android refused the network (not the device owner?)");

        // disableOthers: this is what the button means; without it the strongest
        // remembered network wins and the guest un-joins what they just asked for.
        if (!wm.enableNetwork(id, true) || !wm.reconnect()) {
            // Only a network this call added is removed; one the tablet already remembered is left
            // as it was.
            if (added) wm.removeNetwork(id);
            throw new Exception("Android would not switch to \"" + ssid + "\"");
        }

        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            WifiInfo now = wm.getConnectionInfo();
            if (now == null) continue;
            // Matches by id as well, since the platform may report the name as the unknown
            // placeholder.
            boolean it = unquote(now.getSSID()).equals(ssid) || now.getNetworkId() == id;
            if (!it) continue;
            // COMPLETED means authenticated; a nonzero IP address means the network is actually
            // usable.
            if (now.getSupplicantState() == SupplicantState.COMPLETED
                    && now.getIpAddress() != 0) { PlayerService.note("wifi: joined \"" + ssid + "\""); return; }
        }
        // Remove the network this call added, so a failed join leaves nothing
        // behind, and go back to whatever the tablet would join on its own.
        if (added) wm.removeNetwork(id);
        wm.reconnect();
        throw new Exception("could not join \"" + ssid + "\" — wrong password, or out of range");
    }

    private List<WifiConfiguration> configured() {
        try {
            List<WifiConfiguration> l = wm.getConfiguredNetworks();
            return l == null ? new ArrayList<>() : l;
        } catch (RuntimeException e) { return new ArrayList<>(); }
    }

    void forget(String ssid) throws Exception {
        if (wm == null) throw new Exception("no Wi-Fi on this device");
        int count = 0;
        for (WifiConfiguration c : configured()) {
            // Several entries can share a name, and each is removed. Only removals the platform
            // accepts are counted.
            if (unquote(c.SSID).equals(ssid) && wm.removeNetwork(c.networkId)) count++;
        }
        if (count == 0)
            throw new Exception("\"" + ssid + "\" is not a network this tablet remembers");
        PlayerService.note("wifi: forgot \"" + ssid + "\"");
    }

    /** Hand the guest a proper settings screen rather than rebuild one.

     *  <p>From Android 10 this is the system's own Wi-Fi panel, which already
     *  has the password dialogs and the enterprise logins; below that it is
     *  the Wi-Fi settings screen.</p> */
    void settings() throws Exception {
        Intent i = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        // Needed because the start comes from an application context, not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
