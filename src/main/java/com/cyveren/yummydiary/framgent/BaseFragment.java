package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.yummydiary.App;

/**
 * Base of the app's support fragments: an image holder ready from attach on, and isDestory() for
 * results that arrive after the fragment is gone.
 */
public class BaseFragment extends Fragment {
	protected DiaryImageViewHolder imageViewHolder;
	private boolean destroyed;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		destroyed = false;
		if (imageViewHolder == null) {
			imageViewHolder = new DiaryImageViewHolder(App.app.getApplicationContext());
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * True once destroyed or detached from its activity.
	 */
	public boolean isDestory() {
		return destroyed || getActivity() == null;
	}
}
