package backpress;

/**
 * A fragment that takes part in back handling: onBackPressed for the back key, onRewardEarned for
 * the host's signal that a reward was earned. Each returns true when it consumed it.
 */
public interface BackPressHandler {
    /**
     * Returning false lets the host go on with its own back handling.
     */
    boolean onBackPressed();

    boolean onRewardEarned();
}
