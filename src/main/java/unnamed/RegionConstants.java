package unnamed;

/**
 * Region ids of the node list that the app treats specially.
 */
public class RegionConstants {
    // The platform's default region (America), used when nothing else is known.
    public static final int PLATFORM_DEFAULT = 1;
    // Taken in auto region for clients in mainland China before any speed test.
    public static final int MAINLAND = 10;
    // Lines kept for new users: never picked automatically.
    public static final int NEW_USER = 11;
}
