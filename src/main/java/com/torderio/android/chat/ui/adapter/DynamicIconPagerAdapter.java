package com.torderio.android.chat.ui.adapter;

/**
 * Supplies the page count and a per-page icon URL, with pages numbered from zero.
 */
public interface DynamicIconPagerAdapter {

	/**
	 * Get the number of the pages.
	 * 
	 * @return Page count
	 */
	int getCount();

	/**
	 * Get the page icon URL which have number pageNumber, the first page is
	 * zero.
	 * 
	 * @param pageNumber
	 *            The number of page whose icon URL will be retrieved.
	 * @return Corresponding icon URL
	 */
	String getIconUrl(int pageNumber);
}
