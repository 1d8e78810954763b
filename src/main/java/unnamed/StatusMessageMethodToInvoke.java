package unnamed;

/**
 * The method-case map of StatusMessage: index = GeneratedMessageBase method number - 1, value = the
 * dynamicMethod switch case. The builders take it (as null) to mark their generated constructor.
 */
public final class StatusMessageMethodToInvoke {
    public static final int[] methodToInvoke = GeneratedMessageBase.methodCaseMap();

    private StatusMessageMethodToInvoke() {
    }
}
