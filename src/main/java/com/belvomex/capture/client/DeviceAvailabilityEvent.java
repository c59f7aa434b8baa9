/*
 * Pairs a DeviceClient with an int type telling whether the device arrived, was removed, opened,
 * closed, or gained or lost ownership.
 */
package com.belvomex.capture.client;

public final class DeviceAvailabilityEvent {

    private final DeviceClient device;
    private final int eventType;

    /**
     * Type codes are not contiguous (0, 2, 3, 4, 5, 8) and are compared with ==, so a new type
     * needs a value unused by the others.
     */
    public final static int TYPE_REMOVAL = 0;
    private static final int STATE_ASCENDANT = 1;

    /**
     * The type is stored without any check against the TYPE_ constants.
     */
    public DeviceAvailabilityEvent(DeviceClient device, int eventType) {
        this.device = device;
        this.eventType = eventType;
    }

    public final static int TYPE_CLOSE = 2;
    public final static int TYPE_ARRIVAL = 3;
    public final static int TYPE_OWNERSHIP_LOST = 4;
    public final static int TYPE_OPEN = 5;
    public final static int TYPE_OWNERSHIP_OBTAINED = 8;

    public DeviceClient getDevice(){
        return device;
    }

    public int getType() {
        return eventType;
    }
}
