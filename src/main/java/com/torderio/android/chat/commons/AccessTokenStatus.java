package com.torderio.android.chat.commons;

/**
 * Enum to determine which type AccessToken status a user may have.
 */
public enum AccessTokenStatus {

    /**
     * An access token who has expired.
     */
    EXPIRED,

    /**
     * Just an empty access token.
     */
    EMPTY,

    /**
     * A normal valid access token.
     */
    VALID,

}
