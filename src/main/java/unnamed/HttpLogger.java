package unnamed;

/**
 * Where HttpHelper writes its log lines and reports, by tag.
 */
public interface HttpLogger {
    void log(String tag, String message);

    void logError(String tag, String message);
}
