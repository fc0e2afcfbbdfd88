/*
 * Drives the RSS screens end to end under Robolectric against a FeedServer created before and
 * stopped after every test. The screens are reached the way a user reaches them: MainActivity, the
 * RSS home, the add-feed dialog, the reader, and the item screen. The tests also check that added
 * feeds come back in a freshly built home. WebService.getFeeds is called directly to check RSS and
 * Atom parsing. The main looper's clock is advanced to check when the reader fetches again. The
 * helpers chain: openRSSHome yields the home, addFeed returns the intent it started, and
 * openReaderScreen builds the reader and waits until its empty view stops reading "Loading".
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import soltedor.products.util.StringUtil;
import soltedor.rss.dataTypes.RSSFeed;
import soltedor.rss.dataTypes.RSSItem;
import soltedor.rss.webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class RSSTest {
	/**
	 * Fresh for each test; its base URL prefixes every feed URL, and the reload test expects its
	 * asked counter to grow by one per feed fetch.
	 */
	private FeedServer server;

	@Before
	public void startServer() throws Exception {
		// The reader's row dates are compared as fixed strings, such as 14:30 GMT shown as "02:30
		// PM", which hold only when the default zone is UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = new FeedServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Expected on-screen text goes through the same StringUtil.adjustArabicText call the views are
	 * expected to apply; Latin strings such as "English headline" are compared unchanged.
	 */
	private static String adjusted(String s) {
		return StringUtil.adjustArabicText(s).text;
	}

	/**
	 * Clicks home_rss on a launched MainActivity and builds RSSHomeActivity from whatever intent
	 * that click started.
	 */
	private static Activity openRSSHome() {
		Activity home = Robolectric.buildActivity(MainActivity.class, HomeTest.launcherIntent(MainActivity.class)).setup().get();
		home.findViewById(R.id.home_rss).performClick();
		return Robolectric.buildActivity(RSSHomeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Adds a feed through the "add other" dialog and returns the activity it starts, if any. */
	private static Intent addFeed(Activity rssHome, String title, String url) {
		rssHome.findViewById(R.id.add_other).performClick();
		// Takes the most recently shown dialog, so nothing may open another dialog between the
		// click and this read.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.new_feed_title)).setText(title);
		((EditText) dialog.findViewById(R.id.new_feed_url)).setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main thread by the positive button before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric returns null here when nothing was started, which the empty-URL test relies
		// on.
		return shadowOf(rssHome).getNextStartedActivity();
	}

	private static Activity openReader(Intent intent) {
		return openReaderScreen(intent).get();
	}

	/**
	 * Returns the controller rather than the activity so the reload test can drive pause, stop and
	 * restart itself.
	 */
	private static ActivityController<RSSReaderActivity> openReaderScreen(Intent intent) {
		ActivityController<RSSReaderActivity> reader = Robolectric.buildActivity(RSSReaderActivity.class, intent).setup();
		// Hands Host.until a check on the empty view; after loading, the tests expect it to read
		// "" on success or "No Data Found" on failure.
		Host.until(() -> !"Loading".equals(emptyText(reader.get())));
		return reader;
	}

	private static String emptyText(Activity reader) {
		return ((TextView) reader.findViewById(R.id.empty)).getText().toString();
	}

	/**
	 * Builds a fresh row through the adapter with no recycled view, so the ListView need not be
	 * laid out or scrolled.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void addedFeedIsListedReadAndOpened() {
		Activity rssHome = openRSSHome();
		ListAdapter feeds = ((ListView) rssHome.findViewById(android.R.id.list)).getAdapter();
		// Three feeds are listed before any is added; both later counts build on this.
		assertEquals(3, feeds.getCount());

		// The comma, semicolon and percent sign in the title are read back after a restart at the
		// end of this test, checking they survive being stored.
		Intent readerIntent = addFeed(rssHome, "محلي, اليوم; 100%", server.base + "/feeds/news.xml");
		// Adding a feed both appends it to the open list and starts the reader on it straight
		// away.
		assertEquals(4, feeds.getCount());
		assertEquals(RSSReaderActivity.class.getName(), readerIntent.getComponent().getClassName());

		Activity reader = openReader(readerIntent);
		// An empty "empty view" text means the items loaded.
		assertEquals("", emptyText(reader));
		assertEquals(adjusted("آخر الأخبار"), ((TextView) reader.findViewById(R.id.feed_title)).getText().toString());
		ListView items = (ListView) reader.findViewById(R.id.feed_list);
		assertEquals(2, items.getAdapter().getCount());
		assertEquals(adjusted("مرحبا بالعالم"), rowText(items, 0, R.id.feed_title));
		// An RSS pubDate is shown reformatted as day/month/year with a 12-hour time, while the
		// ISO-8601 date of the second item is shown as it came.
		assertEquals("15/12/2026 02:30 PM", rowText(items, 0, R.id.feed_date));
		assertEquals("English headline", rowText(items, 1, R.id.feed_title));
		assertEquals("2026-12-15T10:00:00Z", rowText(items, 1, R.id.feed_date));

		items.performItemClick(null, 0, 0);
		Activity item = Robolectric.buildActivity(RSSItemActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals(adjusted("مرحبا بالعالم"), ((TextView) item.findViewById(R.id.feed_title)).getText().toString());
		// The item screen shows the raw pubDate string, unlike the reader row above.
		assertEquals("Tue, 15 Dec 2026 14:30:00 GMT", ((TextView) item.findViewById(R.id.feed_date)).getText().toString());
		assertEquals(adjusted("خبر مهم"), ((TextView) item.findViewById(R.id.des)).getText().toString().trim());
		item.findViewById(R.id.view_more).performClick();
		// view_more starts a view intent on the item's own link.
		assertEquals(server.base + "/item1", shadowOf(item).getNextStartedActivity().getDataString());

		// an Arabic letter across the file's byte 1024, where the reader's chunks meet
		String longName = "x".repeat(1023 - (int) rssHome.getFileStreamPath("rss_urls").length()) + "عربي";
		// The padding is 1023 minus the file's current length; for example, a 200-byte file gets
		// 823 x's ahead of the Arabic text.
		addFeed(rssHome, longName, server.base + "/feeds/atom.xml");
		// Built with no intent, this home can only show the two added feeds if it reads them back
		// from storage.
		Activity restarted = Robolectric.buildActivity(RSSHomeActivity.class).setup().get();
		ListView list = (ListView) restarted.findViewById(android.R.id.list);
		// Five entries: the three initial feeds plus the two added in this test.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(adjusted("محلي, اليوم; 100%"), rowText(list, 3, android.R.id.text1));
		assertEquals(adjusted(longName), rowText(list, 4, android.R.id.text1));
		// Position 3 is the first added feed; its click must carry the stored URL in URL_EXTRA.
		list.performItemClick(null, 3, 3);
		assertEquals(server.base + "/feeds/news.xml",
				shadowOf(restarted).getNextStartedActivity().getStringExtra(RSSHomeActivity.URL_EXTRA));
	}

	@Test
	public void emptyUrlAddsNothingAndEmptyTitleTakesTheUrl() {
		Activity rssHome = openRSSHome();
		ListAdapter feeds = ((ListView) rssHome.findViewById(android.R.id.list)).getAdapter();
		// An empty URL starts no reader, and the list keeps its three entries.
		assertNull(addFeed(rssHome, "nothing", ""));
		assertEquals(3, feeds.getCount());

		addFeed(rssHome, "", server.base + "/feeds/atom.xml");
		assertEquals(4, feeds.getCount());
		// With no title, the stored entry is the URL itself.
		assertEquals(server.base + "/feeds/atom.xml", feeds.getItem(3));
	}

	@Test
	public void rssAndAtomFeedsParse() {
		// getFeeds returns an array; each call here reads its first feed.
		RSSFeed rss = WebService.getFeeds(server.base + "/feeds/news.xml")[0];
		assertEquals(server.base + "/news", rss.getLink());
		assertEquals(server.base + "/logo.png", rss.getRssImage().getUrl());
		// This ttl of 30 is what the reload test waits out, in minutes.
		assertEquals(30, rss.getTtl());
		RSSItem first = rss.getItems().get(0);
		assertEquals(server.base + "/item1", first.getLink());
		assertEquals(server.base + "/thumb.png", first.getImageUrl());
		assertEquals("سياسة", first.getCategory());
		assertEquals("Tue, 15 Dec 2026 14:30:00 GMT", first.getPubDate());

		RSSFeed atom = WebService.getFeeds(server.base + "/feeds/atom.xml")[0];
		assertEquals(server.base + "/atom", atom.getLink());
		RSSItem entry = atom.getItems().get(0);
		assertEquals("Atom entry", entry.getTitle());
		assertEquals(server.base + "/atom/1", entry.getLink());
		assertEquals("2026-12-14T09:00:00Z", entry.getPubDate());
		assertEquals("Entry summary", entry.getDescription());

		// A ttl that cannot be read comes back as -1.
		assertEquals(-1, WebService.getFeeds(server.base + "/feeds/bad_ttl.xml")[0].getTtl());
		// A feed that cannot be fetched gives null rather than an empty array.
		assertNull(WebService.getFeeds(server.base + "/feeds/missing.xml"));
	}

	@Test
	public void feedThatFailsShowsNoDataFound() {
		// Only URL_EXTRA is needed, because buildActivity supplies the reader class.
		Intent intent = new Intent().putExtra(RSSHomeActivity.URL_EXTRA, server.base + "/feeds/missing.xml");
		assertEquals("No Data Found", emptyText(openReader(intent)));
	}

	@Test
	public void reloadComesAfterTheFeedsTtlOrTheDefaultAndAfterComingBack() {
		ActivityController<RSSReaderActivity> news = openReaderScreen(
				new Intent().putExtra(RSSHomeActivity.URL_EXTRA, server.base + "/feeds/news.xml"));
		// One minute short of the news feed's ttl of 30, nothing is fetched beyond the first load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertEquals("", emptyText(news.get()));
		assertEquals(1, server.asked.get());
		// The thirtieth minute reaches the ttl and causes the second fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Host.until(() -> server.asked.get() == 2);

		// left and come back to, it loads again
		news.pause().stop();
		// A full ttl passes while the reader is stopped without any fetch, so the timer does not
		// run while the screen is away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertEquals(2, server.asked.get());
		// Coming back to the screen fetches at once, making the third request.
		news.restart().start().resume();
		Host.until(() -> server.asked.get() == 3);

		// This feed's ttl is -1, so the reader falls back to its default period. Opening it is
		// fetch 4, and a reload within 10 minutes is fetch 5. The news reader's 30-minute ttl is
		// not reached in that time.
		openReader(new Intent().putExtra(RSSHomeActivity.URL_EXTRA, server.base + "/feeds/bad_ttl.xml"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		Host.until(() -> server.asked.get() == 5);
	}
}
