/*
 * Builds a popup bar of icon and title buttons and shows it over an anchor view. The constructor
 * inflates the bar layout and hands it to a QuickActionPopupWindow. addQuickActionItem then
 * appends one inflated button per item to the bar's linear layout. show, dismiss and isShowing
 * delegate to that window.
 */
package soltedor.products.arabic.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import soltedor.products.arabic.R;

public class QuickActionBar {
	private QuickActionPopupWindow	window;
	private View					currentView;
	private final int				itemResourceId;
	private LayoutInflater			inflater;
	private ArrayList<QuickActionItem>	quickActionItems;

	public QuickActionBar(Context context) {
		itemResourceId = R.layout.quick_item_layout;
		window = new QuickActionPopupWindow(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout is kept so later items can be added into its quick_linear_layout
		// after the window already holds it.
		currentView = inflater.inflate(R.layout.quick_layout, null);
		window.setContentView(currentView);
		quickActionItems = new ArrayList<QuickActionItem>();
	}
	
	/**
	 * Positions at or past the end give null, while a negative position throws from the list.
	 */
	public QuickActionItem getQuickActionItem(int position)
	{
		return position < quickActionItems.size() ? quickActionItems.get(position) : null; 
	}

	/**
	 * Buttons appear in the order items are added, matching their index in getQuickActionItem.
	 */
	public void addQuickActionItem(QuickActionItem item) {
		quickActionItems.add(item);
		View v = inflater.inflate(R.layout.quick_item_layout, null);
		ImageView icon = (ImageView) v.findViewById(R.id.quick_icon);
		icon.setImageResource(item.getIconResourceId());
		TextView title = (TextView) v.findViewById(R.id.quick_title);
		title.setText(item.getTitle());
		v.setOnClickListener(item.getOnClickListner());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 10 on every side, so spacing varies with screen density.
		layoutParams.setMargins(10, 10, 10, 10);
		LinearLayout ll = (LinearLayout) currentView.findViewById(R.id.quick_linear_layout);
		ll.addView(v, layoutParams);
	}

	public void show(View v) {
		window.show(v);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}
}
