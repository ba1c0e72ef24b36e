package industries.doublehelix.furrynotemanager.siteImporters;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Keeps the cookies that the sites set, in a list held in memory, and sends them back on later
 * requests to the same site; the importers' login sessions live in them.
 */
public class ListCookieHandler extends CookieManager {

	public ListCookieHandler() {
		// A null store gives the default in-memory store. Cookies are kept only for the server
		// that set them.
		super(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}
}
