/*
 * Shows one feed item whose fields arrive as string extras on the launching Intent, under the keys
 * "title", "desc", "imageURL", "link" and "date". The title and the description are passed through
 * StringUtil.adjustArabicText and drawn in the Arabic font bundled in assets. Any image is fetched
 * on a background thread and handed back to the UI thread through a Handler. onStop interrupts
 * that thread if it is still running. Tapping the title or the view-more control opens the item's
 * link in a browser.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import soltedor.products.util.StringUtil;

public class RSSItemActivity extends Activity {
	private String title;
	private String date;
	private String desc;
	private String link;
	private String imageUrl;

	/**
	 * Holds the image download thread so that onStop can interrupt it; it stays null when the item
	 * has no image URL.
	 */
	private Thread getChannelImageThread;

	private Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_item_activity);

		setTitleFromActivityLabel(R.id.title_bar_text);
		typeface = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");

		title = getIntent().getStringExtra("title");
		desc = getIntent().getStringExtra("desc");
		imageUrl = getIntent().getStringExtra("imageURL");
		link = getIntent().getStringExtra("link");
		date = getIntent().getStringExtra("date");

		TextView tv = (TextView) findViewById(R.id.feed_title);
		tv.setText(StringUtil.adjustArabicText(title).text);
		tv.setTypeface(typeface);

		TextView tvDate = (TextView) findViewById(R.id.feed_date);
		tvDate.setText(date);

		// The description is URI-decoded before the HTML is parsed, so that encoded markup is
		// turned back into tags and then stripped to plain text.
		desc = Uri.decode(desc);
		TextView tvDesc = (TextView) findViewById(R.id.des);

		String result = Html.fromHtml(desc).toString();
		tvDesc.setText(StringUtil.adjustArabicText(result).text);
		tvDesc.setTypeface(typeface);

		ImageView imageView = (ImageView) findViewById(R.id.feed_icon);
		getImage(imageUrl, imageView);

		WebView adsWebView = (WebView) findViewById(R.id.adsWebView);
		adsWebView
				.loadUrl("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID");
	}

	@Override
	protected void onStop() {
		// The null check is needed because getImage returns early without creating a thread when
		// the URL is missing or empty.
		if (getChannelImageThread != null && getChannelImageThread.isAlive()) {
			getChannelImageThread.interrupt();
		}
		super.onStop();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.feed_title: {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(link));
			startActivity(browserIntent);
		}
			break;

		case R.id.view_more: {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(link));
			startActivity(browserIntent);
		}
			break;

		}
	}

	private void getImage(String imageUrl, ImageView imageView) {
		if (imageUrl == null || imageUrl.equals(""))
			return;
		// This Handler is created in onCreate, so it is bound to the main looper, and the bitmap
		// it posts is set on the UI thread.
		Handler imageHandler = new Handler();
		getChannelImageThread = new Thread(new GetChannelImage(imageHandler,
				imageUrl, imageView));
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
				// decodeStream returns null when the bytes are not a decodable image; the
				// ImageView then keeps whatever the layout gave it.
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
				Log.w("QUIN", "SocketException url: " + url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it are finished, instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		// The null check lets a layout that has no title bar view call this without failing.
		if (tv != null)
			tv.setText(getTitle());
	}
}
