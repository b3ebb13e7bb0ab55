package app.listeners;

/**
 * Callback pair for index selection and index change events.
 */
public interface IndexListener {
    void onIndexSelected(int _currentIndex);

    void onIndexChanged(int _previousIndex);
}
