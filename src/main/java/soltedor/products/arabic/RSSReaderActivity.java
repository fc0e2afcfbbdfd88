/*
 * Lists the items of the feed whose URL arrives in the RSSHomeActivity.URL_EXTRA extra.
 * GetFeedsAsyncTask fetches through WebService.getFeeds off the UI thread and uses only the first
 * returned feed. It fills RSSFeedAdapter, shows the channel description and image, and schedules
 * UpdateFeedsRunnable on handler to reload after the feed's ttl in minutes. onStop cancels the
 * task, the image thread and any pending reload; onRestart loads again. Tapping a row opens
 * RSSItemActivity with the item's fields as extras.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;
import soltedor.rss.dataTypes.RSSFeed;
import soltedor.rss.dataTypes.RSSItem;
import soltedor.rss.webservice.WebService;

public class RSSReaderActivity extends Activity {
	/**
	 * Replaced on each successful load that has a channel image, so only the latest download can
	 * be interrupted by onStop.
	 */
	private Thread getChannelImageThread;

	private RSSFeedAdapter adapter;
	private GetFeedsAsyncTask getFeeds;
	private Handler handler;
	private Runnable updateFeedsRunnable;
	private String currentUrl;

	private String channelFeedUrl;

	/**
	 * Both values are minutes; onPostExecute converts them to milliseconds when scheduling, so the
	 * default of 10 gives a delay of 600000 ms.
	 */
	private final long DEFAULT_TIME_TO_LIVE = 10;
	private long time_to_live = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_reader_activity);

		setTitleFromActivityLabel(R.id.title_bar_text);
		handler = new Handler();

		updateFeedsRunnable = new UpdateFeedsRunnable();

		adapter = new RSSFeedAdapter(this, R.layout.feed_list_item);

		ListView list = (ListView) findViewById(R.id.feed_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent newActivity = new Intent(RSSReaderActivity.this,
						RSSItemActivity.class);
				// These extra keys must match the ones RSSItemActivity reads, including the
				// capitalised "imageURL".
				newActivity.putExtra("title", adapter.getItem(position)
						.getTitle());
				newActivity.putExtra("desc", adapter.getItem(position)
						.getDescription());
				newActivity.putExtra("link", adapter.getItem(position)
						.getLink());
				newActivity.putExtra("date", adapter.getItem(position)
						.getPubDate());
				newActivity.putExtra("imageURL", adapter.getItem(position)
						.getImageUrl());

				startActivity(newActivity);
			}
		});

		currentUrl = getIntent().getStringExtra(RSSHomeActivity.URL_EXTRA);
		getFeeds(currentUrl);
	}

	@Override
	protected void onStop() {
		if (getChannelImageThread != null && getChannelImageThread.isAlive()) {
			getChannelImageThread.interrupt();
		}

		if (getFeeds != null)
			getFeeds.cancel(true);
		handler.removeCallbacks(updateFeedsRunnable);

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// loads again what onStop cancelled, and so schedules the next reload
		getFeeds(currentUrl);
	}

	// loads feeds asynchronously, cancelling any load still running
	private void getFeeds(String url) {
		if (getFeeds != null)
			getFeeds.cancel(true);

		getFeeds = new GetFeedsAsyncTask(url);
		getFeeds.execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feed_title:
			// channelFeedUrl is set only after a successful load, so clicks made before that do
			// nothing.
			if (channelFeedUrl != null && !channelFeedUrl.equals("")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(channelFeedUrl));
				startActivity(browserIntent);
			}
			break;

		case R.id.rss_iamge:
			if (channelFeedUrl != null && !channelFeedUrl.equals("")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(channelFeedUrl));
				startActivity(browserIntent);
			}
			break;
		}
	}

	private void getChannelImage(String url, ImageView imageView) {
		// Called from onPostExecute on the UI thread, so this Handler posts the bitmap back to the
		// main looper.
		Handler imageHandler = new Handler();
		getChannelImageThread = new Thread(new GetChannelImage(imageHandler,
				url, imageView));
		getChannelImageThread.start();
	}

	class GetChannelImage implements Runnable {
		private Handler handler;
		private String url;
		private ImageView imageView;

		public GetChannelImage(Handler handler, String url, ImageView imageView) {
			this.handler = handler;
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			try {
				URL newurl = new URL(url);
				InputStream in = newurl.openConnection().getInputStream();
				final Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				if (image != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(image);
						}
					});
			} catch (MalformedURLException e) {
				Log.w("QUIN", "url: " + url);
				e.printStackTrace();
			} catch (SocketException e) {
				// Caught before IOException, its superclass, so that socket failures get this
				// shorter log line.
				Log.w("QUIN", "SocketException url: " + url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class UpdateFeedsRunnable implements Runnable {

		@Override
		public void run() {
			// Runs on the UI thread through handler, and getFeeds cancels any load still in flight
			// before starting a new one.
			getFeeds(currentUrl);
		}
	}

	class RSSFeedAdapter extends ArrayAdapter<RSSItem> {
		/**
		 * find() succeeds when the title has at least one Arabic character, which selects the
		 * Arabic font at size 18 over the bold one at size 15.
		 */
		private final Pattern ARABIC_PATTERN = Pattern
				.compile("\\p{IsArabic}+");
		private Typeface typeface;
		private Typeface typefaceBold;
		private Context context;

		public RSSFeedAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/arabic.ttf");
			typefaceBold = Typeface.createFromAsset(context.getAssets(),
					"fonts/VeraBd.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cv = convertView;
			// Reuses a recycled row when the list supplies one, so every field must be set again
			// below to clear the previous item's values.
			if (cv == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cv = vi.inflate(R.layout.feed_list_item, null);
			}

			TextView feed_title = (TextView) cv.findViewById(R.id.feed_title);
			feed_title.setText(StringUtil.adjustArabicText(
					getItem(position).getTitle()).text);
			feed_title.setTypeface(typefaceBold);

			if (ARABIC_PATTERN.matcher(getItem(position).getTitle()).find()) {
				feed_title.setTypeface(typeface);
				feed_title.setTextSize(18);
			} else {
				feed_title.setTypeface(typefaceBold);
				feed_title.setTextSize(15);
			}

			// format the publication date
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd MMMM yyyy HH:mm:ss z", Locale.ENGLISH);

			Date date = null;
			// A parse failure, or any other exception such as one from a missing date, leaves date
			// null and falls through to the raw text below.
			try {
				date = sdf.parse(getItem(position).getPubDate());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {

			}

			// The output uses day/month/year and a 12-hour clock with an AM/PM marker, in the
			// device's default locale.
			SimpleDateFormat smt = new SimpleDateFormat(
					"dd/MM/yyyy hh:mm aaaa");
			TextView feed_date = (TextView) cv.findViewById(R.id.feed_date);

			if (date != null) {
				feed_date.setText(smt.format(date));
			} else {
				// The row shows the raw pubDate text when it could not be parsed, or an empty
				// string when it is missing, so that a recycled row never keeps an old date.
				String datetxt = getItem(position).getPubDate();
				if (datetxt != null)
					feed_date.setText(datetxt);
				else
					feed_date.setText("");
			}
			feed_date.setTypeface(typeface);
			return cv;
		}
	}

	class GetFeedsAsyncTask extends AsyncTask<Void, Void, RSSFeed[]> {
		private String rssUrl;

		public GetFeedsAsyncTask(String url) {
			this.rssUrl = url;
		}

		@Override
		protected void onPreExecute() {
			((TextView) findViewById(R.id.feed_title)).setText("");
			((TextView) findViewById(R.id.empty)).setText("Loading");
			adapter.clear();
			adapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		protected RSSFeed[] doInBackground(Void... params) {

			// Runs on a worker thread; the result may be null or empty, and onPostExecute handles
			// both cases.
			return WebService.getFeeds(rssUrl);
		}

		@Override
		protected void onPostExecute(RSSFeed[] feeds) {
			super.onPostExecute(feeds);
			// On a failed or empty result this returns before the reload is scheduled, so
			// automatic refresh stops until onRestart loads again.
			if (feeds == null || feeds.length <= 0 || feeds[0] == null) {
				((TextView) findViewById(R.id.empty)).setText("No Data Found");
				return;
			}

			channelFeedUrl = feeds[0].getLink();

			for (int i = 0; i < feeds[0].getItems().size(); i++) {
				adapter.add(feeds[0].getItems().get(i));
			}

			adapter.notifyDataSetChanged();

			// load rss photo if exists
			if (feeds[0].getRssImage() != null) {
				ImageView iv = (ImageView) findViewById(R.id.rss_iamge);
				getChannelImage(feeds[0].getRssImage().getUrl(), iv);
			}

			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/arabic.ttf");

			// header text
			TextView tv = (TextView) findViewById(R.id.feed_title);
			Text text = StringUtil.adjustArabicText(feeds[0]
					.getDescription());
			tv.setText(text.text);
			tv.setTypeface(typeface);

			// A ttl of -1 is treated as missing and falls back to the default; a ttl of 30 gives a
			// delay of 30 * 60 * 1000 = 1800000 ms.
			if (feeds[0].getTtl() != -1) {
				time_to_live = feeds[0].getTtl();
			} else
				time_to_live = DEFAULT_TIME_TO_LIVE;

			// Removing the pending callback first keeps at most one reload queued, even when loads
			// overlap.
			handler.removeCallbacks(updateFeedsRunnable);
			handler.postDelayed(updateFeedsRunnable,
					time_to_live * 60 * 1000);

			((TextView) findViewById(R.id.empty)).setText("");
		}
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity in the task and finishes the activities
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null)
			tv.setText(getTitle());
	}
}
