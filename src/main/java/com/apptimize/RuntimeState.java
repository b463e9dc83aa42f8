/*
 * Bundles the session and the Reporter into one constructor argument; the tests read rejection
 * counts from that same Reporter instance.
 */
package com.apptimize;

public class RuntimeState {
    private final Session session;
    private final Reporter reporter;

    public RuntimeState(Session session, Reporter reporter) {
        this.session = session;
        this.reporter = reporter;
    }

    public Session getSession() {
        return session;
    }

    public Reporter getReporter() {
        return reporter;
    }
}
