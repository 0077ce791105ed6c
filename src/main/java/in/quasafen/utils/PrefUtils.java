package in.quasafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.quasafen.Config;

import java.util.TimeZone;

/**
 * A utility class for reading and writing the application's shared preferences.
 */
public class PrefUtils {
    /**
     * Whether or not this is the first run of the application.
     */
    public static final String PREF_FIRST_RUN = "pref_first_run";

    /**
     * Whether or not we should display times in the conference's local time.
     */
    public static final String PREF_LOCAL_TIMES = "pref_local_times";

    /**
     * Whether or not the user has refused to sign in.
     */
    public static final String PREF_USER_REFUSED_SIGN_IN = "pref_user_refused_sign_in";

    /**
     * Whether or not the user has declined the WiFi setup suggestion.
     */
    public static final String PREF_DECLINED_WIFI_SETUP = "pref_declined_wifi_setup";

    /**
     * Whether or not the user is here, attending the conference, or just visiting remotely.
     */
    public static final String PREF_ATTENDEE_AT_VENUE = "pref_attendee_at_venue";

    /**
     * Whether or not the user has seen and answered the 'is this the I/O or are you remote?'
     * question.
     */
    public static final String PREF_ANSWERED_LOCAL_OR_REMOTE =
            "pref_answered_local_or_remote";

    /**
     * Whether or not the user has seen and dismissed the extended I/O card.
     */
    public static final String PREF_DISMISSED_IO_EXTENDED_CARD =
            "pref_dismissed_io_extended_card";

    /**
     * Whether or not the user has enabled BLE scanning
     */
    public static final String PREF_BLE_ENABLED = "pref_ble_enabled";

    /**
     * Whether or not the user has seen the welcome screen
     */
    public static final String PREF_WELCOME_DONE = "pref_welcome_done";

    /**
     * Point in time at which we last attempted a sync (whether successful or not).
     */
    public static final String PREF_LAST_SYNC_ATTEMPTED = "pref_last_sync_attempted";

    /**
     * Point in time at which we last synced successfully.
     */
    public static final String PREF_LAST_SYNC_SUCCEEDED = "pref_last_sync_succeeded";

    public static final String PREF_CONFERENCE_YEAR = "pref_conference_year";

    /**
     * Whether or not the analytics are enabled.
     */
    public static final String PREF_ANALYTICS_ENABLED = "pref_analytics_enabled";

    /**
     * Whether or not the debug build warning was already shown in this installation.
     */
    public static final String PREF_DEBUG_BUILD_WARNING_SHOWN = "pref_debug_build_warning_shown";

    /**
     * Whether or not the user has agreed to the ToS.
     */
    public static final String PREF_TOS_ACCEPTED = "pref_tos_accepted";

    /**
     * Whether the screen setup is done or not
     */
    public static final String PREF_SCREEN_SETUP = "pref_screen_setup";

    /**
     * Whether the data bootstrap is done or not.
     */
    public static final String PREF_DATA_BOOTSTRAP_DONE = "pref_data_bootstrap_done";

    /**
     * Whether we should display reminders for sessions the user starred.
     */
    public static final String PREF_SHOW_SESSION_REMINDERS = "pref_show_session_reminders";

    /**
     * Whether we should display reminders for sessions the user should give feedback after the
     * session end time has passed.
     */
    public static final String PREF_SHOW_SESSION_FEEDBACK_REMINDERS =
                    "pref_show_session_feedback_reminders";

    /**
     * Whether we should automatically sync individual schedule to
     * the user's default calendar.
     */
    public static final String PREF_SYNC_CALENDAR = "pref_sync_calendar";

    /**
     * Current sync interval.
     */
    public static final String PREF_CUR_SYNC_INTERVAL = "pref_cur_sync_interval";

    /**
     * The key strings here are the names values are stored under on disk, not just labels.
     * Renaming a constant is harmless, but editing its string orphans what is already saved.
     */
    public static final String PREF_USER_SOULMATE_JID = "pref_user_soulmate_jid";

    public static final String PREF_USER_STATUS = "pref_user_status";

    private static final String PREF_USER_AVATAR = "pref_user_avatar";


    private static final String PREF_USER_JABBER_ID = "pref_user_jabber_id";

    private static final String PREF_USER_PHONE_NUMBER = "pref_user_number";

    private static final String PREF_USER_JABBER_SERVER = "pref_user_jabber_server";

    private static final String PREF_USER_JABBER_ID_KEY = "pref_user_jabber_id_key";

    private static final String PREF_USER_GENDER = "pref_user_gender";

    public static final String PREF_USER_IMEI = "pref_user_imer";

    public static final String PREF_USER_DEVICE_ID = "pref_user_device_id";

    public static final String PREF_USER_EMAIL = "pref_user_email";

    public static final String PREF_USER_NICKNAME = "pref_user_nickname";

    public static final String PREF_GCM_REGISTERED = "pref_gcm_registered";

    private static final String PREF_GCM_REGISTRATION_ID = "pref_gcm_registration_id";

    private static final String PREF_GCM_REGISTRATION_ID_VERSION = "pref_gcm_registration_id_version";

    public static final String PREF_SOULMATE_NOTIFICATION = "pref_soulmate_notifications";

    private static final String PREF_CUSTOM_BANNER = "pref_custom_image";
    /**
     * Checks the correct time-zone to use depending on the value of {@link #isUsingLocalTime}:
     * if false, will return {@link Config#CONFERENCE_TIMEZONE}, otherwise will return the
     * current default time-zone.
     */
    public static TimeZone getDisplayTimeZone(Context context) {
        // Either the "local time" feature is disabled, or for some reason we can't
        // obtain the default time-zone, so let's go back to conference timezone.
        TimeZone defaultTz = TimeZone.getDefault();
        // Falls back to the conference zone both when the user has not chosen local times and when
        // no default zone is available.
        if (!isUsingLocalTime(context) || defaultTz == null) {
            defaultTz = Config.CONFERENCE_TIMEZONE;
        }
        return defaultTz;
    }

    public static boolean getPrefFirstRun(Context context) {

        // Defaults to true, so a fresh install counts as a first run until false is stored.
        return getBooleanPreference(context, PREF_FIRST_RUN, true);
    }

    public static void setPrefFirstRun(Context context, boolean firstRun) {
        setBooleanPreference(context, PREF_FIRST_RUN, firstRun);
    }


    public static boolean getPrefScreenSetup(Context context) {
        return getBooleanPreference(context, PREF_SCREEN_SETUP, false);
    }

    public static void setPrefScreenSetup(Context context, boolean screenSetup) {
        // TAG is declared at the end of the class, but it is a static field, so it is set before
        // any static method can run.
        LogUtils.LOGD(TAG,"setting pref screen setup:"+screenSetup);
        setBooleanPreference(context, PREF_SCREEN_SETUP, screenSetup);
    }



    public static String getPrefUserEmail(Context context) {
        return getStringPreference(context, PREF_USER_EMAIL, null);
    }

    public static void setPrefUserEmail(Context context, String email) {
        setStringPreference(context, PREF_USER_EMAIL, email);
    }


    public static String getPrefUserJabberId(Context context) {
        return getStringPreference(context, PREF_USER_JABBER_ID, null);
    }

    public static String getPrefUserJabberIdKey(Context context) {
        return getStringPreference(context, PREF_USER_JABBER_ID_KEY, null);
    }


    public static String getPrefUserAvatar(Context context) {
        return getStringPreference(context, PREF_USER_AVATAR, null);
    }


    public static String getPrefUserJabberServer(Context context) {
        return getStringPreference(context, PREF_USER_JABBER_SERVER, null);
    }


    public static void setPrefUserJabberId(Context context, String jabberId) {
        setStringPreference(context, PREF_USER_JABBER_ID, jabberId);
    }

    public static void setPrefUserAccountAvatar(Context context, String avatarUrl) {
        setStringPreference(context, PREF_USER_AVATAR, avatarUrl);
    }


    /**
     * Removes the key rather than storing an empty value, so the getter returns null afterwards.
     */
    public static void removePrefUserJabberId(Context context) {
        removeSelectedPreference(context, PREF_USER_JABBER_ID);
    }

    public static String getPrefUserSoulmateJabberId(Context context) {
        return getStringPreference(context, PREF_USER_SOULMATE_JID, null);
    }


    public static void setPrefUserSoulmateJabberId(Context context, String soulmateJabberId) {
        setStringPreference(context, PREF_USER_SOULMATE_JID, soulmateJabberId);
    }


    /**
     * Same as above: afterwards the soulmate id reads as null.
     */
    public static void removePrefUserSoulmateJabberId(Context context) {
        removeSelectedPreference(context, PREF_USER_SOULMATE_JID);
    }

    public static int getPrefUserGender(Context context) {
        // Until account data is saved, the gender reads as GENDER_NOT_DEFINED (3).
        return getIntegerPreference(context, PREF_USER_GENDER, UserProfileUtils.GENDER_NOT_DEFINED);
    }


    public static String getPrefUserImei(Context context) {
        return getStringPreference(context, PREF_USER_IMEI, null);
    }

    public static void setPrefUserImei(Context context, String imei) {
        setStringPreference(context, PREF_USER_IMEI, imei);
    }

    public static String getPrefUserDeviceId(Context context) {
        return getStringPreference(context, PREF_USER_DEVICE_ID, null);
    }

    public static String getPrefUserNickName(Context context) {
        return getStringPreference(context, PREF_USER_NICKNAME, null);
    }

    public static String getPrefUserStatus(Context context) {
        return getStringPreference(context, PREF_USER_STATUS, null);
    }

    public static void setPrefUserDeviceId(Context context, String deviceId) {
        setStringPreference(context, PREF_USER_DEVICE_ID, deviceId);
    }

    public static void setPrefUserScreenName(Context context, String userName) {
        setStringPreference(context, PREF_USER_NICKNAME, userName);
    }




    /**
     * Saves Email along with user's IMEI and currentDevice.
     */
    public static void setPrefUserEmailImeiDeviceId(Context context, String email, String imei, String currentDevice) {

        final SharedPreferences sp = getDefaultSharedPreferences(context);

        // One editor and one commit, so the email, IMEI and device id are written together rather
        // than in three separate disk writes.
        sp.edit().putString(PrefUtils.PREF_USER_EMAIL, email)
                .putString(PrefUtils.PREF_USER_IMEI, imei)
                .putString(PrefUtils.PREF_USER_DEVICE_ID, currentDevice).commit();

    }


    /**
     * Returns whether user is successfully registered with GCM or not. Registered on
     * google servers.
     * @param context Interface to application environment.
     * @return true if registered on google cloud messaging services.
     *
     */
    public static boolean isPushRegistered(Context context) {

        // Defaults to false, so a fresh install is treated as not registered.
        return getBooleanPreference(context,PREF_GCM_REGISTERED,false);

    }


    public static boolean isSoulmateNotificationOn(Context context) {

        // Off until a value is stored.
        return getBooleanPreference(context,PREF_SOULMATE_NOTIFICATION,false);

    }


    public static void setIsSoulmateNotificationOn(Context context,boolean state) {

        LogUtils.LOGW("setisSoulmateNotificationOn","Soulmate notification on: "+state);
        setBooleanPreference(context,PREF_SOULMATE_NOTIFICATION,state);


    }

    /**
     *
     * Set user is registered or not with GCM.
     * @param context Interface to application environment.
     * @param registered true or false.
     */

    public static void setPushRegistered(Context context,boolean registered) {

        LogUtils.LOGW("TextSecurePreferences", "Setting push registered: " + registered);

        setBooleanPreference(context,PREF_GCM_REGISTERED,registered);
    }


    /**
     * The regId(registration Id) of Application returned by GCM services.
     * @param context Interface to application environment.
     * @return Registration Id as string, or null if it was stored by another app version.
     */

    public static String getGcmRegistrationId(Context context) {

        // A missing version reads as 0. A stored id is returned only if it was saved under the
        // same release version as the running APK. After an app update this returns null, so the
        // caller has to obtain a new id from GCM.
        int storedRegistrationIdVersion  = getIntegerPreference(context,PREF_GCM_REGISTRATION_ID_VERSION,0);
        String regId = null;

        Log.d("debugStoredGcmId", String.valueOf(storedRegistrationIdVersion));
        Log.d("debug11", String.valueOf(Utils.getCurrentApkReleaseVersion(context)));
        if(storedRegistrationIdVersion == Utils.getCurrentApkReleaseVersion(context)) {
            regId = getStringPreference(context, PREF_GCM_REGISTRATION_ID, null);
        }
        return regId;
    }

    /**
     * The regId(registration Id) of Application given by GCM service.
     * @param context Interface to application environment.
     * @param regId Registration id as String.
     */

    public static void setGcmRegistrationId(Context context,String regId) {

        // The id is written before its version, and each in its own commit. The version is what
        // makes the getter accept the id, so the id must already be stored when the version
        // becomes current.
        setStringPreference(context, PREF_GCM_REGISTRATION_ID, regId);
        setIntegerPreference(context, PREF_GCM_REGISTRATION_ID_VERSION, Utils.getCurrentApkReleaseVersion(context));
    }

    /**
     *
     * @param context Interface to application environment.
     * @param key The key for preference we wanted.
     * @param defaultValue The value returned if no value is present corresponding to key.
     * @return The value of preference for corresponding key.
     */

    private static boolean getBooleanPreference(Context context,String key,boolean defaultValue) {

        return getDefaultSharedPreferences(context).getBoolean(key, defaultValue);

    }
    /**
     *  Set value for given key
     * @param context Interface to application environment.
     * @param key The key against which we wanted to store the value
     * @param value The value which we wanted to store.
     */

    private static void setBooleanPreference(Context context, String key,boolean value) {
        // commit() writes to disk synchronously on the calling thread, and its boolean result is
        // ignored here. A failed write goes unnoticed and the getter keeps returning the old
        // value.
        getDefaultSharedPreferences(context).edit().putBoolean(key,value).commit();
    }


    /**
     *  Set value for given key
     * @param context Interface to application environment.
     * @param key The key against which we wanted to store the value
     * @param value The value which we wanted to store.
     */

    public static void setStringPreference(Context context, String key, String value) {
        // Under SharedPreferences, putString with a null value removes the key. A later read then
        // returns the getter's default, which is null for every string getter in this class.
        getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     *
     * @param context Interface to application environment.
     * @param key The key for preference we wanted.
     * @param defaultValue The value returned if no value is present corresponding to key.
     * @return The value of preference for corresponding key.
     */
    private static String getStringPreference(Context context, String key, String defaultValue) {
        return getDefaultSharedPreferences(context).getString(key, defaultValue);
    }



    private static int getIntegerPreference(Context context,String key,int defaultValue) {
        return getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    private static void setIntegerPreference(Context context,String key,int value) {
        getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * Removes the preference stored for the given key.
     */
    private static void removeSelectedPreference(Context context,String key) {
        getDefaultSharedPreferences(context).edit().remove(key).commit();

    }

    /**
     * Gets Default shared Preferences of Applications.
     * All preferences are stored here.
     * @param context Interface to application environment.
     * @return The shared preference to access the key,value pair.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // Every key in this class lives in this one private file. Renaming the file, or changing
        // any key string, leaves old values unread, and the getters fall back to their defaults.
        return context.getSharedPreferences("quasafen_all_sharedPrefs", Context.MODE_PRIVATE);
    }


    public static boolean isUsingLocalTime(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_LOCAL_TIMES, false);
    }

    public static void setUsingLocalTime(Context context, boolean usingLocalTime) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_LOCAL_TIMES, usingLocalTime).commit();
    }

    public static boolean isAttendeeAtVenue(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Defaults to true, so a user who never answered the local-or-remote question is treated
        // as at the venue.
        return sp.getBoolean(PREF_ATTENDEE_AT_VENUE, true);
    }

    public static void markDataBootstrapDone(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_DATA_BOOTSTRAP_DONE, true).commit();
    }

    public static boolean isDataBootstrapDone(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_DATA_BOOTSTRAP_DONE, false);
    }

    public static void setAttendeeAtVenue(Context context, boolean isAtVenue) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_ATTENDEE_AT_VENUE, isAtVenue).commit();
    }

    public static void markUserRefusedSignIn(Context context) {
        markUserRefusedSignIn(context, true);
    }

    /**
     * The one-argument form stores true. Passing false clears the refusal.
     */
    public static void markUserRefusedSignIn(Context context, boolean refused) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_USER_REFUSED_SIGN_IN, refused).commit();
    }

    public static boolean hasUserRefusedSignIn(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_USER_REFUSED_SIGN_IN, false);
    }

    public static boolean wasDebugWarningShown(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_DEBUG_BUILD_WARNING_SHOWN, false);
    }

    public static void markDebugWarningShown(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_DEBUG_BUILD_WARNING_SHOWN, true).commit();
    }

    public static boolean isTosAccepted(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_TOS_ACCEPTED, false);
    }

    public static void markTosAccepted(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_TOS_ACCEPTED, true).commit();
    }

    public static boolean hasDeclinedWifiSetup(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_DECLINED_WIFI_SETUP, false);
    }

    public static void markDeclinedWifiSetup(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_DECLINED_WIFI_SETUP, true).commit();
    }

    public static boolean hasAnsweredLocalOrRemote(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_ANSWERED_LOCAL_OR_REMOTE, false);
    }

    public static void markAnsweredLocalOrRemote(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_ANSWERED_LOCAL_OR_REMOTE, true).commit();
    }

    public static boolean hasDismissedIOExtendedCard(Context context) {
            SharedPreferences sp = getDefaultSharedPreferences(context);
            return sp.getBoolean(PREF_DISMISSED_IO_EXTENDED_CARD, false);
        }

    public static void markDismissedIOExtendedCard(Context context) {
            final SharedPreferences sp = getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_DISMISSED_IO_EXTENDED_CARD, true).commit();
        }

    public static boolean hasEnabledBle(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_BLE_ENABLED, false);
    }

    public static void setBleStatus(Context context,boolean status) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_BLE_ENABLED, status).commit();
    }

    public static boolean isWelcomeDone(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_WELCOME_DONE, false);
    }

    public static void markWelcomeDone(Context context) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_WELCOME_DONE, true).commit();
    }

    public static long getLastSyncAttemptedTime(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // 0 means no attempt has been recorded yet. Callers comparing against the current time see
        // an arbitrarily old timestamp.
        return sp.getLong(PREF_LAST_SYNC_ATTEMPTED, 0);
    }

    public static long getLastSyncSucceededTime(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // 0 means no successful sync has been recorded yet.
        return sp.getLong(PREF_LAST_SYNC_SUCCEEDED, 0);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Enabled by default, so analytics stay on until false is stored.
        return sp.getBoolean(PREF_ANALYTICS_ENABLED, true);
    }

    public static boolean shouldShowSessionReminders(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Defaults to true, so reminders show until the user turns them off.
        return sp.getBoolean(PREF_SHOW_SESSION_REMINDERS, true);
    }

    public static boolean shouldShowSessionFeedbackReminders(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Defaults to true, the same as the session reminders.
        return sp.getBoolean(PREF_SHOW_SESSION_FEEDBACK_REMINDERS, true);
    }

    public static long getCurSyncInterval(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // 0 is returned when no interval has been stored yet.
        return sp.getLong(PREF_CUR_SYNC_INTERVAL, 0);
    }

    public static void setCurSyncInterval(Context context, long interval) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.edit().putLong(PREF_CUR_SYNC_INTERVAL, interval).commit();
    }

    public static boolean shouldSyncCalendar(Context context) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Off unless explicitly stored as true.
        return sp.getBoolean(PREF_SYNC_CALENDAR, false);
    }

    /**
     * SharedPreferences keeps listeners only weakly. The caller must hold its own reference, or
     * the listener can be collected and stop receiving changes.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must be given the same listener instance that was registered. A different instance leaves
     * the original one in place.
     */
    public static void unrgisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        final SharedPreferences sp = getDefaultSharedPreferences(context);
        sp.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private static final String TAG = LogUtils.makeLogTag("PrefUtils");


    /** Sets user account related info: jabber id and server, jabber id key, phone number and user gender. */
    public static void setPrefUserAccountData(Context context, String mJabberId, String mJabberIdKey,String mPhoneNumber,int mUserGender) {

        String[] jidParts = mJabberId.split("@");
        String username = jidParts[0];

        String server = "";
        if (jidParts.length >= 2) {
            server = jidParts[1];
        }
        // Each setter below commits on its own, so the five values reach disk one by one rather
        // than as a single edit. A reader running in between can see the new id next to the old
        // key, number or gender.
        setStringPreference(context,PREF_USER_JABBER_ID, username);
        setStringPreference(context,PREF_USER_JABBER_SERVER,server);
        setStringPreference(context,PREF_USER_JABBER_ID_KEY,mJabberIdKey);
        setStringPreference(context,PREF_USER_PHONE_NUMBER,mPhoneNumber);
        setIntegerPreference(context,PREF_USER_GENDER, mUserGender);
    }


    public static String getCustomSoulmateImageUri(Context context) {
        // Reads the path stored by the setter below, or null if none was stored.
        return getStringPreference(context,PREF_CUSTOM_BANNER,null);
    }


    public static void setCustomSoulmateImageUri(Context context,String path) {
        setStringPreference(context,PREF_CUSTOM_BANNER, path);
    }


}
