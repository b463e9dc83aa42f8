/*
 * Receives named events with properties and metadata, plus a timestamp offset.
 */
package com.apptimize;

import java.util.Map;

public interface EventSink {
    public void setTimestamp(long offsetMillis);

    void sendEvent(String eventName, EventProperties eventProperties, Map<String, Object> metaData);
}
