/*
 * Hosts the Facebook screen as a TabHost whose two tabs carry only empty views; the real content
 * is a fragment that showTab swaps into realtabcontent each time the tab changes. The feed tab is
 * put in only on first creation, and activity results are passed on to whichever fragment fills
 * realtabcontent at the time.
 */
package soltedor.products.arabic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Facebook's two tabs, the news feed and the inbox, each a fragment swapped into realtabcontent.
 */
public class FacebookActivity extends FragmentActivity {
	private static final String FEED_TAB = "feed";
	private static final String INBOX_TAB = "inbox";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() has to run before any addTab when the TabHost is found by id rather than hosted
		// by a TabActivity.
		tabHost.setup();
		addTab(tabHost, FEED_TAB, "News Feed");
		addTab(tabHost, INBOX_TAB, "Inbox");
		// Each change builds a new fragment, so a tab's loaded items and scroll position are not
		// kept when switching away and back.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
		// After a restore the fragment manager re-adds the last shown fragment itself, so calling
		// showTab here would replace it with a fresh one.
		if (savedInstanceState == null)
			showTab(FEED_TAB);
	}

	private void addTab(TabHost tabHost, String tag, String title) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
		((TextView) indicator.findViewById(R.id.tabsText)).setText(title);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						// The tab's own content is an empty View; the tab bar only picks which
						// fragment showTab places in realtabcontent.
						return new View(FacebookActivity.this);
					}
				}));
	}

	private void showTab(String tag) {
		// Any tag other than FEED_TAB gives the inbox fragment; the tag is stored with the
		// fragment in the transaction.
		Fragment fragment = FEED_TAB.equals(tag) ? new FacebookFragment() : new FacebookInboxFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment, tag).commit();
	}

	/**
	 * The Facebook sign-in reports through onActivityResult, so results go on to the shown tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}
}
