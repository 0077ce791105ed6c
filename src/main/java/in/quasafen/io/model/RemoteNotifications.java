/*
 * Carries one remote notification: sender jabber_id, title, message, timestamp and action code.
 */
package in.quasafen.io.model;

public class RemoteNotifications {

    public String contact_jabber_id;

    public String title;

    public String message;

    public long timestamp;

    public int action;
}
