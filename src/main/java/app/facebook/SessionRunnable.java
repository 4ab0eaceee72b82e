package app.facebook;

/**
 * Runnable form of TokenManager.runRefresh, so the refresh can be scheduled like any other task.
 */
public final class SessionRunnable implements Runnable {
    public final TokenManager tokenManager;

    // The callback is not kept; the refresh always runs without one.
    public SessionRunnable(TokenManager tokenManager, SessionToken.RefreshCallback callback) {
        this.tokenManager = tokenManager;
    }

    @Override
    public final void run() {
        TokenManager.runRefresh(this.tokenManager, null);
    }
}
