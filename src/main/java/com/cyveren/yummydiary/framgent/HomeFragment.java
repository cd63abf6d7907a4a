/*
 * Builds the home screen: a ViewPager with three HomeDiaryListFragment pages, whose titles are, in
 * page order, recommended, all and follows. Tapping the title of the page already shown refreshes
 * that list, and tapping any other title switches to its page. On each page change a cursor view
 * slides under the new title, the titles are recolored and an analytics event is sent. A broadcast
 * receiver, registered in onStart and removed in onDestroy, jumps to page 1 and scrolls its list
 * to the top after a diary upload. The views list is shared by the adapter, the page listener and
 * the receiver; onCreateView fills it and onDestroy clears it.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {

	private ViewPager						viewPager;
	private TextView						allTextView, followsTextView, recommendedTextView;
	private View							cursor;

	public ImageView						allUnreadNum;
	/**
	 * Indexed by page position 0 to 2. The adapter hands out these same instances, so the order
	 * must match the title order used in setTextColor.
	 */
	private ArrayList<HomeDiaryListFragment>	views	= new ArrayList<HomeDiaryListFragment>();
	/**
	 * Page last selected, starting at 0. The page listener and the receiver update it, and the
	 * title handlers read it to choose between refreshing and switching.
	 */
	private int								currIndex	= 0;

	private RegisterRec						registerRec;

	/**
	 * Runs the delayed jump posted by the receiver; onDestroy removes anything still pending.
	 */
	private Handler							handler		= new Handler();

	private Adapter							adapter;

	public HomeFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private DiaryImageViewHolder imageViewHolder;

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (imageViewHolder == null) {
			imageViewHolder = new DiaryImageViewHolder(App.app.getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		long t = System.currentTimeMillis();
		// The root is inflated with no parent, so it gets no layout params of its own, and
		// full-size params are set on the next line.
		View root = View.inflate(App.app.getApplicationContext(), R.layout.a_home, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		viewPager = (ViewPager) root.findViewById(R.id.diaries_view_pager);
		cursor = root.findViewById(R.id.cursor);
		allTextView = (TextView) root.findViewById(R.id.diary_all_text);
		followsTextView = (TextView) root.findViewById(R.id.diary_follow_text);
		recommendedTextView = (TextView) root.findViewById(R.id.diary_recommended_text);
		allUnreadNum = (ImageView) root.findViewById(R.id.diary_all_tab);

		root.findViewById(R.id.diary_recommended).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception here, for example an index error while views is still empty, is
				// swallowed, so the tap just does nothing.
				try {
					if (currIndex == 0) {
						HomeDiaryListFragment view = views.get(currIndex);
						view.refreshList();
					} else {
						viewPager.setCurrentItem(0);
					}
				} catch (Exception e) {

				}

			}
		});
		root.findViewById(R.id.diary_all).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (currIndex == 1) {
						HomeDiaryListFragment view = views.get(currIndex);
						view.refreshList();
					} else {
						viewPager.setCurrentItem(1);
						// When the unread badge is showing and the list can refresh, switching to
						// the all page also starts a pull-to-refresh on it.
						if (allUnreadNum.getVisibility() == View.VISIBLE
								&& views.get(1).multiColumnPullToRefreshListView.isRefreshable()) {
							views.get(1).multiColumnPullToRefreshListView.refresh();
						}
					}
				} catch (Exception e) {

				}

			}
		});
		root.findViewById(R.id.diary_friends).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (currIndex == 2) {
						HomeDiaryListFragment view = views.get(currIndex);
						view.refreshList();
					} else {
						viewPager.setCurrentItem(2);
					}
				} catch (Exception e) {

				}

			}
		});

		// Pages are built here on the main thread: the child fragment manager and the pager must
		// not be touched from another thread, and onResume needs the pages.
		initPages();
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Shows the page in currIndex, which is 0 on a fresh instance.
		viewPager.setCurrentItem(currIndex);
		Logger.e("WGW", " onCreateView currIndex>>:" + currIndex);

		Logger.e(this.getClass().getSimpleName() + " onCreateView Cost Time: " + (System.currentTimeMillis() - t));

		return root;
	}

	private void registerRec() {
		registerRec = new RegisterRec();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_confirm_upload_diary");
		filter.addAction("action_diary_upload_success");
		getActivity().registerReceiver(registerRec, filter);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void refreshView() {
	}

	public void showUnreadNum(int unreadNum) {
		try {
			// Any positive count shows the badge. Zero or a negative count hides it, and INVISIBLE
			// keeps the space it takes up in the layout.
			if (unreadNum > 0) {
				allUnreadNum.setVisibility(View.VISIBLE);
			} else {
				allUnreadNum.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// The cursor moves in multiples of its own width, from the old index to the new one.
			// Going from page 2 to page 0 runs from 2.0 to 0.0 widths. When the new page equals
			// currIndex, no branch matches and animation stays null. type is the new page plus
			// one.
			Animation animation = null;
			int type = 0;
			switch (arg0) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f,
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					}
					type = 1;
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f,
								Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					}
					type = 2;
					break;
				case 2:
					if (currIndex == 0) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
								Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
					}
					type = 3;
					break;
				default:
					break;
			}
			// currIndex is changed only after the switch, because the branches above need the old
			// index.
			currIndex = arg0;
			HomeDiaryListFragment view = views.get(currIndex);
			view.onPageSelected();

			setTextColor(currIndex);

			if (animation != null) {
				// fillAfter keeps the cursor at its end position, because the animation does not
				// move the view itself.
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursor.startAnimation(animation);

				// The event is sent only when an animation was built, which means only when the
				// page really changed.
				Analytics.onEvent(App.app, 38, 0, 0, 0, type, "");
			}

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pages come from onCreateView, which runs before onResume, so views is not empty
		// here.
		views.get(currIndex).adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The call is wrapped in try because unregisterReceiver throws for a receiver that is
			// not registered, for example when onStart never ran.
			getActivity().unregisterReceiver(registerRec);
		} catch (Exception e) {

		}

		// Drops a jump still waiting after a broadcast, so it cannot touch the pager after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		views.clear();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", viewPager.getCurrentItem());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// adapter is null until onCreateView has run initPages.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			Logger.e("HomeFragment onStart " + getView());
		}

		// The receiver is registered once and kept until onDestroy, so broadcasts sent while the
		// home screen is covered (e.g. by RecordDiaryActivity) still arrive.
		if (registerRec == null)
			registerRec();
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.e("HomeFragment onStop " + getView());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public String getViewTitle() {
		return "写食派";
	}

	private void initPages() {
		// Clearing first keeps a new view creation from adding a second set of three pages.
		views.clear();
		for (int i = 0; i < 3; i++) {
			HomeDiaryListFragment view = new HomeDiaryListFragment();
			// Each page gets this fragment and its own index.
			view.setArguments(this, i);
			views.add(view);
		}

		adapter = new Adapter(getChildFragmentManager());

		viewPager.setAdapter(adapter);
		// The limit equals the page count, so every page stays loaded while the others are shown.
		viewPager.setOffscreenPageLimit(views.size());
	}

	private class Adapter extends FragmentStatePagerAdapter {

		public Adapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Fixed at 3 to match the loop in initPages.
			return 3;
		}

		@Override
		public Fragment getItem(int pos) {
			// The prebuilt page is returned instead of a new one, and it is told that the pager
			// has requested it.
			HomeDiaryListFragment homeDiaryListFragment = views.get(pos);
			homeDiaryListFragment.onViewPageGetItem();
			return homeDiaryListFragment;
		}

	}

	private void setTextColor(int index) {
		// The array order maps each page index to its title: 0 recommended, 1 all, 2 follows.
		TextView[] textView = { recommendedTextView, allTextView, followsTextView };
		for (int i = 0; i < textView.length; i++) {
			if (i == index) {
				textView[i].setTextColor(getResources().getColor(R.color.app_red));
			} else {
				textView[i].setTextColor(getResources().getColor(R.color.black));
			}
		}
	}

	private class RegisterRec extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_confirm_upload_diary")) {
				// After a one-second delay, the pager moves to page 1 and its list scrolls to the
				// top. currIndex is set directly, so the check that follows is always true.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (currIndex != 1) {
							viewPager.setCurrentItem(1);
							currIndex = 1;
						}
						if (currIndex == 1) {
							Logger.e("WGW", "setSelection!!!!!!!!");
							views.get(1).multiColumnPullToRefreshListView.setSelection(0);
						}
					}
				}, 1000);

			} else if (intent.getAction().equals("action_diary_upload_success")) {
				// After a successful upload, the list scrolls to the top only if page 1 is already
				// showing; no page switch happens.
				if (currIndex == 1) {
					Logger.e("WGW", "setSelection!!!!!!!!");
					views.get(1).multiColumnPullToRefreshListView.setSelection(0);
				}
			}
		}
	}
}
