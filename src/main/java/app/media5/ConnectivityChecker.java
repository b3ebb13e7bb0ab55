package app.media5;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import network.ConnectionListener;

public class ConnectivityChecker {

    private Handler handler;
    private HandlerThread thread;
    /**
     * stop writes this on the caller's thread while the probe loop reads it on the HandlerThread,
     * so it must be volatile.
     */
    private volatile boolean stopped;
    private ConnectionListener listener;

    /**
     * The loop pauses this long after every probe, successful or not, so a result reaches the
     * listener about every 3 s plus connect time.
     */
    private int retryDelayMs = 3000;

    /**
     * Returns true only when an active network exists and is connected or connecting. A missing
     * service or a NullPointerException gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityIde = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            if (connectivityIde != null) {
                netInfo = connectivityIde.getActiveNetworkInfo();
            }
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startThread() {
        stopped = false;
        thread = new HandlerThread("MyHandlerThread");
        // Priority 3 is below Thread.NORM_PRIORITY (5), so probing yields to normal-priority
        // threads.
        thread.setPriority(3);
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    private void dispatchState(boolean state) {
        listener.onConnectionChanged(state);
    }

    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results are delivered on the main looper so listeners can touch views. Every probe result is
     * posted, not just changes, so the same state arrives repeatedly.
     */
    private void postOnMain(boolean state) {
        new Handler(Looper.getMainLooper()).post(() -> dispatchState(state));
    }

    class PingLoop implements Runnable {
        @Override
        public void run() {
            try {
                // Waits one second before the first probe.
                sleepMs(1000);
                while (!stopped) {
                    try {
                        Socket socket = new Socket();
                        // A TCP connect to a public DNS server on port 53 serves as the
                        // reachability probe. The system property "connectivity.probe"
                        // (host:port) points it elsewhere, e.g. at this machine in tests.
                        String[] probe = System.getProperty("connectivity.probe", "8.8.8.8:53").split(":");
                        // The connect timeout is 1.5 s, and a timeout or refusal lands in the
                        // IOException branch and reports false. A property value without a colon,
                        // or with a non-numeric port, throws outside that catch and ends the loop
                        // through the outer handler.
                        socket.connect(new InetSocketAddress(probe[0], Integer.parseInt(probe[1])), 1500);
                        socket.close();
                        postOnMain(true);
                        sleepMs(retryDelayMs);
                    } catch (IOException e) {
                        postOnMain(false);
                        sleepMs(retryDelayMs);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before stop, which uses the thread created here. Calling it again starts another
     * thread and loop without stopping the first.
     */
    public void start(ConnectionListener listener){
        this.listener = listener;
        startThread();
        handler.post(new PingLoop());
    }

    public void stop(){
        stopped = true;
        // quit does not interrupt the running loop; the loop ends after its current connect or
        // sleep, when it sees stopped.
        thread.quit();
    }
}
