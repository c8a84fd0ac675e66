/*
 * Gives dialog fragments a shared root view and context, and calls the subclass hooks at fixed
 * points: initVariables from onCreate and initActions from onActivityCreated. The retained
 * instance keeps subclass fields across configuration changes.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralbetec.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

	protected View mParent;
	protected Context mContext;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because the instance is retained, onCreate and initVariables do not run again after
		// rotation, while onActivityCreated and initActions run again each time.
		setRetainInstance(true);
		initActions();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs again after rotation, before the view is rebuilt, so the context is the new activity.
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		initVariables();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Subclasses fill their fields here, when mContext is already set but no view exists yet.
	 */
	protected abstract void initVariables();
	protected abstract void initActions();
}
