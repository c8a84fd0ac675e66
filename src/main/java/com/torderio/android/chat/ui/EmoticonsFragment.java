/*
 * Dialog fragment that shows an emoji list, supplied in its arguments, as an eight-column grid
 * sized from the screen and its orientation. newInstance stores the anchor view in a static field
 * shared by every instance, so the most recent call decides the anchor that any instance returns.
 * The base dialog class receives width, height, y offset and background through the overrides
 * here.
 */
package com.torderio.android.chat.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torderio.android.chat.ui.adapter.EmoticonsGridAdapter;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;

public class EmoticonsFragment extends BaseDialogFragment {
    /**
     * Static, so each newInstance call overwrites it for every instance.
     */
    private static View            anchor;
    private ArrayList<String>      emojiCharacters;
    private int                    orientation;

    public static EmoticonsFragment newInstance(View anchorView, Bundle data) {
        EmoticonsFragment fragment = new EmoticonsFragment();
        fragment.setArguments(data);
        anchor = anchorView;
        return fragment;
    }

    @Override
    protected void initVariables() {
        // Reads the string list stored under "emojis", so the bundle passed to newInstance needs
        // that entry; getWidth and getHeight later use the orientation captured here.
        emojiCharacters = getArguments().getStringArrayList("emojis");
        orientation = Util.getScreenOrientation(mContext);
    }

    @Override
    protected void loadData() {
        // Do nothing. Emojis are passed in through the arguments.
    }

    @Override
    protected View getAnchor() {
        return anchor;
    }

    @Override
    protected int getWidth() {
        // Landscape uses two thirds of the display width, e.g. 1920 px gives 1280 px; portrait
        // uses the full width.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? Util.getDisplayWidth(mContext) * 2 / 3 : Util.getDisplayWidth(mContext);
    }

    @Override
    protected int getHeight() {
        // Landscape takes half the display height and portrait a third, e.g. a 1920 px tall
        // portrait screen gives 640 px.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? Util.getDisplayHeight(mContext) / 2 : Util.getDisplayHeight(mContext) / 3;
    }

    @Override
    protected View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gvEmoticons = new GridView(mContext);
        gvEmoticons.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the left side gets padding, 8 dp converted to pixels.
        gvEmoticons.setPadding(Util.convertDPToPixels(mContext, 8), 0, 0, 0);
        gvEmoticons.setHorizontalSpacing(Util.convertDPToPixels(mContext, 4));
        gvEmoticons.setVerticalSpacing(Util.convertDPToPixels(mContext, 4));
        int numCol = 8;

        gvEmoticons.setNumColumns(numCol);
        gvEmoticons.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        EmoticonsGridAdapter gridAdapter = new EmoticonsGridAdapter(mContext, 0, emojiCharacters);
        gvEmoticons.setAdapter(gridAdapter);

        return gvEmoticons;
    }

    @Override
    protected String getWindowBackground() {
        return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
    }

    @Override
    protected int getYPos() {
        // A fixed 37 dp offset, converted to pixels for the current screen density.
        return Util.convertDPToPixels(mContext, 37);
    }

}
