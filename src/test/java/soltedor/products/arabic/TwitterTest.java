/*
 * Tests the Twitter screens under Robolectric against a TwitterServer. Covered are OAuth sign-in
 * through a browser redirect and the timeline, with post, delete, retweet, favorite and reply from
 * the long-press quick action bar. Paging, periodic updates, a failed refresh and logout are
 * covered too. twitter4j's endpoints are pointed at the server through system properties on the
 * first test, and later tests reuse that server's port. openTwitter clears any stored access
 * token, signedIn completes the whole flow and waits for the three timeline rows, and stopServer
 * destroys the activity opened by openTwitter.
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.TwitterServer;
import soltedor.products.arabic.helper.Tweet;
import soltedor.products.arabic.helper.TwittterUtils;
import soltedor.products.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/** twitter4j reads its settings once per class loader, so every test's server takes this port. */
	private static int port;
	/**
	 * Created per test on the shared port; its tweets and requests lists are what the tests check
	 * the app's calls against.
	 */
	private TwitterServer server;
	/**
	 * Set by openTwitter, which every test reaches directly or through signedIn, so stopServer can
	 * tear it down.
	 */
	private ActivityController<TwitterActivity> shown;

	@Before
	public void startServer() throws Exception {
		server = new TwitterServer(port);
		// Only on the first test is port still 0. The port found in that server's base URL is kept
		// and the twitter4j properties are set.
		if (port == 0) {
			// Takes the digits after the last colon of the base URL; for example, a base ending
			// ":45678" gives 45678.
			port = Integer.parseInt(server.base.substring(server.base.lastIndexOf(':') + 1));
			System.setProperty("twitter4j.restBaseURL", server.base + "/1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", server.base + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", server.base + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", server.base + "/oauth/access_token");
		}
		// Clears any request token left behind by an earlier test's sign-in.
		TwitterAuthActivity.clearRequestToken();
	}

	/** Closes the screen, so no work of this test comes back into the next one. */
	@After
	public void stopServer() {
		shown.pause().stop().destroy();
		server.stop();
	}

	private ActivityController<TwitterActivity> openTwitter() {
		Activity home = Robolectric.buildActivity(MainActivity.class, HomeTest.launcherIntent(MainActivity.class)).setup().get();
		// Clearing the stored token makes the screen open signed out, which brings up the
		// configure dialog startSignIn expects.
		TwittterUtils.getInstance(home).clearAccessToken();
		home.findViewById(R.id.home_twitter).performClick();
		shown = Robolectric.buildActivity(TwitterActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return shown;
	}

	/** Yes on the configure dialog, then the browser through the stand-in's authorization page. */
	private static ActivityController<TwitterAuthActivity> startSignIn(Activity twitter) throws Exception {
		AlertDialog configure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Twitter isn't configured proberly.  Configure it now?", shadowOf(configure).getMessage().toString());
		configure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's posted work run so the auth activity's start is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(TwitterAuthActivity.class, shadowOf(twitter).getNextStartedActivity()).setup();
	}

	private static String browse(Activity auth) throws Exception {
		Intent browser = shadowOf(auth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed: the 302's Location is the callback URL the app must receive,
		// and it is read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	private ActivityController<TwitterActivity> signedIn() throws Exception {
		ActivityController<TwitterActivity> twitter = openTwitter();
		ActivityController<TwitterAuthActivity> auth = startSignIn(twitter.get());
		// The callback is delivered as a new intent to the already open auth screen, which then
		// finishes.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(auth.get()))));
		assertTrue(auth.get().isFinishing());
		// The timeline is cycled through stop and restart so it picks up the new token and loads,
		// then waits for the server's three tweets.
		twitter.pause().stop().restart().start().resume();
		waitForRows(twitter.get(), 3);
		return twitter;
	}

	private static ListView list(Activity twitter) {
		return (ListView) twitter.findViewById(R.id.tweetsListView);
	}

	private static List<Tweet> rows(Activity twitter) {
		List<Tweet> rows = new ArrayList<Tweet>();
		ListView list = list(twitter);
		// The adapter's last item is the footer, so it is left out; row counts in the tests never
		// include it.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			rows.add((Tweet) list.getAdapter().getItem(i));
		return rows;
	}

	private static void waitForRows(Activity twitter, int count) {
		Host.until(() -> rows(twitter).size() == count);
	}

	private static String rowText(Activity twitter, int position, int id) {
		ListView list = list(twitter);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and returns the quick action bar's items by title. */
	private static List<View> longPress(Activity twitter, int position) {
		ListView list = list(twitter);
		// Calls the listener directly with a freshly built row, with no layout or touch events
		// needed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
		ShadowWindowManagerImpl windows = Shadow.extract(twitter.getSystemService(Activity.WINDOW_SERVICE));
		List<View> views = windows.getViews();
		// The quick action bar is shown as its own window, so it is the newest view the window
		// manager holds.
		ViewGroup items = (ViewGroup) views.get(views.size() - 1).findViewById(R.id.quick_linear_layout);
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < items.getChildCount(); i++)
			result.add(items.getChildAt(i));
		return result;
	}

	private static String titles(List<View> items) {
		StringBuilder sb = new StringBuilder();
		for (View item : items)
			sb.append(sb.length() > 0 ? "," : "").append(((TextView) item.findViewById(R.id.quick_title)).getText());
		return sb.toString();
	}

	@Test
	public void signInGoesThroughTheBrowserAndStoresTheToken() throws Exception {
		ActivityController<TwitterActivity> twitter = openTwitter();
		// Signed out, the footer asks the user to log in.
		assertEquals(twitter.get().getString(R.string.login_plz), ((TextView) twitter.get().findViewById(R.id.list_footer)).getText().toString());
		ActivityController<TwitterAuthActivity> auth = startSignIn(twitter.get());
		String callback = browse(auth.get());
		assertTrue(callback, callback.startsWith("soltedor://arabic_twitter?"));
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		assertTrue(auth.get().isFinishing());
		assertTrue(TwittterUtils.getInstance(twitter.get()).isAuthenticated());
	}

	@Test
	public void callbackWithoutVerifierStoresNothing() throws Exception {
		ActivityController<TwitterActivity> twitter = openTwitter();
		ActivityController<TwitterAuthActivity> auth = startSignIn(twitter.get());
		// A callback with a token but no oauth_verifier still closes the auth screen but stores
		// nothing.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("soltedor://arabic_twitter?oauth_token=x")));
		assertTrue(auth.get().isFinishing());
		assertFalse(TwittterUtils.getInstance(twitter.get()).isAuthenticated());
	}

	@Test
	public void timelinePostDeleteRetweetFavoriteAndReply() throws Exception {
		Activity twitter = signedIn().get();
		assertEquals(StringUtil.adjustArabicText("Reading the news in Arabic").text, rowText(twitter, 0, R.id.tweetText));
		assertEquals("5 minutes", rowText(twitter, 0, R.id.tweet_age));
		// The profile image arrives separately from the rows, so the test waits for its bitmap.
		Host.until(() -> ((BitmapDrawable) ((ImageView) list(twitter).getAdapter().getView(0, null, list(twitter)).findViewById(R.id.profileImage)).getDrawable()).getBitmap() != null);
		assertEquals(StringUtil.adjustArabicText("صباح الخير من القاهرة 2026").text, rowText(twitter, 2, R.id.tweetText));

		// The compose field is reached only after show_hide_button is toggled.
		twitter.findViewById(R.id.show_hide_button).performClick();
		((EditText) twitter.findViewById(R.id.compose_tweet)).setText("مرحبا");
		twitter.findViewById(R.id.post_tweet).performClick();
		waitForRows(twitter, 4);
		// The server keeps its newest tweet first, so index 0 is the one just posted.
		assertEquals("مرحبا", server.tweets.get(0).text);
		assertEquals(StringUtil.adjustArabicText("مرحبا").text, rowText(twitter, 0, R.id.tweetText));

		long postedId = rows(twitter).get(0).id;
		List<View> own = longPress(twitter, 0);
		// The user's own tweet offers Delete instead of Retweet.
		assertEquals("Delete,Favorite,Reply", titles(own));
		own.get(0).performClick();
		waitForRows(twitter, 3);
		// Deleting removes the row and the tweet on the server.
		assertNull(server.find(postedId));

		List<View> other = longPress(twitter, 0);
		assertEquals("Retweet,Favorite,Reply", titles(other));
		// With the posted tweet gone, row 0 is someone else's tweet. Its first action is Retweet
		// and its second, clicked next from the same captured bar, is Favorite.
		other.get(0).performClick();
		Host.until(() -> rows(twitter).get(0).retweetedByMe);
		other.get(1).performClick();
		Host.until(() -> rows(twitter).get(0).isFavorited);
		assertEquals(View.VISIBLE, list(twitter).getAdapter().getView(0, null, list(twitter)).findViewById(R.id.tweet_favorite_imageView).getVisibility());
		List<View> again = longPress(twitter, 0);
		// Once retweeted and favorited, the bar drops Retweet and offers UnFavorite.
		assertEquals("UnFavorite,Reply", titles(again));
		again.get(0).performClick();
		Host.until(() -> !rows(twitter).get(0).isFavorited);

		List<View> last = longPress(twitter, 0);
		assertEquals("Favorite,Reply", titles(last));
		last.get(1).performClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		EditText replyText = (EditText) reply.findViewById(R.id.compose_tweet);
		// The reply dialog starts with the author's handle and a space.
		assertEquals("@sara ", replyText.getText().toString());
		replyText.setText("@sara أهلا");
		long repliedTo = rows(twitter).get(0).id;
		// A newer tweet is posted and loaded while the dialog is open, moving the replied tweet
		// down a row. The reply must still carry the id it was opened for.
		TwittterUtils.getInstance(twitter).getAuthorizedTwitterObject().updateStatus("newer");
		((TwitterActivity) twitter).onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		waitForRows(twitter, 4);
		reply.findViewById(R.id.post_tweet_reply).performClick();
		Host.until(() -> server.tweets.get(0).inReplyTo == repliedTo);
		assertEquals("@sara أهلا", server.tweets.get(0).text);
	}

	private boolean asked(String part) {
		// Passes the server's request log to Host.asked together with the fragment to look for.
		return Host.asked(server, server.requests, part);
	}

	@Test
	public void loadMoreAsksBelowTheOldestAndUpdatesPutNewerOnTopInOrder() throws Exception {
		TwitterActivity twitter = signedIn().get();
		twitter4j.Twitter client = TwittterUtils.getInstance(twitter).getAuthorizedTwitterObject();
		// Forty new tweets on top of the three existing ones make 43.
		for (int i = 1; i <= 40; i++)
			client.updateStatus("t" + i);
		twitter.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		// a load-more may follow within the same idle
		Host.until(() -> rows(twitter).size() >= 30);
		// After the first page of 30 (t40 down to t11), row 29 is the oldest shown.
		long oldest = rows(twitter).get(29).id;

		ListView list = list(twitter);
		list.setSelection(list.getCount() - 1);
		waitForRows(twitter, 43);
		// The next page is requested below the oldest shown id: max_id is its id minus 1, with
		// count 30 and page 1.
		assertTrue(asked("max_id=" + (oldest - 1) + "&count=30&page=1"));
		// Row 30 starts the second page, so it holds t10.
		assertEquals("t10", rows(twitter).get(30).text);

		list.setSelection(0);
		// Scrolling to the top and waiting out any load-more makes the next rows come from the
		// periodic update alone.
		Host.until(() -> !twitter.isLoadingMore);
		client.updateStatus("first");
		client.updateStatus("second");
		// One minute of clock time brings the periodic update, which adds the two new tweets,
		// newest first, above t40.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitForRows(twitter, 45);
		assertEquals("second", rows(twitter).get(0).text);
		assertEquals("first", rows(twitter).get(1).text);
		assertEquals("t40", rows(twitter).get(2).text);
	}

	@Test
	public void blankTweetIsNotSentFooterHasNoActionsFailedRefreshKeepsRowsAndLogoutClears() throws Exception {
		TwitterActivity twitter = signedIn().get();
		((EditText) twitter.findViewById(R.id.compose_tweet)).setText("   ");
		twitter.findViewById(R.id.post_tweet).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A whitespace-only tweet makes no update.json request.
		assertFalse(asked("update.json"));
		ListView list = list(twitter);
		// With three rows, position 3 is the footer, and a long-press there is not handled.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0));

		// With the server gone, a refresh only shows a toast and keeps the three rows.
		server.stop();
		twitter.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		Host.until(() -> "Could not load tweets".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, rows(twitter).size());

		twitter.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		// Logging out empties the rows, drops the token and brings back the login footer.
		assertEquals(0, rows(twitter).size());
		assertFalse(TwittterUtils.getInstance(twitter).isAuthenticated());
		assertEquals(twitter.getString(R.string.login_plz), ((TextView) twitter.findViewById(R.id.list_footer)).getText().toString());
	}
}
