package com.belrarex;

/**
 * Edition switches and server settings read across the app. The defaults are the generic
 * edition; an edition is switched on by setting its flags at start, before any screen runs.
 */
public class AppConfig {

    /** The one endpoint ApiClient posts every operation to (system property clouddrive.server). */
    public static String serverUrl = System.getProperty("clouddrive.server",
            "https://w11.cloudsync.example/httpjson/json_soap.php");

    /** Where SessionStore fetches company logos from (system property clouddrive.logos). */
    public static String logoUrl = System.getProperty("clouddrive.logos",
            "https://w11.app.example/mobile/logos/");

    public static boolean isGenericBuild = true;
    public static boolean thumbnailsEnabled = true;
    public static boolean forgotPasswordEnabled = true;
    public static boolean showTitles = true;
    /** Camera videos are uploaded and their own option key is used. */
    public static boolean cameraVideoEnabled = false;
    public static boolean isTablet = false;
    public static boolean loginOnly = false;
    public static boolean skipLogos = false;
    public static boolean hideCompanyLogo = false;
    public static boolean companyHidden = false;
    public static boolean companyNameHidden = false;

    /** Orange edition: product and company "orange". */
    public static boolean brandedEdition = false;
    /** Orange edition: its own welcome screen. */
    public static boolean CUSTOM_BRANDING = false;
    /** Orange edition: its own terms and password change in Settings. */
    public static boolean whiteLabel = false;
    /**
     * Company edition: product and company "ono", company accounts only. Its flag set is
     * companyEdition with skipLogos: this edition stores no company name, so no logos are fetched.
     */
    public static boolean companyEdition = false;
    /** Encrypted-login edition: product "panda", credentials sent RSA-encrypted. */
    public static boolean encryptedLoginBuild = false;
}
