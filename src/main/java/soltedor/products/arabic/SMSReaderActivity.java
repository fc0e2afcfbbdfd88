/*
 * Lists the device's SMS inbox a page at a time, resolves each sender number to a contact name,
 * and opens a reply screen for a tapped message. onCreate checks for telephony, opens an inbox
 * cursor and records its column indexes. displaySMSs then reads the next rows from that cursor
 * into the adapter, either after a fresh query (the refresh menu item) or continuing where it
 * stopped (the scroll listener reaching the footer). The cursor and the number-to-name cache are
 * shared across those calls, and onDestroy closes the cursor. Without telephony no cursor is
 * opened and every load is skipped.
 */
package soltedor.products.arabic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SMSReaderActivity extends ListActivity {

	/**
	 * Holds the SMS rows shown in the list; it is cleared only on refresh, so paged loads append
	 * to it.
	 */
	private ArrayAdapter<SMS> dataAdapter;
	/**
	 * Caches sender number to contact display name across loads; a number with no matching contact
	 * is never stored, so it is looked up again on every load.
	 */
	private Map<String, String> contacts;
	private int isSeenFieldIndex;
	private int senderFieldIndex;
	private int messageFieldIndex;
	private int dateFieldIndex;
	private int threadIdIndex;
	/**
	 * Loop bound for one load; because displaySMSs pre-increments its counter, a single load reads
	 * at most 19 rows.
	 */
	private final int SMS_PER_PAGE = 20;
	/**
	 * Set by displaySMSs after each load and read by the scroll listener to decide whether
	 * reaching the end of the list should load more.
	 */
	boolean canLoadingMore = false;

	/**
	 * Inbox cursor that paged loads advance; it stays null when telephony is unsupported.
	 */
	private Cursor cur;
	private boolean isTelephonySupported;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_reader_activity);
		// customize the titlebar
		setTitleFromActivityLabel(R.id.title_bar_text);

		PackageManager packageManager = this.getPackageManager();

		isTelephonySupported = packageManager
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		ListView lv = getListView();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer takes the position just after the last adapter row, which onListItemClick
		// filters out by comparing against the adapter count.
		View footerView = inflater.inflate(R.layout.empty_list_footer, null,
				false);
		lv.addFooterView(footerView);

		contacts = new HashMap<String, String>();
		dataAdapter = new SMSListAdapter(this, R.layout.sms, R.id.fromTextView);
		this.setListAdapter(dataAdapter);

		lv.setTextFilterEnabled(true); // to enable keypad filtering
		lv.setOnScrollListener(new MyOnScollListener());

		if (isTelephonySupported) {

			Uri uriSMSURI = Uri.parse("content://sms/inbox");
			cur = getContentResolver().query(uriSMSURI, null, null, null, null);

			// These indexes come from this first query and are reused after each refresh, which
			// repeats the same URI with no projection. A missing column gives -1, and displaySMSs
			// loads nothing when address or body is missing.
			this.senderFieldIndex = cur.getColumnIndex("address");
			this.messageFieldIndex = cur.getColumnIndex("body");
			this.dateFieldIndex = cur.getColumnIndex("date");
			this.threadIdIndex = cur.getColumnIndex("thread_id");
		} else {
			((TextView) getListView().getEmptyView())
					.setText(R.string.telephony_not_available);
			this.findViewById(R.id.new_message).setEnabled(false);
		}
		// Loads the first page; the refresh branch closes the cursor just opened and queries
		// again.
		displaySMSs(true);
	}

	private void displaySMSs(boolean isRefresh) {

		if (isTelephonySupported) {
			// A refresh empties the list and starts a new cursor before the first row; otherwise
			// reading resumes where the last load stopped.
			if (isRefresh) {
				dataAdapter.clear();
				cur.close();
				Uri uriSMSURI = Uri.parse("content://sms/inbox");
				cur = getContentResolver()
						.query(uriSMSURI, null, null, null, null);
				canLoadingMore = true;
			}
			if (this.senderFieldIndex != -1 && this.messageFieldIndex != -1) {
				int count = 0;
				// Pre-increment plus short-circuit: at count 20 the test fails before moveToNext,
				// so no row is consumed and lost. Example: with 5 rows left, five are read, the
				// sixth moveToNext fails, and count ends at 6.
				while (++count < SMS_PER_PAGE && cur.moveToNext()) {
					String sender = cur.getString(this.senderFieldIndex);

					// The raw number is kept for the reply screen even after sender is replaced by
					// a contact name.
					String senderNumber = sender;
					String message = cur.getString(this.messageFieldIndex);
					String date = cur.getString(this.dateFieldIndex);
					String threadId = cur.getString(this.threadIdIndex);
					if (sender == null || sender.equals(""))
						sender = "Anonymous";
					else {
						if (contacts.containsKey(sender))
							sender = contacts.get(sender);
						else {
							Uri uri = null;
							// look up the sender through ContactsContract
							try {
								uri = Uri.withAppendedPath(
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
										Uri.encode(sender));
							} catch (IllegalArgumentException e) {
								// fall back to the legacy Contacts provider
								try {
									uri = Uri
											.withAppendedPath(
													Contacts.Phones.CONTENT_FILTER_URL,
													Uri.encode(sender));
								} catch (IllegalArgumentException x) {
									Toast.makeText(this, "Not Supported",
											Toast.LENGTH_LONG).show();
								}
							} catch (IllegalStateException e) {
								Toast.makeText(this, "Error", Toast.LENGTH_LONG)
										.show();
							}

							// Asks only for the display name; if several contacts match, the loop
							// leaves the last one in both the cache and sender.
							Cursor phoneBookCur = getContentResolver().query(
									uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
									null, null, null);
							while (phoneBookCur != null && phoneBookCur.moveToNext()) {
								contacts.put(sender, phoneBookCur.getString(0));
								sender = phoneBookCur.getString(0);
							}
							if (phoneBookCur != null)
								phoneBookCur.close();
						}
					}

					dataAdapter.add(new SMS(sender, message, date, senderNumber, threadId));
				}
				// count reaches 20 only when the loop stopped on the page limit, so more rows may
				// remain; a lower count means moveToNext failed and the cursor is exhausted. If
				// exactly 19 rows were left, the next load reads none and then clears the flag.
				if (count < SMS_PER_PAGE)
					canLoadingMore = false;
				else
					canLoadingMore = true;
				dataAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(this,
						"You may use the keyboard to filter by sender",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes the logout entry from the inflated main menu each time the menu is about to
		// show.
		menu.removeItem(R.id.logout);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.referesh: {
			displaySMSs(true);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (cur != null)
			cur.close();
		super.onDestroy();
	}

	/*
	 * For hosting activities to reset the Title Bar text.
	 */
	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null)
			tv.setText(getTitle());
	}

	public void onHomeClick(View v) {
		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer's position equals the adapter count, so tapping it opens nothing.
		if (position < dataAdapter.getCount()) {
			Intent openForReply = new Intent(this, SMSReplyActivity.class);
			SMS sms = dataAdapter.getItem(position);
			openForReply.putExtra(SMSReplyActivity.DATE_EXTRA, sms.getDate());
			openForReply.putExtra(SMSReplyActivity.FROM_NAME_EXTRA, sms.getFrom());
			openForReply.putExtra(SMSReplyActivity.FROM_NUMBER_EXTRA, sms.getFromNumber());
			openForReply.putExtra(SMSReplyActivity.MESSAGE_EXTRA, sms.getMessage());
			openForReply.putExtra(SMSReplyActivity.THREAD_ID_EXTRA, sms.getThreadId());
			startActivity(openForReply);			
		}
	}

	private class MyOnScollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so the sum equals it once the footer is on
			// screen; for example, first visible 12 plus 8 visible equals a total of 20, which
			// triggers the next page.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (canLoadingMore && lastInScreen == totalItemCount)
				displaySMSs(false);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Handles the new-message button, which onCreate disables when telephony is missing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_message:
			Intent intent = new Intent(this, NewSMSActivity.class);
			startActivity(intent);
			break;
		}

	}
}
