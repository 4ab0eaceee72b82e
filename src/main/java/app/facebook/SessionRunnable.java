package app.facebook;

/**
 * Runnable form of TokenManager.runRefresh, so the refresh can be scheduled like any other task.
 */
public final class SessionRunnable implements Runnable {
    public final TokenManager tokenManager;
    private final SessionToken.RefreshCallback callback;

    // The callback is kept and passed on to the refresh.
    public SessionRunnable(TokenManager tokenManager, SessionToken.RefreshCallback callback) {
        this.tokenManager = tokenManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TokenManager.runRefresh(this.tokenManager, this.callback);
    }
}
