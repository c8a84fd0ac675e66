package com.torderio.android.core.eventbus.util;

/**
 * responsible for the execution scope.
 *
 */
public interface HasExecutionScope {

    /**
     * Get the owner of this execution scope.
     */
    Object getExecutionScope();

    /**
     * Set the owner of this execution scope.
     */
    void setExecutionScope(Object executionScope);

}
