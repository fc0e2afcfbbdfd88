/*
 * Compose-and-send screen for SMS. Recipients come from a typed number or from the contact picker
 * and are kept in sendToContacts, keyed by number. Each recipient gets a long-clickable view in
 * toLinearLayout and an entry in the To field's text. A text watcher previews the Arabic-adjusted
 * text and the part count as the user types. Sending splits the text per recipient and registers
 * one receiver for the sent broadcasts. That receiver counts messagesCount down and finishes the
 * activity at zero. The recipient map is handed to the next instance across a configuration
 * change.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;

public class NewSMSActivity extends Activity {

	/**
	 * Request code for the contact picker, checked in onActivityResult.
	 */
	private final int PICKER_CONTACT_REQUEST_CODE = 5586;
	/**
	 * Dialog id for choosing among several numbers of one picked contact. It is used only with
	 * showDialog and removeDialog, not as a request code.
	 */
	private final int PICK_NUMBER_OF_CONTACT_DIALOG = 5586;
	private SmsManager smsManager;
	/**
	 * Action of the broadcasts fired by the sent PendingIntents; the receiver's filter matches it.
	 */
	private final String SENT = "sms_sent";
	private BroadcastReceiver sentReceiver;
	/**
	 * Recipient text shown in the To field. Each recipient adds its toString plus ", ", and the
	 * long-click handler cuts that same piece out again.
	 */
	private String contacts;
	/**
	 * Keyed by phone number, so a number is held at most once whatever name it came with.
	 */
	private HashMap<String, Contact> sendToContacts;
	private TextView compuse_sms_textView;
	private String compusedMessage;
	/**
	 * Every number of the last picked contact, in cursor order; read by the chooser dialog.
	 */
	private ArrayList<Contact> numbersOfContact;
	private TextView smsCount;
	private EditText toEdit;
	private EditText compuse_sms;
	private Dialog dialog;
	private Typeface face;

	/**
	 * Raised by the part count in sendMessage; the sent receiver counts it down and finishes the
	 * activity at zero.
	 */
	private int messagesCount = 0;

	/**
	 * True while toEdit holds a typed number not yet added. False once the field shows the
	 * recipient list.
	 */
	private boolean isNumberInput = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sms_activity);
		setTitleFromActivityLabel(R.id.title_bar_text);
		contacts = "";
		sendToContacts = new HashMap<String, Contact>();
		numbersOfContact = new ArrayList<Contact>();

		face = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf");
		smsManager = SmsManager.getDefault();
		smsCount = (TextView) findViewById(R.id.sms_count);

		compuse_sms_textView = (TextView) findViewById(R.id.compuse_sms_show);
		compuse_sms_textView.setTypeface(face);

		compuse_sms = (EditText) findViewById(R.id.compose_sms);
		compuse_sms.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// adjust display text to Arabic
				String temp = StringUtil.adjustArabicText(s.toString()).text;
				compuse_sms_textView.setText(temp);
				// divideMessage splits the text at SMS length limits. A text needing three parts
				// shows "3 sms".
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

		Button btnSendSms = (Button) findViewById(R.id.send_sms);
		btnSendSms.setOnClickListener(new SendSMSLinstner());

		toEdit = (EditText) findViewById(R.id.message_to_editText);
		toEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus commits a typed number as a contact with an empty name and type -1,
				// then shows the recipient list. Gaining focus clears the field for a new number.
				if (!hasFocus) {
					if (isNumberInput) {
						String contactNumber = toEdit.getText().toString();
						if (contactNumber != null && !contactNumber.equals("")) {
							// Ok we got contact
							Contact contact = new Contact("", contactNumber, -1);
							addToSendToList(contact);
						}
						isNumberInput = false;
					}
					toEdit.setText(contactsString());
				} else {
					toEdit.setText("");
					isNumberInput = true;
				}
			}
		});

		toEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text containing a comma is taken as the recipient list, not a typed number, so
				// it is cleared to start a new entry.
				if (toEdit.getText().toString().contains(",")) {
					toEdit.setText("");
					isNumberInput = true;
				}
			}
		});

		@SuppressWarnings("unchecked")
		HashMap<String, Contact> data = (HashMap<String, Contact>) getLastNonConfigurationInstance();
		// Recipients retained from the previous instance are re-added one by one, which rebuilds
		// their views and the To text.
		if (data != null) {
			Iterator<Contact> iterator = data.values().iterator();
			while (iterator.hasNext()) {
				Contact c = iterator.next();
				addToSendToList(c);
			}
		}

	}

	/*
	 * Send SMS Button functionality.
	 */
	class SendSMSLinstner implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// A number still being typed is added first, so typing a number and pressing send
			// works without leaving the field.
			if (isNumberInput) {
				String contactNumber = toEdit.getText().toString();
				if (contactNumber != null && !contactNumber.equals("")) {
					Contact contact = new Contact("", contactNumber, -1);
					addToSendToList(contact);
					isNumberInput = false;
				}
			}

			int len = sendToContacts.size();
			if (len > 0) {
				compusedMessage = compuse_sms.getText().toString();
				// Whitespace-only text sends nothing. The input is cleared before sending, but
				// compusedMessage keeps the text for displayMessage.
				if (compusedMessage.trim().length() > 0) {
					compuse_sms.setText("");
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(compuse_sms.getWindowToken(), 0);
					sendMessage(compusedMessage);
				}
			} else {
				// there are no contacts to send It to:
				Toast.makeText(
						NewSMSActivity.this.getApplicationContext(),
						"Please enter at least one contact",
						Toast.LENGTH_LONG).show();

			}
		}

	}
	/*
	 * Pick Contact button: starts the contact picker.
	 */
	public void onClick(View v) {
		// Pick button handler: commits any typed number, clears the field and opens a chooser over
		// the contacts pick action.
		switch (v.getId()) {
		case R.id.pick_contact:
			if (isNumberInput) {
				String contactNumber = toEdit.getText().toString();
				if (contactNumber != null && !contactNumber.equals("")) {
					// Ok we got contact
					Contact contact = new Contact("", contactNumber, -1);
					addToSendToList(contact);
				}
				isNumberInput = false;
			}
			// activate contact picker
			toEdit.setText("");
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(
					Intent.createChooser(intent, "Pick Contact..."),
					PICKER_CONTACT_REQUEST_CODE);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICKER_CONTACT_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Get the URI that points to the selected contact
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
					String contactName = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER holds a count as text, so any value above zero means the
					// contact has at least one number.
					if (Integer.parseInt(hasPhone) > 0) {
						// You have a number of phone for the contact
						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
										null);
						int ContactType = -1;
						int counter = 0;

						// The list is reset so the chooser only offers this contact's numbers.
						numbersOfContact.clear();
						while (phones.moveToNext()) {

							int numberColumnIndex = phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							if (numberColumnIndex >= 0) {
								String ContactNumber = phones
										.getString(numberColumnIndex);
								System.out.println("Phone: " + ContactNumber
										+ "\n");

								int typeColumnIndex = phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
								if (typeColumnIndex >= 0) {
									ContactType = phones
											.getInt(typeColumnIndex);
									System.out.println("type: " + ContactType);
								} 

								Contact contact = new Contact(contactName,
										ContactNumber, ContactType);
								numbersOfContact.add(contact);
								counter++;

							} else {
								Toast.makeText(
										NewSMSActivity.this,
										contactName + " doesn't have a phone number, Please enter number instead",
										Toast.LENGTH_LONG
												).show();
								contactName = null;
							}
						}
						// One number is added directly and several open the chooser. With none,
						// nothing is added.
						if (counter > 0) {
							if (counter == 1) {
								// only one number. just add it
								addToSendToList(numbersOfContact.get(0));
							} else {
								// Ask the user which number he wants to add
								showDialog(PICK_NUMBER_OF_CONTACT_DIALOG);
							}
						}
						phones.close();
					} else {
						Toast.makeText(
								NewSMSActivity.this,
								contactName + " doesn't have a phone number, Please enter number instead",
								Toast.LENGTH_LONG)
								.show();

					}
				}
				c.close();
			} else {

				// The field was cleared before the picker opened, so a cancelled pick restores the
				// recipient list.
				toEdit.setText(contactsString());
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any earlier dialog is dismissed so only one is on screen at a time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		switch (id) {
		case PICK_NUMBER_OF_CONTACT_DIALOG:
			if (numbersOfContact.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// All entries come from one contact, so the first entry's name serves as the
				// title.
				builder.setTitle(numbersOfContact.get(0).getName());
				builder.setItems(getNumbers(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
	
								// The item index lines up with numbersOfContact because getNumbers
								// builds the labels in the same order.
								addToSendToList(numbersOfContact.get(item));
								numbersOfContact.clear();
							}
						});
				dialog = builder.create();
				break;
			}
			// else continue with default
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private String[] getNumbers() {
		String[] numbers = new String[numbersOfContact.size()];
		for (int i = 0; i < numbersOfContact.size(); i++)
			numbers[i] = numbersOfContact.get(i).toString();
		return numbers;
	}

	/*
	 * Display Message : After sending the SMS display the message.
	 */
	private void displayMessage() {
		TextView tv = (TextView) findViewById(R.id.dateTextView);
		// Shows today's date only, with no time, as the message date.
		String currentDateTimeString = DateFormat.getDateInstance().format(new Date());
		tv.setText(currentDateTimeString);

		TextView tvFrom = (TextView) findViewById(R.id.fromTextView);

		// adjust display text to Arabic
		Text adjustedSender = StringUtil.adjustArabicText("Me");
		tvFrom.setText(adjustedSender.text);
		tvFrom.setTypeface(face);
		tvFrom.setTextSize(18);
		
		TextView tvMessage = (TextView) findViewById(R.id.messageTextView);

		// adjust display text to Arabic and use gravity
		Text adjustedMessage = StringUtil.adjustArabicText(compusedMessage);
		tvMessage.setText(adjustedMessage.text);
		tvMessage.setGravity(adjustedMessage.gravity);
		tvMessage.setTypeface(face);

		// Reveals the panel holding the sent message, with the sender shown as "Me".
		View ll = findViewById(R.id.sms_display_layout);
		ll.setVisibility(View.VISIBLE);

	}

	/**
	 * Set after the first insert that returns a row URI. Later sent confirmations in this activity
	 * instance then write nothing.
	 */
	private boolean sendMessageInserted = false;
	private void addToSentProvider(String message, String toNumber) {
		if (!sendMessageInserted) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("address", toNumber);
			initialValues.put("read", "1");
			initialValues.put("status", "-1");
			// In the SMS provider, type 2 marks a sent message, and status -1 means no delivery
			// status.
			initialValues.put("type", "2");
			initialValues.put("body", message);

			ContentResolver contentResolver = getContentResolver();
			Uri newUri = contentResolver.insert(Uri.parse("content://sms/sent"), initialValues);
			
			if (newUri != null) sendMessageInserted = true;
		}
	}
	
	private void sendMessage(final String sms) {

		Iterator<Contact> iterator = sendToContacts.values().iterator();
		while (iterator.hasNext()) {
			Contact c = iterator.next();
			String to = c.getNumber();
			Intent sendTo = new Intent(SENT);
			sendTo.putExtra("number", c.getNumber());
			final PendingIntent sent = PendingIntent.getBroadcast(this, 0,
					sendTo, PendingIntent.FLAG_UPDATE_CURRENT);
			// The text is split again per recipient. Because the part count is added to
			// messagesCount, the receiver expects one result per part.
			ArrayList<String> sms_array = smsManager.divideMessage(sms);

			// Summed over recipients, and over sends still waiting for their results.
			messagesCount += sms_array.size();
			// Multipart sends get one sent PendingIntent per part, matching the count just added.
			if (sms_array.size() > 1) {
				ArrayList<PendingIntent> piArray = new ArrayList<PendingIntent>();
				for (int i = 0; i < sms_array.size(); i++) {
					Intent intent = new Intent(SENT);
					intent.putExtra("number", c.getNumber());
					piArray.add(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

				}
				smsManager.sendMultipartTextMessage(to, null, sms_array,
						piArray, null);
			} else
				smsManager.sendTextMessage(to, null, sms, sent, null);
			// Runs once per recipient, filling the same views with the same content.
			displayMessage();
		}

		// When the SMS has been sent
		if (sentReceiver != null)
			unregisterReceiver(sentReceiver);
		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent send) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS sent",
							Toast.LENGTH_SHORT).show();
					String toNumber = "";
					try {
						toNumber = send.getStringExtra("number");
						// Errors while reading the number or inserting the row are swallowed, so
						// the countdown below still runs.
						addToSentProvider(sms, toNumber);
					} catch (Exception e) {}
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "Generic failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "No service",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "failure",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Every result, including codes without a case above, counts down. The activity
				// closes after all parts for all recipients have reported.
				messagesCount--;
				if (messagesCount == 0) {
					finish();
				}
			}
		};

		registerReceiver(sentReceiver, new IntentFilter(SENT));
	}

	@Override
	protected void onPause() {

		// The receiver is registered only while the activity is resumed. Results broadcast while
		// it is paused are not received here.
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		if (sentReceiver != null) {
			registerReceiver(sentReceiver, new IntentFilter(SENT));
		}
		super.onResume();
	}

	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null)
			tv.setText(getTitle());
	}

	public void onHomeClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// setFlags replaces any flags on the intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void addToSendToList(Contact contact) {

		// A number already present is ignored, so it gets no second view or text entry.
		if (!sendToContacts.containsKey(contact.getNumber())) {

			LinearLayout ll = (LinearLayout) findViewById(R.id.toLinearLayout);
			sendToContacts.put(contact.getNumber(), contact);

			toEdit.setText(contactsString());
			contacts = contacts + contact.toString() + ", ";
			// The field ends up showing contacts, the comma-separated text that the long-click
			// handler edits.
			toEdit.setText(contacts);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.contact_item, null);

			TextView tvContactName = (TextView) v
					.findViewById(R.id.contactName);
			tvContactName.setText(contact.getName());
			TextView tvContactNumber = (TextView) v
					.findViewById(R.id.contactNumber);
			tvContactNumber.setText(contact.toString());

			// The tag holds the map key, so a long click can find and remove this recipient.
			v.setTag(contact.getNumber());
			v.setOnLongClickListener(new OnContactLongClickListner());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			int margin = 5;
			layoutParams.setMargins(margin, margin, margin, margin);
			ll.addView(v, layoutParams);

		}
	}

	/**
	 * Builds a "; "-separated list from the map. Its order follows HashMap iteration, not
	 * insertion.
	 */
	private String contactsString() {
		String contacts = "";
		for (Contact c : sendToContacts.values())
			contacts = contacts + c.toString() + "; ";

		return contacts;
	}

	@Override
	protected void onStop() {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Drops the cached chooser so the next showDialog rebuilds it with the current contact's
		// numbers.
		removeDialog(PICK_NUMBER_OF_CONTACT_DIALOG);
		super.onStop();
	}

	class OnContactLongClickListner implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {

			String tag = (String) v.getTag();
			// remove returns the removed Contact, whose toString plus ", " is then cut out of
			// contacts.
			contacts = contacts.replace(sendToContacts.remove(tag).toString() + ", ", "");

			LinearLayout ll = (LinearLayout) findViewById(R.id.toLinearLayout);
			ll.removeView(v);
			
			toEdit.setText(contactsString());

			return true;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The map is passed to the instance created after a configuration change, which reads it
		// back in onCreate.
		return sendToContacts;
	}
}
