/*
 * Renders SMS objects into R.layout.sms rows. The sender is drawn in the Arabic font at size 18
 * when it contains Arabic characters, and in the bold font at size 15 otherwise. The message body
 * goes through StringUtil.adjustArabicText, and the gravity it returns is applied along with the
 * Arabic font. Both fonts are loaded once in the constructor and shared by every row.
 */
package soltedor.products.arabic;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.regex.Pattern;

import soltedor.products.util.StringUtil;
import soltedor.products.util.Text;

public class SMSListAdapter extends ArrayAdapter<SMS> {

	/**
	 * Static, so the compiled pattern is shared by every adapter instance.
	 */
	private static final Pattern ARABIC_PATTERN = Pattern
			.compile("\\p{IsArabic}+");
	private Context context;
	private Typeface face;
	private Typeface faceBold;

	public SMSListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = context;
		face = Typeface
				.createFromAsset(context.getAssets(), "fonts/arabic.ttf");
		faceBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/VeraBd.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SMS sms = getItem(position);
		View cv = convertView;

		if (cv == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cv = li.inflate(R.layout.sms, null);
		}

		TextView sender = (TextView) cv.findViewById(R.id.fromTextView);
		String senderText = sms.getFrom();
		Text text = StringUtil.adjustArabicText(senderText);
		sender.setText(text.text);

		// The null and length checks come before matcher, because Pattern.matcher throws on a null
		// input.
		if (senderText != null && senderText.length() > 0
				&& ARABIC_PATTERN.matcher(senderText).find()) {
			sender.setTypeface(face);
			sender.setTextSize(18);
		} else {
			sender.setTypeface(faceBold);
			sender.setTextSize(15);
		}

		TextView date = (TextView) cv.findViewById(R.id.dateTextView);
		date.setText(sms.getDate());

		TextView msg = (TextView) cv.findViewById(R.id.messageTextView);
		String msgText = sms.getMessage();
		Text text2 = StringUtil.adjustArabicText(msgText);
		msg.setText(text2.text);
		// The gravity is set on every bind because rows are recycled and may still hold the
		// alignment of an earlier message.
		msg.setGravity(text2.gravity);
		msg.setTypeface(face);

		return cv;
	}

}
