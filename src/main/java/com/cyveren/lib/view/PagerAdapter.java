package com.cyveren.lib.view;

/**
 * The support library's PagerAdapter under the name the project's pagers use.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

	/** How much of the neighbouring pages shows beside the current one: none unless an adapter says. */
	public int getShowChildEdgeWidth() {
		return 0;
	}
}
