package app.facebook;

import com.facebook.GraphResponse;

/**
 * Adapts GraphCall.Callback to the static deliverResponse and passes on each completed response.
 */
public final class GraphResponseHandler implements GraphCall.Callback {

    // The callback is not kept; the response is always delivered without one.
    public GraphResponseHandler(GraphCall.ResponseCallback callback) {
    }

    @Override
    public final void onCompleted(GraphResponse graphResponse) {
        GraphCall.Factory.deliverResponse(null, graphResponse);
    }
}
