/*
 * Overlays a content view on the activity's decor view inside a full-size, dimmed layer. show
 * attaches the layer once and swaps in the content; hide detaches and empties it, so one instance
 * can be shown again and again.
 */
package com.cyveren.lib.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Shows a content view over the whole activity on a dimmed layer; a tap on the layer outside
 * the content hides it.
 */
public class PopupView {
	protected Activity context;

	private LinearLayout layer;

	public PopupView(Activity context) {
		this.context = context;
		layer = new LinearLayout(context);
		layer.setGravity(Gravity.CENTER);
		// ARGB colour: black with alpha 0x99, about 60% opaque.
		layer.setBackgroundColor(0x99000000);
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setGravity(int gravity) {
		layer.setGravity(gravity);
	}

	public void setView(View content) {
		layer.removeAllViews();
		// A view can have only one parent, so it is detached first or addView would throw.
		if (content.getParent() instanceof ViewGroup) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		layer.addView(content);
	}

	public void show(View content) {
		setView(content);
		// This check stops a second show from adding the layer twice.
		if (layer.getParent() == null) {
			ViewGroup decor = (ViewGroup) context.getWindow().getDecorView();
			decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void hide() {
		if (layer.getParent() instanceof ViewGroup) {
			((ViewGroup) layer.getParent()).removeView(layer);
		}
		layer.removeAllViews();
	}
}
