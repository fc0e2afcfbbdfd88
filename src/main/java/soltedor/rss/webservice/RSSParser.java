/*
 * Builds one RSSFeed from an RSS or Atom document as a SAX handler. startDocument creates the text
 * buffer and the shared item list, and characters appends text to the buffer. startElement opens a
 * feed, image or item and reads Atom links and media URLs from attributes. endElement stores the
 * buffered text into whichever of image, item or feed is open, checked in that order. The buffer
 * is emptied at every end tag, so each value holds only the text since the previous end tag.
 * getFeed returns the result once parsing ends.
 */
package soltedor.rss.webservice;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import soltedor.rss.dataTypes.RSSFeed;
import soltedor.rss.dataTypes.RSSImage;
import soltedor.rss.dataTypes.RSSItem;

public class RSSParser extends DefaultHandler {
	private final String TAG_RSS = "rss";
	private final String TAG_CHANNEL = "channel";
	private final String TAG_FEED = "feed";
	private final String TAG_ENTRY = "entry";
	private final String TAG_ITEM = "item";
	private final String TAG_UPDATED = "updated";
	private final String TAG_LAST_BUILD_DATE = "lastBuildDate";
	private final String TAG_TITLE = "title";
	private final String TAG_TTL = "ttl";
	private final String TAG_LINK = "link";
	private final String TAG_DESCRIPTION = "description";
	private final String TAG_CONTENT = "content";
	private final String TAG_MEDIA_THUMBNAIL = "media:thumbnail";
	private final String TAG_MEDIA_CONTENT = "media:content";
	private final String TAG_SUMMARY = "summary";
	private final String TAG_PUBDATE = "pubDate";
	private final String ATTRIBUTE_URL = "url";
	private final String ATTRIBUTE_HREF = "href";
	private final String CATEGORY = "category";

	/**
	 * Collects character data between end tags; each value is trimmed because the buffer also
	 * holds the whitespace between elements.
	 */
	private StringBuilder stringBuilder;
	private RSSFeed currentFeed;
	/**
	 * Grows by one entry at each item or entry end tag and is handed to the feed when channel or
	 * feed closes.
	 */
	private ArrayList<RSSItem> items;
	private RSSItem currentItem;
	private RSSImage currentImage;
	/**
	 * Mark which container is open; endElement tests image before item before feed, so a title
	 * inside an image goes to the image even when an item is also open.
	 */
	private boolean isFeed, isImage, isItem;

	// This is atom format
	private boolean isAtom = false;

	private final String TAG_IMAGE = "image";
	private final String TAG_URL = "url";

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		stringBuilder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// prefer qName when the parser provides it
		String name = localName;
		if(qName != null && !qName.equals("")) {
			name = qName;
		}

		// handle feed
		if(name.equalsIgnoreCase(TAG_CHANNEL)) {
			// A channel marks RSS and a feed marks Atom; isAtom then decides whether links come
			// from href attributes here or from element text in endElement.
			isFeed = true;
			isAtom = false;
			currentFeed = new RSSFeed();
		} else if(name.equalsIgnoreCase(TAG_FEED)) {
			isFeed = true;
			isAtom = true;
			currentFeed = new RSSFeed();
		}

		// handle image
		else if(name.equalsIgnoreCase(TAG_IMAGE)) {
			isImage = true;
			currentImage = new RSSImage();
		}

		// handle item
		else if(name.equalsIgnoreCase(TAG_ITEM) || name.equalsIgnoreCase(TAG_ENTRY)) {
			// Item and entry are treated alike; the new object replaces currentItem and joins the
			// list only at its end tag.
			isItem = true;
			currentItem = new RSSItem();
		}

		// handle thumbnail
		else if(name.equalsIgnoreCase(TAG_MEDIA_THUMBNAIL)) {
			// Thumbnail and media content both set the item image URL, so the later of the two in
			// an item wins; both need an item to have been started.
			currentItem.setImageUrl(attributes.getValue(uri, ATTRIBUTE_URL));
		}

		// handle content
		else if(name.equalsIgnoreCase(TAG_MEDIA_CONTENT)) {
			currentItem.setImageUrl(attributes.getValue(uri, ATTRIBUTE_URL));
		}

		// handle link
		else if(name.equalsIgnoreCase(TAG_LINK)) {
			// In Atom the link is an empty element with an href attribute; RSS links are read as
			// text at the end tag.
			if(isAtom) {
				if(isImage) {
					currentImage.setLink(attributes.getValue(uri, ATTRIBUTE_HREF));
				} else if(isItem) {
					currentItem.setLink(attributes.getValue(uri, ATTRIBUTE_HREF));
				} else if(isFeed) {
					currentFeed.setLink(attributes.getValue(uri, ATTRIBUTE_HREF));
				}
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// prefer qName when the parser provides it
		String name = localName;
		if(qName != null && !qName.equals("")) {
			name = qName;
		}

		if(name.equalsIgnoreCase(TAG_CHANNEL) || name.equalsIgnoreCase(TAG_FEED)) {
			// The same list object is passed, holding every item seen so far in the document.
			currentFeed.setItems(items);
			isFeed = false;
		} else if(name.equalsIgnoreCase(TAG_IMAGE)) {
			currentFeed.setRssImage(currentImage);
			isImage = false;
		} else if(name.equalsIgnoreCase(TAG_ITEM) || name.equalsIgnoreCase(TAG_ENTRY)) {
			items.add(currentItem);
			isItem = false;
		} else if(name.equalsIgnoreCase(TAG_TITLE)) {
			if(isImage) {
				currentImage.setTitle(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isItem) {
				currentItem.setTitle(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setTitle(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		} else if(name.equalsIgnoreCase(TAG_LINK)) {
			if(isAtom) {
				/* we already handled this link in start tag */
			} else {
				// rss, so the link should be a url text
				if(isImage) {
					currentImage.setLink(stringBuilder.toString().trim());
					stringBuilder.setLength(0);
				} else if(isItem) {
					currentItem.setLink(stringBuilder.toString().trim());
					stringBuilder.setLength(0);
				} else if(isFeed) {
					currentFeed.setLink(stringBuilder.toString().trim());
					stringBuilder.setLength(0);
				}
			}
		} else if(name.equalsIgnoreCase(TAG_URL)) {
			// currently, only image has url
			if(isAtom) {
				// url is ignored for atom
			} else {
				// rss, so the url should be a url text
				if(isImage) {
					currentImage.setUrl(stringBuilder.toString().trim());
					stringBuilder.setLength(0);
				}
			}
		} else if(name.equalsIgnoreCase(TAG_DESCRIPTION)) {
			if(isItem) {
				currentItem.setDescription(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setDescription(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		} else if(name.equalsIgnoreCase(CATEGORY)) {
			if(isItem) {
				currentItem.setCategory(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				// not for feeds
				stringBuilder.setLength(0);
			}
		} else if(name.equalsIgnoreCase(TAG_PUBDATE)) {
			// pubDate, updated and lastBuildDate all write the pub date, so whichever of them
			// closes last inside an item or feed wins.
			if(isItem) {
				currentItem.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		}

		// updated
		else if(name.equalsIgnoreCase(TAG_UPDATED)) {
			if(isItem) {
				currentItem.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		}

		else if(name.equalsIgnoreCase(TAG_LAST_BUILD_DATE)) {
			if(isItem) {
				currentItem.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setPubDate(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		}

		// TTL
		else if(name.equalsIgnoreCase(TAG_TTL)) {
			// The builder also holds the whitespace before the tag, so the text is trimmed;
			// non-digits give -1.
			try {
				// For example, text " 60 " sets 60 and "1h" sets -1.
				long l = Long.parseLong(stringBuilder.toString().trim());
				currentFeed.setTtl(l);
			}
			// if invalid integer assume -1
			catch (NumberFormatException nfe) {
				currentFeed.setTtl(-1L);
			}
			stringBuilder.setLength(0);
		}

		// handle content. Non-empty content replaces the item description
		else if(name.equalsIgnoreCase(TAG_CONTENT)) {
			// Empty item content leaves an earlier description in place; for a feed the value is
			// set even when empty.
			if(isItem) {
				String con = stringBuilder.toString().trim();
				if(con != null && !con.equalsIgnoreCase("")) {
					currentItem.setDescription(con);
				}

				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setDescription(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		}

		// summary. We can get description from it
		else if(name.equalsIgnoreCase(TAG_SUMMARY)) {
			// For an item, whichever of content or summary closes last with non-empty text
			// replaces the description; a description tag closing after it overwrites it, even
			// with empty text.
			if(isItem) {
				String con = stringBuilder.toString().trim();
				if(con != null && !con.equalsIgnoreCase("")) {
					currentItem.setDescription(con);
				}

				stringBuilder.setLength(0);
			} else if(isFeed) {
				currentFeed.setDescription(stringBuilder.toString().trim());
				stringBuilder.setLength(0);
			}
		}

		// avoid previous data effects
		stringBuilder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// Gives a fresh buffer and item list for each parsed document, so items from an earlier
		// document are not carried over.
		stringBuilder = new StringBuilder();
		items = new ArrayList<RSSItem>();
	}

	/**
	 * Returns null until a channel or feed element has started; if the document has several, the
	 * last one started wins.
	 */
	public RSSFeed getFeed() {
		return currentFeed;
	}

}
