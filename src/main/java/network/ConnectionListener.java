package network;

/**
 * Told by ConnectivityChecker whether the internet is reachable, on the main thread.
 */
public interface ConnectionListener {
    void onConnectionChanged(boolean connected);
}
