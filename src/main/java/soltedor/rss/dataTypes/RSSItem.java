/*
 * A plain holder for one item's fields, filled through the setters while a feed is parsed and read
 * back through the getters. Every field starts null and stays null until set, so an item without
 * an image, date or category returns null for it.
 */
package soltedor.rss.dataTypes;

/**
 * One item (RSS) or entry (Atom) of a feed.
 */
public class RSSItem {
	private String title;
	private String link;
	private String description;
	private String pubDate;
	private String imageUrl;
	private String category;

	public String getTitle() {
		return title;
	}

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

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
