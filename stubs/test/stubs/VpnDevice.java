package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Stand-in for the VPN device, which Robolectric lacks (robolectric.properties makes it active):
 * establish() hands out a file as the interface. A test appends a packet to {@link #file}, and the
 * service's reply lands after it.
 */
@Implements(VpnService.Builder.class)
public class VpnDevice {
    public static File file;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        file = File.createTempFile("tun", null);
        file.deleteOnExit();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /**
     * The device takes every socket out of the VPN.
     */
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
