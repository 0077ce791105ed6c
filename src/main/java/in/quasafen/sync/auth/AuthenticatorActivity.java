package in.quasafen.sync.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import in.quasafen.R;
import in.quasafen.ui.chat.ChatsActivity;

/**
 * 
 * AuthenticatorActivity is started when a new {@link Account} is requested.
 * Only one account is allowed; otherwise the user is sent to the chats screen.
 * 
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

  public static final String ACCOUNT_TYPE = "in.quasafen";

  public static final String GUEST = "Quasafen";

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    AccountManager am = AccountManager.get(this);

    Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
    // Any existing account of this type ends the flow with a message, so the system never gets a
    // second account from this screen.
    if (accounts.length != 0) {
      Toast.makeText(this, R.string.one_account, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // No account is added on this path; it only opens the chats screen and closes itself.
    Intent intent = new Intent(this, ChatsActivity.class);
    startActivity(intent);
    finish();
  }

}
