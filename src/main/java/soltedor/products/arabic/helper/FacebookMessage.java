/*
 * Holds one inbox conversation: message text, sender id and name, last update time, reply
 * comments, recipient ids and names, and a picture.
 */
package soltedor.products.arabic.helper;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class FacebookMessage {
	public String					id;
	public String					message;
	public String					fromId;
	public String					fromName;
	public Date						updatedAt;
	public ArrayList<FacebookComment>	replies;
	public ArrayList<String> toIds;
	public ArrayList<String> toNames;
	public Bitmap					image;
}
