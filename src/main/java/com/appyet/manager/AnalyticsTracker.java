/*
 * Keeps every tracked event in an in-memory list for the life of the process.
 */
package com.appyet.manager;

import app.core.data.enums.TrackingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an analytics service: it only records each event here, on the device, and sends
 * nothing.
 */
public class AnalyticsTracker {
    public final List<TrackingEvent> events = new ArrayList<>();

    /**
     * Synchronized, so events tracked from several threads are added one at a time.
     */
    public synchronized void track(TrackingEvent event) {
        events.add(event);
    }
}
