/*
 * Binds to BluetoothService when the activity is created and unbinds when it is destroyed. When
 * the connection arrives, it initializes the service and starts a device scan, and it keeps the
 * service reference only if initialization succeeded. It also stores a weight string in this
 * activity's private preferences and reads it back, showing a toast when a stored value exists.
 */
package com.elviro.openlemon;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class MainActivity extends FragmentActivity {

    private final static String PREF_WEIGHT = "WEIGHT";
    /**
     * Stays null until a connection arrives and initialize() succeeds, and goes back to null on
     * disconnect, so callers must check it before use.
     */
    BluetoothService mBluetoothService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothService bluetoothService = ((BluetoothService.LocalBinder) service).getService();

            // On failure the method returns before the field is set, so mBluetoothService stays
            // null and no scan starts.
            if (!bluetoothService.initialize()) {
                Toast.makeText(MainActivity.this, "Bluetooth is not available or switched off",
                    Toast.LENGTH_LONG).show();
                return;
            }

            mBluetoothService = bluetoothService;
            mBluetoothService.scanDevice(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The connection is delivered later on the main thread, so mBluetoothService is still null
        // when onCreate returns.
        bindService(new Intent(this, BluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    public void storeWeight(String weight) {
        // apply() writes in the background, and the value goes to the preferences shared by every
        // MainActivity instance.
        getPreferences(MODE_PRIVATE).edit().putString(PREF_WEIGHT, weight).apply();
    }

    public String getLastWeight() {
        // A null default means nothing has been stored yet, and in that case no toast is shown.
        String weight = getPreferences(MODE_PRIVATE).getString(PREF_WEIGHT, null);

        if (weight != null)
            Toast.makeText(this, "Last weight: " + weight, Toast.LENGTH_LONG).show();

        return weight;
    }
}
