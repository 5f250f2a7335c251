package com.proxy.fastvpn.supervpn.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.proxy.fastvpn.supervpn.until.ShareUntil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Routes all traffic into a VPN interface and relays its packets over UDP to the selected host's
 * tunnel endpoint. An intent with the extra "stop" set to true ends it. Every change of state is
 * broadcast locally as VPN_STATE with the extra "running".
 */
public class LocalVPNService extends VpnService {
    public static final int TUNNEL_PORT = 8000;

    // Base time of the connection timer; MainActivity sets it when it starts the service.
    public static long startVPN;
    private static boolean running;

    private ParcelFileDescriptor vpnInterface;
    private Thread relay;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            stopVPN();
            stopSelf();
            return START_NOT_STICKY;
        }
        final String host = new ShareUntil(this).getHost();
        try {
            vpnInterface = new Builder()
                    .setSession(host)
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            return START_NOT_STICKY;
        }
        relay = new Thread(new Runnable() {
            @Override
            public void run() {
                relay(host);
            }
        }, "vpn-relay");
        relay.start();
        running = true;
        sendState();
        return START_STICKY;
    }

    /**
     * Copies packets from the interface to the tunnel and back until the thread is interrupted.
     */
    private void relay(String host) {
        try (DatagramChannel tunnel = DatagramChannel.open()) {
            protect(tunnel.socket());
            tunnel.connect(new InetSocketAddress(host, TUNNEL_PORT));
            tunnel.configureBlocking(false);
            FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());
            ByteBuffer packet = ByteBuffer.allocate(32767);
            while (!Thread.interrupted()) {
                int sent = in.read(packet.array());
                if (sent > 0) {
                    packet.limit(sent);
                    tunnel.write(packet);
                }
                packet.clear();
                int received = tunnel.read(packet);
                if (received > 0) {
                    out.write(packet.array(), 0, received);
                }
                packet.clear();
                if (sent <= 0 && received <= 0) {
                    Thread.sleep(20);
                }
            }
        } catch (IOException e) {
            // stopVPN interrupts the relay, then closes the interface under its read
            if (!Thread.currentThread().isInterrupted()) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            // stopVPN interrupts the relay
        }
    }

    private void stopVPN() {
        if (relay != null) {
            relay.interrupt();
        }
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        running = false;
        sendState();
    }

    private void sendState() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.proxy.fastvpn.supervpn.VPN_STATE").putExtra("running", running));
    }
}
