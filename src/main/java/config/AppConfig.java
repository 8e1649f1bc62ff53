package config;

/** The app's settings. */
public final class AppConfig {
    /** Refuses setting the clip as notification, alarm or contact ringtone. */
    public static boolean ringtoneRestricted = false;
    public static boolean showAds = true;
    /** Writes the recording to a WAV of its own while it is made. */
    public static boolean encodeWhileRecording = false;
    /** Where upload POSTs the clip. */
    public static String uploadUrl = "http://localhost:8089/upload";

    private AppConfig() {
    }
}
