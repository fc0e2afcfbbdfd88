/*
 * Builds feed rows for posts held in the ArrayAdapter's own storage. Each row shows the author's
 * picture and a linked thumbnail, both read from ProfilePicturesCache. It also shows the name,
 * text, title, description, like and comment counts, and the post's age. Text is passed through
 * StringUtil.adjustArabicText, and the name's font depends on whether it contains Arabic letters.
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

import java.util.Date;
import java.util.regex.Pattern;

import soltedor.products.arabic.R;
import soltedor.products.util.StringUtil;

public class FacebookListAdapter extends ArrayAdapter<FacebookItem> {
    private Context              context;

    private Typeface             typeface;
    private Typeface             typefaceBold;

    private static final Pattern ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");

    public FacebookListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/arabic.ttf");
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/VeraBd.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Unlike the comments adapter, items come from the ArrayAdapter's own list, so callers
        // fill it with add or addAll.
        FacebookItem fbItem = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.facebook_item, null);
        }
        ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
        ImageView feedThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        TextView username = (TextView) convertView.findViewById(R.id.username);
        TextView itemAge = (TextView) convertView.findViewById(R.id.item_age);
        TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
        TextView feedTitle = (TextView) convertView.findViewById(R.id.title);
        TextView feedDesc = (TextView) convertView.findViewById(R.id.descreption);
        TextView likes = (TextView) convertView.findViewById(R.id.likes_count);
        TextView comments = (TextView) convertView.findViewById(R.id.comment_cout);

        // Title and description always use the Arabic font, whatever script they contain.
        feedTitle.setTypeface(typeface);
        feedDesc.setTypeface(typeface);

        // The profile picture is looked up by a URL built from the author id, while the thumbnail
        // is looked up by its own stored URL string; both return null if never cached.
        String url = "http://graph.facebook.com/" + fbItem.fromId + "/picture";
        Bitmap image = ProfilePicturesCache.getImage(url);
        profileImage.setImageBitmap(image);

        Bitmap thumbnail = ProfilePicturesCache.getImage(fbItem.thumbnail);
        feedThumbnail.setImageBitmap(thumbnail);

        // adjustArabicText is applied to all four text fields, and none may be null, as its
        // result's text field is read directly.
        username.setText(StringUtil.adjustArabicText(fbItem.userName).text);
        itemText.setText(StringUtil.adjustArabicText(fbItem.text).text);
        feedTitle.setText(StringUtil.adjustArabicText(fbItem.title).text);
        feedDesc.setText(StringUtil.adjustArabicText(fbItem.description).text);
        itemText.setTypeface(typeface);

        // Any Arabic letter in the name selects the Arabic font at size 18, otherwise bold at size
        // 15; both branches set both values so recycled rows are fully reset.
        if (ARABIC_PATTERN.matcher(fbItem.userName).find()) {
            username.setTypeface(typeface);
            username.setTextSize(18);
        } else {
            username.setTypeface(typefaceBold);
            username.setTextSize(15);
        }

        // Counts are shown as plain numbers with fixed English labels, with no singular form: 1
        // gives "1 Likes".
        likes.setText(fbItem.likesCount + " Likes");
        comments.setText(fbItem.commentsCount + " Comments");

        Date currentDate = new Date();
        String fbItemAgeString = "";
        // A missing creation time leaves the age label empty instead of computing one.
        if (fbItem.createdAt != null) {
            long timeInMillis = currentDate.getTime() - fbItem.createdAt.getTime();
            int timeInSeconds = (int) (timeInMillis / 1000);
            // The largest nonzero unit is shown: 3,700 seconds gives "1 hour", 59 seconds gives
            // "59 seconds".
            int hours = timeInSeconds / 3600;
            int minutes = timeInSeconds / 60;
            int seconds = timeInSeconds;
            if (hours > 0) {
                fbItemAgeString = hours + (hours == 1 ? " hour" : " hours");
            } else if (minutes > 0) {
                fbItemAgeString = minutes + (minutes == 1 ? " minute" : " minutes");
            } else {
                fbItemAgeString = seconds + (seconds == 1 ? " second" : " seconds");
            }
        }

        itemAge.setText(fbItemAgeString);

        return convertView;
    }
}
