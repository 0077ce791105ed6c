/*
 * Generic callback for a request's outcome: user input needed, success or error.
 */
package in.quasafen.ui;

import android.app.PendingIntent;

public interface UiCallback<T> {

    public void userInputRequried(PendingIntent pi, T request);
    public void success(T result);
    public void error(int errorCode, T request);
}
