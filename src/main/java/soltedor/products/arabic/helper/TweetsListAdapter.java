/*
 * Renders tweets from the ArrayAdapter's own list as rows with profile picture, name, text, age
 * and optional favourite and retweet marks. The picture is read from ProfilePicturesCache using
 * the tweet's profile URL string as key. Names containing Arabic letters get the Arabic font, and
 * age is shown in the largest nonzero whole unit.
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

public class TweetsListAdapter extends ArrayAdapter<Tweet> {
	private Context				context;

	private Typeface			face;
	private Typeface			faceBold;

	private static final Pattern ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");

	public TweetsListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = context;
		face = Typeface.createFromAsset(context.getAssets(), "fonts/arabic.ttf");
		faceBold = Typeface.createFromAsset(context.getAssets(), "fonts/VeraBd.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Tweet tweet = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tweet, null);
		}
		ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView tweetAge = (TextView) convertView.findViewById(R.id.tweet_age);
		TextView tweetText = (TextView) convertView.findViewById(R.id.tweetText);

		// The URL's string form is the cache key, so pictures must be stored under the same
		// string; profielImageURL must not be null.
		String url = tweet.profielImageURL.toString();
		Bitmap image = ProfilePicturesCache.getImage(url);

		profileImage.setImageBitmap(image);
		username.setText(StringUtil.adjustArabicText(tweet.userName).text);
		tweetText.setText(StringUtil.adjustArabicText(tweet.text).text);
		tweetText.setTypeface(face);

		// Any Arabic letter in userName selects the Arabic font at size 18, else bold at 15.
		if (ARABIC_PATTERN.matcher(tweet.userName).find()) {
			username.setTypeface(face);
			username.setTextSize(18);
		} else {
			username.setTypeface(faceBold);
			username.setTextSize(15);
		}

		Date currentDate = new Date();
		long timeInMillis = currentDate.getTime() - tweet.createdAt.getTime();
		int timeInSeconds = (int) (timeInMillis / 1000);
		// Each unit comes from the full total, and the first nonzero one is shown: 5,000 seconds
		// gives "1 hour", 90 seconds gives "1 minute". createdAt must not be null.
		int hours = timeInSeconds / 3600;
		int minutes = timeInSeconds / 60;
		int seconds = timeInSeconds;
		String tweetAgeString = "";
		if (hours > 0) {
			tweetAgeString = hours + (hours == 1 ? " hour" : " hours");
		} else if (minutes > 0) {
			tweetAgeString = minutes + (minutes == 1 ? " minute" : " minutes");
		} else {
			tweetAgeString = seconds + (seconds == 1 ? " second" : " seconds");
		}

		tweetAge.setText(tweetAgeString);

		// Both marks are set or hidden on every call so a recycled row cannot keep another tweet's
		// state. A hidden favourite mark is INVISIBLE and keeps its space, while a hidden retweet
		// mark is GONE and frees it.
		if (tweet.isFavorited) {
			((ImageView) convertView.findViewById(R.id.tweet_favorite_imageView)).setImageResource(R.drawable.favorited);
			convertView.findViewById(R.id.tweet_favorite_imageView).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.tweet_favorite_imageView).setVisibility(View.INVISIBLE);
		}
		if (tweet.retweetedByMe) {
			((ImageView) convertView.findViewById(R.id.tweet_retweet_imageview)).setImageResource(R.drawable.retweeted_by_me);
			convertView.findViewById(R.id.tweet_retweet_imageview).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.tweet_retweet_imageview).setVisibility(View.GONE);
		}

		return convertView;
	}
}
