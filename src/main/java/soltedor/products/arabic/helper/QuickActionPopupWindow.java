/*
 * Wraps a PopupWindow that closes when touched outside and opens horizontally centred at the
 * anchor's vertical position. A content view must be set before show is called, since onShow
 * measures and places it. Each show reapplies size, focus and touch settings before positioning.
 */
package soltedor.products.arabic.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class QuickActionPopupWindow {

	private View			windowRootView;

	private PopupWindow		window;
	private WindowManager	windowManager;
	private Context			context;

	public QuickActionPopupWindow(Context context) {
		this.context = context;
		window = new PopupWindow(context);
		// An outside touch dismisses the popup and consumes the event; the window only receives
		// such touches because onShow enables outside touches.
		window.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setContentView(View root) {
		windowRootView = root;
		window.setContentView(root);
	}

	/**
	 * Inflates the layout without a parent and routes through the view overload so windowRootView
	 * is also set.
	 */
	public void setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}

	public void dismiss() {
		window.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/**
	 * windowRootView must already be set, since it is measured here.
	 */
	private void onShow(View v) {
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(windowRootView);

		windowRootView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		// center horizontally, align with the anchor's top edge
		int xPos = 0;
		int layout_width = windowRootView.getMeasuredWidth();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		// For a 1080-pixel screen and a 600-pixel popup, remain is 480 and xPos 240; a popup wider
		// than the screen leaves xPos at 0, flush left.
		int remain = screenWidth - layout_width;
		if (remain >= 0) {
			xPos = remain / 2;
		}

		int location[] = new int[2];
		v.getLocationOnScreen(location);
		int yPos = location[1];

		// With NO_GRAVITY, xPos and yPos are screen offsets of the popup's top-left corner.
		window.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void show(View v) {
		onShow(v);
	}

	public boolean isShowing() {
		return window.isShowing();
	}
}
