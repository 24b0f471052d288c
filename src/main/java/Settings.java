/**
 * Static game state and option flags that other code reads and writes directly; sound, vibration
 * and hints start enabled, and music starts disabled.
 */
public final class Settings {

    public static int score = 0;
    public static int level = 0;
    public static boolean soundOn = true;
    public static boolean musicOn = false;
    public static boolean vibrateOn = true;
    public static boolean hintsOn = true;
    public static int volume = 25;
    public static boolean paused = false;

    Settings() {
    }
}
