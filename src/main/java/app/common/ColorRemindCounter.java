/*
 * Keeps the hint count in NumberPreferences under one key; until a value is stored, reads fall
 * back to the remote default hints count.
 */
package app.common;

import android.content.Context;

public class ColorRemindCounter {

    /**
     * A read-modify-write with no locking. A negative delta lowers the count, and nothing stops
     * the count from going below zero.
     */
    public static void increment(Context context, int delta) {
        int curReminder = getRemindNumber(context);
        setRemindNumber(context, curReminder + delta);
    }

    public static int getRemindNumber(Context context) {
        return NumberPreferences.getInt(context, "color_number_remind_number", RemoteConfigManager.getInstance().getDefaultHintsCount());
    }

    public static void setRemindNumber(Context context, int number) {
        NumberPreferences.putInt(context, "color_number_remind_number", number);
    }


}
