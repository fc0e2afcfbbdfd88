package soltedor.rss.webservice;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import soltedor.rss.dataTypes.RSSFeed;

/**
 * Fetches a feed and parses it with RSSParser.
 */
public class WebService {

	/**
	 * Returns the feed in a one-element array, or null when the fetch or the parse fails. The
	 * parser is left not namespace-aware, so RSSParser gets prefixed names such as
	 * "media:thumbnail" as qName and finds attributes by their plain names.
	 */
	public static RSSFeed[] getFeeds(String url) {
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			try {
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				RSSParser handler = new RSSParser();
				parser.parse(in, handler);
				return new RSSFeed[] { handler.getFeed() };
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
