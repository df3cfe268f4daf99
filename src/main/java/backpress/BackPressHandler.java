package backpress;

/**
 * A fragment that takes part in back handling: onBackPressed for the back key, handleBackPress for
 * the host's reward signal that a pending unlock was earned. Each returns true when it consumed it.
 */
public interface BackPressHandler {
    boolean onBackPressed();

    boolean handleBackPress();
}
