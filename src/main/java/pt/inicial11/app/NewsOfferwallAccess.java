package pt.inicial11.app;

/**
 * The rules of the rewarded prompt before news articles: a watched ad opens articles without the
 * prompt for 24 hours, and a dismissal keeps it away for a fixed number of article views.
 */
final class NewsOfferwallAccess {
    /** Article views after a dismissal during which no prompt shows. */
    static final int DISMISSAL_WINDOW_VIEWS = 3;
    private static final long REWARD_MILLIS = 24L * 60L * 60L * 1000L;

    private NewsOfferwallAccess() {}

    /** True only when no reward is running and this view lies past the ignored ones. */
    static boolean shouldPrompt(int newsViews, long now, long rewardUntil, int ignoreThrough) {
        return now >= rewardUntil && newsViews > ignoreThrough;
    }

    static long rewardUntil(long now) { return now + REWARD_MILLIS; }

    static int ignoreThroughAfterDismissal(int newsViews) { return newsViews + DISMISSAL_WINDOW_VIEWS; }
}
