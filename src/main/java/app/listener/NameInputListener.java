package app.listener;

/**
 * Gets the name typed into a NameDialogBuilder dialog.
 */
public interface NameInputListener {
    void onNameEntered(String name);
}
