/*
 * Service named Liveness-RService whose worker is a new RecognitionTask created without a context.
 */
package aai.liveness;

import h.BaseService;
import h.ServiceWorker;

public class RService extends BaseService {
    public RService() {
        super("Liveness-RService");
    }

    @Override
    protected ServiceWorker createWorker() {
        return new RecognitionTask();
    }
}
