/*
 * Abstract fragment base that splits setup into three subclass hooks. In the usual fragment order,
 * onCreate stores the activity as mContext and calls initVariables, onCreateView returns whatever
 * setContentView builds, and onActivityCreated calls initActions. So initVariables runs before any
 * view exists, while initActions runs after the view has been created.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.support.v4.app.Fragment;

/**
 * Base class for all of TordeRioChat's fragments. 
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set in onCreate from getActivity(); it is not available to subclass code that runs before
     * onCreate.
     */
    protected Context         mContext;
    private View              mParent;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActions();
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
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass-built view is kept in mParent and returned as the fragment's root.
        mParent = setContentView(inflater, container, savedInstanceState);
        return mParent;
    }
    
    /**
     * Init fragment's variables.
     */
    protected abstract void initVariables();
    
    /**
     * Do post interface's initiation.
     */
    protected abstract void initActions();
    
    /**
     * Subclasses must provide method to set fragment's content view.
     */
    protected abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
