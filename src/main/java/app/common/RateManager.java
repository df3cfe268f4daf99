/*
 * Decides when to show a rating dialog from values stored by RatingPrefs. recordColorDone
 * increments the completed-coloring count and saves the time, and shouldShowRateDialog checks
 * consent, the hours since the last reminder and the count. The singleton holds only the
 * application context.
 */
package app.common;

import android.content.Context;

public class RateManager {

    public static RateManager instance;

    public final Context context;

    public RateManager(Context context) {
        // Keeping the application context lets the long-lived singleton avoid holding on to the
        // activity that created it.
        this.context = context.getApplicationContext();

        // These initializers run once per process, when getInstance first creates the instance.
        RatingPrefs.initDefaults(this.context);
        RatingPrefs.initCounts(this.context);
        RatingPrefs.initTimes(this.context);
    }

    public static RateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(context);
                }
            }
        }
        return instance;
    }

    public RateManager recordColorDone() {
        // The reset, when needed, happens before counting, so this completion becomes the first
        // count after the reset.
        if (RatingPrefs.needsReset(this.context)) {
            RatingPrefs.reset(this.context);
        }
        int c = RatingPrefs.getColorDoneNums(this.context) + 1;
        RatingPrefs.setColorDoneNums(this.context, c);
        RatingPrefs.saveColorTime(this.context);
        return this;
    }


    public boolean shouldShowRateDialog() {
        // agree show dialog
        boolean agreeShowDialog = RatingPrefs.isAgreeShowRateDialog(this.context);
        int colorDone = RatingPrefs.getColorDoneNums(this.context);
        long lastRemindTime = RatingPrefs.getRateRemindInterval(this.context);
        // Whole hours by integer division: 25.9 h gives 25 and passes the check below, while 23.9
        // h gives 23 and blocks the dialog.
        long lastRemindIntervalHours = ((System.currentTimeMillis() - lastRemindTime) / (1000 * 60 * 60));


        if (!agreeShowDialog) {
            return false;
        }
        // at least 24 hours since the last remind
        if (lastRemindIntervalHours < 24) {
            return false;
        }
        // Only counts where count mod 3 is 1 pass, which is 1, 4, 7 and so on; counts of 2, 3, 5
        // or 6 return false.
        if (colorDone % 3 != 1) { // every third color done
            return false;
        }
        return true;
    }


}
