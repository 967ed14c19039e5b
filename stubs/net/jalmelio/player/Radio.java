package net.jalmelio.player;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Stand-in radio: a Robolectric shadow of WifiManager, not a Wi-Fi device.
 *  Robolectric's own ShadowWifiManager is the host's Wi-Fi; this adds only
 *  what the player calls and that shadow lacks: a signal level scale, and a
 *  join that completes only when the key fits the access point's, or the
 *  access point is open; ids that are never given twice; and leaving the
 *  joined network when it is removed.  put() sets the access points in the
 *  air, with their keys.*/
@Implements(WifiManager.class)
public class Radio extends ShadowWifiManager {

    /** Levels 0 to TOP, from -100 dBm up to -55 dBm. */
    static final int TOP = 4;

    private final List<ScanResult> air = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private int nextId;

    /** One access point in the air; a null key is an open one. */
    public void put(String ssid, String caps, int level, int frequency, String key) {
        ScanResult ap = ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + (10 + air.size()), caps, level, frequency);
        air.add(ap);
        keys.put(ssid, key);
        setScanResults(new ArrayList<>(air));
    }

    @Implementation
    protected int getMaxSignalLevel() { return TOP; }

    @Implementation
    protected int calculateSignalLevel(int rssi) {
        return Math.max(0, Math.min(TOP, (rssi + 100) * TOP / 45));
    }

    @Implementation
    protected int addNetwork(WifiConfiguration cfg) {
        cfg.networkId = nextId++;
        return updateNetwork(cfg);
    }

    @Implementation
    protected boolean removeNetwork(int id) {
        if (getConnectionInfo().getNetworkId() == id) setConnectionInfo(ShadowWifiInfo.newInstance());
        return super.removeNetwork(id);
    }

    /** Joins the last enabled network, if the key fits; otherwise nothing is joined. */
    @Implementation
    protected boolean reconnect() {
        Pair<Integer, Boolean> last = getLastEnabledNetwork();
        WifiConfiguration cfg = last == null ? null : getWifiConfiguration(last.first);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(info);
        String ssid = cfg == null ? "" : WifiControl.unquote(cfg.SSID);
        ScanResult ap = null;
        for (ScanResult r : air)
            if (r.SSID.equals(ssid) && (ap == null || r.level > ap.level)) ap = r;
        String key = keys.get(ssid);
        if (cfg != null && ap != null && (key == null || ("\"" + key + "\"").equals(cfg.preSharedKey))) {
            shadow.setSSID(ssid);
            shadow.setNetworkId(cfg.networkId);
            shadow.setRssi(ap.level);
            shadow.setFrequency(ap.frequency);
            shadow.setSupplicantState(SupplicantState.COMPLETED);
            shadow.setInetAddress(InetAddress.getLoopbackAddress());
        }
        setConnectionInfo(info);
        return cfg != null;
    }
}
