/*
 * Turns a list of comment records into list rows, each showing the author's picture, name, age and
 * text. The adapter keeps its own public comments list, which callers fill directly, and answers
 * getItem and getCount from it. Each getView call reuses or inflates a row and reads the picture
 * from ProfilePicturesCache. It then picks a font by script and formats the comment's age from the
 * current clock.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import soltedor.products.arabic.R;
import soltedor.products.util.StringUtil;

public class FacebookCommentsListAdapter extends ArrayAdapter<FacebookComment> {
    private Context                        context;

    private Typeface                       typeface;
    private Typeface                       typefaceBold;

    private static final Pattern           ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");
    /**
     * Backing list for getItem and getCount; the ArrayAdapter's own storage is not consulted, so
     * rows come only from entries added here.
     */
    public ArrayList<FacebookComment> comments;

    public FacebookCommentsListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/arabic.ttf");
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/VeraBd.ttf");
        comments = new ArrayList<FacebookComment>();
    }

    /**
     * Indexes the public list directly, so a position outside 0 to size minus one throws rather
     * than returning null.
     */
    @Override
    public FacebookComment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FacebookComment fbItem = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are only inflated when no recycled view is passed in; every field below is
            // reset on each call so a reused row never keeps the previous comment's values.
            convertView = inflater.inflate(R.layout.facebook_comment_item, null);
        }
        ImageView profileImage = (ImageView) convertView.findViewById(R.id.facebook_comment_profileImage);
        TextView username = (TextView) convertView.findViewById(R.id.facebook_comment_username);
        TextView itemAge = (TextView) convertView.findViewById(R.id.facebook_comment_item_age);
        TextView itemText = (TextView) convertView.findViewById(R.id.facebook_comment_itemText);

        // The cache is keyed on this exact string, so whoever fills ProfilePicturesCache must
        // store the picture under the same URL form; if nothing was stored, the view gets null.
        String url = "http://graph.facebook.com/" + fbItem.fromId + "/picture";
        Bitmap image = ProfilePicturesCache.getImage(url);

        profileImage.setImageBitmap(image);
        username.setText(StringUtil.adjustArabicText(fbItem.userName).text);
        itemText.setText(StringUtil.adjustArabicText(fbItem.text).text);
        itemText.setTypeface(typeface);

        // Any single Arabic letter anywhere in the name selects the Arabic font at size 18,
        // otherwise the bold Latin font at size 15; userName must not be null.
        if (ARABIC_PATTERN.matcher(fbItem.userName).find()) {
            username.setTypeface(typeface);
            username.setTextSize(18);
        } else {
            username.setTypeface(typefaceBold);
            username.setTextSize(15);
        }

        Date currentDate = new Date();
        // createdAt must be non-null here, since it is dereferenced without a check.
        long timeInMillis = currentDate.getTime() - fbItem.createdAt.getTime();
        int timeInSeconds = (int) (timeInMillis / 1000);
        // All three units come from the same total, and the largest nonzero one wins: 7,500
        // seconds gives hours 2 and "2 hours", 125 seconds gives hours 0, minutes 2 and "2
        // minutes", 1 second gives "1 second".
        int hours = timeInSeconds / 3600;
        int minutes = timeInSeconds / 60;
        int seconds = timeInSeconds;
        String fbItemAgeString = "";
        if (hours > 0) {
            fbItemAgeString = hours + (hours == 1 ? " hour" : " hours");
        } else if (minutes > 0) {
            fbItemAgeString = minutes + (minutes == 1 ? " minute" : " minutes");
        } else {
            fbItemAgeString = seconds + (seconds == 1 ? " second" : " seconds");
        }

        itemAge.setText(fbItemAgeString);
        return convertView;
    }
}
