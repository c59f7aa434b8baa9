/*
 * Holds one int device availability status; the constructor sets it and the setter can replace it
 * later, so an instance is mutable.
 */
package com.belvomex.keyboard.model;

public class DeviceEvent {

    private int deviceAvailabilityStatus;

    public DeviceEvent(int deviceAvailabilityStatus) {
        this.deviceAvailabilityStatus = deviceAvailabilityStatus;
    }

    public int getDeviceAvailabilityStatus() {
        return deviceAvailabilityStatus;
    }

    public void setDeviceAvailabilityStatus(int deviceAvailabilityStatus) {
        this.deviceAvailabilityStatus = deviceAvailabilityStatus;
    }
}
