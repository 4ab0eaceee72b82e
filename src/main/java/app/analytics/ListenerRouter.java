package app.analytics;

import connector.AnalyticsConnector;

import events.ConditionLogger;

import logging.Logger;

import android.os.Bundle;

import java.util.Locale;

/**
 * Filters and routes analytics events to listeners.
 */
class ListenerRouter implements AnalyticsConnector.Listener {
    /**
     * Receives events of any other origin. Starts as null.
     */
    private ConditionLogger defaultListener;

    /**
     * Receives events of the Crashlytics origin. Starts as null.
     */
    private ConditionLogger crashlyticsListener;

    /**
     * Drops messages without extras or without a name. Missing params become an empty bundle, so
     * routing can still read the origin.
     */
    @Override
    public void onMessage(int id, Bundle extras) {

        Logger.getLogger()
                .verbose(
                        String.format(
                                Locale.US,
                                "Analytics listener received message. ID: %d, Extras: %s",
                                id,
                                extras));
        if (extras != null) {
            final String eventName = extras.getString("name");
            if (eventName != null) {
                Bundle eventParams = extras.getBundle("params");
                if (eventParams == null) {
                    eventParams = new Bundle();
                }

                routeEvent(eventName, eventParams);
            }
        }
    }

    /**
     * Routes an event to the appropriate listener based on the origin.
     */
    private void routeEvent(String name, Bundle params) {

        // Only the "clx" origin goes to Crashlytics. Any other origin, including none or the older
        // "crash" origin, goes to the default listener.
        final String origin = params.getString("_o");
        final ConditionLogger destination =
                "clx".equals(origin) ? crashlyticsListener : defaultListener;
        dispatchTo(destination, name, params);
    }

    /**
     * Dispatches an event to a listener. Ignores the null listener.
     */
    private static void dispatchTo(ConditionLogger listener, String name, Bundle params) {

        if (listener == null) {
            return;
        }
        listener.onEvent(name, params);
    }

    public void setDefaultListener(ConditionLogger defaultListener) {
        this.defaultListener = defaultListener;
    }

    public void setCrashlyticsListener(ConditionLogger crashlyticsListener) {
        this.crashlyticsListener = crashlyticsListener;
    }
}
