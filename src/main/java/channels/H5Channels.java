/*
 * defaultPayChannel and alternatePayChannel read the JVM system properties h5.pay.channel and
 * h5.pay.channel.alternate on each call, and return "" when a property is not set.
 */
package channels;

/**
 * The names of the two H5 pay channels besides "os_web" and "os_web_browser". The names are kept out of the
 * sources and none is put in their place: a build gives them as the settings h5.pay.channel and
 * h5.pay.channel.alternate (empty when not given).
 */
public final class H5Channels {
    public static String defaultPayChannel() {
        return System.getProperty("h5.pay.channel", "");
    }

    public static String alternatePayChannel() {
        return System.getProperty("h5.pay.channel.alternate", "");
    }
}
