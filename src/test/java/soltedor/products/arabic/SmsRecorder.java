/*
 * Captures every SMS the app sends through SmsManager, in static lists that the tests clear and
 * read. to and parts gain one entry per send call, while results gains one entry per part, so its
 * indexes run ahead of theirs once a multipart send happens. divideMessage decides how many parts
 * a text has, so it fixes how many sent results a test must replay before a screen finishes.
 */
package soltedor.products.arabic;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Test stand-in for the host's SmsManager, registered in robolectric.properties: it splits messages
 * and records every send with its sent-result intents.
 */
@Implements(SmsManager.class)
public class SmsRecorder extends ShadowSmsManager {
	/**
	 * Static so tests can read them without reaching the shadow instance.
	 */
	static final List<String> to = new ArrayList<String>();
	static final List<List<String>> parts = new ArrayList<List<String>>();
	static final List<PendingIntent> results = new ArrayList<PendingIntent>();

	/** Splits as the radio does: 160 (or 153 a part) 7-bit characters, 70 (67) otherwise. */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		// Any character at or above 128, such as an Arabic letter, makes the whole text count as
		// not 7-bit.
		boolean sevenBit = text.chars().allMatch(c -> c < 128);
		// For example, a 71-character Arabic text is over the 70 limit and splits into parts of 67
		// and 4.
		int single = sevenBit ? 160 : 70, part = sevenBit ? 153 : 67;
		ArrayList<String> texts = new ArrayList<String>();
		// Text within the single-message limit comes back whole, including an empty string as one
		// empty part.
		if (text.length() <= single)
			texts.add(text);
		// The length test in the loop condition stops a short text from being added a second time.
		// Longer text is cut every part characters; for example, 400 plain characters give 153,
		// 153 and 94.
		for (int i = 0; text.length() > single && i < text.length(); i += part)
			texts.add(text.substring(i, Math.min(text.length(), i + part)));
		return texts;
	}

	@Implementation
	protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent,
			PendingIntent delivery) {
		to.add(destination);
		// Wrapped as a one-element list so every parts entry has the same shape as a multipart
		// send.
		parts.add(Arrays.asList(text));
		results.add(sent);
	}

	@Implementation
	protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> texts,
			ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivery) {
		to.add(destination);
		parts.add(texts);
		// One sent intent per part is stored, in part order.
		results.addAll(sent);
	}
}
