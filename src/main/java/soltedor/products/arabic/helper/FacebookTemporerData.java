/*
 * Keeps one comment list in a static field so one screen can set it and another can read it; get
 * returns null until set.
 */
package soltedor.products.arabic.helper;

import java.util.ArrayList;

public class FacebookTemporerData {
	private static ArrayList<FacebookComment>	facebookInboxComments;

	public static void setFacebookInboxComments(ArrayList<FacebookComment> facebookInboxComments) {
		FacebookTemporerData.facebookInboxComments = facebookInboxComments;
	}
	public static ArrayList<FacebookComment> getFacebookInboxComments()
	{
		return facebookInboxComments;
	}

}
