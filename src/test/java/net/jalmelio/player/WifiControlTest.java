/*
 * Checks WifiControl directly against the Radio shadow of WifiManager, using the same access
 * points as the player tests. The static helpers security and unquote are tested on literal
 * strings. The other tests call connect, forget, scan and signal, then inspect what the
 * WifiManager remembers and is joined to. Each test starts from a fresh air() call.
 */
package net.jalmelio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The rules the jobs rest on, on the Radio's air. */
@RunWith(RobolectricTestRunner.class)
public class WifiControlTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = app.getSystemService(WifiManager.class);
    private WifiControl wifi;

    @Before public void air() {
        PlayerRun.air(app);
        wifi = new WifiControl(app);
    }

    private String refusal(org.junit.function.ThrowingRunnable request) {
        return assertThrows(Exception.class, request).getMessage();
    }

    /**
     * Adds a network straight through WifiManager without WifiControl. Radio's addNetwork gives it
     * the next unused id, which is written back so tests can compare it later.
     */
    private WifiConfiguration remembered(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.networkId = wm.addNetwork(c);
        return c;
    }

    @Test public void securityTakesTheNarrowestMatchFirst() {
        // The string also carries WPA2 tags, yet 802.1X is expected, so the EAP match must be
        // tried before the WPA2 one.
        assertEquals("802.1X", WifiControl.security("[WPA2-EAP-CCMP][RSN-EAP-CCMP][ESS]"));
        assertEquals("WPA3", WifiControl.security("[RSN-SAE-CCMP][ESS]"));
        assertEquals("WPA2", WifiControl.security("[RSN-PSK-CCMP][ESS]"));
        assertEquals("WPA2", WifiControl.security("[WPA2-PSK-CCMP][ESS]"));
        assertEquals("WPA", WifiControl.security("[WPA-PSK-TKIP][ESS]"));
        assertEquals("WEP", WifiControl.security("[WEP][ESS]"));
        assertEquals("OWE", WifiControl.security("[RSN-OWE-CCMP][ESS]"));
        assertEquals("open", WifiControl.security("[ESS]"));
        assertEquals("open", WifiControl.security(null));
    }

    @Test public void unquoteStripsOnlyPairedQuotesAndHidesThePlaceholder() {
        assertEquals("Cafe", WifiControl.unquote("\"Cafe\""));
        assertEquals("\"Cafe", WifiControl.unquote("\"Cafe"));
        assertEquals("\"", WifiControl.unquote("\""));
        // The platform's placeholder for an unknown SSID reads as no network, the same as null.
        assertEquals("", WifiControl.unquote(WifiManager.UNKNOWN_SSID));
        assertEquals("", WifiControl.unquote(null));
    }

    @Test public void refusedScanAnswersAtOnceMarkingJoinedAndRemembered() throws Exception {
        wifi.connect("Cafe", "espresso42");
        remembered("Home");
        ((Radio) Shadow.extract(wm)).setStartScanSucceeds(false);
        long start = System.currentTimeMillis();
        JSONArray list = wifi.scan();
        // A refused scan must not wait for a scan broadcast; it has to answer within four seconds
        // from the results already in the air.
        assertTrue(System.currentTimeMillis() - start < 4000);
        // Cafe comes first at 100%, from its 5 GHz entry at -52 dBm (level 4 of 4), and is both
        // joined and remembered. Library follows unremembered, then Home, which is remembered but
        // not joined.
        assertEquals("{\"ssid\":\"Cafe\",\"signal\":100,\"security\":\"WPA2\",\"band\":\"5GHz\",\"active\":true,\"known\":true}",
                list.getJSONObject(0).toString());
        assertEquals(false, list.getJSONObject(1).getBoolean("known"));
        assertEquals(true, list.getJSONObject(2).getBoolean("known"));
        assertEquals(false, list.getJSONObject(2).getBoolean("active"));
    }

    @Test public void scanWithWifiOffIsRefused() {
        wm.setWifiEnabled(false);
        assertEquals("Wi-Fi is switched off", refusal(wifi::scan));
    }

    @Test public void connectRefusesMissingPasswordAndLoginsAddingNothing() {
        assertEquals("\"Cafe\" needs a password", refusal(() -> wifi.connect("Cafe", "")));
        assertEquals("\"Campus\" wants a login (802.1X), which this player cannot give",
                refusal(() -> wifi.connect("Campus", "password1")));
        assertTrue(wm.getConfiguredNetworks().isEmpty());
    }

    @Test public void connectTakesKeyManagementFromTheScan() throws Exception {
        wifi.connect("Library", null);
        wifi.connect("Home", "homesweethome");
        ((Radio) Shadow.extract(wm)).put("Harbour", "[RSN-OWE-CCMP][ESS]", -60, 2412, null);
        wifi.connect("Harbour", null);
        List<WifiConfiguration> have = wm.getConfiguredNetworks();
        assertTrue(have.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(have.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE));
        assertTrue(have.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test public void connectUpdatesARememberedNetworkInPlace() throws Exception {
        int id = remembered("Cafe").networkId;
        wifi.connect("Cafe", "espresso42");
        List<WifiConfiguration> have = wm.getConfiguredNetworks();
        assertEquals(1, have.size());
        // The unchanged id shows the existing entry was updated rather than a second one added.
        // The key is stored inside quotes.
        assertEquals(id, have.get(0).networkId);
        assertEquals("\"espresso42\"", have.get(0).preSharedKey);
    }

    @Test public void connectWithAWrongKeyLeavesNothingBehind() {
        assertEquals("could not join \"Cafe\" — wrong password, or out of range",
                refusal(() -> wifi.connect("Cafe", "latte1234")));
        assertTrue(wm.getConfiguredNetworks().isEmpty());
    }

    @Test public void forgetRemovesEveryEntryOfTheName() throws Exception {
        remembered("Cafe");
        remembered("Home");
        remembered("Cafe");
        wifi.forget("Cafe");
        // Both Cafe entries are removed even though they hold different ids; Home remains.
        assertEquals(List.of("Home"), wifi.remembered());
    }

    @Test public void signalIsZeroUnjoinedAndScaledByTheTopLevel() throws Exception {
        assertEquals(0, wifi.signal());
        wifi.connect("Library", null);
        // Library is at -60 dBm, which the Radio scale turns into (-60 + 100) * 4 / 45 = 3, and 3
        // of TOP 4 is 75%.
        assertEquals(75, wifi.signal());
    }
}
