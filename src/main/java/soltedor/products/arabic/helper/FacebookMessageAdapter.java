/*
 * Renders inbox conversations from the ArrayAdapter's own list as rows with sender picture, sender
 * name, a shortened message and the last update time. The picture comes from ProfilePicturesCache
 * by a URL built from the sender id. The name's font depends on whether it contains Arabic
 * letters.
 */
package soltedor.products.arabic.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import soltedor.products.arabic.R;
import soltedor.products.util.StringUtil;

public class FacebookMessageAdapter extends ArrayAdapter<FacebookMessage> {
	private Context				context;

	private Typeface			typeface;
	private Typeface			typefaceBold;

	private static final Pattern ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");

	/**
	 * Only the layout resource id reaches the superclass; rows are inflated here from
	 * facebook_inbox_item rather than from that resource.
	 */
	public FacebookMessageAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/arabic.ttf");
		typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/VeraBd.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FacebookMessage fbMessage = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.facebook_inbox_item, null);
		}
		ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView itemAge = (TextView) convertView.findViewById(R.id.update_time);
		TextView itemText = (TextView) convertView.findViewById(R.id.message_text);

		// Returns null when no picture was stored under this exact URL.
		String url = "http://graph.facebook.com/" + fbMessage.fromId + "/picture";
		Bitmap image = ProfilePicturesCache.getImage(url);

		profileImage.setImageBitmap(image);
		username.setText(StringUtil.adjustArabicText(fbMessage.fromName).text);
		
		String message;
		// Messages longer than 100 characters are cut to their first 100 and given "....": a
		// 150-character message shows as 104 characters, while exactly 100 stays whole. message
		// must not be null.
		if (fbMessage.message.length() > 100) {
			message = fbMessage.message.substring(0, 100) + "....";
		} else {
			message = fbMessage.message;
		}
		
		itemText.setText(StringUtil.adjustArabicText(message).text);
		
		itemText.setTypeface(typeface);

		// Any Arabic letter in fromName selects the Arabic font at size 18, else bold at 15;
		// fromName must not be null.
		if (ARABIC_PATTERN.matcher(fbMessage.fromName).find()) {
			username.setTypeface(typeface);
			username.setTextSize(18);
		} else {
			username.setTypeface(typefaceBold);
			username.setTextSize(15);
		}

		String fbItemAgeString = "";
		// Shows the update time as an absolute date in the device's default locale format, or an
		// empty label when no time is set.
		if (fbMessage.updatedAt != null)
			fbItemAgeString = fbMessage.updatedAt.toLocaleString();

		itemAge.setText(fbItemAgeString);
		return convertView;
	}
}
