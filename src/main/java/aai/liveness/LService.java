/*
 * Service named Liveness-LService whose worker is a LivenessTask built with the application
 * context.
 */
package aai.liveness;

import h.BaseService;
import h.ServiceWorker;

public class LService extends BaseService {
    public LService() {
        super("Liveness-LService");
    }

    @Override
    protected ServiceWorker createWorker() {
        return new LivenessTask(getApplicationContext());
    }
}
