package com.welvomex.ichecker.frontend.task;

import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.backend.model.AppException;

/**
 * Receives the outcome of a network task on the main thread: the reply text, or the error.
 */
public interface AsyncCallback<T> {
    AppContext getContext();
    void onSuccess(T obj);
    void onFailure(AppException e);
}
