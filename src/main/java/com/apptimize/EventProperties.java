/*
 * Empty event-properties type, passed as the second argument of sendEvent.
 */
package com.apptimize;

public class EventProperties {
}
