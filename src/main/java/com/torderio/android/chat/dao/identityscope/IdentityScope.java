package com.torderio.android.chat.dao.identityscope;

public interface IdentityScope<K,T> {
    /** Looks up an entity for the given key and locks the IdentityScope (synchronize). */
    T get(K key);

    /** Looks up an entity for the given key. Does not lock the IdentityScope (no synchronization). */
    T getNoLock(K key);

    void put(K key, T entity);

    void putNoLock(K key, T entity);

    void reserveRoom(int count);

    void remove(K key);

    void remove(Iterable<K> key);

    void clear();

    /**
     * The NoLock methods do not synchronize; wrap them between lock() and unlock().
     */
    void lock();

    void unlock();

	boolean detach(K key, T entity);
}
