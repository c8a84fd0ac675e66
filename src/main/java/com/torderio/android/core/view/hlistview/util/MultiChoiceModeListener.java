package com.torderio.android.core.view.hlistview.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;

/**
 * Callback for multi-choice mode that also reports each item's checked-state change.
 */
@TargetApi(value=Build.VERSION_CODES.HONEYCOMB)
public interface MultiChoiceModeListener extends ActionMode.Callback 
{
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
