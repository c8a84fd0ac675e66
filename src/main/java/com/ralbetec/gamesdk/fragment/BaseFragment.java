package com.ralbetec.gamesdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralbetec.support.v4.app.DialogFragment;

/**
 * Base of the SDK screens, shown in an activity's container or as a dialog. Subclasses set up
 * state in initVariables and wire up actions in initActions.
 */
public abstract class BaseFragment extends DialogFragment {

	protected View mParent;
	protected Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		initVariables();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActions();
	}

	protected abstract void initVariables();
	protected abstract void initActions();
}
