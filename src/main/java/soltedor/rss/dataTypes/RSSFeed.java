/*
 * Holds one parsed channel or feed. A parser fills it through the setters and adds each item to
 * the list from getItems, which starts empty.
 */
package soltedor.rss.dataTypes;

import java.util.ArrayList;

/**
 * A channel (RSS) or feed (Atom) with its items. A TTL of -1 means the feed gave none.
 */
public class RSSFeed {
	private String title;
	private String link;
	private String description;
	private String pubDate;
	/**
	 * Stays -1 when the feed gives no TTL, so a reader compares against -1 before using it as an
	 * interval.
	 */
	private long ttl = -1;
	private RSSImage rssImage;
	/**
	 * Starts empty rather than null, so a feed without items gives an empty list; getItems hands
	 * out this list itself, and setItems replaces it.
	 */
	private ArrayList<RSSItem> items = new ArrayList<RSSItem>();

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public RSSImage getRssImage() {
		return rssImage;
	}

	public void setRssImage(RSSImage rssImage) {
		this.rssImage = rssImage;
	}

	public ArrayList<RSSItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<RSSItem> items) {
		this.items = items;
	}
}
