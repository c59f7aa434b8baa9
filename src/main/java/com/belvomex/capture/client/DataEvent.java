/*
 * Immutable pair of one device and the decoded data it produced. CaptureClient builds it for a
 * decoded-data notification, and Capture posts it on its bus.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.types.DecodedData;

public class DataEvent {
    private final DeviceClient deviceClient;
    private final DecodedData data;


    public DataEvent(DeviceClient deviceClient, DecodedData data) {
        this.deviceClient = deviceClient;
        this.data = data;
    }

    public DecodedData getData() {
        return data;
    }

    public DeviceClient getDevice() {
        return deviceClient;
    }
}
