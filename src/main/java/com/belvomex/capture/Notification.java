package com.belvomex.capture;

/**
 * An event from the service and the handle it concerns: the client's own session for an arrival,
 * the device's handle for its data and state.
 */
public final class Notification {

    public final int handle;
    public final Event event;

    private Notification(int handle, Event event) {
        this.handle = handle;
        this.event = event;
    }

    public static Notification create(int handle, Event event) {
        return new Notification(handle, event);
    }

    @Override
    public String toString() {
        return "Notification{handle=" + handle + ", event=" + event + "}";
    }
}
