/*
 * Runs the Twitter OAuth login through twitter4j. onCreate gets a request token and opens its
 * authorization URL in a browser. The browser's redirect to the callback URL comes back through
 * onNewIntent, which exchanges the verifier for an access token and hands it to TwittterUtils. The
 * client and request token are static, so they outlive this activity and carry over between its
 * instances until clearRequestToken resets them.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import soltedor.products.arabic.helper.TwittterUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAuthActivity extends Activity {
	private static Twitter twitter;
	private static RequestToken requestToken;
	// constant values for OAuth
	private static final String TWITTER_CALLBACK_URL = "soltedor://arabic_twitter";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			authenticateTwitter();
		} catch (TwitterException e) {
			e.printStackTrace();
			Toast.makeText(this, "Twitter Auth Error", Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	private void authenticateTwitter() throws TwitterException {
		// Reuses the static client and request token when present, so a second launch opens the
		// same authorization URL.
		if (twitter == null) {
			String consumerKey = this.getString(R.string.consumerKey);
			String consumerSecret = this.getString(R.string.consumerSecret);

			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumerKey, consumerSecret);
		}

		if (requestToken == null) {
			requestToken = twitter
					.getOAuthRequestToken(TWITTER_CALLBACK_URL);
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(requestToken.getAuthorizationURL()));
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only an intent carrying the callback URL is handled; any other new intent is ignored and
		// the activity stays open.
		if (uri != null
				&& uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			try {
				// Let's get the access token
				if (verifier != null && requestToken != null) {
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken, verifier);
					TwittterUtils twittterUtils = TwittterUtils.getInstance(this);
					twittterUtils.storeAccessToken(accessToken);
				} else {
					Toast.makeText(this, "Twitter authentication error",
							Toast.LENGTH_LONG).show();
				}
			} catch (TwitterException e) {
				e.printStackTrace();
				Toast.makeText(this, "Twitter authentication error",
						Toast.LENGTH_LONG).show();
				// a refused token is not asked for again
				clearRequestToken();
			}
			finish();
		}
	}

	/**
	 * Resets both fields, so the next authenticateTwitter builds a new client and asks for a new
	 * request token.
	 */
	public static void clearRequestToken() {
		requestToken = null;
		twitter = null;
	}
}
