/*
 * Shows a list of nearby locations for the "id" query parameter of the launching intent's data
 * URI. onCreate runs the base setup (layout and title bar), inflates the list layout into the base
 * container, reads id, then calls initUI so both the title and the list fragment see that id. The
 * id picks one of two titles and is handed, with the nearby-locations search type, to a
 * LocationsSearchListFragment in list_container.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.framgent.LocationsSearchListFragment;

public class LocationsNearbyActivity extends LocationsSearchBaseActivity {

	private LocationsSearchListFragment fragment = null;

	/**
	 * Indexed by id minus one, so id "1" selects the first title and "2" the second.
	 */
	private final String[] title = { "距离最近餐厅", "附近人气最高餐厅" };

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
				// If the intent has no data URI, this call throws; the error is logged and
				// finish() is requested, but onCreate still goes on to initUI with id null.
				id = intent.getData().getQueryParameter("id");
			} catch (Exception e) {
				Logger.w(e);
				finish();
			}
		}
	}

	@Override
	public void setTitle() {
		try {
			// For "2", index is 2 and title[1] is shown; "0" or "3" fall back to the app name;
			// null or non-numeric ids throw here, are logged below, and leave the title unset.
			int index = Integer.parseInt(id);
			// id is 1-based
			if (index <= title.length && index > 0) {
				setTitleConent(title[index - 1]);
			} else {
				setTitleConent(this.getResources().getString(R.string.app_name));
			}

		} catch (Exception e) {
			Logger.w(e);
		}

	}

	@Override
	public void initUI() {
		setTitle();
		initFragment();
	}

	private void initFragment() {
		findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		// A fragment already in the container, such as one restored by the fragment manager, is
		// reused and given the new data instead of adding a second one.
		Fragment existing = this.getSupportFragmentManager()
				.findFragmentById(R.id.list_container);
		if (existing instanceof LocationsSearchListFragment) {
			fragment = (LocationsSearchListFragment) existing;
			fragment.setData(LOCATION_SEARCH_NEARBY_LOCATIONS, id);
			return;
		}
		fragment = new LocationsSearchListFragment();
		fragment.setData(LOCATION_SEARCH_NEARBY_LOCATIONS, id);
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.list_container, fragment);
		ft.commit();

	}

}
