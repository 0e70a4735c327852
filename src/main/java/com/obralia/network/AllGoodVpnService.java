/*
 * Runs a VPN service whose single worker thread builds a tunnel interface that captures all IPv4
 * traffic, then reads packets from it and drops them. onStartCommand starts the worker only while
 * mIsRunning is false, and it routes a disconnect action to stopVpn. stopVpn is shared by
 * onDestroy, the disconnect path and the worker's finally block. It clears the flag, interrupts
 * the thread and closes the interface, so the read loop ends on either signal.
 */
package com.obralia.network;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;

public class AllGoodVpnService extends VpnService implements Runnable {
    private static final String TAG = "AllGoodVpnService";
    private ParcelFileDescriptor mInterface;
    private Thread mThread;
    /**
     * Set before the thread starts, so repeated start commands see true and never spawn a second
     * worker.
     */
    private boolean mIsRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "ACTION_DISCONNECT".equals(intent.getAction())) {
            stopVpn();
            // Not sticky so the system does not recreate the service after an explicit disconnect,
            // unlike the START_STICKY return below.
            return START_NOT_STICKY;
        }

        if (!mIsRunning) {
            mIsRunning = true;
            mThread = new Thread(this, "AllGoodVpnThread");
            mThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private void stopVpn() {
        mIsRunning = false;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close interface", e);
            }
            mInterface = null;
        }
    }

    @Override
    public void run() {
        try {
            Builder builder = new Builder();
            builder.setSession("AllGoodVpn");
            builder.setMtu(1500);
            builder.addAddress("10.0.0.2", 24);
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
            // Prefix length 0 matches every IPv4 destination, so all IPv4 traffic enters this
            // interface.
            builder.addRoute("0.0.0.0", 0);

            // establish returns null without VPN permission; getFileDescriptor then throws, and
            // the catch and finally blocks tear down.
            mInterface = builder.establish();
            Log.i(TAG, "All Good VPN Interface established successfully (tun0)");

            FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
            byte[] packet = new byte[32767];

            // Packets are read and discarded
            while (mIsRunning && !Thread.interrupted()) {
                // The byte count is ignored since the packet is dropped; the sleep throws
                // InterruptedException once stopVpn interrupts the thread, leaving the loop.
                in.read(packet);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            Log.e(TAG, "VPN Tunnel error", e);
        } finally {
            stopVpn();
        }
    }
}
