package unnamed;

/**
 * The method-case map of ClientInfo: index = GeneratedMessageBase method number - 1, value = the
 * dynamicMethod switch case. The builders take it (as null) to mark their generated constructor.
 */
public final class ClientInfoMethodToInvoke {
    public static final int[] methodToInvoke = GeneratedMessageBase.methodCaseMap();

    private ClientInfoMethodToInvoke() {
    }
}
