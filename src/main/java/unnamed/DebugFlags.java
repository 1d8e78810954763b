package unnamed;

/**
 * Switches for development builds. All are off in the app: no extra logging, no test server and
 * no direct mode (every packet goes through the node).
 */
public class DebugFlags {
    public static boolean debugTcp = false;
    public static boolean debugUdp = false;
    public static boolean tcpLog = false;
    public static boolean udpLog = false;
    public static boolean verbose = false;
    public static boolean trace = false;
    public static boolean useTestServer = false;
    public static String testServerHost = "127.0.0.1";
    public static boolean directMode = false;
    public static boolean ipv6Enabled = false;
}
