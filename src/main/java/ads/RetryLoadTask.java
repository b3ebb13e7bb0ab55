/*
 * Deferred retry posted by InterstitialLoadCallback; it repeats the interstitial load with the
 * failed request's context, view and callback.
 */
package ads;

class RetryLoadTask implements Runnable {

    final InterstitialLoadCallback loadCallback;

    RetryLoadTask(InterstitialLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void run() {
        loadCallback.manager.load(loadCallback.context, loadCallback.view, loadCallback.callback);
    }
}
