package unnamed;

/**
 * The scope a script runs in, handed to ScriptValue.invoke.
 */
public final class ScriptScope {
}
