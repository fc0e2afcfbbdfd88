package soltedor.rss.dataTypes;

/**
 * The channel's image: its title, the link it opens and the picture's URL.
 */
public class RSSImage {
	private String title;
	private String link;
	private String url;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
