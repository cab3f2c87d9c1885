/*
 * Shows the latest weight as a number and as a two-slice pie graph, fed by WEIGHT_UPDATED local
 * broadcasts from the scanning service. The receiver is registered from onCreate to onDestroy, so
 * broadcasts can arrive while no view exists. onResume zeroes the display and asks the activity's
 * service to start a scan, and each broadcast then passes through updateScale. onActivityCreated
 * asks the activity for the last weight, and a tap on the number saves its current text through
 * the activity.
 */
package com.elviro.openlemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

public class MainActivityFragment extends Fragment {

    private final static String TAG = MainActivityFragment.class.getSimpleName();
    Context context;

    private BroadcastReceiver uiUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the WEIGHT string extra back into a number. A missing or non-numeric extra
            // would throw here.
            updateScale(Double.valueOf(intent.getExtras().getString("WEIGHT")));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Uses the application context for both register and unregister, so the same
        // LocalBroadcastManager instance is used for both calls.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .registerReceiver(uiUpdated, new IntentFilter("WEIGHT_UPDATED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .unregisterReceiver(uiUpdated);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        updateScale(0);

        // mBluetoothService is null until the activity has bound the service, and then no scan is
        // started.
        if (((MainActivity)getActivity()).mBluetoothService != null)
            ((MainActivity)getActivity()).mBluetoothService.scanDevice(true);
    }

    /**
     * Does nothing without a view, which covers broadcasts arriving before onCreateView or after
     * the view is gone.
     */
    public void updateScale(double weight) {

        if (getView() != null) {

            TextView numberView = (TextView) getView().findViewById(R.id.number_weight);
            numberView.setText(String.valueOf(weight));

            PieGraph pg = (PieGraph) getActivity().findViewById(R.id.graph_weight);

            // The two slices are built only on the first call. Later calls reuse slice 0 for the
            // weight and slice 1 for the rest of the scale.
            if (pg.getSlices().size() < 2) {

                pg.setInnerCircleRatio(
                    getActivity().getResources().getInteger(R.integer.graph_inner_circle_ratio));
                pg.setInterpolator(new AccelerateDecelerateInterpolator());

                PieSlice slice = new PieSlice();
                slice.setColor(getResources().getColor(R.color.weight));
                slice.setValue((float) weight * 10);
                pg.addSlice(slice);

                PieSlice backgroundSlice = new PieSlice();
                backgroundSlice.setColor(getResources().getColor(R.color.weight_bg));
                // Values are scaled by ten, so both slices add up to scale_max_kg times ten. For
                // example, with a maximum of 150 and a weight of 72.5 the slices get 725 and 775.
                backgroundSlice.setValue((getResources().getInteger(R.integer.scale_max_kg) * 10) - (float) weight * 10);
                pg.addSlice(backgroundSlice);
            }

            Log.d(TAG, "updateScale(" + weight + ")");
            // Sets targets instead of values so that animateToGoalValues can move the slices
            // smoothly from their current sizes.
            pg.getSlice(0).setGoalValue((float) weight * 10);
            pg.getSlice(1).setGoalValue((getResources().getInteger(R.integer.scale_max_kg) * 10) - (float) weight * 10);

            pg.animateToGoalValues();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Keeps the inflated view's context in the package-visible field.
        context = rootView.getContext();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        ((MainActivity) getActivity()).getLastWeight();

        // Click Listener
        final TextView btn = (TextView) getActivity().findViewById(R.id.number_weight);
        // Saves whatever the number view shows, such as "72.5", or "0.0" right after onResume.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "that tickles!");
                Toast.makeText(getActivity().getApplicationContext(), "Saving Weight",
                    Toast.LENGTH_LONG).show();

                ((MainActivity) getActivity()).storeWeight(btn.getText().toString());
            }
        });
    }
}
