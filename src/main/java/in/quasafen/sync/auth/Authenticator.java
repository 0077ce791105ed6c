/*
 * Answers the AccountManager's calls for this app's account type. Adding an account returns an
 * intent for AuthenticatorActivity that carries the caller's response object. Feature queries
 * always answer false and credential confirmation returns null. Property, token, label and
 * credential-update calls throw. The constructor's context is kept only to build that intent.
 */
package in.quasafen.sync.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator for accounts of type {@link AuthenticatorActivity#ACCOUNT_TYPE}. The app adds its
 * account itself after the SMS verification; a request from the system's account settings opens
 * {@link AuthenticatorActivity}. There are no auth tokens: the XMPP password lives in the
 * app's preferences.
 */
public class Authenticator extends AbstractAccountAuthenticator {

  private final Context mContext;

  public Authenticator(Context context) {
    super(context);
    mContext = context;
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
    // The response object goes into the intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE so the
    // activity can hand its result back to whoever asked. A bundle holding KEY_INTENT tells the
    // AccountManager to start that intent instead of treating the account as already added.
    final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
      Bundle options) throws NetworkErrorException {
    return null;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) throws NetworkErrorException {
    // Any request for a token on this account type ends in this exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) throws NetworkErrorException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
      String[] features) throws NetworkErrorException {
    final Bundle result = new Bundle();
    // The answer is false whatever features are named, so a search for accounts having any feature
    // matches none of these accounts.
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }
}
