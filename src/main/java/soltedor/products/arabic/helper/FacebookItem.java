/*
 * Serializable record of one feed post: author, text, time, linked title, description and picture,
 * plus like and comment counts. All fields are public and are filled once by the constructor.
 */
package soltedor.products.arabic.helper;

import java.io.Serializable;
import java.util.Date;

public class FacebookItem implements Serializable {
	private static final long	serialVersionUID	= -7796401566083618865L;

	public String	id;
	public String	userName;
	public String	text;
	public Date		createdAt;
	public String	fromId;
	public String	description;
	public String	title;
	public String	thumbnail;
	public int		likesCount;
	public int		commentsCount;

	/**
	 * Parameter names differ from fields: desc goes to description, feedName to title and
	 * pictureUrl to thumbnail.
	 */
	public FacebookItem(String id, String userName, String text, Date createdAt, String fromId, String desc, String feedName,
			String pictureUrl, int likesCount, int commentsCount) {
		super();
		this.id = id;
		this.userName = userName;
		this.text = text;
		this.createdAt = createdAt;
		this.fromId = fromId;
		this.description = desc;
		this.title = feedName;
		this.thumbnail = pictureUrl;
		this.likesCount = likesCount;
		this.commentsCount = commentsCount;
	}

}
