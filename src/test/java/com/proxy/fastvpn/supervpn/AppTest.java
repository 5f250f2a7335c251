/*
 * Robolectric tests that walk the main screen, the country chooser and LocalVPNService through the
 * app's user journeys, marked J1 to J11, and check screen text, drawables, dialogs and what
 * ShareUntil holds afterwards. Service intents that the activities start are caught through their
 * shadows and passed to runService by hand, which keeps one service controller per test. The
 * packet journey uses VpnServer, an echo on loopback UDP port 8000, and the file that VpnDevice
 * hands out as the interface. The speed-test journeys use a local HttpServer. waitFor spins the
 * main looper with real sleeps wherever work on other threads must finish first.
 */
package com.proxy.fastvpn.supervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.proxy.fastvpn.supervpn.dialog.DialogLoading;
import com.proxy.fastvpn.supervpn.item.ItemCountry;
import com.proxy.fastvpn.supervpn.until.ShareUntil;
import com.proxy.fastvpn.supervpn.vpn.LocalVPNService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubs.VpnDevice;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context that the activities and the service use, so hosts and
     * country lists written here before a screen opens are what that screen reads, and values the
     * screens store can be read back here.
     */
    private final ShareUntil shareUntil = new ShareUntil(app);
    /**
     * Null until the first runService call of a test; every later intent in that test goes to the
     * same service instance.
     */
    private ServiceController<LocalVPNService> service;

    @After
    public void stopVpn() {
        // running is a static field of the service, so if a test leaves the VPN on, the stop
        // intent is sent to interrupt the relay thread and close the interface.
        if (LocalVPNService.isRunning()) {
            runService(new Intent(app, LocalVPNService.class).putExtra("stop", true));
        }
    }

    // J1
    @Test
    public void mainScreenOpensIdle() {
        // setup() runs create, start and resume, so the screen is in its resumed state before it
        // is checked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertIdle(main.get());

        // After destroy, starting the service broadcasts running=true; 2200 ms covers the delay
        // after which connect() expects CONNECTED, yet the destroyed screen must still show idle.
        main.destroy();
        shareUntil.putHost("us1.fastvpn.test");
        runService(new Intent(app, LocalVPNService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertIdle(main.get());
    }

    // J2
    @Test
    public void connectRelaysPacketsThroughStoredHost() throws Exception {
        // VpnServer sends each datagram back to its sender; try-with-resources closes its socket
        // so port 8000 is free for later tests.
        try (VpnServer server = new VpnServer()) {
            MainActivity main = connect();
            assertEquals("CONNECTED", status(main));
            assertEquals(R.drawable.ic_vpn_connected, drawable(main, R.id.im_connect));

            // Eight bytes are appended to the interface file; the relay reads them and sends them
            // through the tunnel. Both of its streams share one descriptor offset, so after
            // reading 8 bytes it writes the echo at offset 8, and the file grows to 16 bytes with
            // the reply in bytes 8 to 15.
            byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
            Files.write(VpnDevice.file.toPath(), packet, StandardOpenOption.APPEND);
            // Polled because the relay runs on its own thread and sleeps 20 ms whenever nothing
            // moves.
            waitFor(() -> VpnDevice.file.length() == 2 * packet.length);
            byte[] reply = Arrays.copyOfRange(Files.readAllBytes(VpnDevice.file.toPath()), packet.length, 2 * packet.length);
            assertArrayEquals(packet, reply);
        }
    }

    // J3
    @Test
    public void timerShowsTimeSinceStart() {
        MainActivity main = connect();
        TextView time = main.findViewById(R.id.tv_time);
        assertEquals(View.VISIBLE, time.getVisibility());

        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, so the timer should read 01:02:05; idling
        // one second lets a tick redraw it.
        LocalVPNService.startVPN = System.currentTimeMillis() - 3725000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:02:05", time.getText().toString());
    }

    // J4
    @Test
    public void tapWhileConnectedDisconnects() {
        MainActivity main = connect();
        main.findViewById(R.id.im_connect).performClick();
        // A tap while connected only starts an intent with stop=true; nothing changes until
        // runService delivers it, so the service interrupts the relay, closes the interface, calls
        // stopSelf and broadcasts running=false, which the screen turns back to idle.
        Intent stop = shadowOf(main).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop", false));
        runService(stop);

        assertFalse(LocalVPNService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertIdle(main);
    }

    // J5
    @Test
    public void firstOpenListsBundledServersByCountry() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.im_flag).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 opens the chooser; request code 1 is the VPN permission request in
        // connect().
        assertEquals(2, open.requestCode);
        ActivityChooseFlag chooser = Robolectric.buildActivity(ActivityChooseFlag.class, open.intent).setup().get();
        ListView list = chooser.findViewById(R.id.lv_country);
        // Polled because the adapter is set only after loading finishes off the main thread.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(Arrays.asList("USA", "Japan", "Germany", "Singapore"), each(shareUntil.getArrCountry(), ItemCountry::getName));
        assertEquals(Arrays.asList("us1.fastvpn.test", "us2.fastvpn.test"), shareUntil.getArrCountry().get(0).getArrHost());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("USA", ((TextView) row.findViewById(R.id.tv_country_item)).getText().toString());
        ImageView flag = row.findViewById(R.id.im_flag_item);
        // The flag image comes later than the row, so it is polled as well.
        waitFor(() -> flag.getDrawable() != null);
        // Assumes a dialog was shown while the list loaded; if none was, getLatestDialog is null
        // and this throws.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // J6
    @Test
    public void speedTestRanksCountries() throws Exception {
        // The cache starts as Germany, Singapore, USA and Japan, all with speed 0. The local
        // server answers us2 at once, jp1 after 400 ms and de1 after 800 ms, and gives us1 and sg1
        // a 404, so the expected ranking is USA 1, Japan 2, Germany 3 and Singapore 4.
        ActivityChooseFlag chooser = refreshedAgainstLocalServers();
        List<ItemCountry> cached = shareUntil.getArrCountry();
        assertEquals(Arrays.asList("USA", "Japan", "Germany", "Singapore"), each(cached, ItemCountry::getName));
        assertEquals(Arrays.asList(1, 2, 3, 4), each(cached, ItemCountry::getSpeed));
        // Host index 1 is us2, USA's second host and the only one of its two hosts that answered.
        assertEquals(1, cached.get(0).getHostIndex());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoading);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.lv_1, drawable(rowOf(chooser, 0), R.id.im_speed_item));
    }

    // J7
    @Test
    public void refreshWhileConnectedAsksToDisconnect() {
        shareUntil.putHost("us1.fastvpn.test");
        runService(new Intent(app, LocalVPNService.class));
        ActivityChooseFlag chooser = openChooser(country("Germany", 0, "de1.fastvpn.test"));

        chooser.findViewById(R.id.tv_repair).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disconnect VPN to refresh?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start no service and leave the VPN running.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(chooser).getNextStartedService());
        assertTrue(LocalVPNService.isRunning());

        chooser.findViewById(R.id.tv_repair).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService(shadowOf(chooser).getNextStartedService());
        assertFalse(LocalVPNService.isRunning());
        // The loading dialog is expected within 500 ms of the disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading);
        waitFor(() -> !loading.isShowing());
        // de1 carries no local port here and gets no answer, so Germany is expected at 4, the
        // value J6 gives a country whose hosts all fail.
        assertEquals(4, shareUntil.getArrCountry().get(0).getSpeed());
    }

    // J8
    @Test
    public void pickedCountryComesBackToMainScreen() {
        // A null prepare result means the VPN permission counts as granted, so connecting starts
        // the service without asking.
        ShadowVpnService.setPrepareResult(null);
        shareUntil.putHost("jp1.fastvpn.test");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Row 0 is Japan, whose host equals the stored one, so picking it only connects.
        pick(main, 0);
        runService(shadowOf(main).getNextStartedService());
        assertTrue(LocalVPNService.isRunning());
        ImageView flag = main.findViewById(R.id.im_flag);
        waitFor(() -> flag.getDrawable() != null);

        // Row 1 is USA; since the VPN runs, the screen must send the stop intent first and the
        // start intent within 1000 ms after it.
        pick(main, 1);
        assertEquals("us1.fastvpn.test", shareUntil.getHost());
        Intent stop = shadowOf(main).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop", false));
        runService(stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent start = shadowOf(main).getNextStartedService();
        assertFalse(start.getBooleanExtra("stop", false));
        runService(start);
        assertTrue(LocalVPNService.isRunning());
    }

    // J9
    @Test
    public void fastestPicksRowZeroAfterSpeedTest() throws Exception {
        ActivityChooseFlag chooser = refreshedAgainstLocalServers();
        chooser.findViewById(R.id.ll_fastest).performClick();
        // The stored hosts carry ":port", so only the part before the port is compared.
        assertTrue(shadowOf(chooser).getResultIntent().getStringExtra("data").startsWith("us2.fastvpn.test:"));
        assertEquals("USA", shadowOf(chooser).getResultIntent().getStringExtra("flag"));
    }

    // J10
    @Test
    public void reopenedChooserShowsCachedOrder() {
        // Speeds are already set, so the chooser is expected to show the cache as it is, run no
        // speed test and open no dialog at all.
        ActivityChooseFlag chooser = openChooser(country("Germany", 1, "de1.fastvpn.test"),
                country("Japan", 3, "jp1.fastvpn.test"));
        assertEquals("Japan", ((TextView) rowOf(chooser, 1).findViewById(R.id.tv_country_item)).getText().toString());
        // The speed icon follows the stored speed: 3 gives lv_3, as 1 gives lv_1 in J6.
        assertEquals(R.drawable.lv_3, drawable(rowOf(chooser, 1), R.id.im_speed_item));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // J11
    @Test
    public void backShowsRateDialogUntilAnswered() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The first back press must show the rate dialog instead of finishing; after the negative
        // answer the second one must finish.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private MainActivity connect() {
        shareUntil.putHost("us1.fastvpn.test");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.im_connect).performClick();
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 is the VPN permission request; answering RESULT_OK starts the service and
        // sets CONNECTING....
        assertEquals(1, permission.requestCode);
        shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null);
        assertEquals("CONNECTING...", status(main));

        runService(shadowOf(main).getNextStartedService());
        assertTrue(LocalVPNService.isRunning());
        // The status must still read CONNECTING... at 2100 ms and is expected to read CONNECTED
        // after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("CONNECTING...", status(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    private void runService(Intent intent) {
        if (service == null) {
            // create() runs only once; later calls reuse the instance, so a stop intent reaches
            // the service that holds the interface and relay thread.
            service = Robolectric.buildService(LocalVPNService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        // The state broadcast is dispatched on the main looper, so idling is needed before screens
        // show it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(MainActivity main, int row) {
        main.findViewById(R.id.im_flag).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // A separate chooser over a fixed list, Japan then USA, is clicked and its result intent
        // is handed back to main as if the requested chooser had answered.
        ActivityChooseFlag chooser = openChooser(country("Japan", 1, "jp1.fastvpn.test"),
                country("USA", 2, "us1.fastvpn.test"));
        ListView list = chooser.findViewById(R.id.lv_country);
        list.performItemClick(null, row, row);
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    /**
     * Serves hawk.conf on this machine: us2 at once, jp1 after 400 ms, de1 after 800 ms, and a 404
     * to every other host.
     */
    private ActivityChooseFlag refreshedAgainstLocalServers() throws Exception {
        // Port 0 asks the system for a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hawk.conf", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The Host header carries "name:port", so hosts are told apart by prefix; -1 marks
            // every other host, which sleeps 0 ms and gets a 404 with the same body.
            int delay = host.startsWith("us2.") ? 0 : host.startsWith("jp1.") ? 400 : host.startsWith("de1.") ? 800 : -1;
            try {
                Thread.sleep(Math.max(delay, 0));
            } catch (InterruptedException ignored) {
            }
            byte[] body = "remote vpn".getBytes();
            exchange.sendResponseHeaders(delay < 0 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String port = ":" + server.getAddress().getPort();
        try {
            // Each host is given this server's port so the app's requests carry it.
            ActivityChooseFlag chooser = openChooser(country("Germany", 0, "de1.fastvpn.test" + port),
                    country("Singapore", 0, "sg1.fastvpn.test" + port),
                    country("USA", 0, "us1.fastvpn.test" + port, "us2.fastvpn.test" + port),
                    country("Japan", 0, "jp1.fastvpn.test" + port));
            chooser.findViewById(R.id.tv_repair).performClick();
            // The server stops only after the loading dialog has closed, so every request of the
            // test has been answered by then.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            return chooser;
        } finally {
            server.stop(0);
        }
    }

    private ActivityChooseFlag openChooser(ItemCountry... countries) {
        // Written before setup so the chooser finds the list when it is created.
        shareUntil.putArrCountry(new ArrayList<>(Arrays.asList(countries)));
        return Robolectric.setupActivity(ActivityChooseFlag.class);
    }

    /**
     * Hosts keep the given order; a country's host index refers to this order.
     */
    private static ItemCountry country(String name, int speed, String... hosts) {
        ItemCountry country = new ItemCountry(name, speed);
        for (String host : hosts) {
            country.putHost(host);
        }
        return country;
    }

    private static View rowOf(ActivityChooseFlag chooser, int row) {
        ListView list = chooser.findViewById(R.id.lv_country);
        return list.getAdapter().getView(row, null, list);
    }

    private static <T> List<T> each(List<ItemCountry> countries, Function<ItemCountry, T> field) {
        return countries.stream().map(field).collect(Collectors.toList());
    }

    private static void assertIdle(Activity main) {
        assertEquals("TAB TO CONNECT", status(main));
        assertEquals(R.drawable.ic_vpn_dis, drawable(main, R.id.im_connect));
        assertEquals(R.drawable.ic_hare_connect, drawable(main, R.id.im_vpn_status));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_time).getVisibility());
    }

    private static String status(Activity main) {
        return ((TextView) main.findViewById(R.id.tv_vpn_status)).getText().toString();
    }

    private static int drawable(Activity activity, int id) {
        return drawable(activity.getWindow().getDecorView(), id);
    }

    private static int drawable(View parent, int id) {
        // getCreatedFromResId gives the resource id that the drawable was loaded from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks and Glide finish.
     */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s; each round sleeps 10 ms for other threads, then runs whatever they
        // posted to the main looper.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
