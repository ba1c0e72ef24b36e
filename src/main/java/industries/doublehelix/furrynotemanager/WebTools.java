package industries.doublehelix.furrynotemanager;

import industries.doublehelix.furrynotemanager.siteImporters.Importable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WebTools {
	/**
	 * Line breaks are dropped, because readLine strips them and nothing is appended between lines.
	 * The platform default charset is used for decoding.
	 */
	public static String getPageAsString(String uri) throws IOException {
		URL url = new URL(uri);
		StringBuffer page = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
			String line;
			
			while ((line = reader.readLine()) != null) {
				page.append(line);
			}
			
		}
		return page.toString();

	}
	
	public static Document getPage(String uri, String baseUri) throws IOException {
		String s = getPageAsString(uri);
		if (baseUri == null)
			return Jsoup.parse(s);
		else
			return Jsoup.parse(s, baseUri);
	}
	
	/**
	 * Logs in only when the page is recognised as an access error. Up to tries+1 attempts are
	 * made. A successful login re-fetches once, with no further login, so a page that is still an
	 * access error gives null, as a failed login does.
	 */
	public static Document getPageWithLogin(String uri, String baseUri, User user, Importable importable, int tries) throws IOException {
		String page = getPageAsString(uri);
		boolean success = false;
		
		if (!importable.isAccessViolationErrorPage(page)) {
			if (baseUri != null)
				return Jsoup.parse(page, baseUri);
			else
				return Jsoup.parse(page);
		}
		
		for (; tries >= 0; tries--) {
			success = importable.login(user);
			if (success)
				break;
		}
		
		if (!success)
			return null;
		else
			return getPageWithLogin(uri, baseUri, user, importable, -1);
	}

}
