package app.sesame;

/**
 * Fixed values of the XMPP commands.
 */
public final class Constants {
    /** The service's user id (toXmppJid gives its XMPP address), which answers commands sent to no one in particular. */
    public static final String DEFAULT_TARGET = "service@xmpp.host.example";
}
