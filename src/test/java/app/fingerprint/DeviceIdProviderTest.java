/*
 * Tests how DeviceIdProvider derives a device id and keeps it, against an app started through
 * AppHost under Robolectric. An OAID set in OaidService gives an "appoaId" id; otherwise the
 * Android id with an "appandroidId" prefix is used. The id is written to a device file and read
 * back on a later start. An id in preferences beats one in the file, and a file-only id is copied
 * into the cache. The OAID is static state, so the @After hook clears it before the next test.
 */
package app.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import oaid.OaidService;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
    private final AppHost host = new AppHost();

    @After
    public void noOaid() {
        // OaidService holds the OAID statically, so a value set in one test would otherwise change
        // the id built in every later test.
        OaidService.setOaid(null);
    }

    private void writeDeviceFile(Object value) throws Exception {
        // Uses Java serialization, the format readFromFile expects, so a test can put any object,
        // not only a String, into the device file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(DeviceIdProvider.getDeviceFilePath(host.app)))) {
            out.writeObject(value);
        }
    }

    @Test
    public void getDeviceIdIsBuiltFromTheAndroidIdAndKept() {
        host.start();
        String id = (String) host.call("getDeviceId", null).value;
        // With no OAID, the id is the literal prefix followed by the Android id that AppHost
        // reports.
        assertEquals("appandroidId" + AppHost.ANDROID_ID, id);
        assertEquals(id, DeviceIdProvider.readFromFile(DeviceIdProvider.getDeviceFilePath(host.app)));
        // A full pause, stop and destroy, then a new start, checks that the second start reuses
        // the stored id rather than building a new one.
        host.controller.pause().stop().destroy();
        host.start();
        assertEquals(id, host.call("getDeviceId", null).value);
    }

    @Test
    public void theOaidWinsOverTheAndroidId() {
        OaidService.setOaid("x1");
        host.start();
        assertEquals("appoaIdx1", host.call("getDeviceId", null).value);
    }

    @Test
    public void preferencesWinOverTheFileAndAFileOnlyIdIsCopied() throws Exception {
        writeDeviceFile("from-file");
        // Only the file holds an id here, so getDeviceId returns it and getCachedDeviceId then
        // shows it was copied across.
        assertEquals("from-file", DeviceIdProvider.getDeviceId(host.app));
        assertEquals("from-file", DeviceIdProvider.getCachedDeviceId(host.app));
        DeviceIdProvider.saveDeviceId(host.app, "from-prefs");
        assertEquals("from-prefs", DeviceIdProvider.getDeviceId(host.app));
    }

    @Test
    public void aDeviceFileHoldingAnythingButAStringIsRefused() throws Exception {
        // An Integer 42 is not a String, so readFromFile answers null and getDeviceId builds a
        // fresh Android-id form instead.
        writeDeviceFile(42);
        assertNull(DeviceIdProvider.readFromFile(DeviceIdProvider.getDeviceFilePath(host.app)));
        assertTrue(DeviceIdProvider.getDeviceId(host.app).startsWith("appandroidId"));
    }
}
