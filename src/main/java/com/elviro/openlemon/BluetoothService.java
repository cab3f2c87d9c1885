/*
 * Runs a bound Bluetooth LE scan that watches advertisement packets for a fixed byte pattern and
 * turns four nibbles from them into a weight reading. A client binds, calls initialize to fetch
 * the adapter, then calls scanDevice(true). Scanning stops by itself after SCAN_PERIOD or on
 * scanDevice(false). Each matching packet is decoded in the scan callback and sent as a local
 * broadcast with action WEIGHT_UPDATED and a string extra WEIGHT holding the value divided by ten.
 * mScanning and mHandler together allow one active scan and one pending timed stop.
 */
package com.elviro.openlemon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class BluetoothService extends Service {

    private final static String TAG = BluetoothService.class.getSimpleName();
    /**
     * Handed to same-process clients so they can call initialize and scanDevice directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Milliseconds, so a scan lasts 60 seconds unless stopped sooner.
     */
    private static final long SCAN_PERIOD = 60000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Handler mHandler = new Handler();
    private boolean mScanning = false;

    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so calls on it act on this service's scan
         * state.
         */
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The manager is cached after the first successful lookup, but the adapter is fetched again on
     * each call. Returns false when there is no adapter or Bluetooth is off. scanDevice uses
     * mBluetoothAdapter, so this must succeed first.
     */
    public boolean initialize() {

        if(mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if(mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    public void scanDevice(final boolean enable)  {

        if (enable) {

            // A second enable while scanning does nothing and does not extend the running timer.
            if(!mScanning){

                // Schedules the automatic stop before starting, so every started scan has an end.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanDevice(false);
                    }
                }, SCAN_PERIOD);

                mScanning = true;
                mBluetoothAdapter.startLeScan(mScanCallback);
            }

        } else {
            // Runs even when no scan is active. Cancels any pending timed stop, so it cannot end a
            // later scan early.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mScanCallback = new
        BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Length above 12 guarantees indices 7 through 12 exist. Other packets are
                // ignored.
                if (scanRecord.length > 12 && scanRecord[7] == (byte) 0x12 &&
                    scanRecord[8] == (byte) 0x01) {

                    char[] measuredWeight = { 0, 0, 0, 0 };
                    int weight = 0;

                    // Each line keeps only the high nibble of its byte. With nibbles 0, 7, 2, 5
                    // the shifts below combine them in base 16 into 0x0725 = 1829, which is sent
                    // as "182.9".
                    measuredWeight[0] = (char) ((scanRecord[9] >> 4) & 0x0F);
                    measuredWeight[1] = (char) ((scanRecord[10] >> 4) & 0x0F);
                    measuredWeight[2] = (char) ((scanRecord[11] >> 4) & 0x0F);
                    measuredWeight[3] = (char) ((scanRecord[12] >> 4) & 0x0F);

                    /* The high 4 bits of each of bytes 9-12 form one digit of the weight,
                       most significant first */
                    weight = (measuredWeight[0]) << 12 | (measuredWeight[1]) << 8 |
                             (measuredWeight[2]) << 4 | (measuredWeight[3]);

                    Log.d(TAG, "Decode " + weight);

                    Intent intent = new Intent("WEIGHT_UPDATED");
                    // Sent as a string and parsed back to a number by the receiver.
                    intent.putExtra("WEIGHT", String.valueOf(weight / 10.0));
                    LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(intent);
                }
            }
        };
}
