/*
 * Lists the paired Bluetooth devices by name and address and connects the shared printer service
 * to the one tapped. The service and its handler are static, so the connection outlives this
 * screen and ticket screens reach it through mService. The handler runs on the main looper, so
 * state changes reported from the connect thread update the label on the main thread.
 */
package com.zendavio.iquecloudclient.bluetooth_printer_setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.iquecloudclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Printer settings: lists the paired Bluetooth devices; a tap connects to that printer.
 */
public class Main_Activity extends AppCompatActivity {
    public static BluetoothService mService;
    /**
     * It is static so the static handler can reach it. While no screen shows it, it is null and
     * state messages are ignored.
     */
    private static TextView state_text;
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BluetoothService.MESSAGE_STATE_CHANGE && state_text != null) {
                state_text.setText(msg.arg1 == BluetoothService.STATE_CONNECTED ? R.string.printer_connected
                        : msg.arg1 == BluetoothService.STATE_CONNECTING ? R.string.printer_connecting
                        : R.string.not_connected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);
        // The service is created only once, so reopening this screen keeps an existing connection.
        if (mService == null) {
            mService = new BluetoothService(handler);
        }
        state_text = (TextView) findViewById(R.id.textview_printer_state);
        // Posts the current state so the label is correct on opening, not only after the next
        // change.
        handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, mService.getState(), -1).sendToTarget();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final List<BluetoothDevice> devices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The adapter is null when the device has no Bluetooth, which leaves the list empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = (ListView) findViewById(R.id.listview_printer);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // devices and names were filled in the same order, so the list position indexes
                // the device.
                mService.connect(devices.get(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the handler from writing to a view of a destroyed screen.
        state_text = null;
    }
}
