/*
 * Binds AuthenticatorService as the AccountManager would, asks it to add an account of type
 * in.quasafen, and follows the returned intent to AuthenticatorActivity. With one account already
 * present, the activity finishes at once and shows the one-account toast, and the account count
 * stays at 1.
 */
package in.quasafen.sync.auth;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.quasafen.R;
import in.quasafen.utils.AccountUtils;

import static in.quasafen.TestSupport.freshNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The authenticator of account type "in.quasafen", reached as the AccountManager reaches it:
 * through the bound AuthenticatorService.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Adding an account from the system sends the user to the one-account screen, which refuses a second one. */
    @Test
    public void addAccountOpensTheScreenThatKeepsOneAccount() throws Exception {
        // AbstractAccountAuthenticator checks that the caller holds this permission on calls
        // coming through its binder.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-slot array lets the anonymous callback hand back its Bundle. It is read right
        // after addAccount returns, so the answer must come through onResult before the call
        // returns.
        final Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, AuthenticatorActivity.ACCOUNT_TYPE, null, null, new Bundle());

        // The answer carries an intent rather than a new account, which leaves the add to the
        // screen.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());

        String number = freshNumber();
        // Creates the one allowed account before the screen opens, so the screen finds an existing
        // one.
        AccountUtils.addQuasafenAccount(app, number);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).create().get();
        // Finishing during create, together with the toast, is the refusal; the account count
        // stays at 1.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.one_account), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AccountManager.get(app).getAccountsByType(AuthenticatorActivity.ACCOUNT_TYPE).length);
    }
}
