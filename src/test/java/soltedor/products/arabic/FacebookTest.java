/*
 * Drives the Facebook screens end to end under Robolectric against a local Graph server. Each test
 * starts the server on a free port, points the app at it through the facebook.graph.url system
 * property, opens the screen from the home dashboard, and waits with Host.until while background
 * answers come back to the main looper. To make a request fail or hang, a test points the property
 * at a bare socket and restores it afterwards. After each test the screen is torn down before the
 * server stops.
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import server.GraphServer;
import soltedor.products.arabic.helper.FacebookComment;
import soltedor.products.arabic.helper.FacebookItem;
import soltedor.products.arabic.helper.FacebookMessage;
import soltedor.products.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private GraphServer server;
	private ActivityController<FacebookActivity> shown;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; server.base then carries it.
		server = new GraphServer(0);
		// Set before any screen opens, so every Graph request goes to this server until a test
		// changes the property.
		System.setProperty("facebook.graph.url", server.base + "/");
	}

	/** Closes the screen, so no work of this test comes back into the next one. */
	@After
	public void stopServer() {
		// Relies on openFacebook having set shown; every test here opens the screen first through
		// signedInFeed.
		shown.pause().stop().destroy();
		server.stop();
	}

	/**
	 * Rows show text after StringUtil.adjustArabicText, so expected strings pass through it too
	 * and compare equal.
	 */
	private static String adjusted(String s) {
		return StringUtil.adjustArabicText(s).text;
	}

	private FacebookActivity openFacebook() {
		// Opens the screen the way a user does: home from its launcher intent, a click on the
		// Facebook button, then the intent it started builds FacebookActivity; setup runs it
		// through create, start and resume.
		Activity home = Robolectric.buildActivity(MainActivity.class, HomeTest.launcherIntent(MainActivity.class)).setup().get();
		home.findViewById(R.id.home_facebook).performClick();
		shown = Robolectric.buildActivity(FacebookActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return shown.get();
	}

	private static ListView feedList(FacebookActivity facebook) {
		return (ListView) facebook.findViewById(R.id.facebookListView);
	}

	private static int count(ListView list) {
		// The adapter count includes header and footer views, so they are taken off to count only
		// the posts or comments.
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row from the adapter instead of reading the list's children, so rows off
		// screen can be checked as well.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String token(Activity activity) {
		// Gives an empty string when no token is saved, as right after logout.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("FacebookToken", "");
	}

	private FacebookActivity signedInFeed() {
		FacebookActivity facebook = openFacebook();
		// Four posts is the first page the server gives; reaching it means sign-in and the first
		// fetch have both finished.
		Host.until(() -> count(feedList(facebook)) == 4);
		return facebook;
	}

	/** Gives answers still on their way half a second to come in. */
	private static void settle() {
		// The deadline is fixed once and the lambda only compares the clock, so until keeps idling
		// the main looper for half a second.
		long settled = System.currentTimeMillis() + 500;
		Host.until(() -> System.currentTimeMillis() > settled);
	}

	private boolean asked(String part) {
		return Host.asked(server, server.requests, part);
	}

	@Test
	public void feedSignsInShowsPostsAndPostsAStatus() {
		FacebookActivity facebook = signedInFeed();
		assertTrue(token(facebook).startsWith("token-"));
		ListView list = feedList(facebook);
		assertEquals(adjusted("Who wants to talk about books?"), row(list, 0, R.id.itemText));
		assertEquals("7 Likes", row(list, 0, R.id.likes_count));
		assertEquals("25 Comments", row(list, 0, R.id.comment_cout));
		assertEquals(adjusted("صباح الخير من القاهرة 2026"), row(list, 3, R.id.itemText));
		assertEquals("Roses in the spring", row(list, 1, R.id.descreption));
		// The thumbnail is fetched on another thread, so the test waits until the row's drawable
		// holds a bitmap.
		Host.until(() -> ((BitmapDrawable) ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.thumbnail)).getDrawable()).getBitmap() != null);
		assertEquals("A site about the news", row(list, 2, R.id.descreption));

		((EditText) facebook.findViewById(R.id.compose_facebook_status)).setText("مرحبا");
		facebook.findViewById(R.id.post_facebook_status).performClick();
		// The posted status goes to the top of the list, so the count rises from 4 to 5 with it at
		// row 0.
		Host.until(() -> count(list) == 5);
		assertEquals(adjusted("مرحبا"), row(list, 0, R.id.itemText));
		assertEquals("Me", ((FacebookItem) list.getAdapter().getItem(0)).userName);
	}

	@Test
	public void postOpensWithNewestCommentsViewMoreAndCommenting() throws Exception {
		FacebookActivity facebook = signedInFeed();
		feedList(facebook).performItemClick(null, 0, 0);
		Activity post = Robolectric.buildActivity(FacebookFeedActivity.class, shadowOf(facebook).getNextStartedActivity())
				.setup().get();
		ListView comments = (ListView) post.findViewById(R.id.facebook_feed_comments_list);
		// Position 0 is a header, so with 20 of the 25 comments loaded position 1 is Comment 6:
		// the newest 20, oldest first.
		Host.until(() -> count(comments) == 20);
		assertEquals("Comment 6", row(comments, 1, R.id.facebook_comment_itemText));
		View viewMore = post.findViewById(R.id.facebook_feed_view_more_comments);
		assertEquals(View.VISIBLE, viewMore.getVisibility());

		// a page that fails to come can be asked for again
		ServerSocket dead = new ServerSocket(0);
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + dead.getLocalPort() + "/");
		viewMore.performClick();
		// Waits for the app's connection before closing, so the request surely hit this socket and
		// failed rather than reaching the real server after the reset below.
		dead.accept().close();
		dead.close();
		System.setProperty("facebook.graph.url", server.base + "/");
		// clicks until the page comes
		Host.until(() -> count(comments) == 25 || viewMore.performClick() && false);
		// Older comments go ahead of the loaded ones: Comment 1 at position 1, Comment 25 at 25,
		// and with none left view more is hidden.
		assertEquals("Comment 1", row(comments, 1, R.id.facebook_comment_itemText));
		assertEquals("Comment 25", row(comments, 25, R.id.facebook_comment_itemText));
		assertEquals(View.GONE, viewMore.getVisibility());

		post.findViewById(R.id.show_hide_button).performClick();
		((EditText) post.findViewById(R.id.compose_comment)).setText("أنا");
		post.findViewById(R.id.send_comment).performClick();
		Host.until(() -> count(comments) == 26);
		assertEquals(adjusted("أنا"), row(comments, 26, R.id.facebook_comment_itemText));
		// The new comment's age is counted from its creation time, so right after sending it reads
		// "1 second" or "N seconds".
		assertTrue(row(comments, 26, R.id.facebook_comment_item_age).matches("\\d+ seconds?"));
		// Graph times carry whole seconds; read as seconds, they leave no milliseconds over.
		assertEquals(0, ((FacebookComment) comments.getAdapter().getItem(26)).createdAt.getTime() % 1000);
		assertEquals(0, ((FacebookComment) comments.getAdapter().getItem(25)).createdAt.getTime() % 1000);
		// The post's comment label counts the new comment, going from 25 to 26.
		assertEquals("26 Comments", ((TextView) post.findViewById(R.id.facebook_feed_comment_cout)).getText().toString());
	}

	@Test
	public void inboxListsThreadsAndOpensAConversation() {
		FacebookActivity facebook = signedInFeed();
		((TabHost) facebook.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The inbox list exists only after the fragment transaction has run on the main looper.
		Host.until(() -> facebook.findViewById(android.R.id.list) != null);
		ListView inbox = (ListView) facebook.findViewById(android.R.id.list);
		Host.until(() -> count(inbox) == 2);
		Fragment inboxTab = facebook.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// Two refreshes plus the first load make three inbox requests; once they settle the list
		// still holds 2 threads, so a refresh replaces rows and does not append.
		inboxTab.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		inboxTab.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		// Reads the request log under the server's lock, as Host.asked does, since the server's
		// threads add to it.
		Host.until(() -> {
			synchronized (server) {
				return server.requests.stream().filter(r -> r.contains("me/inbox")).count() == 3;
			}
		});
		settle();
		assertEquals(2, count(inbox));

		FacebookMessage noSender = (FacebookMessage) inbox.getAdapter().getItem(0);
		assertEquals("John Smith", noSender.fromName);
		String shown = row(inbox, 0, R.id.message_text);
		// A message longer than 100 characters shows its first 100 followed by "....".
		assertEquals(adjusted(noSender.message.substring(0, 100) + "...."), shown);

		// Position 1 is the second thread; opening it starts the conversation screen with that
		// thread's replies.
		inbox.performItemClick(null, 1, 1);
		Activity conversation = Robolectric.buildActivity(FacebookInboxConversation.class,
				shadowOf(facebook).getNextStartedActivity()).setup().get();
		ListView replies = (ListView) conversation.findViewById(R.id.facebook_inbox_conversation_list);
		assertEquals(adjusted("مرحبا، كيف حالك؟"), row(replies, 0, R.id.message_text));
		assertEquals(2, count(replies));
		assertEquals("I am fine, thanks!", row(replies, 1, R.id.message_text));
	}

	@Test
	public void loadMoreAsksBeforeTheOldestAndLogoutSignsInAgain() throws Exception {
		FacebookActivity facebook = signedInFeed();
		FacebookItem oldest = (FacebookItem) feedList(facebook).getAdapter().getItem(3);
		// Milliseconds cut to their first 10 digits give whole epoch seconds, the form of the
		// until parameter: 1234567890123 becomes "1234567890".
		String until = String.valueOf(oldest.createdAt.getTime()).substring(0, 10);
		// Selecting position 4, just past the last post, makes the list ask for older posts.
		feedList(facebook).setSelection(4);
		Host.until(() -> asked("until=" + until));

		String before = token(facebook);
		Fragment feed = facebook.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// a refresh still waiting for its answer at logout
		ServerSocket slow = new ServerSocket(0);
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + slow.getLocalPort() + "/");
		feed.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		Socket stale = slow.accept();
		System.setProperty("facebook.graph.url", server.base + "/");
		// Logout empties the list and removes the token at once; sign-in then runs again and
		// reloads the four posts under a new token.
		feed.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		assertEquals(0, count(feedList(facebook)));
		assertEquals("", token(facebook));
		Host.until(() -> count(feedList(facebook)) == 4);
		assertNotEquals(before, token(facebook));
		assertFalse(token(facebook).isEmpty());
		// its late answer is not shown
		InputStream request = stale.getInputStream();
		// Reads the request up to its blank line: ends counts CR and LF characters in a row and
		// reaches 4 at "\r\n\r\n", so the reply goes out only after the whole request is read.
		for (int c, ends = 0; ends < 4 && (c = request.read()) != -1; ends = c == '\r' || c == '\n' ? ends + 1 : 0)
			;
		// A valid one-post answer to the refresh started before logout; the list has to stay at 4,
		// so that late answer is dropped.
		stale.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{\"data\":[{\"id\":\"1_1\",\"type\":\"status\","
				+ "\"from\":{\"id\":\"1\",\"name\":\"Old\"},\"message\":\"stale\",\"created_time\":\"2026-01-01T00:00:00+0000\"}],\"paging\":{}}").getBytes("UTF-8"));
		stale.close();
		slow.close();
		settle();
		assertEquals(4, count(feedList(facebook)));

		// a refresh that fails keeps the posts and ends
		System.setProperty("facebook.graph.url", "http://127.0.0.1:1/");
		feed.onOptionsItemSelected(new RoboMenuItem(R.id.referesh));
		// isRefresh drops back to false when the refresh ends, even when it fails, and the four
		// posts remain.
		Host.until(() -> !((FacebookFragment) feed).isRefresh);
		assertEquals(4, count(feedList(facebook)));
	}
}
