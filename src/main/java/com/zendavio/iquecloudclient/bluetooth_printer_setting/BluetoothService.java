/*
 * Holds an RFCOMM connection to a printer and moves it between three states: none, connecting and
 * connected. Each connect first closes any existing connection, then runs the blocking socket
 * connect on its own thread. It publishes the socket and stream under the object's lock, which
 * write and stop also take, so a write never sees a half-set connection. Every state change is
 * sent to the handler given at construction.
 */
package com.zendavio.iquecloudclient.bluetooth_printer_setting;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The connection to a Bluetooth printer over RFCOMM (serial port profile). Each change of state is
 * sent to the handler as a message whose what is MESSAGE_STATE_CHANGE and arg1 the state.
 */
public class BluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * This is the standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private int state = STATE_NONE;

    public BluetoothService(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        // arg1 carries the new state; arg2 is unused.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        // Closes any earlier socket first; this also reports STATE_NONE when the state was not
        // already none.
        stop();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    connecting.connect();
                    // The socket, stream and state are set together under the lock that write
                    // checks.
                    synchronized (BluetoothService.this) {
                        socket = connecting;
                        out = connecting.getOutputStream();
                        setState(STATE_CONNECTED);
                    }
                } catch (IOException e) {
                    Log.e("BluetoothService", e.toString());
                    setState(STATE_NONE);
                }
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        // Before a connection is made, or after it is lost, the data is dropped silently.
        if (state != STATE_CONNECTED) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.e("BluetoothService", e.toString());
            // A failed write closes the socket and reports STATE_NONE, so callers see the loss
            // through getState.
            stop();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothService", e.toString());
            }
            socket = null;
            out = null;
        }
        // The message is sent only on a real change, so repeated stops do not repeat it.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }
}
