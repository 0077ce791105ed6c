package in.quasafen.sync.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system's AccountManager for accounts of type "in.quasafen"; hands out the
 * {@link Authenticator}'s binder.
 */
public class AuthenticatorService extends Service {

  private Authenticator mAuthenticator;

  @Override
  public void onCreate() {
    mAuthenticator = new Authenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mAuthenticator.getIBinder();
  }
}
