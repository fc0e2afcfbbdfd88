/*
 * Serializable record of one tweet: id, author name and screen name, text, profile picture URL and
 * creation time. It also carries flags for whether the current user retweeted it, favourited it or
 * wrote it. All fields are public and are filled once by the constructor.
 */
package soltedor.products.arabic.helper;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public class Tweet implements Serializable {
	/**
	 * Shares its value with FacebookItem's serialVersionUID; only this class's own serialized form
	 * depends on it.
	 */
	private static final long	serialVersionUID	= -7796401566083618865L;
	public long					id;
	public String				userName;
	public String				text;
	public URL					profielImageURL;
	public Date					createdAt;
	public boolean				retweetedByMe;
	public boolean				isFavorited;
	public boolean				isMyTweet;
	public String				userscreenName;

	public Tweet(long id, String userName, String text, URL profielImageURL, Date createdAt, boolean retweetedByMe,
			boolean isFavorited, boolean isMyTweet, String userscreenName) {
		super();
		this.id = id;
		this.userName = userName;
		this.text = text;
		this.profielImageURL = profielImageURL;
		this.createdAt = createdAt;
		this.retweetedByMe = retweetedByMe;
		this.isFavorited = isFavorited;
		this.isMyTweet = isMyTweet;
		this.userscreenName = userscreenName;

	}

}
