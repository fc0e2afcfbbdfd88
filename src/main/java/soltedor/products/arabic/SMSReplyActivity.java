/*
 * Shows one received SMS and lets the user send a reply to its sender, drawing Arabic text through
 * StringUtil.adjustArabicText and a bundled font. onCreate takes the message fields from the
 * intent extras that the inbox list sets; with no sender number, it hides the reply area and
 * returns before any sending setup. Pressing send splits the text into parts and sends them with
 * sent PendingIntents. It then shows the reply on screen and registers a receiver that reports
 * each part's result. A successful result stores the reply in the SMS provider, and the activity
 * finishes once every outstanding part has reported. The receiver is dropped in onPause and
 * registered again in onResume.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;

public class SMSReplyActivity extends Activity {

	private TextView compuse_sms_textView;
	private EditText compuse_sms;

	private Typeface face;
	private Typeface faceBold;
	/**
	 * Broadcast action shared by the sent PendingIntents and the receiver's IntentFilter, so both
	 * must use this same value.
	 */
	private final String SENT = "sms_sent";

	private String message;
	private String date;
	private String fromName;
	private String fromNumber;
	private String threadId;

	/**
	 * Extra keys that the inbox list writes when it opens this screen.
	 */
	public static final String DATE_EXTRA = "date_extra";
	public static final String FROM_NAME_EXTRA = "from_name_extra";
	public static final String FROM_NUMBER_EXTRA = "from_number_extra";
	public static final String MESSAGE_EXTRA = "message_extra";
	public static final String THREAD_ID_EXTRA = "thread_id_extra";

	/**
	 * Matches a run of Arabic letters; find() on it picks the Arabic font and a larger size for a
	 * sender name.
	 */
	private static final Pattern ARABIC_PATTERN = Pattern
			.compile("\\p{IsArabic}+");

	private SmsManager smsManager;

	private TextView smsCount;
	/**
	 * Parts sent but not yet reported; the receiver decrements it and finishes the activity when
	 * it reaches zero.
	 */
	private int messagesCount = 0;
	/**
	 * Set after the first successful provider insert, so the several OK results of a multipart
	 * reply add one row rather than one per part; once set, later calls in this activity insert
	 * nothing.
	 */
	private boolean sendMessageInserted = false;
	/**
	 * Current result receiver; sendMessage replaces it, and onPause and onResume unregister and
	 * re-register it.
	 */
	private BroadcastReceiver sentReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_reply);
		setTitleFromActivityLabel(R.id.title_bar_text);

		Intent in = getIntent();
		message = in.getStringExtra(SMSReplyActivity.MESSAGE_EXTRA);
		date = in.getStringExtra(SMSReplyActivity.DATE_EXTRA);
		fromName = in.getStringExtra(SMSReplyActivity.FROM_NAME_EXTRA);
		fromNumber = in.getStringExtra(SMSReplyActivity.FROM_NUMBER_EXTRA);
		threadId = in.getStringExtra(SMSReplyActivity.THREAD_ID_EXTRA);

		face = Typeface.createFromAsset(this.getAssets(), "fonts/arabic.ttf");
		faceBold = Typeface.createFromAsset(this.getAssets(),
				"fonts/VeraBd.ttf");

		displayMessage();
		// Without a number there is nowhere to reply, so smsManager, the counter view and the send
		// listener are left unset.
		if (fromNumber == null || fromNumber.equals("")) {
			findViewById(R.id.send_sms_layout).setVisibility(View.GONE);
			return;
		}

		smsManager = SmsManager.getDefault();

		smsCount = (TextView) findViewById(R.id.sms_count);

		compuse_sms_textView = (TextView) findViewById(R.id.compuse_sms_show);
		compuse_sms_textView.setTypeface(face);

		compuse_sms = (EditText) findViewById(R.id.compose_sms);
		compuse_sms.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The EditText keeps the raw text while the shaped version is shown in a separate
				// view; the part count uses the raw text, which is also what sendMessage splits
				// and sends.
				String temp = StringUtil.adjustArabicText(s.toString()).text;
				compuse_sms_textView.setText(temp);
				ArrayList<String> messages = smsManager.divideMessage(s
						.toString());
				smsCount.setText(messages.size() + " sms");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button send_sms = (Button) findViewById(R.id.send_sms);
		send_sms.setOnClickListener(new SendSMSLinstner());
	}

	private void displayMessage() {
		TextView tv = (TextView) findViewById(R.id.dateTextView);
		tv.setText(date);

		TextView tvFrom = (TextView) findViewById(R.id.fromTextView);

		Text adjustedSender = StringUtil.adjustArabicText(fromName);

		tvFrom.setText(adjustedSender.text);
		// Checks for null and empty first, then for any Arabic letter: a match gets the Arabic
		// font at size 18, anything else the bold font at 15.
		if (fromName != null && fromName.length() > 0
				&& ARABIC_PATTERN.matcher(fromName).find()) {
			tvFrom.setTypeface(face);
			tvFrom.setTextSize(18f);
		} else {
			tvFrom.setTypeface(faceBold);
			tvFrom.setTextSize(15f);
		}

		TextView tvMessage = (TextView) findViewById(R.id.messageTextView);
		Text adjustedMessage = StringUtil.adjustArabicText(message);
		tvMessage.setText(adjustedMessage.text);
		// adjustArabicText also returns the gravity for aligning the text, applied here along with
		// the shaped text.
		tvMessage.setGravity(adjustedMessage.gravity);
		tvMessage.setTypeface(face);
	}

	private void displaySentMessage(String message) {
		TextView tv = (TextView) findViewById(R.id.sendedDateTextView);
		// The sent reply is stamped with the device's current local time, not a time read back
		// from the provider.
		tv.setText(new Date().toLocaleString());

		TextView tvFrom = (TextView) findViewById(R.id.sendedFromTextView);

		String from = "Me";
		Text adjustedSender = StringUtil.adjustArabicText(from);

		tvFrom.setText(adjustedSender.text);
		// With the fixed sender "Me", this test takes the bold branch at size 15.
		if (from != null && from.length() > 0
				&& ARABIC_PATTERN.matcher(from).find()) {
			tvFrom.setTypeface(face);
			tvFrom.setTextSize(18f);
		} else {
			tvFrom.setTypeface(faceBold);
			tvFrom.setTextSize(15f);
		}

		TextView tvMessage = (TextView) findViewById(R.id.sendedMessageTextView);
		Text adjustedMessage = StringUtil.adjustArabicText(message);
		tvMessage.setText(adjustedMessage.text);
		tvMessage.setGravity(adjustedMessage.gravity);
		tvMessage.setTypeface(face);
		// The sent-message area stays hidden until a reply is shown here.
		findViewById(R.id.sended_message_layout).setVisibility(View.VISIBLE);

	}

	private void addToSentProvider(String message, String toNumber) {
		if (!sendMessageInserted) {
			// Save the message in the "Sent" box
			// Create a new SMS record with the "outgoing" flag
			ContentValues values = new ContentValues();
			// SMS provider columns; thread_id ties the stored reply to the conversation of the
			// message being answered.
			values.put("address", toNumber);
			values.put("read", "1");
			values.put("type", "2");
			values.put("body", message);
			values.put("thread_id", threadId);
			ContentResolver contentResolver = getContentResolver();

			Uri newUri = contentResolver.insert(Uri.parse("content://sms"),
					values);
			// A null URI means the insert failed, so the flag stays false and a later OK result
			// tries again.
			if (newUri != null)
				sendMessageInserted = true;
		}
	}

	private void sendMessage(final String sms) {

		Intent send = new Intent(SENT);
		send.putExtra("number", fromNumber);
		// Every PendingIntent here has the same action and request code 0. Extras are not compared,
		// so getBroadcast returns one shared PendingIntent, its number extra updated to this one.
		PendingIntent sent = PendingIntent.getBroadcast(this, 0, send, PendingIntent.FLAG_UPDATE_CURRENT);

		ArrayList<String> messages = smsManager.divideMessage(sms);
		// Each part's result decrements this count, which also holds the parts of earlier replies
		// still waiting. For example, 3 parts give 3 broadcasts, and the third one finishes the
		// activity.
		messagesCount += messages.size();
		// A reply needing more than one part goes through the multipart call with one
		// PendingIntent per part; a single part uses the sent intent built above.
		if (messages.size() > 1) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < messages.size(); i++) {
				Intent sendTo = new Intent(SENT);
				sendTo.putExtra("number", fromNumber);
				sentIntents.add(PendingIntent.getBroadcast(this, 0, sendTo, PendingIntent.FLAG_UPDATE_CURRENT));
			}

			try {
				smsManager.sendMultipartTextMessage(fromNumber, null, messages,
						sentIntents, null);
			} catch (Exception ex) {
			}
		} else {
			try {
				smsManager.sendTextMessage(fromNumber, null, sms, sent, null);
			} catch (Exception ex) {
			}
		}

		// The reply is shown at once, before any send result arrives.
		displaySentMessage(sms);

		// Keeps a single receiver registered; two registered receivers would both get every result
		// broadcast and decrement messagesCount twice.
		if (sentReceiver != null)
			unregisterReceiver(sentReceiver);
		// Captures this call's sms text, which addToSentProvider stores when an OK result arrives.
		sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent send) {
				String s = null;
				// getResultCode is the status attached when the sent PendingIntent fires. Codes
				// not listed here show no toast but still count down below.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					s = "SMS sent";
					try {
						String toNumber = send.getStringExtra("number");
						addToSentProvider(sms, toNumber);
					} catch (Exception e1) {
					}

					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					s = "Generic failure";
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					s = "No service";
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					s = "failure";
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					s = "failure";
					break;
				}
				if (s != null)
					Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT).show();
				// Every result decrements, whether it reports success or failure; for example, a
				// 2-part reply finishes the activity after its second broadcast, whatever the
				// outcomes.
				messagesCount--;
				if (messagesCount == 0)
					finish();
			}

		};
		registerReceiver(sentReceiver, new IntentFilter(SENT));
	}
	
	@Override
	protected void onPause() {
		// No results are received while paused; onResume registers this same receiver object
		// again.
		if (sentReceiver != null)
			unregisterReceiver(sentReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (sentReceiver != null)
			registerReceiver(sentReceiver, new IntentFilter(SENT));
		super.onResume();
	}
	/*
	 * For hosting activities to reset the Title Bar text.
	 */
	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null) {
			tv.setText(getTitle());
		}
	}

	public void onHomeClick(View v) {
		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	class SendSMSLinstner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String compusedMessage = compuse_sms.getText().toString();
			// Whitespace-only input is ignored. Clearing the field before sending fires the
			// TextWatcher, which resets the preview and the part count.
			if (compusedMessage.trim().length() > 0) {
				compuse_sms.setText("");

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(compuse_sms.getWindowToken(), 0);
				sendMessage(compusedMessage);
			}
		}

	}
}
