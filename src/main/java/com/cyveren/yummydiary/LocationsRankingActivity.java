/*
 * Shows the list of visited restaurants under a fixed title. It reads the "id" query parameter
 * from the intent's data URI after the base class has built the layout, then passes it with the
 * ranking-locations search type to a LocationsSearchListFragment. The fragment is placed in
 * list_container, or an existing one there is reused.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.framgent.LocationsSearchListFragment;

public class LocationsRankingActivity extends LocationsSearchBaseActivity {

	private LocationsSearchListFragment fragment = null;

	private final String title = "我去过的餐厅";

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.v_locations_search_list, 0);
		getUriIntent();
		initUI();
	}

	private void getUriIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			try {
				// With no data URI this throws; the error is logged and finish() is requested, yet
				// initUI still runs with id null.
				id = intent.getData().getQueryParameter("id");
			} catch (Exception e) {
				Logger.w(e);
				finish();
			}
		}
	}

	@Override
	public void setTitle() {
		// The title does not depend on id, so it is set even when reading the URI failed.
		setTitleConent(title);
	}

	@Override
	public void initUI() {
		setTitle();
		initFragment();
	}

	private void initFragment() {
		findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		// Reusing the fragment already attached to the container keeps a second copy from being
		// stacked on top after recreation.
		if (getSupportFragmentManager().findFragmentById(R.id.list_container) instanceof LocationsSearchListFragment) {
			fragment = (LocationsSearchListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.list_container);
			fragment.setData(LOCATION_SEARCH_RANKING_LOCATIONS, id);
			return;
		}
		fragment = new LocationsSearchListFragment();
		fragment.setData(LOCATION_SEARCH_RANKING_LOCATIONS, id);
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.list_container, fragment);
		// The commit is asynchronous, so the fragment is not attached yet when onCreate returns.
		ft.commit();
	}

}
