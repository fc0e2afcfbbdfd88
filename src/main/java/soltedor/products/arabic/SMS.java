package soltedor.products.arabic;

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

	public String getDate() {
		return date;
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
