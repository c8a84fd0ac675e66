package com.torderio.android.chat.dao.identityscope;

/**
 * Chooses whether entities are cached per DaoSession or not cached.
 */
public enum IdentityScopeType {
    /** The entities identities map is only valid until the current session/the DaoSession is no longer used. */
    Session,

    /** No identity scope is used for the entities. Be careful when using entities from different DaoSessions! */
    None
}
