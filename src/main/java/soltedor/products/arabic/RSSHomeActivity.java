/*
 * Shows a list of RSS feed names, opens the matching URL in RSSReaderActivity when one is tapped,
 * and lets the user add feeds through a dialog. On first launch the list is seeded from two
 * string-array resources and written to a private file; later launches rebuild it from that file.
 * names and urls are parallel lists, so index i in one belongs to index i in the other: the
 * adapter shows names while clicks read urls at the same position. New feeds go onto the end of
 * both lists and are appended to the file, which keeps file order and list order the same.
 */
package soltedor.products.arabic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import soltedor.products.util.StringUtil;

public class RSSHomeActivity extends ListActivity {

	public static final String URL_EXTRA = "url_extra";
	private final String RSS_URL_FILE_NAME = "rss_urls";
	private final String OTHER = "Other";
	/**
	 * Preference key read with a default of true, so a missing key counts as the first launch.
	 */
	private final String FIRST_TIME = "first_time";
	private ArrayList<String> names;
	private ArrayList<String> urls;
	private LinksArrayAdapter linksAdapter;
	private Handler handler;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int GET_NEW_FEED_URL_DIALOG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_home_activity);
		setTitleFromActivityLabel(R.id.title_bar_text);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean firstTime = preference.getBoolean(FIRST_TIME, true);

		// After seeding, the flag is stored as false so later launches read the file instead of
		// the resources.
		if (firstTime) {
			putUrlsToFileFirstyTime();
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean(FIRST_TIME, false);
			editor.commit();
		} else {
			getRSSUrlsFromFile();
		}

		// The adapter wraps the names list itself, so adding to names and calling
		// notifyDataSetChanged shows the new row.
		linksAdapter = new LinksArrayAdapter(this,
				android.R.layout.simple_list_item_1, names);

		getListView().setAdapter(linksAdapter);

		handler = new Handler();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Valid only because urls holds the URL for the name shown at the same position.
		String currentUrl = urls.get(position);

		getFeeds(currentUrl);
	}

	private void getFeeds(String url) {
		Intent intent = new Intent(this, RSSReaderActivity.class);
		intent.putExtra(URL_EXTRA, url);
		this.startActivity(intent);
	}

	/**
	 * Only the add_other view opens the add-feed dialog; other ids are ignored.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.add_other:
			showDialog(GET_NEW_FEED_URL_DIALOG);

			break;

		default:
			break;
		}
	}

	class LinksArrayAdapter extends ArrayAdapter<String> {

		
		/**
		 * Loaded once per adapter from the assets and reused for every row.
		 */
		private Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
		
		public LinksArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			//this is the text view in the Super's view
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			
			// The row text is run through StringUtil.adjustArabicText and its text field is shown.
			tv.setText(StringUtil.adjustArabicText(getItem(position)).text);
			tv.setTypeface(typeface);
			tv.setGravity(Gravity.CENTER);

			return v;
		}

	}

	// The file holds the feeds as "name,url;" entries, each field escaped
	private void putUrlsToFileFirstyTime() {

		String[] tempNames = getResources().getStringArray(R.array.rss_names);
		String[] tempUrls = getResources().getStringArray(R.array.rss_urls);

		names = new ArrayList<String>();
		urls = new ArrayList<String>();
		String urlsToBeWritten = "";
		// Indexes tempUrls with each tempNames index, so rss_urls needs at least as many entries
		// as rss_names.
		for (int i = 0; i < tempNames.length; i++) {
			names.add(tempNames[i]);
			urls.add(tempUrls[i]);
			// Example: name "A,B" and URL "x;y" give the entry "A%2CB,x%3By;".
			urlsToBeWritten += escape(tempNames[i]) + "," + escape(tempUrls[i]) + ";";

		}

		try {
			// MODE_PRIVATE replaces any existing file, so the file holds just the seeded feeds.
			FileOutputStream fos = openFileOutput(RSS_URL_FILE_NAME,
					MODE_PRIVATE);
			fos.write(urlsToBeWritten.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	private void addNewLinkToFile(String title, String link) {

		String urlsToBeWritten = escape(title) + "," + escape(link) + ";";

		try {
			// MODE_APPEND adds the entry after the existing ones, matching its position at the end
			// of the lists.
			FileOutputStream fos = openFileOutput(RSS_URL_FILE_NAME,
					MODE_APPEND);
			fos.write(urlsToBeWritten.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	/** Escapes the file's separators in a field; Uri.decode reads it back. */
	private static String escape(String field) {
		// '%' is replaced first so the '%' added by the later replacements is not escaped again;
		// for example "50%," becomes "50%25%2C".
		return field.replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
	}

	private void getRSSUrlsFromFile() {

		names = new ArrayList<String>();
		urls = new ArrayList<String>();

		try {
			FileInputStream fis = openFileInput(RSS_URL_FILE_NAME);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesReaded = -1;
			// Copies the file in 1024-byte chunks until read returns -1 at end of stream.
			while ((bytesReaded = fis.read(buffer)) != -1) {

				bytes.write(buffer, 0, bytesReaded);
			}

			fis.close();

			// Decodes with the default charset, the same one getBytes used when writing.
			String urlsString = bytes.toString();
			// Entries are stored as "name,url;" with ',', ';' and '%' escaped in the fields, so a
			// name or URL may hold them. nl[0] is the name and nl[1] is the URL.
			String[] temp = urlsString.split(";");

			// split drops the empty string after the final ';', so the loop only sees real
			// entries.
			for (int i = 0; i < temp.length; i++) {
				String namesAndLink = temp[i];
				// Escaped fields hold no raw ',', so "A%2CB,x%3By" splits into two parts that
				// decode to "A,B" and "x;y".
				String[] nl = namesAndLink.split(",");
				String name = Uri.decode(nl[0]);
				String url = Uri.decode(nl[1]);

				names.add(name);
				urls.add(url);
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Activity caches the dialog built for this id, so later showDialog calls reuse the same
		// views.
		case GET_NEW_FEED_URL_DIALOG:
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = factory.inflate(R.layout.add_new_url_dialog, null);
			final EditText title = (EditText) layout
					.findViewById(R.id.new_feed_title);
			final EditText url = (EditText) layout
					.findViewById(R.id.new_feed_url);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Enter the Title and Link").setPositiveButton(
					"OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String name = title.getText().toString();
							String link = url.getText().toString();
							// An empty link closes the dialog without adding anything.
							if (link == null || link.equals("")) {

							} else {
								urls.add(link);
								// An empty title falls back to the link as the shown name.
								if (name == null || name.equals("")) {
									name = link;
								}
								names.add(name);

								// The refresh is posted to the handler created in onCreate and
								// runs on that thread's queue.
								handler.post(new Runnable() {
									@Override
									public void run() {
										linksAdapter.notifyDataSetChanged();
									}
								});

								addNewLinkToFile(name, link);

								Intent i = new Intent(RSSHomeActivity.this,
										RSSReaderActivity.class);
								i.putExtra(URL_EXTRA, link);
								startActivity(i);

							}

						}
					});
			builder.setView(layout);
			dialog = builder.create();
			break;
		default:
			// Other ids fall through to the default behavior.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
		// finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		// The null check keeps this from failing when the layout has no view with that id.
		if (tv != null)
			tv.setText(getTitle());
	}

}
