package app.card.packet;

/**
 * Trace of the steps of a card packet, written to the log while ApiConstants.debugEnabled is set.
 */
public class TraceLog {
    public static String tag = "trace";
    private static TraceLog instance;

    public static TraceLog getInstance() {
        if (instance == null) {
            instance = new TraceLog();
        }
        return instance;
    }

    public void log(String message) {
        AppLog.debug(tag, message);
    }
}
