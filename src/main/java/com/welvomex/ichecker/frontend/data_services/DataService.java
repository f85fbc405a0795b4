/*
 * Shared contract: set a result listener, then start collecting data.
 */
package com.welvomex.ichecker.frontend.data_services;

public interface DataService {
    void collectData();
    void setServiceListener(final DataServiceResultListener listener);
}
