package app;

public class ApiConstants {
    /**
     * Root of the card holder server: scheme, host and port, no trailing slash. The system
     * property api.baseUrl sets it; this machine's server otherwise.
     */
    public static String baseUrl = System.getProperty("api.baseUrl", "http://127.0.0.1:8080");
    public static boolean debugEnabled = false;
}
