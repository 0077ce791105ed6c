/*
 * Drives contact and notification syncing for one account under the in.quasafen.authority
 * provider. Static methods cancel or request syncs, and requests carry a SYNC_* value in their
 * extras. performSync, run by the sync framework, reads that value back and turns it into a list
 * of operations. Those operations call the phone-contact, remote-contact and notification handlers
 * built in the constructor, and each one can fail without stopping the others, with failures
 * counted in the SyncResult. Afterwards it adds operation counts to the stats, logs timings and
 * re-registers the periodic sync interval, which depends on the current time relative to the
 * configured conference dates.
 */
package in.quasafen.sync.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import in.quasafen.Config;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.UIUtils;

import java.io.IOException;

/**
 * Helper class for synchronizing data.
 *
 */
public class SyncHelper {
    private static final String TAG = LogUtils.makeLogTag("SyncHelper");

    private Context mContext;
    /**
     * Its getContentProviderOperationsDone count is the only figure performSync adds to numEntries
     * and numUpdates.
     */
    private PhoneContactsDataHandler mPhoneContactsDataHandler;
    private RemoteContactsDataHandler mRemoteContactsDataHandler;
    private RemoteNotificationsDataHandler mRemoteNotificationsDataHandler;

    // these constants identify which top-level data items we are syncing
    public static final int SYNC_ALL = 1;
    /**
     * These values travel in the request extras under in.quasafen.EXTRA_SYNC_USER_DATA_ONLY.
     * performSync treats any value other than SYNC_ALL or SYNC_REMOTE_CONTACTS, SYNC_NOTIFICATIONS
     * included, as a notifications-only sync.
     */
    public static final int SYNC_REMOTE_CONTACTS = 2;
    public static final int SYNC_NOTIFICATIONS = 3;

    // the individual sync operations carried out by performSync
    private static final int OP_REMOTE_SYNC = 0;
    /**
     * These values are only compared inside performSync's switch, where
     * OP_INTERNAL_AND_REMOTE_SYNC also covers OP_REMOTE_SYNC by falling through to it.
     */
    private static final int OP_USER_SCHEDULE_SYNC = 1;
    private static final int OP_USER_FEEDBACK_SYNC = 2;
    private static final int OP_INTERNAL_AND_REMOTE_SYNC = 3;

    /**
     * Builds the three handlers once, all with the same context, so every performSync on this
     * helper reuses them and their counters.
     */
    public SyncHelper(Context context) {
        mContext = context;
        mPhoneContactsDataHandler = new PhoneContactsDataHandler(mContext);
        mRemoteContactsDataHandler = new RemoteContactsDataHandler(mContext);
        mRemoteNotificationsDataHandler = new RemoteNotificationsDataHandler(mContext);
    }

    /**
     * Cancels any pending or active sync requests for the given account.
     *
     * @param account Account whose syncs are to be cancelled. May not be
     *                null.
     */
    public static void cancelPendingOrActiveSync(Account account) {
        // Pending and active are checked separately only to log which state was found. cancelSync
        // runs when either holds, and nothing happens when neither does.
        boolean isPending = ContentResolver.isSyncPending(account, "in.quasafen.authority");
        if (isPending) LogUtils.LOGD(TAG, "Warning: sync is PENDING. Will cancel.");
        boolean isActive = ContentResolver.isSyncActive(account, "in.quasafen.authority");
        if (isActive) LogUtils.LOGD(TAG, "Warning: sync is ACTIVE. Will cancel.");
        if (isPending || isActive) {
            LogUtils.LOGD(TAG, "Cancelling previously pending/active sync.");
            ContentResolver.cancelSync(account, "in.quasafen.authority");
        }
    }

    /**
     * Requests the SyncAdapter to perform a full sync, given an account.
     *
     * @param account The account to sync. If null, no sync is requested.
     */
    public static void requestManualSync(Account account) {
        requestManualSync(account, SYNC_ALL);
    }

    /**
     * Requests the SyncAdapter to perform a sync, given an account.
     *
     * @param account The account to sync. If null, no sync is requested.
     * @param userDataSyncOnly one of SYNC_* flags specifying what to sync
     */
    public static void requestManualSync(Account account, int userDataSyncOnly) {
        if (account != null) {
            LogUtils.LOGD(TAG, "Requesting manual sync for account "
                    + account.name + " userDataSyncOnly=" + userDataSyncOnly);
            Bundle b = new Bundle();
            // MANUAL and EXPEDITED ask the framework to run this sync at once rather than on its
            // own schedule. The SYNC_* value rides along under the same key performSync reads.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putInt("in.quasafen.EXTRA_SYNC_USER_DATA_ONLY", userDataSyncOnly);
            // Automatic sync is switched on and the account is marked syncable for the authority
            // before the request is made.
            ContentResolver.setSyncAutomatically(account, "in.quasafen.authority", true);
            ContentResolver.setIsSyncable(account, "in.quasafen.authority", 1);
            boolean pending = ContentResolver.isSyncPending(account, "in.quasafen.authority");
            if (pending) {
                LogUtils.LOGD(TAG, "Warning: sync is PENDING. Will cancel.");
            }
            boolean active = ContentResolver.isSyncActive(account, "in.quasafen.authority");
            if (active) {
                LogUtils.LOGD(TAG, "Warning: sync is ACTIVE. Will cancel.");
            }
            // Cancelling first means the new request, with its own extras, takes the place of
            // whatever sync was queued or running.
            if (pending || active) {
                LogUtils.LOGD(TAG, "Cancelling previously pending/active sync.");
                ContentResolver.cancelSync(account, "in.quasafen.authority");
            }

            LogUtils.LOGD(TAG, "Requesting sync now.");
            ContentResolver.requestSync(account, "in.quasafen.authority", b);
        } else {
            LogUtils.LOGD(TAG, "Can't request manual sync -- no chosen account.");
        }
    }

    public boolean performSync(SyncResult syncResult, Account account, Bundle extras) {
        LogUtils.LOGD(TAG, " performSync sync for account: " + account);

        boolean dataChanged = false;
        int[] syncOps;
        // Requests without the key default to SYNC_ALL. That includes the periodic syncs
        // registered with an empty Bundle in updateSyncInterval.
        int syncUserDataOnly = extras.getInt("in.quasafen.EXTRA_SYNC_USER_DATA_ONLY", SYNC_ALL);

        LogUtils.LOGI(TAG, "Performing sync for account: " + account);

        long startTime = System.currentTimeMillis();

        // granular control of which sync ops we will do:
        if (syncUserDataOnly == SYNC_ALL) {
            // SYNC_ALL gives {3, 1}: first the internal contact sync, which falls through to the
            // remote sync, then the notification sync. SYNC_REMOTE_CONTACTS gives {0, 1}, which
            // drops only the internal part.
            syncOps = new int[] {OP_INTERNAL_AND_REMOTE_SYNC, OP_USER_SCHEDULE_SYNC};
        } else if (syncUserDataOnly == SYNC_REMOTE_CONTACTS) {
            syncOps = new int[] {OP_REMOTE_SYNC, OP_USER_SCHEDULE_SYNC};
        } else {
            // Any other value, SYNC_NOTIFICATIONS included, runs only the notification sync.
            syncOps = new int[] {OP_USER_SCHEDULE_SYNC};
        }


        // carry out the sync operations
        for (int operation : syncOps) {
            // Each operation has its own try, so a failure in one still lets the next run. A throw
            // from the internal contact sync also skips the remote sync it would fall through to,
            // since both sit in the same try.
            try {
                LogUtils.LOGD(TAG, "OP:" + operation);
                switch (operation) {
                    case OP_INTERNAL_AND_REMOTE_SYNC:
                        // Java always evaluates the right side of |=, so each operation still runs
                        // when dataChanged is already true. Every operation returns true when it
                        // finishes without throwing.
                        dataChanged |= doInternalContactsSync();
                        // fall through to the remote sync
                    case OP_REMOTE_SYNC:
                        dataChanged |= doRemoteSync();
                        break;
                    case OP_USER_SCHEDULE_SYNC:
                        dataChanged |= doUserScheduleSync();
                        break;
                    case OP_USER_FEEDBACK_SYNC:
                        doUserFeedbackSync();
                        break;
                }
            } catch (AuthException ex) {
                // AuthException is caught first because, as a RuntimeException, it would otherwise
                // land in the Throwable branch and be counted as an I/O error.
                ++syncResult.stats.numAuthExceptions;
            } catch (Throwable throwable){
                throwable.printStackTrace();
                LogUtils.LOGE(TAG, "Error performing remote sync.");
                // Every other failure, runtime errors included, is reported to the framework as an
                // I/O exception.
                increaseIoExceptions(syncResult);
            }
        }

        // This time covers all operations together. startTime is reset so the next measurement
        // covers only the post-sync step.
        long timeSpentRemoteSync = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();

        // Post-sync work runs only when some operation completed. A failure in it is logged and
        // does not change the return value.
        if (dataChanged) {
            try {
                performPostSyncChores(mContext);
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                LogUtils.LOGE(TAG, "Error performing post sync chores.");
            }
        }

        clearExpertsIfNecessary();

        long timeSpentPostSyncChores = System.currentTimeMillis() - startTime;


        // The phone-contact handler's count goes into both numEntries and numUpdates, so inserts
        // and updates are not told apart. Remote-contact and notification work add nothing here.
        int insertAndUpdateOps = mPhoneContactsDataHandler.getContentProviderOperationsDone();

        if (syncResult != null && syncResult.stats != null) {
            syncResult.stats.numEntries += insertAndUpdateOps;
            syncResult.stats.numUpdates += insertAndUpdateOps;
        }


        if (dataChanged) {
            long totalTime = timeSpentPostSyncChores + timeSpentRemoteSync;
            LogUtils.LOGD(TAG, "SYNC STATS:\n"
                    + " *  Account synced: " + ( account == null ? "null" : account.name) + "\n"
                    + " *  Content provider operations: " + insertAndUpdateOps + "\n"
                    + " *  Remote sync took: " + timeSpentRemoteSync + "ms\n"
                    + " *  Post-sync chores took: " + timeSpentPostSyncChores + "ms\n"
                    + " *  Total time: " + totalTime + "ms\n"
                    + " *  Total data read from cache: \n"
                    + " *  Total data downloaded: \n");

        }

        LogUtils.LOGI(TAG, "End of sync (" + (dataChanged ? "data changed" : "no data change") + ")");

        // This runs after every sync, changed or not, so the periodic interval keeps following the
        // current time relative to the conference dates.
        updateSyncInterval(mContext, account);

        // The result is true once any sync method returned normally, and false only when every one
        // that was called threw.
        return dataChanged;
    }

    private boolean doInternalContactsSync() {
        LogUtils.LOGD(TAG, "Starting internal Raw Contacts sync.");
        mPhoneContactsDataHandler.syncBaseContactsData("");
        LogUtils.LOGI(TAG, "Done Syncing Raw Contacts data.");
        // The result is always true once the handler returns. A throw skips the return and is
        // handled by performSync's catch blocks.
        return true;
    }

    public static void performPostSyncChores(Context context) {
    }

    private void doUserFeedbackSync() {
        LogUtils.LOGD(TAG, "Syncing feedback");
    }

    private boolean doRemoteSync() throws IOException {
        // remote sync
        LogUtils.LOGD(TAG, "Doing remote sync...");

        mRemoteContactsDataHandler.syncBaseContactsData("");
        return true;
    }
    private boolean doUserScheduleSync() throws IOException {
        // The first call runs every time. If it throws, the second call is skipped as well.
        mRemoteNotificationsDataHandler.syncNotificationsData(true);
        // shared notifications are only synced when a soulmate is set
        if(!TextUtils.isEmpty(PrefUtils.getPrefUserSoulmateJabberId(mContext)))
        {
            mRemoteNotificationsDataHandler.syncNotificationsData(false);
        }
        return true;
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }


    /**
     * Does nothing when syncResult or its stats is null.
     */
    private void increaseIoExceptions(SyncResult syncResult) {
        if (syncResult != null && syncResult.stats != null) {
            ++syncResult.stats.numIoExceptions;
        }
    }

    private void increaseSuccesses(SyncResult syncResult) {
        if (syncResult != null && syncResult.stats != null) {
            ++syncResult.stats.numEntries;
            ++syncResult.stats.numUpdates;
        }
    }



    /**
     * It is unchecked, so code called from performSync can throw it without a throws clause.
     * performSync counts it as an auth exception rather than an I/O one.
     */
    public static class AuthException extends RuntimeException {
    }

    private boolean clearExpertsIfNecessary() {

        return false;
    }


    /**
     * Returns the recommended sync interval for the sessions, depending on how close we are from the
     * conference.
     */
    public static long calculateRecommendedSyncInterval(Context context) {
        // There are three bands: before a fixed offset ahead of CONFERENCE_START_MILLIS, from that
        // point through CONFERENCE_END_MILLIS, and after the end. A time exactly equal to the end
        // still counts as during the conference.
        long now = UIUtils.getCurrentTime(context);
        if (now < Config.CONFERENCE_START_MILLIS - 259200000L) {
            return 21600000L; // too far in pre-conference
        } else if (now <= Config.CONFERENCE_END_MILLIS) {
            return 7200000L; // during conference
        } else {
            return 43200000L; // post-conference
        }
    }

    /**
     * Updates the sync interval depending on how close we are from the conference.
     * If the current sync interval is different from the recommended one, we change
     * the periodic sync frequency to the recommended one.
     */
    public static void updateSyncInterval(Context context, Account account) {
        LogUtils.LOGD(TAG, "Checking sync interval for " + account);
        // The last applied interval is kept in preferences, so the periodic sync is re-registered
        // only when the band changes, not on every sync.
        long recommendedInterval = calculateRecommendedSyncInterval(context);
        long currentInterval = PrefUtils.getCurSyncInterval(context);
        LogUtils.LOGD(TAG, "Recommended sync interval " + recommendedInterval +
                ", current " + currentInterval);
        if (recommendedInterval != currentInterval) {
            LogUtils.LOGD(TAG, "Setting up sync for account " + account
                    + ", interval " + recommendedInterval + "ms");
            ContentResolver.setIsSyncable(account, "in.quasafen.authority", 1);
            ContentResolver.setSyncAutomatically(account, "in.quasafen.authority", true);
            // addPeriodicSync takes seconds, hence the division. Because the account, authority
            // and empty extras are the same each time, a later call updates the existing periodic
            // sync's period instead of adding another.
            ContentResolver.addPeriodicSync(account, "in.quasafen.authority",
                    new Bundle(), recommendedInterval / 1000);
            // The interval is stored only after registering, so a throw from ContentResolver
            // leaves the old value and the next sync tries again.
            PrefUtils.setCurSyncInterval(context, recommendedInterval);
        } else {
            LogUtils.LOGD(TAG, "No need to update sync interval.");
        }

        // This cancel targets the account just synced, and only while no further sync waits for it,
        // so a sync requested during this one still runs. Any exception is printed and swallowed.
        try {
            LogUtils.LOGD(TAG, "cancelling sync in the end...");
            if (!ContentResolver.isSyncPending(account, "in.quasafen.authority"))
                ContentResolver.cancelSync(account, "in.quasafen.authority");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
