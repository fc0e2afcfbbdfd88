/*
 * Shows the signed-in account's Twitter home timeline in a list, with a compose box that previews
 * the typed text in adjusted Arabic form and long-press actions on each tweet.
 * RetrieveTweetsAsyncTask fetches in one of three modes: refresh replaces the list, load-more
 * appends older tweets when the list end comes into view, and update puts newer tweets on top.
 * Each finished fetch schedules the next update one minute later through updateFeedsHandler.
 * Posting, retweeting, favoriting, unfavoriting, deleting and replying run off the main thread and
 * send a message whose what code OnTweetCallBack turns into a row change or a refetch. Profile
 * pictures download on their own threads into ProfilePicturesCache, and onStop interrupts the
 * tracked threads and cancels the fetch.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import soltedor.products.arabic.helper.ProfilePicturesCache;
import soltedor.products.arabic.helper.QuickActionBar;
import soltedor.products.arabic.helper.QuickActionItem;
import soltedor.products.arabic.helper.Tweet;
import soltedor.products.arabic.helper.TweetsListAdapter;
import soltedor.products.arabic.helper.TwittterUtils;
import soltedor.products.util.StringUtil;

import twitter4j.Paging;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterActivity extends Activity {
	private EditText postTweet;
	private TextView tweetTextView;
	private Button showHide;
	private ArrayAdapter<Tweet> dataAdapter;
	/**
	 * Fetch modes passed to showTweets and RetrieveTweetsAsyncTask; they pick the Paging built in
	 * doInBackground and how onPostExecute merges the result.
	 */
	private final int REFRESHING = 0;
	private final int LOADING_MORE = 1;
	private final int UPDATING = 2;
	/**
	 * Set in a fetch's onPreExecute and cleared in its onPostExecute; while it is true the scroll
	 * listener starts no load-more.
	 */
	boolean isLoadingMore = false;
	private final int TWEETS_PER_PAGE = 30;
	/**
	 * Reset to 1 by a refresh and incremented after each refresh or load-more result; paging reads
	 * it only when the list is empty.
	 */
	private int currentPage = 1;
	/**
	 * Cached login state; every action checks it first and asks TwittterUtils only while it is
	 * false, setting it to true once TwittterUtils reports a login.
	 */
	private boolean isTwitterAuthenticated = false;
	/**
	 * -1 means no tweet chosen; the Reply action sets it, and onCreateDialog and onPrepareDialog
	 * read it to fill the reply dialog.
	 */
	private int selected_tweet_position = -1;
	/**
	 * The id of the tweet at selected_tweet_position when Reply was chosen.
	 */
	private long selected_tweet_id;
	/**
	 * Kept so onStop and a rebuild of the reply dialog can dismiss the one currently showing.
	 */
	private Dialog replyDialog;

	/**
	 * Reply and picture-download threads, so stopThreads can interrupt them; fetches add to it
	 * from their background thread, so every access synchronizes on the list.
	 */
	private ArrayList<Thread> threads;
	/**
	 * Created on the main thread, so picture threads use it to refresh the list on the main
	 * thread.
	 */
	private Handler handler;
	private Handler updateFeedsHandler;
	private Runnable updateFeedsRunnable;
	/**
	 * Minutes between automatic updates; multiplied by 60000 to get milliseconds, so 1 gives 60000
	 * ms.
	 */
	private final int UPDATE_DEFAULT_TIME = 1;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int AUTH_TWITTER_NOW_DIALOG = 2635;
	private static final int LOADING_DIALOG = 2323;
	private static final int REPLY_TO_TWEET_DIALOG = 3426;

	/**
	 * Only one fetch runs at a time: showTweets cancels this task before starting a new one.
	 */
	private RetrieveTweetsAsyncTask retrieveTask;
	/**
	 * The latest thread of each action kind, kept only so stopThreads can interrupt it; starting
	 * the same action again replaces the reference.
	 */
	private Thread postTweetThread;
	private Thread retweetThread;
	private Thread favoriteThread;
	private Thread unfavoriteThread;
	private Thread deleteTweetThread;

	/**
	 * Quick action bar from the latest long-press, kept so its items and onStop can dismiss it.
	 */
	private QuickActionBar bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweets_list);
		updateFeedsHandler = new Handler();
		updateFeedsRunnable = new updateTweetsRunnable();

		// The same asset font is applied to the compose box and its preview so both render Arabic
		// alike.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
		postTweet = (EditText) findViewById(R.id.compose_tweet);
		tweetTextView = (TextView) findViewById(R.id.post_tweet_show);
		tweetTextView.setTypeface(face);
		postTweet.setTypeface(face);

		postTweet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The preview shows the adjusted form of the typed text; the typed text is posted.
				String temp = StringUtil.adjustArabicText(s.toString()).text;
				tweetTextView.setText(temp);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button postTweetButton = (Button) findViewById(R.id.post_tweet);
		postTweetButton.setOnClickListener(new onPostTweetListner());

		showHide = (Button) findViewById(R.id.show_hide_button);
		setTitleFromActivityLabel(R.id.title_bar_text);
		threads = new ArrayList<Thread>();
		handler = new Handler();
		dataAdapter = new TweetsListAdapter(this, R.layout.tweet, R.id.username);

		ListView tweetsListView = (ListView) findViewById(R.id.tweetsListView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer's list_footer text is the status line that fetches, logout and the login
		// check write to, and its coming into view triggers load-more.
		View footerView = inflater.inflate(R.layout.list_footer, null, false);
		tweetsListView.addFooterView(footerView);
		tweetsListView.setAdapter(dataAdapter);
		tweetsListView.setOnScrollListener(new MyOnScollListener());
		// Created on the main thread, so OnTweetCallBack handles results sent from background
		// threads on the main thread.
		Handler onTweetHandler = new Handler(new OnTweetCallBack());
		tweetsListView.setOnItemLongClickListener(new onItemLongClickListner(onTweetHandler));

	}

	@Override
	protected void onStart() {
		// A fresh first page is fetched each time the activity becomes visible, including on
		// return from TwitterAuthActivity.
		showTweets(REFRESHING);
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopThreads();
		// A fetch that ended after onPause has scheduled the update again; onResume restarts it.
		updateFeedsHandler.removeCallbacks(updateFeedsRunnable);
		if (bar != null && bar.isShowing()) {
			bar.dismiss();
		}
		if (replyDialog != null && replyDialog.isShowing()) {
			replyDialog.dismiss();
		}
		// Removing the dialog makes onCreateDialog build the reply dialog again for the next
		// chosen tweet instead of reusing this one.
		removeDialog(REPLY_TO_TWEET_DIALOG);
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Removing first keeps a single pending update; the first update comes one minute after
		// resuming.
		updateFeedsHandler.removeCallbacks(updateFeedsRunnable);
		updateFeedsHandler.postDelayed(updateFeedsRunnable, UPDATE_DEFAULT_TIME * 60000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		updateFeedsHandler.removeCallbacks(updateFeedsRunnable);
		super.onPause();
	}

	private void stopThreads() {
		if (retrieveTask != null) {
			// Cancelling with true interrupts the task's thread, and a cancelled AsyncTask skips
			// onPostExecute, so its result is not merged.
			retrieveTask.cancel(true);
		}
		if (postTweetThread != null && postTweetThread.isAlive())
			postTweetThread.interrupt();
		if (retweetThread != null && retweetThread.isAlive())
			retweetThread.interrupt();
		if (favoriteThread != null && favoriteThread.isAlive())
			favoriteThread.interrupt();
		if (unfavoriteThread != null && unfavoriteThread.isAlive()) {
			unfavoriteThread.interrupt();
		}
		if (deleteTweetThread != null && deleteTweetThread.isAlive()) {
			deleteTweetThread.interrupt();
		}
		// Fetches add picture threads from their own thread.
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++) {
				if (threads.get(i).isAlive())
					threads.get(i).interrupt();
			}
			// Cleared so the list does not keep finished or interrupted threads between stops.
			threads.clear();
		}
	}

	/**
	 * Clears the stored token, the list, running threads and the auth request token, then calls
	 * showTweets, which with the cached flag now false asks TwittterUtils again about the login.
	 */
	private void logout() {
		TextView footerTV = ((TextView) findViewById(R.id.list_footer));
		footerTV.setText(R.string.login_plz);
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		twittterUtils.clearAccessToken();
		isTwitterAuthenticated = false;
		dataAdapter.clear();
		stopThreads();
		TwitterAuthActivity.clearRequestToken();
		showTweets(REFRESHING);
	}

	/**
	 * Starts a fetch of the given mode only when logged in, trusting the cached flag first and
	 * TwittterUtils second; otherwise it writes the login prompt to the footer and shows the
	 * dialog that opens TwitterAuthActivity.
	 */
	private void showTweets(int typeOfTask) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		} else {
			((TextView) findViewById(R.id.list_footer)).setText(R.string.login_plz);
			showDialog(AUTH_TWITTER_NOW_DIALOG);
		}
		if (show) {
			// Cancelling the previous fetch keeps a stale result from being merged after this
			// newer one.
			if (retrieveTask != null) {
				retrieveTask.cancel(true);
			}
			retrieveTask = new RetrieveTweetsAsyncTask(typeOfTask);
			retrieveTask.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG: {
			dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		}
			break;

		case AUTH_TWITTER_NOW_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Twitter isn't configured proberly.  Configure it now?").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(TwitterActivity.this, TwitterAuthActivity.class);
							TwitterActivity.this.startActivity(intent);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
		}
			break;
		// The reply dialog is built from the tweet at selected_tweet_position; with no selection
		// it falls back to the default Activity handling. The built dialog is reused across shows
		// until removed, and onPrepareDialog fills in the tweet-specific content each time.
		case REPLY_TO_TWEET_DIALOG: {
			if (replyDialog != null && replyDialog.isShowing()) {
				replyDialog.dismiss();
			}
			replyDialog = null;
			if (selected_tweet_position != -1) {
				// Finds any run of Arabic-script letters; a display name containing one is drawn
				// in the Arabic font at 18, any other name in the bold font at 15.
				final Pattern ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");
				Typeface face = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
				Typeface faceBold = Typeface.createFromAsset(getAssets(), "fonts/VeraBd.ttf");
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.reply_to_tweet_layout, null);
				Tweet tweet = dataAdapter.getItem(selected_tweet_position);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Reply to @" + tweet.userscreenName);

				TextView tweeTV = (TextView) layout.findViewById(R.id.tweetText);
				TextView userName = (TextView) layout.findViewById(R.id.username);
				tweeTV.setTypeface(face);
				if (ARABIC_PATTERN.matcher(tweet.userName).find()) {
					userName.setTypeface(face);
					userName.setTextSize(18);
				} else {
					userName.setTypeface(faceBold);
					userName.setTextSize(15);
				}
				final Button post_tweet_reply = (Button) layout.findViewById(R.id.post_tweet_reply);
				final EditText edit = (EditText) layout.findViewById(R.id.compose_tweet);
				final TextView tweetText = (TextView) layout.findViewById(R.id.post_tweet_show);
				tweetText.setTypeface(face);
				edit.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String temp = StringUtil.adjustArabicText(s.toString()).text;
						tweetText.setText(temp);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				final Handler onTweetHandler = new Handler(new OnTweetCallBack());
				post_tweet_reply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = edit.getText().toString();
						// Blank replies are ignored. The tweet id is the one saved when Reply was
						// chosen, so rows inserted since then don't change it.
						if (text.trim().length() > 0) {
							inReplyToTweet(selected_tweet_id, onTweetHandler, text);
							edit.setText("");
							// dismissDialog keeps the built dialog, so the next Reply reuses it
							// and onPrepareDialog refills it.
							dismissDialog(REPLY_TO_TWEET_DIALOG);
						}
					}
				});
				builder.setView(layout);
				replyDialog = builder.create();
				dialog = replyDialog;
			} else {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == REPLY_TO_TWEET_DIALOG && selected_tweet_position != -1) {
			Tweet tweet = dataAdapter.getItem(selected_tweet_position);
			ImageView im = (ImageView) dialog.findViewById(R.id.profile_image);
			TextView userName = (TextView) dialog.findViewById(R.id.username);
			TextView tweeTV = (TextView) dialog.findViewById(R.id.tweetText);
			String url = tweet.profielImageURL.toString();
			// The picture comes only from the cache; if its download has not finished, the image
			// view is cleared.
			Bitmap image = ProfilePicturesCache.getImage(url);
			im.setImageBitmap(image);
			userName.setText(StringUtil.adjustArabicText(tweet.userName).text);
			tweeTV.setText(StringUtil.adjustArabicText(tweet.text).text);
			EditText edit = (EditText) dialog.findViewById(R.id.compose_tweet);
			String reply = "@" + tweet.userscreenName + " ";
			edit.setText(reply);
			dialog.setTitle("Reply to @" + tweet.userscreenName);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnV = true;
		switch (item.getItemId()) {

		case R.id.referesh:
			showTweets(REFRESHING);
			break;
		// The same item reads Login while logged out; it then goes through showTweets, which shows
		// the auth dialog if TwittterUtils still reports no login and otherwise fetches in
		// load-more mode.
		case R.id.logout:
			if (!isTwitterAuthenticated) {
				showTweets(LOADING_MORE);
				break;
			}
			logout();
			break;
		default:
			returnV = super.onOptionsItemSelected(item);
			break;

		}
		return returnV;
	}

	/**
	 * Called before the menu is shown, so refresh is hidden and the logout item reads Login
	 * whenever the cached flag is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refresh = menu.findItem(R.id.referesh);
		MenuItem logout = menu.findItem(R.id.logout);
		if (!isTwitterAuthenticated) {
			refresh.setVisible(false);
			logout.setTitle("Login");
		} else {
			refresh.setVisible(true);
			logout.setTitle("Logout");
		}
		return true;
	}

	/**
	 * Copies the activity's title into the given text view, doing nothing if the layout has no
	 * such view.
	 */
	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null)
			tv.setText(getTitle());
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP an existing MainActivity in the task is brought forward and the
		// activities above it are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Toggles the compose area; hiding it also closes the soft keyboard and sets the button back
	 * to its compose label.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_hide_button:
			LinearLayout postTweetLayout = (LinearLayout) findViewById(R.id.post_tweet_layout);
			if (postTweetLayout.getVisibility() == View.VISIBLE) {
				postTweetLayout.setVisibility(View.GONE);
				((Button) v).setText(R.string.compose);
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(postTweet.getWindowToken(), 0);
			} else {
				postTweetLayout.setVisibility(View.VISIBLE);
				((Button) v).setText(R.string.hide);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the caller's thread and blocks on the network, so it is only called from
	 * postTweetThread. Success sends what 0, which clears the box and fetches an update; failure
	 * posts a toast through the handler's thread. Without a login nothing is sent.
	 */
	private void postTweet(String tweet, Handler handler) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show)
			try {
				Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
				twitter.updateStatus(tweet);
				handler.obtainMessage(0).sendToTarget();
			} catch (TwitterException e) {
				Log.w(getClass().getName(), e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TwitterActivity.this, "Your tweet was not posted", Toast.LENGTH_LONG).show();
					}
				});
			}
	}

	/**
	 * Retweets on a new thread; success sends what 1 with the list position, and OnTweetCallBack
	 * marks that row as retweeted. Failures are only logged.
	 */
	private void reTweet(final long tweetId, final Handler handler, final int position) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show) {
			retweetThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
						twitter4j.Status status = twitter.retweetStatus(tweetId);
						// if status is not empty then the retweet was done
						// sucessfully
						if (status != null) {
							handler.obtainMessage(1, position).sendToTarget();
						}
					} catch (TwitterException e) {
						Log.w(getClass().getName(), e);
					}
				}
			});
			retweetThread.start();
		}
	}

	// favorite a tweet
	private void favoriteTweet(final long tweetId, final Handler handler, final int position) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show) {
			favoriteThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
						twitter4j.Status status = twitter.createFavorite(tweetId);
						// if status is not empty then the favorite was done
						// sucessfully
						if (status != null) {
							handler.obtainMessage(2, position).sendToTarget();
						}
					} catch (TwitterException e) {
						Log.w(getClass().getName(), e);
					}
				}
			});
			favoriteThread.start();
		}
	}

	/**
	 * Success sends what 4, which shows a toast and refreshes the whole list so the deleted tweet
	 * disappears; failures are only logged.
	 */
	private void deleteTweet(final long tweetId, final Handler handler) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show) {
			deleteTweetThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
						twitter.destroyStatus(tweetId);
						handler.obtainMessage(4).sendToTarget();
					} catch (TwitterException e) {
						Log.w(getClass().getName(), e);
					}
				}
			});
			deleteTweetThread.start();
		}
	}

	/**
	 * Success sends what 3 with the list position so OnTweetCallBack clears that row's favorited
	 * mark; failures are only logged.
	 */
	private void unFavoriteTweet(final long tweetId, final Handler handler, final int position) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show) {
			unfavoriteThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
						twitter4j.Status status = twitter.destroyFavorite(tweetId);
						// if status is not empty then the un favorite was done
						// sucessfully
						if (status != null) {
							handler.obtainMessage(3, position).sendToTarget();
						}
					} catch (TwitterException e) {
						Log.w(getClass().getName(), e);
					}
				}
			});
			unfavoriteThread.start();
		}
	}

	/**
	 * Posts the reply text linked to tweetId through inReplyToStatusId; success sends what 5,
	 * which shows a toast and refreshes. The thread goes into threads so stopThreads can interrupt
	 * it.
	 */
	private void inReplyToTweet(final long tweetId, final Handler handler, final String reply) {
		TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
		boolean show = false;
		if (isTwitterAuthenticated) {
			show = true;
		} else if (twittterUtils.isAuthenticated()) {
			isTwitterAuthenticated = true;
			show = true;
		}
		if (show) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
						twitter4j.Status status = twitter.updateStatus(new StatusUpdate(reply).inReplyToStatusId(tweetId));
						// if status is not empty then the tweet was posted
						// sucessfully
						if (status != null) {
							handler.obtainMessage(5).sendToTarget();

						}
					} catch (TwitterException e) {
						Log.w(getClass().getName(), e);
					}
				}
			});
			synchronized (threads) {
				threads.add(t);
			}
			t.start();
		}
	}

	/**
	 * Runs on the main thread through updateFeedsHandler; the update fetch it starts schedules the
	 * next run in onPostExecute, forming a one-minute loop while the activity is resumed.
	 */
	class updateTweetsRunnable implements Runnable {
		@Override
		public void run() {
			showTweets(UPDATING);
		}
	}

	private class onPostTweetListner implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Posting needs non-blank preview text and a known login. The text sent is the
			// typed text, not the adjusted preview.
			if (tweetTextView.getText().toString().trim().length() != 0 && isTwitterAuthenticated) {
				// The compose area is collapsed and the keyboard hidden before posting starts.
				final LinearLayout postTweetLayout = (LinearLayout) findViewById(R.id.post_tweet_layout);
				if (postTweetLayout.getVisibility() == View.VISIBLE) {
					final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(postTweet.getWindowToken(), 0);
					postTweetLayout.setVisibility(View.GONE);
					showHide.setText(R.string.compose);
				}
				final Handler onTweetHandler = new Handler(new OnTweetCallBack());
				postTweetThread = new Thread(new Runnable() {

					@Override
					public void run() {
						postTweet(postTweet.getText().toString(), onTweetHandler);
					}
				});
				postTweetThread.start();
			}
		}
	}

	/**
	 * Downloads and decodes one profile picture and stores the result in ProfilePicturesCache
	 * under its URL. On success it posts notifyDataSetChanged through the given handler so rows
	 * redraw with the picture; a failed decode or download is only logged.
	 */
	class LoadTwitterImage implements Runnable {
		private Handler handler;
		private String url;

		public LoadTwitterImage(Handler handler, String url) {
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
				ProfilePicturesCache.putImage(url, image);
				if (image != null)
					handler.post(new Runnable() {

						@Override
						public void run() {
							dataAdapter.notifyDataSetChanged();
						}
					});
				else {
					Log.w(getClass().getName(), "error in image and url: " + url);
				}
			} catch (MalformedURLException e) {
				Log.e(getClass().getName(), "MalformedURLException url: " + url);
			} catch (IOException e) {
				Log.e(getClass().getName(), "IOException url: " + url);
			}
		}
	}

	/**
	 * Fetches one timeline page on a background thread and merges it into the adapter on the main
	 * thread. failed is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after it.
	 */
	private class RetrieveTweetsAsyncTask extends AsyncTask<Void, Void, List<Tweet>> {

		private int typeOfTask;
		private boolean failed;

		public RetrieveTweetsAsyncTask(int typeOfTask) {
			this.typeOfTask = typeOfTask;
		}

		@Override
		protected void onPreExecute() {
			// Update fetches leave the footer text unchanged; only refresh and load-more announce
			// themselves there.
			isLoadingMore = true;
			if (typeOfTask == REFRESHING) {
				((TextView) findViewById(R.id.list_footer)).setText(R.string.refreshing);
			} else if (typeOfTask == LOADING_MORE) {
				((TextView) findViewById(R.id.list_footer)).setText(R.string.loading_more);
			}
			super.onPreExecute();
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			TwittterUtils twittterUtils = TwittterUtils.getInstance(TwitterActivity.this);
			Twitter twitter = twittterUtils.getAuthorizedTwitterObject();
			List<Tweet> tweets = new LinkedList<Tweet>();
			try {
				Paging paging = null;
				// A refresh always asks for page 1 of 30 tweets.
				if (typeOfTask == REFRESHING) {
					currentPage = 1;
					paging = new Paging(currentPage, TWEETS_PER_PAGE);
				} else if (typeOfTask == LOADING_MORE) {
					if (!dataAdapter.isEmpty()) {
						long id = dataAdapter.getItem(dataAdapter.getCount() - 1).id;
						// Load-more asks for the first page of tweets older than the oldest loaded
						// one. max_id is inclusive, so it is one below that tweet's id.
						paging = new Paging(1, TWEETS_PER_PAGE).maxId(id - 1);
					} else {
						paging = new Paging(currentPage, TWEETS_PER_PAGE);
					}
				} else if (typeOfTask == UPDATING) {
					// Since_id is exclusive, so with the newest shown tweet at id 500 only tweets
					// with ids above 500 come back.
					if (!dataAdapter.isEmpty()) {
						long sinceId = dataAdapter.getItem(0).id;
						paging = new Paging(sinceId);
					} else {
						paging = new Paging(currentPage, TWEETS_PER_PAGE);
					}
				}
				// twitter4j 2.2.6 is built for Java 1.4, so javac reads ResponseList without its type parameter.
				List<twitter4j.Status> timeLine = twitter.getHomeTimeline(paging);
				twitter4j.User user;
				boolean isMyTweet;
				// The signed-in account's id; tweets whose author matches it are marked as the
				// user's own, which gives them Delete instead of Retweet.
				long currentUserId = twitter.getId();
				for (twitter4j.Status status : timeLine) {
					// Pictures not yet cached download in parallel; their rows show without a
					// picture until LoadTwitterImage refreshes the list.
					String pictureUrl = status.getUser().getProfileImageURL().toString();
					if (pictureUrl != null) {
						if (ProfilePicturesCache.getImage(pictureUrl) == null) {
							downloadImage(pictureUrl);
						}
					}
					isMyTweet = false;
					user = status.getUser();
					if (user.getId() == currentUserId) {
						isMyTweet = true;
					}
					tweets.add(new Tweet(status.getId(), status.getUser().getName(), status.getText(), status.getUser()
							.getProfileImageURL(), status.getCreatedAt(), status.isRetweetedByMe(), status
							.isFavorited(), isMyTweet, status.getUser().getScreenName()));
				}
				return tweets;
			} catch (TwitterException e) {
				e.printStackTrace();
				failed = true;
			}
			// A failed request returns an empty list and is reported in onPostExecute, where a
			// refresh then keeps the shown tweets.
			return tweets;
		}

		/**
		 * Runs on the fetch's background thread while stopThreads may walk the list on the main
		 * thread, hence the lock around the add.
		 */
		private void downloadImage(String pictureUrl) {
			Thread t = new Thread(new LoadTwitterImage(handler, pictureUrl));
			synchronized (threads) {
				threads.add(t);
			}
			t.start();
		}

		/**
		 * A refresh replaces the list only when the request succeeded, and load-more appends; both
		 * advance currentPage. An update inserts at the top from the last result down so order is
		 * kept: for [c, b, a], newest first, a goes in at 0, then b, then c, leaving c, b, a above
		 * the old rows.
		 */
		@Override
		protected void onPostExecute(List<Tweet> result) {
			super.onPostExecute(result);
			if (failed)
				Toast.makeText(TwitterActivity.this, "Could not load tweets", Toast.LENGTH_LONG).show();
			if (typeOfTask == REFRESHING || typeOfTask == LOADING_MORE) {
				if (typeOfTask == REFRESHING && !failed) {
					dataAdapter.clear();
				}
				for (Tweet tweet : result) {
					dataAdapter.add(tweet);
				}
				currentPage++;
			} else if (typeOfTask == UPDATING) {
				for (int i = result.size() - 1; i >= 0; --i) {
					dataAdapter.insert(result.get(i), 0);
				}
			}
			dataAdapter.notifyDataSetChanged();
			((TextView) findViewById(R.id.list_footer)).setText(R.string.loading_more);
			isLoadingMore = false;
			updateFeedsHandler.removeCallbacks(updateFeedsRunnable);
			// Every finished fetch, failed or not, schedules the next update one minute later.
			updateFeedsHandler.postDelayed(updateFeedsRunnable, UPDATE_DEFAULT_TIME * 60000);
		}
	}

	/**
	 * Maps the what codes sent by the action threads: 0 tweet posted, 1 retweeted, 2 favorited, 3
	 * unfavorited, 4 deleted, 5 reply posted. For 1 to 3, obj is the boxed list position of the
	 * affected row. Returning false lets the Handler's own handleMessage run too.
	 */
	private class OnTweetCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Clears the compose box, then an update fetch brings the new tweet to the top.
				postTweet.setText("");
				showTweets(UPDATING);
				break;
			case 1:
				int position = (Integer) msg.obj;
				dataAdapter.getItem(position).retweetedByMe = true;
				dataAdapter.notifyDataSetChanged();
				break;
			case 2:
				position = (Integer) msg.obj;
				dataAdapter.getItem(position).isFavorited = true;
				dataAdapter.notifyDataSetChanged();
				break;
			case 3:
				position = (Integer) msg.obj;
				dataAdapter.getItem(position).isFavorited = false;
				dataAdapter.notifyDataSetChanged();
				break;
			case 4:
				Toast.makeText(TwitterActivity.this, "Your tweet has been deleted", Toast.LENGTH_LONG).show();
				showTweets(REFRESHING);
				break;
			case 5:
				Toast.makeText(TwitterActivity.this, "Your tweet has been posted", Toast.LENGTH_LONG).show();
				showTweets(REFRESHING);
				break;
			}
			return false;
		}
	}

	private class MyOnScollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Reaches totalItemCount only when the footer row is visible, because the total counts
			// it: with 30 tweets plus the footer, first 20 and 11 visible gives 31, which starts
			// load-more.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (isTwitterAuthenticated && (lastInScreen == totalItemCount) && !isLoadingMore) {
				showTweets(LOADING_MORE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}

	/**
	 * Builds a quick action bar for the pressed tweet: Delete for the user's own tweets, otherwise
	 * Retweet unless already retweeted; Favorite or UnFavorite by its current state; and always
	 * Reply.
	 */
	class onItemLongClickListner implements AdapterView.OnItemLongClickListener {

		private Handler onTweetHandler;

		public onItemLongClickListner(Handler handler) {
			onTweetHandler = handler;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// the footer row has no tweet
			if (position >= dataAdapter.getCount())
				return false;
			Tweet tweet = dataAdapter.getItem(position);
			final long tweetId = tweet.id;
			final int pos = position;

			bar = new QuickActionBar(TwitterActivity.this);
			if (tweet.isMyTweet) {// my tweet
				bar.addQuickActionItem(new QuickActionItem("Delete", R.drawable.delete, new View.OnClickListener() {
					public void onClick(View v) {
						bar.dismiss();
						deleteTweet(tweetId, onTweetHandler);
					}
				}));
			} else if (!tweet.retweetedByMe) {
				bar.addQuickActionItem(new QuickActionItem("Retweet", R.drawable.retweeted_by_me,
						new View.OnClickListener() {
							public void onClick(View v) {
								bar.dismiss();
								reTweet(tweetId, onTweetHandler, pos);
							}
						}));
			}

			if (tweet.isFavorited) {
				bar.addQuickActionItem(new QuickActionItem("UnFavorite", R.drawable.un_favorited,
						new View.OnClickListener() {
							public void onClick(View v) {
								bar.dismiss();
								unFavoriteTweet(tweetId, onTweetHandler, pos);
							}
						}));
			} else {
				bar.addQuickActionItem(new QuickActionItem("Favorite", R.drawable.favorited, new View.OnClickListener() {
					public void onClick(View v) {
						bar.dismiss();
						favoriteTweet(tweetId, onTweetHandler, pos);
					}
				}));
			}
			bar.addQuickActionItem(new QuickActionItem("Reply", R.drawable.reply_arrow, new View.OnClickListener() {
				public void onClick(View v) {
					bar.dismiss();
					// Both values are stored before showDialog because onCreateDialog,
					// onPrepareDialog and the reply button read them.
					selected_tweet_position = pos;
					selected_tweet_id = tweetId;
					showDialog(REPLY_TO_TWEET_DIALOG);
				}
			}));
			bar.show(view);
			return true;
		}
	}

}
