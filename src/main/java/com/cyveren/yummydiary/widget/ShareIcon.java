/*
 * Binds a share option to a layout whose children have the ids icon and text, and sets a
 * state-list icon that shows the pressed image when focused, selected or pressed and the normal
 * image otherwise. ShareIconData carries the two icon resource ids, the label and a bind flag.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.yummydiary.R;

public class ShareIcon extends LinearLayout {
	public ShareIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(ShareIconData data) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				getResources().getDrawable(data.statePressedIcon));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(data.statePressedIcon));
		stateListDrawable
				.addState(new int[] { android.R.attr.state_pressed },
						getResources().getDrawable(data.statePressedIcon));
		// The entry with the empty state set matches every state, so it must be added last;
		// StateListDrawable uses the first matching entry.
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(
				data.stateNormalIcon));
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageDrawable(stateListDrawable);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(data.text);
	}

	public static class ShareIconData {

		/**
		 * Set only by the constructor and read only through bind().
		 */
		private boolean bind;
		public int stateNormalIcon;
		public int statePressedIcon;
		public String text;

		public ShareIconData(int stateNormalIcon, int statePressedIcon,
				String text, boolean _bind) {
			bind = _bind;
			this.stateNormalIcon = stateNormalIcon;
			this.statePressedIcon = statePressedIcon;
			this.text = text;
		}

		public boolean bind() {
			return bind;
		}
	}
}
