package app.facebook;

import java.util.concurrent.Callable;

/**
 * Callable form of SdkSetup.runInitCallback, so it can be submitted to an executor.
 */
public final class ResultCallable implements Callable {

    private final SdkSetup.InitCallback callback;

    // The callback is kept and passed to the initialization when it runs.
    public ResultCallable(SdkSetup.InitCallback callback) {
        this.callback = callback;
    }

    @Override
    public final Object call() {
        return SdkSetup.runInitCallback(callback);
    }
}
