package soltedor.products.arabic.helper;

import android.view.View;

/**
 * One entry of a QuickActionBar: its title, its icon and what a click on it does.
 */
public class QuickActionItem {
	private String title;
	private int iconResourceId;
	private View.OnClickListener listener;

	public QuickActionItem(String title, int iconResourceId, View.OnClickListener listener) {
		this.title = title;
		this.iconResourceId = iconResourceId;
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public View.OnClickListener getOnClickListner() {
		return listener;
	}
}
