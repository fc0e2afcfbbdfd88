/*
 * Shows one text message from the SMS inbox provider: the first row the inbox query returns, with
 * its sender, body and date. The sender address is replaced by a contact's display name when a
 * phone lookup finds one. The body is reshaped by StringUtil for Arabic display and drawn in a
 * bundled font. With an empty inbox the placeholder sender and an empty body are shown.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.util.Date;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;

public class LastSMSReader extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms);

		String sender = "There are no messages";
		String message = "";
		String dateString = "";
		Uri uriSMSURI = Uri.parse("content://sms/inbox");
		Cursor cur = getContentResolver().query(uriSMSURI, null, null, null,
				null);
		int senderFieldIndex = cur.getColumnIndex("address");
		int messageFieldIndex = cur.getColumnIndex("body");
		int dateFieldIndex = cur.getColumnIndex("date");
		// Both columns must exist or no view is filled. An empty inbox still enters this block, so
		// the placeholder text is displayed.
		if (senderFieldIndex != -1 && messageFieldIndex != -1) {
			if (cur.moveToNext()) {
				sender = cur.getString(senderFieldIndex);
				message = cur.getString(messageFieldIndex);
				dateString = cur.getString(dateFieldIndex);

				Uri uri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(sender));
				Cursor phoneBookCur = getContentResolver().query(uri,
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

				// If several contacts match the number, the last display name read wins.
				while (  phoneBookCur != null && phoneBookCur.moveToNext() ) {
					sender = phoneBookCur.getString(0);
				}
				if (phoneBookCur != null)
					phoneBookCur.close();
			}
			
			TextView fromTV = (TextView) findViewById(R.id.fromTextView);
			TextView messageTV = (TextView) findViewById(R.id.messageTextView);
			fromTV.setText(sender);
			
			Text adjustedMessage = StringUtil.adjustArabicText(message);
			messageTV.setText(adjustedMessage.text);
			messageTV.setGravity(adjustedMessage.gravity);
			
			Typeface face = Typeface.createFromAsset(getAssets(), "fonts/arabic.ttf"); 
			messageTV.setTypeface(face);
			
			TextView dateTV = (TextView) findViewById(R.id.dateTextView);	
			// an empty inbox leaves no date to show
			if (dateString != null && dateString.length() > 0) {
				// The stored value is parsed as milliseconds since the epoch, the unit Date(long)
				// takes.
				Date date = new Date(Long.parseLong(dateString));
				dateTV.setText(date.toLocaleString());
			}
			
		}
		cur.close();

	}
}
