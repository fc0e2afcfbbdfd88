/*
 * Holds one comment's author name, id, creation time, text and author id as public mutable fields,
 * set once by the constructor.
 */
package soltedor.products.arabic.helper;

import java.util.Date;

public class FacebookComment {
	public String	userName;
	public String	id;
	public Date		createdAt;
	public String	text;
	public String	fromId;
	
	public FacebookComment(String userName, String id, Date createdAt, String text, String fromId) {
		super();
		this.userName = userName;
		this.id = id;
		this.createdAt = createdAt;
		this.text = text;
		this.fromId = fromId;
	}

}
