/*
 * Shows one inbox thread: the opening message, built from the launching Intent's extras, sits as a
 * grey list header, and the replies handed over through FacebookTemporerData fill the rows below
 * it. onCreate loads both fonts, adds the header before attaching the adapter, then loadComments
 * adds every reply and starts a background download for each profile picture missing from
 * ProfilePicturesCache. A finished download stores the bitmap in the cache and posts a redraw to
 * the UI thread, so getView finds the picture on its next pass. Names containing any Arabic letter
 * use the Arabic font at size 18; others use the bold font at 15.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import soltedor.products.arabic.helper.FacebookComment;
import soltedor.products.arabic.helper.FacebookTemporerData;
import soltedor.products.arabic.helper.ProfilePicturesCache;
import soltedor.products.util.StringUtil;

public class FacebookInboxConversation extends Activity {

	private static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	private boolean facebook_authorizing;

	/**
	 * Filled from the "id" extra in setHeader.
	 */
	private String id;

	/**
	 * Taken from the static handoff in onCreate; may be null, which loadComments treats as no
	 * replies.
	 */
	private ArrayList<FacebookComment> replies;

	private Typeface typeface;
	/**
	 * Matches one or more Arabic-script characters; used with find(), so a single Arabic letter
	 * anywhere in a name is enough, e.g. a name mixing Latin and Arabic letters gets the Arabic
	 * font.
	 */
	private static final Pattern ARABIC_PATTERN = Pattern
			.compile("\\p{IsArabic}+");

	class FacebookInboxConversationAdapter extends ArrayAdapter<FacebookComment> {
		public FacebookInboxConversationAdapter(Context context,
				int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are and only their contents are overwritten below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.facebook_inbox_item, null,
						false);
			}

			FacebookComment fbMessage = getItem(position);

			ImageView profileImage = (ImageView) convertView
					.findViewById(R.id.profileImage);
			TextView username = (TextView) convertView
					.findViewById(R.id.username);
			TextView itemAge = (TextView) convertView
					.findViewById(R.id.update_time);
			TextView itemText = (TextView) convertView
					.findViewById(R.id.message_text);

			// get the profile image from cache
			String url = "http://graph.facebook.com/" + fbMessage.fromId
					+ "/picture";
			// Null while the picture is still downloading; the row then shows no image until the
			// download's notifyDataSetChanged makes getView run again and find it cached.
			Bitmap image = ProfilePicturesCache.getImage(url);
			profileImage.setImageBitmap(image);

			// username
			username.setText(StringUtil.adjustArabicText(fbMessage.userName).text);
			// Message text
			itemText.setLinksClickable(true);
			// adjustArabicText returns a Text with text and gravity; only the text is used here.
			itemText.setText(StringUtil.adjustArabicText(fbMessage.text).text);
			itemText.setTypeface(typeface);
			// check if it is arabic
			if (ARABIC_PATTERN.matcher(fbMessage.userName).find()) {
				username.setTypeface(typeface);
				username.setTextSize(18);
			} else {
				username.setTypeface(typefaceBold);
				username.setTextSize(15);
			}
			// Formatted with the device locale through Date.toLocaleString.
			String fbItemAgeString = fbMessage.createdAt.toLocaleString();
			itemAge.setText(fbItemAgeString);
			return convertView;
		}
	}

	private FacebookInboxConversationAdapter dataAdapter;
	/**
	 * Every picture-download thread started by loadComments.
	 */
	private ArrayList<Thread> threads;
	private Typeface typefaceBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_inbox_conversation_activity);
		setTitleFromActivityLabel(R.id.title_bar_text);

		dataAdapter = new FacebookInboxConversationAdapter(
				getApplicationContext(), R.layout.facebook_inbox_item);
		threads = new ArrayList<Thread>();
		// Both fonts are loaded before setHeader runs, because the header styles its text with
		// them.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
		typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/VeraBd.ttf");

		ListView list = (ListView) findViewById(R.id.facebook_inbox_conversation_list);

		// the header has to be added before the adapter is set
		setHeader();

		list.setAdapter(dataAdapter);

		// Set by FacebookInboxFragment just before it starts this activity.
		replies = FacebookTemporerData.getFacebookInboxComments();
		loadComments();
	}

	private void setHeader() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerview = inflater.inflate(R.layout.facebook_inbox_item, null,
				false);

		// set the first message as header
		Intent intent = getIntent();

		String fromName = intent.getStringExtra("fromName");
		String fromId = intent.getStringExtra("fromId");
		String updatedAt = intent.getStringExtra("updatedAt");
		// Stored in the field; the other extras are used only to draw the header.
		id = intent.getStringExtra("id");
		String text = intent.getStringExtra("messageText");
		ArrayList<String> toIds = intent.getStringArrayListExtra("toIds");
		ArrayList<String> toNames = intent.getStringArrayListExtra("toNames");

		ImageView profileImage = (ImageView) headerview
				.findViewById(R.id.profileImage);
		TextView username = (TextView) headerview.findViewById(R.id.username);
		TextView itemAge = (TextView) headerview
				.findViewById(R.id.update_time);
		TextView itemText = (TextView) headerview
				.findViewById(R.id.message_text);

		// get the profile image from cache
		String url = "http://graph.facebook.com/" + fromId + "/picture";
		Bitmap image = ProfilePicturesCache.getImage(url);
		profileImage.setImageBitmap(image);

		// username
		username.setText(StringUtil.adjustArabicText(fromName).text);
		// Message text
		itemText.setLinksClickable(true);
		itemText.setText(StringUtil.adjustArabicText(text).text);
		itemText.setTypeface(typeface);
		// check if it is arabic
		if (ARABIC_PATTERN.matcher(fromName).find()) {
			username.setTypeface(typeface);
			username.setTextSize(18);
		} else {
			username.setTypeface(typefaceBold);
			username.setTextSize(15);
		}
		// Already formatted by the sender; an empty string when the thread's time did not parse.
		itemAge.setText(updatedAt);

		// Opaque light grey (ARGB), setting the opening message apart from the replies.
		headerview.setBackgroundColor(0xffeeeeee);

		ListView list = (ListView) findViewById(R.id.facebook_inbox_conversation_list);
		list.addHeaderView(headerview);
	}

	private void loadComments() {

		// A null list adds nothing and leaves only the header.
		if (replies != null) {
			int len = replies.size();
			for (int i = 0; i < len; i++) {
				String url = "http://graph.facebook.com/"
						+ replies.get(i).fromId + "/picture";
				Bitmap image = ProfilePicturesCache.getImage(url);
				// if image is not in cache, load it from the internet
				if (image == null) {
					// Created on the thread running onCreate, so the redraw it receives runs on
					// the UI thread, where the adapter may be touched.
					Handler handler = new Handler();
					// One thread per uncached reply: two replies from the same sender both miss
					// the cache and both fetch the same URL.
					Thread t = new Thread(new LoadFacebookImage(handler, url));
					threads.add(t);
					t.start();
				}

				// Added whether or not its picture is ready; the row is redrawn once the picture
				// arrives.
				dataAdapter.add(replies.get(i));
			}
		}

	}

	/**
	 * Runs on its own thread; only the posted Runnable touches the adapter.
	 */
	class LoadFacebookImage implements Runnable {
		private Handler handler;
		private String url;

		public LoadFacebookImage(Handler handler, String url) {
			this.handler = handler;
			this.url = url;
		}

		@Override
		public void run() {
			try {
				URL newurl = new URL(url);

				InputStream in = newurl.openConnection().getInputStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				// Stored under the same URL getView builds, so the next lookup for that sender
				// hits the cache.
				ProfilePicturesCache.putImage(url, image);
				// Only a decoded bitmap triggers a redraw; a failed decode is just logged.
				if (image != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dataAdapter.notifyDataSetChanged();
						}
					});
				} else {
					Log.w(getClass().getName(), "error in image and url: "
							+ url);
				}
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

	/**
	 * Should be called with title bar
	 * 
	 * @param textViewId
	 *            The TextView to set the Activity Label to
	 */
	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null) {
			tv.setText(getTitle());
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the task
	 * and brings it forward instead of stacking a new copy.
	 */
	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
