package app.analytics;

import connector.AnalyticsConnector;

import deferred.ComponentProvider;
import deferred.DeferredComponent;

import events.ConnectorEventLogger;
import events.EventLogger;
import events.RegistryEventReceiver;
import events.TimeoutEventLogger;
import events.UnavailableEventLogger;

import handlers.EventHandler;
import handlers.HandlerRegistry;
import handlers.StubHandlerRegistry;

import logging.Logger;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the analytics connector once it becomes available and routes its events. Until
 * then, handlers added through the stub registry are kept and handed over on connection.
 */
public class AnalyticsConnectorBridge {

    /**
     * The name of the origin for Crashlytics.
     */
    private static final String CRASHLYTICS_ORIGIN = "clx";
    /**
     * The old name of the origin for Crashlytics.
     */
    private static final String CRASH_ORIGIN = "crash";
    /**
     * Time passed to the event logger, in milliseconds.
     */
    private static final int LOG_EVENT_INTERVAL = 500;

    private final DeferredComponent provider;
    /**
     * The registry that handlers are added to. Starts as the one passed to the constructor.
     */
    private volatile HandlerRegistry listenerHolder;
    /**
     * The event logger. Starts as the one passed to the constructor.
     */
    private volatile EventLogger eventLogger;

    /**
     * Handlers added while the stub registry was in use; handed to the receiver once the
     * connector is available. Only accessed while holding this object's monitor.
     */
    private final List<EventHandler> pendingListeners;

    public AnalyticsConnectorBridge(DeferredComponent nativeComponentDeferred) {
        this(
                nativeComponentDeferred,
                new StubHandlerRegistry(),
                new UnavailableEventLogger());
    }

    public AnalyticsConnectorBridge(
            DeferredComponent deferredComponent,
            HandlerRegistry stub,
            EventLogger stubEventLogger) {

        provider = deferredComponent;
        listenerHolder = stub;
        pendingListeners = new ArrayList<>();
        eventLogger = stubEventLogger;

        // Called last, after every field is set, in case the provider is already available and the
        // callback runs at once.
        registerWhenAvailable();
    }

    /**
     * If and when the component provider is instantiated, proceed to load the Analytics connector
     * and register Crashlytics listeners.
     */
    private void registerWhenAvailable() {

        provider.whenAvailable(handler -> AnalyticsConnectorBridge.this.onProviderAvailable(handler));
    }

    /**
     * Forwards a log event to the current event logger.
     */
    private void logEvent(String name, Bundle params) {

        // Reads the volatile field without locking. An event logged during the switch goes to
        // whichever logger was current at that moment.
        eventLogger.logEvent(name, params);
    }

    /**
     * Adds a listener to the list of listeners to be managed.
     */
    private void addListener(EventHandler listener) {

        // Uses the same lock as the switch in onProviderAvailable. A handler therefore lands
        // either in pendingListeners before the copy or in the receiver after the switch, and none
        // is lost.
        synchronized (AnalyticsConnectorBridge.this) {
            // If we're adding a listener and the current type is the stub, save the listener for
            // later so that it can be added to the real listener.
            if (listenerHolder instanceof StubHandlerRegistry) {
                // Kept only while the stub is in use; after the switch, handlers go straight to
                // the receiver.
                pendingListeners.add(listener);
            }
            listenerHolder.registerHandler(listener);
        }
    }

    /**
     * Registers the listeners with the Analytics Connector once it is available. If a listener is
     * already registered, only a warning is logged.
     */
    private void onProviderAvailable(ComponentProvider handler) {

        Logger.getLogger().debug("AnalyticsConnector now available.");

        final AnalyticsConnector connector = (AnalyticsConnector) handler.get();

        final ConnectorEventLogger firebaseAnalytics = new ConnectorEventLogger(connector);
        final ListenerRouter router = new ListenerRouter();

        // Null means neither origin accepted the router. In that case the stub registry and logger
        // stay in place, and pending handlers keep piling up.
        if (registerCrashlyticsListener(connector, router) != null) {
            Logger.getLogger().debug("Registered Firebase Analytics listener.");

            final RegistryEventReceiver receiver = new RegistryEventReceiver();
            // The interval of 500 is paired with milliseconds as its unit.
            final TimeoutEventLogger analyticsEventLogger =
                    new TimeoutEventLogger(firebaseAnalytics, LOG_EVENT_INTERVAL, TimeUnit.MILLISECONDS);

            // The copy, the router wiring and the swap happen under one lock.
            synchronized (AnalyticsConnectorBridge.this) {
                // Hand the listeners added so far to the receiver.
                for (EventHandler listener : pendingListeners) {
                    receiver.registerHandler(listener);
                }
                // The router is already registered, so until these are set it drops every event,
                // because both its listeners start null.
                router.setDefaultListener(receiver);
                router.setCrashlyticsListener(analyticsEventLogger);
                // The volatile fields let logEvent and later reads see the new objects without
                // taking the lock.
                listenerHolder = receiver;
                eventLogger = analyticsEventLogger;
            }
        } else {
            Logger.getLogger()
                    .warn(
                            "Could not register Firebase Analytics listener; "
                                    + "a listener is already registered.");
        }
    }

    /**
     * Registers {@code router} under the Crashlytics origin, falling back to the older crash
     * origin if that fails.
     */
    private static AnalyticsConnector.Handle registerCrashlyticsListener(
            AnalyticsConnector analyticsConnector, ListenerRouter router) {
        AnalyticsConnector.Handle registration = analyticsConnector.registerListener(CRASHLYTICS_ORIGIN, router);
        // A null handle means the Crashlytics origin was not accepted.
        if (registration == null) {
            Logger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            // Falls back to the older origin; null from both is reported by the caller as already
            // registered.
            registration = analyticsConnector.registerListener(CRASH_ORIGIN, router);
            if (registration != null) {
                Logger.getLogger()
                        .warn(
                                "A new version of the Google Analytics for Firebase SDK is now available. "
                                        + "For improved performance and compatibility with Crashlytics, please update "
                                        + "to the latest version.");
            }
        }
        return registration;
    }

    /**
     * The returned logger always forwards to the current logger, so holders switch automatically
     * when the connector arrives.
     */
    public EventLogger createEventLogger() {
        return (name, params) -> AnalyticsConnectorBridge.this.logEvent(name, params);
    }

    /**
     * The returned registry goes through addListener, so handlers added before connection are kept
     * and handed over.
     */
    public HandlerRegistry createListener() {
        return listener -> AnalyticsConnectorBridge.this.addListener(listener);
    }
}
