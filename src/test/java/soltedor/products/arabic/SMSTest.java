/*
 * Tests the SMS screens under Robolectric, with messages and contacts seeded through
 * PhoneProviders and radio sends captured by SmsRecorder. Covered are the inbox list, its sender
 * filter and paging, reply, new message, the last-SMS screen and the no-telephony case. setUp
 * resets the recorder's static lists, seeds three messages (two from the named contact "Ahmed")
 * and turns the telephony feature on, so each test starts from that state. A send is completed by
 * sentOk, which replays a recorded sent-result PendingIntent as an ordered broadcast. Tests then
 * check what reached the SMS provider and whether the screen finished.
 */
package soltedor.products.arabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import soltedor.products.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class SMSTest {
	/**
	 * Timestamp in milliseconds of the newest seeded message; the others sit one and two minutes
	 * earlier, which fixes their order in the inbox.
	 */
	private static final long NEWEST = 1765800000000L;

	@Before
	public void setUp() {
		// These lists are static and outlive a test, so they are cleared to make indexes such as
		// results.get(0) refer to this test's sends.
		SmsRecorder.to.clear();
		SmsRecorder.parts.clear();
		SmsRecorder.results.clear();
		PhoneProviders.register();
		PhoneProviders.names.put("+201001234567", "Ahmed");
		// Newest first, this message is row 0 and the one from 5550100 is row 1.
		PhoneProviders.receive("+201001234567", "مرحبا 2026 يا صديقي", NEWEST, "1");
		PhoneProviders.receive("5550100", "Hello there", NEWEST - 60000, "2");
		PhoneProviders.receive("+201001234567", "Second one", NEWEST - 120000, "1");
		// Telephony is on by default; one test turns it off before opening the inbox.
		telephony(true);
	}

	private static void telephony(boolean available) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, available);
	}

	private static String adjusted(String s) {
		return StringUtil.adjustArabicText(s).text;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SMSReaderActivity openInbox() {
		Activity home = Robolectric.buildActivity(MainActivity.class, HomeTest.launcherIntent(MainActivity.class)).setup().get();
		home.findViewById(R.id.home_all_smss).performClick();
		return Robolectric.buildActivity(SMSReaderActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Each call builds a new inbox, clicks the given row and builds SMSReplyActivity from the
	 * intent that click started.
	 */
	private static Activity openReply(int position) {
		SMSReaderActivity inbox = openInbox();
		inbox.getListView().performItemClick(null, position, 0);
		return Robolectric.buildActivity(SMSReplyActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
	}

	/** Types text into the screen's compose field and presses Send. */
	private static void send(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.compose_sms)).setText(text);
		screen.findViewById(R.id.send_sms).performClick();
	}

	/** The radio's answer to a send: the sent-result broadcast with RESULT_OK. */
	private static void sentOk(PendingIntent result) {
		// Sends the intent wrapped by the PendingIntent with RESULT_OK as the initial result code,
		// which is what a sent-result receiver reads. The looper is then idled so that receiver
		// runs before the test checks anything.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(result).getSavedIntent(), null, null, null,
				Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inboxShowsNamesAdjustedTextAndFiltersBySender() {
		SMSReaderActivity inbox = openInbox();
		ListView list = inbox.getListView();
		assertEquals(3, inbox.getListAdapter().getCount());
		assertEquals("Ahmed", row(list, 0, R.id.fromTextView));
		assertEquals(adjusted("مرحبا 2026 يا صديقي"), row(list, 0, R.id.messageTextView));
		// The expected date is formatted with Date.toLocaleString, so it matches in any locale the
		// test runs under.
		assertEquals(new Date(NEWEST).toLocaleString(), row(list, 0, R.id.dateTextView));
		assertEquals("5550100", row(list, 1, R.id.fromTextView));
		// Three messages but two lookups: the contact name is looked up once per distinct number.
		assertEquals(2, PhoneProviders.lookups);

		// "Ahm" matches the contact name, leaving both of Ahmed's messages; the older "Second one"
		// is second.
		list.setFilterText("Ahm");
		Host.until(() -> inbox.getListAdapter().getCount() == 2);
		assertEquals("Second one", ((SMS) inbox.getListAdapter().getItem(1)).getMessage());
	}

	@Test
	public void replyPreviewsSendsAndRecordsOnceThenCloses() {
		Activity reply = openReply(0);
		assertEquals(adjusted("مرحبا 2026 يا صديقي"), text(reply, R.id.messageTextView));
		((EditText) reply.findViewById(R.id.compose_sms)).setText("شكرا لك");
		assertEquals(adjusted("شكرا لك"), text(reply, R.id.compuse_sms_show));
		// A short text counts as one message.
		assertEquals("1 sms", text(reply, R.id.sms_count));

		reply.findViewById(R.id.send_sms).performClick();
		// The reply goes to the sender's number, and a one-part text is recorded as a
		// single-element part list.
		assertEquals(Arrays.asList("+201001234567"), SmsRecorder.to);
		assertEquals(Arrays.asList("شكرا لك"), SmsRecorder.parts.get(0));
		sentOk(SmsRecorder.results.get(0));
		assertEquals(1, PhoneProviders.sent.size());
		assertEquals(Uri.parse("content://sms"), PhoneProviders.sentUris.get(0));
		assertEquals("شكرا لك", PhoneProviders.sent.get(0).getAsString("body"));
		assertEquals("2", PhoneProviders.sent.get(0).getAsString("type"));
		assertTrue(reply.isFinishing());
	}

	@Test
	public void newMessageGoesToTypedAndPickedNumbers() {
		SMSReaderActivity inbox = openInbox();
		inbox.findViewById(R.id.new_message).performClick();
		Activity compose = Robolectric.buildActivity(NewSMSActivity.class, shadowOf(inbox).getNextStartedActivity())
				.setup().get();
		assertEquals("New Message", text(compose, R.id.title_bar_text));
		EditText to = (EditText) compose.findViewById(R.id.message_to_editText);
		// Leaving the field after typing commits the number as a recipient.
		to.setText("5550199");
		to.getOnFocusChangeListener().onFocusChange(to, false);

		PhoneProviders.names.put("7", "Mona");
		// Each phone row is a number and its type; the dialog checked below labels type 2 as
		// Mobile and type 1 as Home.
		PhoneProviders.phones.put("7", new Object[][] { { "0100111", 2 }, { "0100222", 1 } });
		compose.findViewById(R.id.pick_contact).performClick();
		// Feeds the contact-picker request a RESULT_OK answer carrying contact 7's URI.
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Mona", shadowOf(choice).getTitle().toString());
		assertEquals(Arrays.asList("Mobile: 0100111", "Home: 0100222"), Arrays.asList(shadowOf(choice).getItems()));
		// Item 1 is the Home number, 0100222.
		shadowOf(choice).clickOnItem(1);
		// the framework requeries managed cursors on restart, which fails on a closed one
		assertTrue(shadowOf(compose).getManagedCursors().stream().noneMatch(Cursor::isClosed));
		// Two recipients: the typed number and the picked one.
		assertEquals(2, ((LinearLayout) compose.findViewById(R.id.toLinearLayout)).getChildCount());

		((EditText) compose.findViewById(R.id.compose_sms)).setText("أهلا 5");
		assertEquals(adjusted("أهلا 5"), text(compose, R.id.compuse_sms_show));
		compose.findViewById(R.id.send_sms).performClick();
		// One radio send per recipient, in either order.
		assertEquals(2, SmsRecorder.to.size());
		assertTrue(SmsRecorder.to.containsAll(Arrays.asList("5550199", "0100222")));
		sentOk(SmsRecorder.results.get(0));
		assertEquals(Uri.parse("content://sms/sent"), PhoneProviders.sentUris.get(0));
		assertEquals("أهلا 5", PhoneProviders.sent.get(0).getAsString("body"));
		// The screen stays open until every recipient's send has reported.
		assertFalse(compose.isFinishing());
		sentOk(SmsRecorder.results.get(1));
		assertTrue(compose.isFinishing());
	}

	@Test
	public void lastSmsShowsNewestWithContactNameAndDate() {
		Activity last = Robolectric.buildActivity(LastSMSReader.class, HomeTest.launcherIntent(LastSMSReader.class)).setup().get();
		assertEquals("Last SMS", last.getTitle().toString());
		assertEquals("Ahmed", text(last, R.id.fromTextView));
		assertEquals(adjusted("مرحبا 2026 يا صديقي"), text(last, R.id.messageTextView));
		assertEquals(new Date(NEWEST).toLocaleString(), text(last, R.id.dateTextView));
	}

	@Test
	public void pagingStopsWhenTheInboxRunsOutAndEmptySenderIsAnonymous() {
		// Empties the three messages seeded by setUp, so the inbox holds only the 25 added here.
		PhoneProviders.inbox.clear();
		for (int i = 0; i < 24; i++)
			PhoneProviders.receive("5550100", "message " + i, NEWEST - i, "2");
		// At NEWEST - 100 this message is older than all 24 others (the oldest is NEWEST - 23), so
		// it sorts last at index 24.
		PhoneProviders.receive("", "from nobody", NEWEST - 100, "3");
		SMSReaderActivity inbox = openInbox();
		// The first page holds 19 rows, and more may be loaded.
		assertEquals(19, inbox.getListAdapter().getCount());
		assertTrue(inbox.canLoadingMore);

		ListView list = inbox.getListView();
		// Selecting the last row loads the next page; it brings in the remaining 6, after which
		// nothing is left to load.
		list.setSelection(list.getCount() - 1);
		Host.until(() -> inbox.getListAdapter().getCount() == 25);
		assertFalse(inbox.canLoadingMore);
		assertEquals("Anonymous", ((SMS) inbox.getListAdapter().getItem(24)).getFrom());
	}

	@Test
	public void withoutTelephonyTheInboxSaysSoAndCannotCompose() {
		// Must be switched off before the inbox is opened for the empty text and the disabled
		// button to appear.
		telephony(false);
		SMSReaderActivity inbox = openInbox();
		assertEquals(inbox.getString(R.string.telephony_not_available), text(inbox, android.R.id.empty));
		assertFalse(inbox.findViewById(R.id.new_message).isEnabled());
	}

	@Test
	public void blankReplyIsNotSentAndMultipartFinishesAfterItsLastPart() {
		Activity reply = openReply(0);
		// Whitespace-only text never reaches the radio.
		send(reply, "   ");
		assertTrue(SmsRecorder.to.isEmpty());

		char[] longText = new char[400];
		Arrays.fill(longText, 'a');
		// 400 plain 'a's split into 153-character parts by SmsRecorder: 153, 153 and 94.
		send(reply, new String(longText));
		int count = SmsRecorder.parts.get(0).size();
		assertTrue(count > 1);
		// Results for all but the last part leave the screen open; the last part finishes it and
		// writes a single provider row.
		for (int i = 0; i < count - 1; i++)
			sentOk(SmsRecorder.results.get(i));
		assertFalse(reply.isFinishing());
		sentOk(SmsRecorder.results.get(count - 1));
		assertTrue(reply.isFinishing());
		assertEquals(1, PhoneProviders.sent.size());
	}

	@Test
	public void aSecondReplyWaitsForEveryResultAndAReplyElsewhereRecordsItsNumber() {
		Activity reply = openReply(0);
		send(reply, "one");
		// Both sends go out before any result arrives, so the screen must wait for both.
		send(reply, "two");
		sentOk(SmsRecorder.results.get(0));
		assertFalse(reply.isFinishing());
		sentOk(SmsRecorder.results.get(1));
		assertTrue(reply.isFinishing());

		// A second reply screen, on row 1; its send is the third recorded result.
		send(openReply(1), "three");
		sentOk(SmsRecorder.results.get(2));
		// This record carries the second screen's own number, 5550100, not the first screen's.
		assertEquals("5550100", PhoneProviders.sent.get(1).getAsString("address"));
	}

	@Test
	public void typedNumberIsCommittedOnceAndLongPressRemovesIt() {
		Activity compose = Robolectric.buildActivity(NewSMSActivity.class).setup().get();
		EditText to = (EditText) compose.findViewById(R.id.message_to_editText);
		LinearLayout chips = (LinearLayout) compose.findViewById(R.id.toLinearLayout);
		// Focusing, typing and leaving the field twice with the same number still commits it only
		// once.
		for (int i = 0; i < 2; i++) {
			to.getOnFocusChangeListener().onFocusChange(to, true);
			to.setText("5550199");
			to.getOnFocusChangeListener().onFocusChange(to, false);
		}
		assertEquals(1, chips.getChildCount());
		// A committed number stays in the field followed by "; ".
		assertEquals("5550199; ", to.getText().toString());

		// Long-pressing a chip removes both the chip and its number from the field.
		chips.getChildAt(0).performLongClick();
		assertEquals(0, chips.getChildCount());
		assertEquals("", to.getText().toString());
	}
}
