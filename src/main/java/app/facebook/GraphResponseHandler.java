package app.facebook;

import com.facebook.GraphResponse;

/**
 * Adapts GraphCall.Callback to the static deliverResponse and passes on each completed response.
 */
public final class GraphResponseHandler implements GraphCall.Callback {

    // The callback is kept; each response is delivered to it.
    private final GraphCall.ResponseCallback callback;

    public GraphResponseHandler(GraphCall.ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCompleted(GraphResponse graphResponse) {
        GraphCall.Factory.deliverResponse(callback, graphResponse);
    }
}
