package com.galdafen.cropvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media5.ConnectivityChecker;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void offline() {
        // Resets the probe address after every test, so whatever probes later does not reach this
        // test's server.
        System.setProperty("connectivity.probe", "127.0.0.1:9");
    }

    @Test
    public void appConfigComesFromTheBundledJson() {
        VideoCropApplication app = (VideoCropApplication) RuntimeEnvironment.getApplication();
        assertEquals("3", app.getAppConfig().getData().getNumberofFreeVideo());
        assertEquals("22", app.getAppConfig().getData().getPurchaseInfo().getNewSubscription().getTitle().getSize());
    }

    @Test
    public void connectivityProbeReportsOnlineOnlyWhileItsAddressAnswers() throws Exception {
        assertEquals(false, probeReports(false));
        // Port 0 lets the system pick a free loopback port; 50 is the backlog of waiting
        // connections.
        try (ServerSocket local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // answers every connection: the checkers of earlier tests' screens probe here too, and
            // a full queue of unanswered ones would make this one time out
            new Thread(() -> {
                try {
                    while (true) local.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            // Points the checker at the local server, so its next probe gets an answer.
            System.setProperty("connectivity.probe", "127.0.0.1:" + local.getLocalPort());
            assertEquals(true, probeReports(true));
        }
    }

    /** The checker reports on every pass (every 3 s): the last report seen, once it is the one awaited or after 8 s. */
    private static Boolean probeReports(boolean awaited) throws InterruptedException {
        List<Boolean> results = new ArrayList<>();
        ConnectivityChecker checker = new ConnectivityChecker();
        checker.start(results::add);
        // The wait gives up after 8 s, even if the awaited report never came.
        long end = System.currentTimeMillis() + 8000;
        while (!results.contains(awaited) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Idling the main looper runs whatever is waiting on the main thread between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        checker.stop();
        // At least one report must have arrived before the wait ended.
        assertTrue(!results.isEmpty());
        return results.get(results.size() - 1);
    }
}
