/*
 * Shows the image given by the "url" extra full screen by hosting a FullScreenImageFragment dialog
 * tagged "dialog". The fragment manager is searched for that tag first, so a fragment restored
 * after recreation is reused and given the url again instead of a second one being created.
 */
package com.cyveren.yummydiary;

import android.os.Bundle;

import com.cyveren.yummydiary.framgent.FullScreenImageFragment;

public class FullScreenImageActivity extends BaseActivity{

	FullScreenImageFragment newFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_diary_large_image);
		String url = getIntent().getStringExtra("url");
		FullScreenImageFragment newFragment = (FullScreenImageFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (newFragment == null) {
			newFragment = new FullScreenImageFragment();
		}
		newFragment.setUrl(url);
		// show() runs only when the fragment is not already attached, so a restored dialog is not
		// added twice.
		if (!newFragment.isAdded()) {
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	@Override
	public void free() {
		
	}

    
}
