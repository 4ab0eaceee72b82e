package app.facebook;

import java.util.concurrent.Callable;

/**
 * Callable form of SdkSetup.runInitCallback, so it can be submitted to an executor.
 */
public final class ResultCallable implements Callable {

    // The callback is not kept; the initialization always runs without one.
    public ResultCallable(SdkSetup.InitCallback callback) {
    }

    @Override
    public final Object call() {
        return SdkSetup.runInitCallback(null);
    }
}
