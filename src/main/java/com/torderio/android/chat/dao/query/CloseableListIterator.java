package com.torderio.android.chat.dao.query;

import java.io.Closeable;
import java.util.ListIterator;

/**
 * This definition provides a regular {@link ListIterator} with the ability to close the iteration
 * if there are resources are held (of those the Cursor is a resource).
 * 
 * @param <T>
 *            The type of the entity.
 */
public interface CloseableListIterator<T> extends ListIterator<T>, Closeable {
}
