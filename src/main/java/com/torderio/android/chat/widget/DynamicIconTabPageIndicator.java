/*
 * Rebuilds the tab strip from the pager's adapter, adding one icon tab for each page when the
 * adapter is a DynamicIconTabProvider. A page with a non-empty icon URL gets an ImageView that
 * Picasso fills, and any other page uses the provider's icon resource id. After the tabs are
 * restyled, a one-time layout listener scrolls the strip to the pager's current item once the new
 * tabs have been measured.
 */
package com.torderio.android.chat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Tab strip whose tab icons are loaded from URLs
 *
 */
public class DynamicIconTabPageIndicator extends PagerSlidingTabStrip {

	public DynamicIconTabPageIndicator(Context context) {
		super(context);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public void notifyDataSetChanged() {
        // The old tabs are cleared first so that calling this again does not add a second set of
        // tabs.
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        
        for (int i = 0; i < tabCount; i++) {
        	// If the adapter is not a DynamicIconTabProvider, tabCount is still set but no tabs
        	// are added.
        	if (pager.getAdapter() instanceof DynamicIconTabProvider) {
        		String iconUrl = ((DynamicIconTabProvider)pager.getAdapter()).getPageIconUrl(i);
        		if (TextUtils.isEmpty(iconUrl)) { //fallback to icon resource if iconUrl is null or empty
        			addIconTab(i, ((DynamicIconTabProvider)pager.getAdapter()).getPageIconResId(i));
        		} else {
        			addIconTab(i, iconUrl);
        		}
        	}
        }
        updateTabStyles();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first callback so the scroll happens only
                // once; APIs below 16 only have the older method name.
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // The scroll waits for layout because the new tabs have no positions until then.
                currentPosition = pager.getCurrentItem();
                scrollToChild(currentPosition, 0);
            }
        });
    }
	
	/**
     * Add icon tab
     *
     * @param position index
     * @param iconUrl  icon url for tab
     */
    private void addIconTab(final int position, final String iconUrl) {
        // Picasso loads the image asynchronously, so the empty tab is added at once and shows its
        // icon when the load completes.
        ImageView tab = new ImageView(getContext()); 	
        
        //use library picasso to help us cache images
        Picasso.with(getContext()).load(iconUrl).into(tab);       
		addTab(position, tab);
    }
}
