/*
 * Switches between four message tabs that share one container, keeping a fragment per tab in
 * fragments and the shown tab in currIndex. onCreate clears the unread state, wires each tab label
 * to showTab and picks the first tab from the intent, and every switch then goes through showTab.
 */
package com.cyveren.yummydiary;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.cyveren.yummydiary.common.MessagesManager;
import com.cyveren.yummydiary.framgent.MessagePageFragment;
import com.cyveren.yummydiary.repository.MessageRepository;

/**
 * The user's messages in four tabs (comments, likes, follows, notices), one MessagePageFragment
 * each, shown and hidden in one container. Opening the screen counts the unread messages as
 * seen; "not_read_message_type" picks the first tab.
 */
public class MessageActivity extends BaseActivity {

	private final int[] tabIds = new int[] { R.id.message_comment_text, R.id.message_like_text,
			R.id.message_follow_text, R.id.message_inform_text };
	/**
	 * Server message type of each tab, as in MessagePageFragment.
	 */
	private final int[] types = new int[] { 4, 5, 6, 8 };
	private MessagePageFragment[] fragments = new MessagePageFragment[4];
	/**
	 * -1 means no tab is shown yet, so the first showTab has nothing to hide.
	 */
	private int currIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_message);
		MessageRepository.getInstance(getApplicationContext()).removeUnreadMessageBean();
		MessagesManager.delete();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(BackgroundService.NOTIFYCATION_ID);

		for (int i = 0; i < tabIds.length; i++) {
			final int index = i;
			findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		int index = 0;
		// An unknown or missing type leaves index at 0; for example, type 6 matches types[2] and
		// opens the follows tab.
		int type = getIntent().getIntExtra("not_read_message_type", types[0]);
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				index = i;
			}
		}
		showTab(index);
	}

	private void showTab(int index) {
		// Stops a second click on the shown tab from adding or showing its fragment again.
		if (index == currIndex) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currIndex >= 0) {
			ft.hide(fragments[currIndex]);
			((TextView) findViewById(tabIds[currIndex])).setTextColor(getResources().getColor(R.color.text_gray));
		}
		// A fragment is made on the tab's first visit and kept, so later visits only show it and
		// it keeps its state.
		if (fragments[index] == null) {
			fragments[index] = new MessagePageFragment();
			// The fragment gets the tab index, not the server type; index i pairs with types[i].
			fragments[index].setArguments(index);
			ft.add(R.id.message_container, fragments[index]);
		} else {
			ft.show(fragments[index]);
		}
		// Lets the switch commit even after the state was saved.
		ft.commitAllowingStateLoss();
		((TextView) findViewById(tabIds[index])).setTextColor(getResources().getColor(R.color.text_red));
		currIndex = index;
	}
}
