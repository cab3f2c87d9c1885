/*
 * Robolectric tests that drive MainActivity against a shadow Bluetooth adapter and a real
 * BluetoothService binder. The @Before method enables the adapter and registers that binder, so
 * the activity's bindService call reaches onServiceConnected. start() builds the activity and
 * idles the main looper so the connection and any queued work run. advertise() passes a raw record
 * to the first registered LE scan callback, and assertWeight() then checks the number text and the
 * two slices of the ring.
 */
package com.elviro.openlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShadowBluetoothAdapter adapter;

    @Before
    public void bindService() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // Without this registration, Robolectric would not deliver a binder to the activity's
        // bindService call, and the service would never connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class),
            Robolectric.setupService(BluetoothService.class).onBind(null));
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs main-looper work posted or delayed up to one second, such as the service
        // connection, before the tests make their assertions.
        idle(1);
        return controller;
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertWeight(MainActivity activity, String text, float weight, float rest) {
        assertEquals(text, ((TextView) activity.findViewById(R.id.number_weight)).getText().toString());
        PieGraph graph = (PieGraph) activity.findViewById(R.id.graph_weight);
        // Slice 0 holds the weight and slice 1 the rest. In the expected values the two add up to
        // 1500: 564 + 936, or 0 + 1500.
        assertEquals(weight, graph.getSlice(0).getValue(), 0.01);
        assertEquals(rest, graph.getSlice(1).getValue(), 0.01);
    }

    private void advertise(int... bytes) {
        byte[] record = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            record[i] = (byte) bytes[i];
        // Uses the first registered scan callback, so it throws NoSuchElementException if no scan
        // is running. The device is null and the RSSI is -60.
        adapter.getLeScanCallbacks().iterator().next().onLeScan(null, -60, record);
        idle(1);
    }

    @Test
    public void startShowsZeroInTheRing() {
        // With no advertisement yet, the text is "0.0" and the whole 1500 is in the rest slice.
        assertWeight(start().get(), "0.0", 0, 1500);
    }

    @Test
    public void scanStartsOnceAndStopsAfterAMinute() {
        ActivityController<MainActivity> controller = start();
        assertEquals(1, adapter.getLeScanCallbacks().size());
        // Resuming 29 s into a scan must not add a second callback or delay the stop: after 1 + 29
        // + 30 = 60 s, no callback is left.
        idle(29);
        controller.pause().resume();
        idle(30);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        // Resuming after a scan has timed out starts a new scan, which again ends 60 s later.
        controller.pause().resume();
        assertEquals(1, adapter.getLeScanCallbacks().size());
        idle(30);
        assertEquals(1, adapter.getLeScanCallbacks().size());
        idle(30);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        controller.pause().resume();
        idle(30);
        // The scan is stopped by hand 30 s after the last resume, and another resume then starts a
        // new one. Forty seconds later, 70 s after the earlier start, it must still be running, so
        // the earlier scan's one-minute stop must not end the new scan.
        controller.get().mBluetoothService.scanDevice(false);
        controller.pause().resume();
        idle(40);
        assertEquals(1, adapter.getLeScanCallbacks().size());
    }

    @Test
    public void scaleAdvertisementShowsItsWeight() {
        MainActivity activity = start().get();
        advertise(0, 0, 0, 0, 0, 0, 0, 0x12, 0x01, 0x00, 0x20, 0x30, 0x40);
        // The displayed 56.4 appears in the ring as 564, and the rest is 1500 - 564 = 936.
        assertWeight(activity, "56.4", 564, 936);

        // Each of these three records differs from the accepted one: byte 7 is 0x13, byte 8 is
        // 0x02, or the record is one byte shorter. None of them may change the display.
        advertise(0, 0, 0, 0, 0, 0, 0, 0x13, 0x01, 0x00, 0x20, 0x30, 0x50);
        advertise(0, 0, 0, 0, 0, 0, 0, 0x12, 0x02, 0x00, 0x20, 0x30, 0x50);
        advertise(0, 0, 0, 0, 0, 0, 0, 0x12, 0x01, 0x00, 0x20, 0x30);
        assertWeight(activity, "56.4", 564, 936);

        advertise(0, 0, 0, 0, 0, 0, 0, 0x12, 0x01, 0x00, 0x90, 0x3F, 0xF0);
        // Only the text is checked for this larger weight.
        assertEquals("236.7", ((TextView) activity.findViewById(R.id.number_weight)).getText().toString());
    }

    @Test
    public void tappingTheNumberSavesItForTheNextStart() {
        MainActivity activity = start().get();
        advertise(0, 0, 0, 0, 0, 0, 0, 0x12, 0x01, 0x00, 0x20, 0x30, 0x40);
        activity.findViewById(R.id.number_weight).performClick();
        assertEquals("Saving Weight", ShadowToast.getTextOfLatestToast());

        // A second MainActivity reads the same per-activity preferences, so the stored "56.4" is
        // expected to come back as the last-weight toast.
        start();
        assertEquals("Last weight: 56.4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffShowsTheMessageAndDoesNotScan() {
        // The adapter is disabled before start so that initialize() fails: the test expects the
        // toast, a null service field and no scan callback.
        adapter.setEnabled(false);
        MainActivity activity = start().get();
        assertEquals("Bluetooth is not available or switched off", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mBluetoothService);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
