/*
 * Plain mutable holder pairing a conference jid with the nick used there.
 */
package in.quasafen.conversations.entities;

/**
 * Multi-User chat
 */
public class Muc {
    public String conferenceJId;
    public String nick;

    public Muc(String conferenceJId, String nick) {
        this.conferenceJId = conferenceJId;
        this.nick = nick;
    }
}
