package stubs;

import com.proxy.fastvpn.supervpn.vpn.LocalVPNService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the VPN server, which can't be had: a UDP endpoint on loopback, at the service's
 * tunnel port, that sends each packet back to its sender.
 */
public class VpnServer extends Thread implements AutoCloseable {
    private final DatagramSocket socket;

    public VpnServer() throws IOException {
        socket = new DatagramSocket(LocalVPNService.TUNNEL_PORT, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[32767];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(packet);
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
