package com.torderio.android.core.bolts;

/**
 * Defines the interface used to indicate when a Task is ready for continuation.
 *
 * @see Task
 */
public interface Continuation<TTaskResult, TContinuationResult> {

  /**
   * Called with the previous task once it is ready for continuation.
   *
   * @param task The previous task.
   * @return The result of the continuation.
   */
  TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
