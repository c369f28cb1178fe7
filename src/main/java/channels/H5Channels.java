package channels;

/**
 * The names of this build's two H5 pay channels besides "os_web" and "os_web_browser". The
 * original names are kept out of the sources; these are this build's own.
 */
public final class H5Channels {
    public static String defaultPayChannel() {
        return "h5_pay";
    }

    public static String alternatePayChannel() {
        return "h5_pay_alternate";
    }
}
