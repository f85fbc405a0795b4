/*
 * Contract for an event that gathers DataService instances, starts collection and reports to a
 * ServiceEventListener.
 */
package com.welvomex.ichecker.frontend.data_services;

public interface ServiceEvent {
    void startDataCollection();
    void addService(final DataService service);
    void setServiceEventListener(final ServiceEventListener listener);
}
