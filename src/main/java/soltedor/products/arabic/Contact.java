package soltedor.products.arabic;

import android.content.res.Resources;
import android.provider.ContactsContract;

/**
 * A recipient: a contact's name and one of its numbers. Type -1 marks a number typed by hand.
 */
public class Contact {
	private String name;
	private String number;
	private int type;

	public Contact(String name, String number, int type) {
		this.name = name;
		this.number = number;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The label shown in the To field, the recipient chip and the choice dialog: the number, after
	 * the phone type's label ("Mobile: 0100") when the type is known.
	 */
	@Override
	public String toString() {
		if (type == -1)
			return number;
		String label = Resources.getSystem().getString(
				ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
		return label + ": " + number;
	}
}
