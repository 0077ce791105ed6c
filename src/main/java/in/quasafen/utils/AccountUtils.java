/*
 * Keeps the name of the chosen account in the default shared preferences and manages system
 * accounts of type "in.quasafen" through AccountManager. Adding an account does not select it, so
 * callers pair addQuasafenAccount with setActiveAccount. Removing all accounts, or finding none in
 * hasActiveQuasafenAccounts, clears the stored name so that hasActiveAccount turns false.
 */
package in.quasafen.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Utility class for managing accounts.
 */
public class AccountUtils {
    private static final String TAG = LogUtils.makeLogTag(AccountUtils.class);
    private static final String PREF_ACTIVE_ACCOUNT = "chosen_account";
    
    private static SharedPreferences getSharedPreferences(Context context) {

        return PrefUtils.getDefaultSharedPreferences(context);
    }

    public static boolean hasActiveAccount(Context context) {
        // isEmpty covers both a missing (null) and an empty stored name, so either one counts as
        // no active account.
        return !TextUtils.isEmpty(getActiveAccountName(context));
    }

    public static String getActiveAccountName(Context context) { 
    	
        return getSharedPreferences(context).getString(PREF_ACTIVE_ACCOUNT, null);
    }
    
    public static Account getActiveAccount(Context context) {
        String accountName = getActiveAccountName(context);
        // The account type must match the "in.quasafen" type used when adding and querying accounts.
        return accountName != null ? new Account(accountName, "in.quasafen") : null;
    }
    
    /**
     * A null name removes the key, since putString with null acts as remove. commit writes
     * synchronously, but its result is ignored and true is always returned.
     */
    public static boolean setActiveAccount(Context context, String accountName){
        LogUtils.LOGD(TAG, "Set active account to: " + accountName);
        final SharedPreferences sp = getSharedPreferences(context);
        sp.edit().putString(PREF_ACTIVE_ACCOUNT, accountName).commit();

        return true;
    }

    public final static void removeAllQuasafenAccounts(Context context){
        AccountManager accountManager = AccountManager.get(context);
        Account[] quasafenAccounts = accountManager.getAccountsByType("in.quasafen");
        for(Account account:quasafenAccounts){
            LogUtils.LOGD(TAG,"removing account"+account);
            // With a null callback and handler, removal runs asynchronously. Its outcome is not
            // awaited before the stored name is cleared below.
            accountManager.removeAccount(account,null,null);
        }
        setActiveAccount(context,null);
    }

    /**
     * True when at least one account of the type exists, whether or not a name is stored. It never
     * sets a name; it only clears it when none exist.
     */
    public final static boolean hasActiveQuasafenAccounts(Context context){
        boolean hasAccounts = false;
        AccountManager accountManager = AccountManager.get(context);

        Account[] quasafenAccounts = accountManager.getAccountsByType("in.quasafen");
        LogUtils.LOGD(TAG,"hasActiveQuasafenAccounts"+ (quasafenAccounts==null));
        if(quasafenAccounts==null){
            setActiveAccount(context, null);
            hasAccounts=false;
        }else if(quasafenAccounts.length<1){
            hasAccounts=false;
            setActiveAccount(context, null);
        }else{
            LogUtils.LOGD(TAG,"hasActiveQuasafenAccounts"+quasafenAccounts.length);
            for(Account account:quasafenAccounts){
                LogUtils.LOGD(TAG,"hasActiveQuasafenAccounts"+account);
            }
            hasAccounts=true;
        }
        return hasAccounts;
    }

    public final static String addQuasafenAccount(Context context,String username){
        final Account account = new Account(username,"in.quasafen");
        AccountManager accountManager = AccountManager.get(context);
        // Uses a null password and null user data. The returned success flag is not checked, so
        // the username is returned either way.
        accountManager.addAccountExplicitly(account,null,null);
        // Turns on automatic contacts sync for the new account.
        ContentResolver.setSyncAutomatically(account,ContactsContract.AUTHORITY,true);
        LogUtils.LOGD(TAG,"added account:"+username);
        return username;
    }
}
