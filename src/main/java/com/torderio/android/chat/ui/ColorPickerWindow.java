/*
 * Shows six fixed text colours in a three-column popup grid and, on tap, posts the chosen index on
 * the default EventBus, then closes. It uses the constructor without a FragmentManager, so getView
 * receives null and ignores it.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralbetec.support.v4.app.FragmentManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.ui.adapter.ColorPickerAdapter;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text color picker window
 * 
 */
public class ColorPickerWindow extends TordeRioPopupWindow {
    protected final static String TAG = ColorPickerWindow.class.getSimpleName();

    public ColorPickerWindow(Context context) {
        super(context);
    }

    @Override
    public View getView(Context context, FragmentManager fragmentManager) {
        return createTextColorLayout(context);
    }

    /**
     * Runs from the superclass constructor via getView, before this class's own constructor body.
     */
    private View createTextColorLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        GridView gvEmoticons = new GridView(context);
        gvEmoticons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        gvEmoticons.setHorizontalSpacing(Util.convertDPToPixels(context, 4));
        gvEmoticons.setVerticalSpacing(Util.convertDPToPixels(context, 4));
        // Three columns lay the six colours out as two rows of three.
        gvEmoticons.setNumColumns(3);
        gvEmoticons.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // Order matters: the event carries only the list position, so receivers map 0 to 5 onto
        // these colours in this order, e.g. position 3 is d81e3d.
        List<String> colors = new ArrayList<String>();

        // #000000
        colors.add("000000");
        // #0000cc
        colors.add("0000cc");
        // #009900
        colors.add("009900");

        // #d81e3d
        colors.add("d81e3d");
        // #f59105
        colors.add("f59105");
        // #9900cc
        colors.add("9900cc");
    
        ColorPickerAdapter gridAdapter = new ColorPickerAdapter(context, 0, colors);
        gvEmoticons.setAdapter(gridAdapter);

        gvEmoticons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                EventBus.getDefault().post(new Event.TextColorSelectEvent(position));
                // The event is posted before dismissal, so the popup closes after each pick.
                dismiss();
            }
        });

        layout.addView(gvEmoticons);

        return layout;
    }
}
