package unnamed;

/**
 * Outcome of an account request (login, register, password change, inviter code).
 */
public interface RequestCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
