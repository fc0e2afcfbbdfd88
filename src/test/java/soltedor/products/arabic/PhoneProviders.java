/*
 * A ContentProvider that answers for both the sms and com.android.contacts authorities from static
 * lists and maps; tests fill them before opening a screen and read what was sent afterwards.
 * register clears all state and installs the provider under both authorities. query picks its
 * answer by authority and first path segment, and insert records each sent message; the other
 * calls return null or 0.
 */
package soltedor.products.arabic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the host's SMS ("sms") and contacts ("com.android.contacts") providers: an
 * inbox (newest first), the sent messages, phone lookups by number and contacts with numbers.
 */
public class PhoneProviders extends ContentProvider {
	/**
	 * Rows in column order address, body, date, thread_id; returned in list order, so tests add
	 * them newest first.
	 */
	public static final List<Object[]> inbox = new ArrayList<Object[]>();
	public static final List<ContentValues> sent = new ArrayList<ContentValues>();
	public static final List<Uri> sentUris = new ArrayList<Uri>();
	/**
	 * Read by number for phone lookups and by contact id for contact rows.
	 */
	public static final Map<String, String> names = new HashMap<String, String>();
	/**
	 * Maps a contact id to that contact's phone rows; each row's values follow the projection the
	 * app queries with.
	 */
	public static final Map<String, Object[][]> phones = new HashMap<String, Object[][]>();
	public static int lookups;

	/**
	 * The lists are static and shared by all tests, so clearing them here keeps one test's
	 * messages and contacts from reaching the next.
	 */
	public static void register() {
		inbox.clear();
		sent.clear();
		sentUris.clear();
		names.clear();
		phones.clear();
		lookups = 0;
		Robolectric.buildContentProvider(PhoneProviders.class).create("sms");
		Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.contacts");
	}

	/** An inbox message from address, sent at the given epoch milliseconds. */
	public static void receive(String address, String body, long date, String threadId) {
		// The date is stored as text, as SMS.getDate later parses it with Long.parseLong.
		inbox.add(new Object[] { address, body, String.valueOf(date), threadId });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if ("sms".equals(uri.getAuthority())) {
			// Projection, selection and sort order are ignored: any sms query returns the whole
			// inbox in list order.
			MatrixCursor c = new MatrixCursor(new String[] { "address", "body", "date", "thread_id" });
			for (Object[] row : inbox)
				c.addRow(row);
			return c;
		}
		// phone_lookup/<number> gives one row holding the name when the number is known, or an
		// empty cursor.
		if (path.get(0).equals("phone_lookup")) {
			lookups++;
			MatrixCursor c = new MatrixCursor(projection);
			String name = names.get(path.get(1));
			if (name != null)
				c.addRow(new Object[] { name });
			return c;
		}
		if (path.get(0).equals("contacts")) {
			String id = path.get(1);
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			// has_phone_number is the contact's phone count as text, such as "2" for two numbers;
			// the id has to be in phones or this throws NullPointerException.
			c.addRow(new Object[] { id, names.get(id), String.valueOf(phones.get(id).length) });
			return c;
		}
		// Any other contacts path is treated as the phone data query, with the contact id taken
		// from the first selection argument.
		MatrixCursor c = new MatrixCursor(projection);
		for (Object[] phone : phones.get(args[0]))
			c.addRow(phone);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		sent.add(values);
		sentUris.add(uri);
		// The returned URI ends with the count after this insert: the first sent message gets
		// .../1, the second .../2.
		return Uri.withAppendedPath(uri, String.valueOf(sent.size()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
