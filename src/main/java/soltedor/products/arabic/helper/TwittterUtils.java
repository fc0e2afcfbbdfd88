/*
 * Keeps one Twitter OAuth access token and secret in the app's default shared preferences and
 * builds twitter4j clients from them. getInstance creates a single instance and reuses it.
 * storeAccessToken and clearAccessToken write or remove the pair. isAuthenticated,
 * getAuthorizedTwitterObject and sendTweet read the pair again on each call and combine it with
 * the consumer key and secret from string resources, so a client built earlier keeps the token it
 * was built with.
 */
package soltedor.products.arabic.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import soltedor.products.arabic.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwittterUtils {
	private final String TOKEN = "twitter_token";
	private final String TOKEN_SECRET = "twitter_token_secret";
	private SharedPreferences prefs;
	/**
	 * Set by the first getInstance call; the context passed to later calls is ignored.
	 */
	private static TwittterUtils	instance	= null;
	/**
	 * Kept only to read the consumer key and secret resources.
	 */
	private Context				context;
	
	private TwittterUtils(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static TwittterUtils getInstance(Context cntx) {

		if(instance == null) {
			instance = new TwittterUtils(cntx);		
		}

		return instance;
	}
	
	/**
	 * Returns true only when both stored values are non-empty and a getAccountSettings request
	 * made with them succeeds; any exception from that request is printed and leaves the result
	 * false.
	 */
	public boolean isAuthenticated() {
		boolean isauth = false;
		String token = prefs.getString(TOKEN, "");
		String secret = prefs.getString(TOKEN_SECRET, "");

		if(!token.equals("") && !secret.equals("")) {

			AccessToken a = new AccessToken(token, secret);
			Twitter twitter = new TwitterFactory().getInstance();
			if(twitter!=null) {
				twitter.setOAuthConsumer(context.getString(R.string.consumerKey), context.getString(R.string.consumerSecret));
				twitter.setOAuthAccessToken(a);
				try {
					twitter.getAccountSettings();
					isauth = true;
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		return isauth;
	}
	
	/**
	 * Both values go through one editor and commit writes them synchronously, so a following read
	 * sees the new pair.
	 */
	public void storeAccessToken(AccessToken accesToken) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TOKEN, accesToken.getToken());
		editor.putString(TOKEN_SECRET, accesToken.getTokenSecret());
		editor.commit();		
	}
	
	/** Clears the stored twitter Access Token */
	public void clearAccessToken() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(TOKEN);
		editor.remove(TOKEN_SECRET);
		editor.commit();
	}
	
	/**
	 * Returns a new instance of Twitter authenticated with user's Access Token
	 */
	public Twitter getAuthorizedTwitterObject(){
		// When nothing is stored, both values are empty strings and the client is still built with
		// them.
		String token = prefs.getString(TOKEN, "");
		String secret = prefs.getString(TOKEN_SECRET, "");

		AccessToken a = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.consumerKey), context.getString(R.string.consumerSecret));
		twitter.setOAuthAccessToken(a);
		return twitter;
	}
	
	/**
	 * Uses the same client setup as getAuthorizedTwitterObject and then posts msg; exceptions from
	 * updateStatus reach the caller.
	 */
	public void sendTweet(String msg) throws Exception {
		String token = prefs.getString(TOKEN, "");
		String secret = prefs.getString(TOKEN_SECRET, "");

		AccessToken a = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.consumerKey), context.getString(R.string.consumerSecret));
		twitter.setOAuthAccessToken(a);
		twitter.updateStatus(msg);

	}
}
