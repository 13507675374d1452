/*
 * Holds the preference keys, intent actions and ids shared across the app, plus helpers over the
 * default shared preferences. saveUpdateTime stores the last update as epoch milliseconds.
 * getUpdateTime renders that value relative to today, or falls back to a stored string.
 * shouldShowWaitingNotification allows the waiting alert at most once per 24 hours, using a date
 * string kept through PropertyUtils. One shared SimpleDateFormat formats and parses that date
 * inside synchronized blocks.
 */
package com.draterio.notifyme.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draterio.apputils.PropertyUtils;
import com.draterio.notifyme.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Constants {
    public static final String PREFERENCES_NAME = "com.draterio.notifyme_preferences";

    public static final String PREFERENCES_FIRST_START = "first_start";

    public static final String PREFERENCES_FIRST_START_DETAILVIEW = "first_start_detail_view";
    public static final String PREFERENCES_FIRST_START_TRY_ME = "first_start_try_me";

    public static final String NOTIFY_ME_POLLING_ALARM_INTENT = "com.draterio.notifyme.pollingalarm";
    public static final String NOTIFY_ME_DB_UPDATE_INTENT = "com.draterio.notifyme.dbupdated";
    public static final String APP_DATABASE_NAME = "IFSNotifyMeDB";

    public static final String PREFERENCES_UPDATED_TIMESTAMP_DB = "updated_timestamp_db";
    public static final String PREFERENCES_UPDATED_TIMESTAMP_STRING = "updated_timestamp_string";
    public static final String PREFERENCES_UPDATED_TIMESTAMP = "updated_timestamp";
    public static final String PREFERENCES_LAST_WAITING_NOTIFICATION = "last_waiting_notification_date";
    public static final String PREFERENCES_IS_VISIBLE = "is_visible";

    public static final String PREFERENCES_POLLING_TIMER = "polling_timer";

    public static final String PREFERENCES_POLLING_RUNNING = "polling_running";
    public static final String PREFERENCES_DELETE_TIMER = "delete_timer";
    public static final String PREFERENCES_SEND_TIMER = "send_timer";

    /**
     * Preference values are stored as strings, so callers compare against this with equals.
     */
    public static final String PREFERENCES_POLLING_TIMER_OFF = "-1";
    public static final String PREFERENCES_POLLING_TIMER_DEFAULT = "240";

    public static final String PREFERENCES_TRY_ME_MODE = "try_me";

    // default date, earlier than any real one
    private static final String DEFAULT_SYNCH_DATE = "1992-01-01 00:00:00";

    public static final int NOTIFICATION_ID = 1;
    public static final int NUMBER_OF_INITIAL_FAKE_NOTIFICATIONS = 4;

    // format for storing dates in the preferences
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

    public static void saveUpdateTime(Context context) {
        Date now = new Date();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pedit = prefs.edit();

        // Zero is treated as "not stored" by getUpdateTime.
        pedit.putLong(PREFERENCES_UPDATED_TIMESTAMP_DB, now.getTime());
        // commit writes synchronously, so the value is on disk before the method returns.
        pedit.commit();
    }

    /**
     * After this, getUpdateTime falls back to the stored string, and the next
     * shouldShowWaitingNotification call returns true because the default date is older than a
     * day.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pedit = prefs.edit();

        pedit.remove(PREFERENCES_UPDATED_TIMESTAMP_DB);
        pedit.remove(PREFERENCES_LAST_WAITING_NOTIFICATION);

        pedit.commit();
    }

    public static String getUpdateTime(Context context) {
        String updateTime = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // first try the stored timestamp, fall back to the stored string if not found
        long timeLong = prefs.getLong(PREFERENCES_UPDATED_TIMESTAMP_DB, 0);
        // A stored value of exactly the epoch would also be read as missing.
        if (timeLong == 0) {
            // Returns "" when neither value has been stored.
            updateTime = prefs.getString(PREFERENCES_UPDATED_TIMESTAMP_STRING, ""); //$NON-NLS-1$
        } else {
            // if time stamp found, check if it was updated today, yesterday or earlier
            Date updateDate = new Date(timeLong);
            Date now = new Date();

            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            // Same calendar day gives only the time, in the device's 12- or 24-hour format.
            if (isSameDay(updateDate, now)) {
                updateTime = timeFormat.format(updateDate);
            } else {
                String yesterday;
                if (isYesterday(updateDate, now)) {
                    yesterday = context.getString(R.string.notifyme_yesterday);
                } else {
                    // weekday and day of month for updates before yesterday
                    SimpleDateFormat updatedDayFormat = new SimpleDateFormat("EEEE d");
                    // For example, an update on Monday the 3rd at 14:05 renders as "Monday 3,
                    // 14:05" on a 24-hour device; the month is not shown.
                    yesterday = updatedDayFormat.format(updateDate);
                }

                updateTime = yesterday + ", " + timeFormat.format(updateDate);
            }
        }

        return updateTime;
    }

    public static boolean isSameDay(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(d1);
        cal2.setTime(d2);

        // Compares calendar fields in the default time zone, so the time of day is ignored.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isYesterday(Date d1, Date today) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        // Calendar handles month and year rollover, so 31 December plus one day matches 1 January.
        cal1.add(Calendar.DATE, 1);

        return isSameDay(cal1.getTime(), today);
    }

    /**
     * Function to check if waiting notification alert should be shown or not.
     * If the last notification date is invalid or older than one day, user will be notified.
     * Otherwise user will not be notified about waiting notifications.
     */
    public static final boolean shouldShowWaitingNotification(Context context) {
        boolean shouldShow = true;

        // if no valid last waiting notification date is stored, store today
        Date lastShownDate = getLastWaitingNotificationDate(context);
        // A null date comes only from a parse failure, because a default string is always
        // supplied; the current time is then stored and the alert is shown.
        if (lastShownDate == null) {
            setLastWaitingNotificationDate(context);
        } else {
            Calendar oneDayBeforeToday = Calendar.getInstance();
            // The window is 24 hours back from now, not the previous calendar day.
            oneDayBeforeToday.add(Calendar.DATE, -1);

            // if one day before is after last notification time, set last notification time and display waiting
            // message
            if (oneDayBeforeToday.getTime().after(lastShownDate)) {
                setLastWaitingNotificationDate(context);
            } else {
                shouldShow = false;
            }
        }

        return shouldShow;
    }

    private static final Date getLastWaitingNotificationDate(Context context) {
        Date date = null;

        // default date must be less than today
        String dateStr = PropertyUtils.get(context, PREFERENCES_LAST_WAITING_NOTIFICATION, DEFAULT_SYNCH_DATE);
        try {
            synchronized (sdf) {
                date = sdf.parse(dateStr);
            }
        } catch (ParseException e) {
            // A stored string that does not match the format leaves date null.
            e.printStackTrace();
        }

        return date;
    }

    private static final void setLastWaitingNotificationDate(Context context) {
        synchronized (sdf) {
            // The format drops milliseconds, so the stored time has one-second precision.
            PropertyUtils.set(context, PREFERENCES_LAST_WAITING_NOTIFICATION, sdf.format(Calendar.getInstance()
                    .getTime()));
        }
    }
}
