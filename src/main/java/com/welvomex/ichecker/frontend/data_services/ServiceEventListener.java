/*
 * Callbacks for an event's progress: next service, completion or rejection.
 */
package com.welvomex.ichecker.frontend.data_services;

public interface ServiceEventListener {
    void onNextService(final DataService service);
    void onEventCompleted();
    void onEventRejected();
}
