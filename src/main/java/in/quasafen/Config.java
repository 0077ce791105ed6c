package in.quasafen;

import java.util.TimeZone;

/**
 * App-wide settings. The hosts are read once from system properties, so a run can point them at
 * another machine; without a property each keeps the value the code was written with.
 */
public class Config {

    /** The zone used when the user has not chosen local times (PrefUtils.getDisplayTimeZone). */
    public static final TimeZone CONFERENCE_TIMEZONE = TimeZone.getTimeZone("Asia/Kolkata");

    /**
     * There is no conference window, so both ends are 0 and SyncHelper always picks its
     * "after the end" sync interval.
     */
    public static final long CONFERENCE_START_MILLIS = 0L;
    public static final long CONFERENCE_END_MILLIS = 0L;

    /** Base URL of the backend that VolleyServiceSocket talks to. */
    public static final String SERVICE_URL = System.getProperty("quasafen.service.url",
            "https://dev.service.example");

    /** Host of the profile image upload during sign-up. */
    public static final String UPLOAD_URL = System.getProperty("quasafen.upload.url",
            "https://dev.example");

    /** Host of the profile image upload from the sidebar. */
    public static final String APP_UPLOAD_URL = System.getProperty("quasafen.app.upload.url",
            "https://dev.app.example");

    /** XMPP host to connect to; null means the account's own domain. */
    public static final String XMPP_HOST = System.getProperty("quasafen.xmpp.host");
}
