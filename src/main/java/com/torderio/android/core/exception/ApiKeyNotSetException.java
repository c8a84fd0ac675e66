package com.torderio.android.core.exception;

import android.content.pm.PackageManager;

/**
 * Exception when the Api key is not set.
 */
public class ApiKeyNotSetException extends PackageManager.NameNotFoundException {

    /**
     * Fixed at 1 so serialized forms keep matching.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new Api key not set exception.
     *
     * @param name the detail message
     */
    public ApiKeyNotSetException(String name) {
        // Extends NameNotFoundException, so catch blocks for that type also catch this.
        super(name);
    }
}
