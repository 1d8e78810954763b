package unnamed;

/**
 * The method-case map of SessionInfo: index = GeneratedMessageBase method number - 1, value = the
 * dynamicMethod switch case. The builders take it (as null) to mark their generated constructor.
 */
public final class SessionInfoMethodToInvoke {
    public static final int[] methodCases = GeneratedMessageBase.methodCaseMap();

    private SessionInfoMethodToInvoke() {
    }
}
