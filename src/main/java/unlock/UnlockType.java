package unlock;

/**
 * Where a reward was asked for; the host's current page while the reward plays.
 */
public class UnlockType {
    /**
     * These are passed to playRewardAd as its unlockType.
     */
    public static final String DEFAULT = "default";
    public static final String REWARD = "reward";
    public static final String FAVORITES = "favorites";
}
