/*
 * Derives one age category from a birth date, stores it, and answers three checks from it: whether
 * any answer exists, whether ads are allowed (adults only) and whether an account is allowed
 * (teens and adults). Until record is called, all three checks return false.
 */
package pt.inicial11.app;

import android.content.Context;

import java.util.Calendar;

final class AgeGate {
    private static final String PREFS = "age_gate";
    private static final String CATEGORY = "category";
    private static final String CHILD = "child";
    private static final String TEEN = "teen";
    private static final String ADULT = "adult";

    private AgeGate() {}

    static boolean answered(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CATEGORY, "")
            .isEmpty();
    }

    static boolean allowsAds(Context context) {
        return ADULT.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CATEGORY, ""));
    }

    static boolean allowsAccount(Context context) {
        String category = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CATEGORY, "");
        return ADULT.equals(category) || TEEN.equals(category);
    }

    /**
     * Age is the year difference minus one while this year's birthday is still ahead, and month is
     * compared against Calendar.MONTH, so it must be zero-based. For example, a year difference of
     * 18 with the birth month after the current month gives 17, which is stored as teen; 13 to 17
     * is teen and below 13 is child.
     */
    static void record(Context context, int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        if (month > today.get(Calendar.MONTH)
                || (month == today.get(Calendar.MONTH) && day > today.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        String category = age >= 18 ? ADULT : age >= 13 ? TEEN : CHILD;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(CATEGORY, category)
            .apply();
    }
}
