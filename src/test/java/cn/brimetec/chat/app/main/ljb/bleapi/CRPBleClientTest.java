/*
 * Drives CRPBleClient under Robolectric with a shadowed Bluetooth adapter whose bonded device set
 * is what the scan reports and what connect accepts. setUp waits for startup threads and resets
 * BleRuntime and PluginManager statics by reflection, since they outlive a test; each test then
 * creates its own client. The tests cover plug-in loading progress, a scan that reports devices
 * one by one and then as a list, a connection that succeeds only for a bonded address, and the
 * conversion of a plug-in scan device through CRPScanDevice.from.
 */
package cn.brimetec.chat.app.main.ljb.bleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import cn.brimetec.chat.app.main.StartupThreads;
import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.bleapi.internal.BleRuntime;
import com.garrilor.bleapi.scan.bean.CRPScanDevice;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;
import com.garrilor.pluginsdk.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CRPBleClientTest {
    private static final String MAC_A = "11:22:33:44:55:66";
    private static final String MAC_B = "AA:BB:CC:DD:EE:01";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        StartupThreads.await();
        // The runtime and the plug-in manager keep their state in statics, which outlive a test.
        Object[][] runtime = {{"sInit", false}, {"sHandle", null}, {"sPluginClient", null},
                {"sLoading", false}, {"sLastError", null}, {"sProgress", -1}};
        // Each pair names a BleRuntime static and the value it goes back to; sProgress returns to
        // -1, for example, so a test cannot read the 100 left by an earlier load.
        for (Object[] f : runtime) {
            setStatic(BleRuntime.class, (String) f[0], f[1]);
        }
        setStatic(PluginManager.class, "sInstance", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on in every test before any client is created.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void pluginBecomesReadyAfterCreate() throws Exception {
        CRPBleClient client = CRPBleClient.create(RuntimeEnvironment.getApplication());
        // Loading runs asynchronously: polls up to 200 times at 10 ms, about 2 seconds, until the
        // client is ready with progress 100, then asserts so that a timeout fails with the state
        // it saw.
        for (int i = 0; i < 200 && !(client.isReady() && client.getPluginProgress() == 100); i++) {
            Thread.sleep(10);
        }
        assertTrue(client.isReady());
        assertEquals(100, client.getPluginProgress());
        assertFalse(client.isPluginLoading());
        assertNull(client.getPluginError());
    }

    @Test
    public void scanReportsBondedDevicesThenTheList() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(MAC_A, "Watch A"), device(MAC_B, "Watch B"))));
        List<CRPScanDevice> seen = new ArrayList<>();
        List<List<CRPScanDevice>> done = new ArrayList<>();
        CRPBleClient client = CRPBleClient.create(RuntimeEnvironment.getApplication());
        // scanDevice must return true; the 3000 passed here matches the 3 seconds the main looper
        // is then advanced, which delivers the callbacks.
        assertTrue(client.scanDevice(new CRPScanCallback() {
            @Override
            public void onScanning(CRPScanDevice d) {
                seen.add(d);
            }

            @Override
            public void onScanComplete(List<CRPScanDevice> list) {
                done.add(list);
            }
        }, 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Map<String, String> names = new HashMap<>();
        for (CRPScanDevice d : seen) {
            names.put(d.getMac(), d.getName());
            // Every reported RSSI must lie strictly between -100 and 0.
            assertTrue(d.getRssi() < 0 && d.getRssi() > -100);
        }
        // Names collected by MAC show that each bonded device was reported under its own name.
        assertEquals(Map.of(MAC_A, "Watch A", MAC_B, "Watch B"), names);
        // onScanComplete fires exactly once, and its list holds the same MACs as the single
        // reports.
        assertEquals(1, done.size());
        Set<String> listed = new HashSet<>();
        for (CRPScanDevice d : done.get(0)) {
            listed.add(d.getMac());
        }
        assertEquals(names.keySet(), listed);
    }

    @Test
    public void onlyABondedWatchConnectsThenMeasuresAndCloses() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(MAC_A, "Watch A"))));
        CRPBleClient client = CRPBleClient.create(RuntimeEnvironment.getApplication());
        Map<String, Integer> got = new HashMap<>();

        // Well-formed but not bonded: out of reach.
        CRPBleDevice absent = client.getBleDevice("00:11:22:33:44:99");
        // In BluetoothProfile numbering, the device that is not bonded must go connecting (1) and
        // then disconnected (0), never connected (2).
        absent.connect().setConnectionStateListener(s -> hit(got, "absent state" + s));
        // idle runs the posted callbacks so the attempt has ended before isConnected is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(absent.isConnected());

        CRPBleDevice device = client.getBleDevice(MAC_A);
        assertEquals("Watch A", device.getName());
        CRPBleConnection conn = device.connect();
        conn.setConnectionStateListener(s -> hit(got, "state" + s));
        conn.setHeartRateChangeListener((hr, t) -> hit(got, "hr"));
        conn.startMeasureOnceHeartRate();
        conn.queryHistoryHeartRate();
        // A simulated minute lets the single measurement and the history query finish on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(device.isConnected());

        // States 1 and 2 arrived before close; close adds 0, and the final map has no entry for 3
        // (disconnecting).
        conn.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.isConnected());
        // The measurement and six history records.
        assertEquals(Map.of("absent state1", 1, "absent state0", 1, "state1", 1, "state2", 1, "state0", 1, "hr", 7), got);
    }

    /** A plug-in scan device whose getDevice gives an address, not a BluetoothDevice. */
    public static class PluginScanDevice {
        public String getName() {
            return "Watch C";
        }

        public long getRssi() {
            // Returned as long; the host bean must still report -61 through its int getter.
            return -61L;
        }

        /**
         * An address string where the host expects a BluetoothDevice: from must give a null device
         * and a null MAC instead of failing.
         */
        public String getDevice() {
            return MAC_A;
        }
    }

    @Test
    public void scanDeviceWithoutBluetoothDeviceGivesNullDeviceAndMac() {
        // Fully qualified because this host bean shares its simple name with the imported
        // com.garrilor CRPScanDevice.
        cn.brimetec.chat.app.main.ljb.bleapi.scan.bean.CRPScanDevice d =
                cn.brimetec.chat.app.main.ljb.bleapi.scan.bean.CRPScanDevice.from(new PluginScanDevice());
        assertEquals("Watch C", d.getName());
        assertEquals(-61, d.getRssi());
        assertNull(d.getDevice());
        assertNull(d.getMac());
        assertNull(d.getScanRecord());  // no such getter on the plug-in side
    }

    private BluetoothDevice device(String mac, String name) {
        // The shadow's name is what the scan reports and what getName returns for this MAC.
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    private static void hit(Map<String, Integer> got, String key) {
        // Counts calls per key, so a repeated state or reading shows as a count above 1.
        got.merge(key, 1, Integer::sum);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // A renamed field makes setUp fail here with NoSuchFieldException rather than leaving
        // stale state behind.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
