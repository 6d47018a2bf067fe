/*
 * Holds the cookie names and conversion-data keys shared by the cookie writer, tracker and
 * listener, plus the cookie lifetime in days.
 */
package analytics.apps_flyer;

public class AppsFlyerConstants {
    public static String trackingTagsCookie  = "TrackingTags" ;
    public static String pidCookie = "pid";
    public static String spiCookie ="spi";
    public static String bidCookie ="bid";
    public static String piCookie ="pi";
    public static String PICookie ="PI";
    public static String UICookie ="UI";

    public static String rfrCookie = "rfr";
    public static String rfrInitialKey = "rfr";
    /**
     * Day count handed to CookiesUtils.getExpireDate for every cookie set with isExpire true.
     */
    public static int expireDays = 45;
    public static String bidInitialKey = "bid";
    public static String promoInitialKey = "promotionCode";
    public static String pidInitialKey = "media_source";
    public static String sidInitialKey = "sid";
}
