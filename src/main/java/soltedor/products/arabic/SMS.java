package soltedor.products.arabic;

import java.util.Date;

/**
 * One inbox message as the SMS list shows it. toString() is the sender, which the list's keypad
 * filter matches on.
 */
public class SMS {
	private String from;
	private String message;
	private String date;
	private String fromNumber;
	private String threadId;

	public SMS(String from, String message, String date, String fromNumber, String threadId) {
		this.from = from;
		this.message = message;
		this.date = date;
		this.fromNumber = fromNumber;
		this.threadId = threadId;
	}

	public String getFrom() {
		return from;
	}

	public String getMessage() {
		return message;
	}

	/** The inbox's date column holds epoch milliseconds as text; shown readable. */
	public String getDate() {
		return new Date(Long.parseLong(date)).toLocaleString();
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public String getThreadId() {
		return threadId;
	}

	@Override
	public String toString() {
		return from;
	}
}
