/*
 * Callback that receives an AsyncOperation once that operation has completed.
 */
package com.torderio.android.chat.dao.async;

public interface AsyncOperationListener {
    void onAsyncOperationCompleted(AsyncOperation op);
}
