package in.quasafen;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform's answer to ContentResolver.isSyncPending, which Robolectric leaves to a content
 * service it does not have: the tests play the sync host and run each sync at once, so none is
 * ever pending. Everything else is Robolectric's ShadowContentResolver.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
