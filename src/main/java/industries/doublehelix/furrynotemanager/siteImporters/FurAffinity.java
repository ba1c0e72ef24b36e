/*
 * Imports private notes from FurAffinity by scraping its HTML with jsoup. login asks the user to
 * solve a captcha in a dialog and then posts the credentials, while the fetch methods load pages
 * through WebTools.getPageWithLogin, passing this importer. getAllBareboneNotesSince walks the
 * inbox, outbox, archive and trash in turn, collecting list-level notes from each folder with a
 * recursive page walker. getNotes then loads each note's own page to fill in its text. An optional
 * SiteImporter receives progress updates and is polled for cancellation between steps.
 */
package industries.doublehelix.furrynotemanager.siteImporters;

import industries.doublehelix.furrynotemanager.DBTools;
import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.WebTools;
import industries.doublehelix.furrynotemanager.gui.CaptchaDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class FurAffinity implements Importable {
	private final static String baseUrl = "https://www.furaffinity.net";
	private final static String pmListBaseUrl = "https://www.furaffinity.net/msg/pms/";
	private final static String pmBaseUrl = "https://www.furaffinity.net/viewmessage/";

	/**
	 * Parses list dates once ordinal suffixes are stripped; the English locale keeps month names
	 * and AM/PM parsable whatever the default locale is.
	 */
	private SimpleDateFormat dateParser = new SimpleDateFormat("MMMM dd, yyyy, hh:mm a", Locale.ENGLISH);

	@Override
	public boolean login(User user) throws MalformedURLException, IOException {
		// Requests the image-captcha variant of the login page so that the captcha can be shown in
		// a local dialog.
		Document doc = WebTools.getPage("https://www.furaffinity.net/login/?mode=imagecaptcha", baseUrl);
		Element captchaImg = doc.getElementById("captcha_img");

		// no captcha image found => login not possible
		if (captchaImg == null)
			return false;

		BufferedImage image = ImageIO.read(new URL(captchaImg.attr("abs:src")));

		String captcha = "";
		CaptchaDialog dialog;

		// Shows a fresh dialog until the user enters non-blank text; a null result means the
		// dialog was cancelled and ends the loop.
		while (captcha != null && captcha.trim().isEmpty()) {
			dialog = new CaptchaDialog(null, user.getSite(), image);
			captcha = dialog.getCaptcha();
		}

		// user cancelled captcha entry
		if (captcha == null)
			return false;

		// do login

		// build post parameters for login
		String postParams = new StringBuilder("action=login&captcha=")
				.append(URLEncoder.encode(captcha, "utf-8"))
				.append("&g-recaptcha-response=&login=Login to\u00a0FurAffinity") // &nbsp;
				.append("&name=").append(URLEncoder.encode(user.getName(), "utf-8"))
				.append("&pass=").append(URLEncoder.encode(user.getPassword(), "utf-8"))
				.append("&use_old_captcha=1").toString();

		// convert to byte array
		byte[] postData = postParams.getBytes(StandardCharsets.UTF_8);

		// create login url
		URL loginURL = new URL("https://www.furaffinity.net/login/?ref=" + baseUrl + "/");

		// send login request
		HttpsURLConnection con = (HttpsURLConnection) loginURL.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestProperty("charset", "utf-8");
		con.setRequestProperty("Content-Length", Integer.toString(postData.length));
		con.setDoOutput(true);
		// Redirects are not followed, so the Location header of the login response can be
		// inspected below.
		con.setInstanceFollowRedirects(false);

		try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
			wr.write(postData);
		}

		// check successfulness of login
		int rCode = con.getResponseCode();
		// Only a redirect counts as an answer: a Location containing msg=1 means failure, msg=2
		// starts the whole login again with a newly fetched captcha through recursion, and any
		// other redirect target is taken as success; every other status fails.
		if ((rCode == HttpURLConnection.HTTP_MOVED_TEMP) || (rCode == HttpURLConnection.HTTP_MOVED_PERM)) {
			String location = con.getHeaderField("Location");
			if (location.contains("msg=1")) {
				return false;
			} else if (location.contains("msg=2")) {
				System.err.println("wrong captcha for FA");
				return login(user);
			} else {
				return true;
			}
		} else {
			System.err.println("Response code of " + con.getResponseCode() + " on FA login");
			return false;
		}

	}

	@Override
	public void logout() throws MalformedURLException, IOException {
		// simply do a get request on the logout URL
		URL logoutURL = new URL(baseUrl + "/logout/");
		// Reading the first line is enough to send the GET request to the logout URL.
		try (BufferedReader b = new BufferedReader(new InputStreamReader(logoutURL.openStream()));) {
			b.readLine();
		}
	}

	@Override
	public TreeSet<Note> getAllBareboneNotesSince(Calendar calendar, User user, SiteImporter importer)
			throws MalformedURLException, SQLException, IOException {
		TreeSet<Note> notes = new TreeSet<Note>();

		System.out.println("get bb notes since " + calendar.toString());

		// first get inbox notes
		if (importer != null)
			importer.setProgressText(SiteImporter.INDETERMINATE);

		// get and parse html
		// first fetch all inbox notes
		Document doc = WebTools.getPageWithLogin("https://www.furaffinity.net/controls/switchbox/inbox/", baseUrl, user,
				this, 3);
		if (doc == null) {
			System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
			return null;
		}

		// This is a two-stage format string: the first format fills in the folder name and turns
		// %%1$d into %1$d, so Inbox gives "...Inbox - %1$d", which the page walker later fills
		// with the page number.
		String progressText = user.getName() + "@FA: Getting note index: %1$s - %%1$d";
		notes.addAll(getAllBareboneNotesFromFolderSince(calendar, user, importer, Folder.getFolder(DBTools.FOLDER_ID_INBOX),
				String.format(progressText, "Inbox"), 0));

		// On cancellation the notes gathered so far are returned rather than null.
		if (importer != null && importer.isCanceled())
			return notes;

		// get and parse html
		// fetch all outbox notes
		doc = WebTools.getPageWithLogin("https://www.furaffinity.net/controls/switchbox/outbox/", baseUrl, user, this,
				3);
		// A failed load here discards the inbox notes already collected and returns null, whereas
		// a cancellation returns them.
		if (doc == null) {
			System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
			return null;
		}

		notes.addAll(getAllBareboneNotesFromFolderSince(calendar, user, importer, Folder.getFolder(DBTools.FOLDER_ID_OUTBOX),
				String.format(progressText, "Outbox"), 0));

		if (importer != null && importer.isCanceled())
			return notes;

		// get and parse html
		// fetch all archive notes
		doc = WebTools.getPageWithLogin("https://www.furaffinity.net/controls/switchbox/archive/", baseUrl, user, this,
				3);
		if (doc == null) {
			System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
			return null;
		}

		notes.addAll(getAllBareboneNotesFromFolderSince(calendar, user, importer, Folder.getFolder(DBTools.FOLDER_ID_FA_ARCHIVE),
				String.format(progressText, "Archive"), 0));

		if (importer != null && importer.isCanceled())
			return notes;

		// get and parse html
		// fetch all trash notes
		doc = WebTools.getPageWithLogin("https://www.furaffinity.net/controls/switchbox/trash/", baseUrl, user, this, 3);
		if (doc == null) {
			System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
			return null;
		}

		notes.addAll(getAllBareboneNotesFromFolderSince(calendar, user, importer, Folder.getFolder(DBTools.FOLDER_ID_FA_TRASH),
				String.format(progressText, "Trash"), 0));

		return notes;
	}

	/**
	 * Collects the list data of one folder from the given page onward and recurses to the next
	 * page while a usable next link exists and no old note has been met. Each note gets its
	 * original id from the checkbox value, its title and unread state from the note link, and a
	 * priority of 3, 2 or 1 from the link's priority class; sender, receiver and date are read
	 * too, and the text is left for getNotes. A failed load returns the still empty set, and a
	 * cancellation returns an empty set, dropping this page and all later ones.
	 */
	private TreeSet<Note> getAllBareboneNotesFromFolderSince(Calendar calendar, User user, SiteImporter importer,
			Folder folder, String progressTextBase, int page) throws IOException {
		if (importer != null)
			importer.setProgressText(String.format(progressTextBase, page));

		TreeSet<Note> bbNotes = new TreeSet<Note>();

		// get note list for page
		Document doc = WebTools.getPageWithLogin(pmListBaseUrl + page, baseUrl, user, this, 3);
		if (doc == null) {
			System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
			return bbNotes;
		}

		if (importer != null && importer.isCanceled())
			return new TreeSet<>();

		Element noteListContainer = doc.getElementById("notes-list");
		Elements noteContainers = noteListContainer.getElementsByClass("note");

		Note note;
		boolean oldNotesReached = false;

		for (Element noteContainer : noteContainers) {
			if (importer != null && importer.isCanceled())
				return new TreeSet<>();

			note = new Note(user);
			note.setFolder(folder);

			// original id
			Element checkBox = noteContainer.getElementsByTag("input").first();
			note.setOriginalNoteId(Integer.parseInt(checkBox.attr("value")));

			// title
			Element noteLink = noteContainer.getElementsByClass("notelink").first();
			note.setTitle(noteLink.text());

			// unread
			note.setUnread(noteLink.hasClass("note-unread"));

			// priority
			if (noteLink.hasClass("high_prio"))
				note.setPriority(3);
			else if (noteLink.hasClass("medium_prio"))
				note.setPriority(2);
			else if (noteLink.hasClass("low_prio"))
				note.setPriority(1);

			// sender
			Elements fromColumn = noteContainer.getElementsByClass("col-from");
			if (!fromColumn.isEmpty()) {
				Elements userLinks = fromColumn.first().getElementsByTag("a");
				if (!userLinks.isEmpty())
					note.setSender(userLinks.first().text());
			}

			// receiver
			Elements toColumn = noteContainer.getElementsByClass("col-to");
			if (!toColumn.isEmpty()) {
				Elements userLinks = toColumn.first().getElementsByTag("a");
				if (!userLinks.isEmpty())
					note.setReceiver(userLinks.first().text());
			}

			// date
			Element dateSpan = noteContainer.getElementsByClass("popup_date").first();
			String dateText, dateMouseOver; // date text & mouse over title text
			// Ordinal suffixes that follow a digit are removed so the text matches dateParser,
			// e.g. 3rd becomes 3 and 21st becomes 21.
			dateText = dateSpan.text().replaceAll("(?<=\\d)(st|nd|rd|th)", "");
			dateMouseOver = dateSpan.attr("title").replaceAll("(?<=\\d)(st|nd|rd|th)", "");

			// If neither the visible text nor the title attribute parses, cal keeps the current
			// time, so the note counts as new and is dated now.
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(dateParser.parse(dateText));
			} catch (ParseException e) {
				// fallback to mouse over title-text
				try {
					cal.setTime(dateParser.parse(dateMouseOver));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			// stop once notes older than the given date are reached
			oldNotesReached = cal.before(calendar);
			// The first note older than the given calendar stops the scan of this page; notes
			// after it on the page are skipped and no further page is requested.
			if (oldNotesReached)
				break;

			note.setDate(cal);

			bbNotes.add(note);
		}

		// check if there is a "next page"-link
		Element form = doc.getElementById("pms-form");
		Element pageLinkContainer = form.getElementsByClass("pagination").first();
		Elements pageLinks = pageLinkContainer.getElementsByTag("a");
		boolean hasNextPage = false;
		for (Element link : pageLinks) {
			// Only the first link whose text contains next, compared in lower case, is examined.
			if (link.text().toLowerCase().contains("next")) {
				// only if href doesn't equal "#" => next page exists
				if (!link.attr("href").equals("#"))
					hasNextPage = true;
				break;
			}
		}

		if (importer != null && importer.isCanceled())
			return new TreeSet<>();

		// if next page exists, recurse to fetch its content
		if (hasNextPage && !oldNotesReached) {
			// Each recursion adds one page and one stack frame, with page numbers rising from the
			// starting value, which is 0 from the caller.
			bbNotes.addAll(getAllBareboneNotesFromFolderSince(calendar, user, importer, folder, progressTextBase, page + 1));
		}

		return bbNotes;
	}

	@Override
	public TreeSet<Note> getNotes(TreeSet<Note> bareboneNotes, User user, SiteImporter importer) throws IOException {

		// update progress text
		int maxVal = bareboneNotes.size();
		// Here %1$d is the current note number while the total is fixed into the string, e.g.
		// "...(5/12)".
		String progressText = user.getName() + "@FA: Downloading Notes (%1$d/" + maxVal + ")";
		if (importer != null)
			importer.setProgressText(String.format(progressText, 0));

		Document doc;
		Element form;
		Element mainTable;
		Element noteContent;
		int percent;
		int curNote = 1;
		// Notes are filled in place, so the returned set is the instance passed in; after a
		// cancellation or a failed load it holds a mix of filled and unfilled notes.
		for (Note bbNote : bareboneNotes) {
			// Integer percentage of notes begun, e.g. the 3rd of 7 gives 300/7 = 42 and the last
			// gives exactly 100; an empty set skips the loop, so maxVal 0 is never divided by.
			percent = (curNote * 100) / maxVal;

			if (percent == 100 && (curNote != maxVal))
				System.out.println("PROGRESS IS 100 STILL WORK TO DO (" + curNote + "/" + maxVal + ")");

			// check if importer is cancelled => return current bbNotes
			// (already downloaded notes are saved)
			if (importer != null && importer.isCanceled())
				return bareboneNotes;

			if (importer != null) {
				// The progress text changes only on every fifth note, while the bar value changes
				// on every note.
				if (curNote % 5 == 0)
					importer.setProgressText(String.format(progressText, curNote));
				importer.setProgressValue(percent);
			}

			doc = WebTools.getPageWithLogin(pmBaseUrl + bbNote.getOriginalNoteId(), baseUrl, user, this, 3);
			if (doc == null) {
				System.err.println("Getting notes of FA failed - no login for " + user.getUserId());
				return bareboneNotes;
			}

			form = doc.getElementById("pms-form");

			mainTable = form.getElementsByClass("maintable").first();

			noteContent = mainTable.getElementsByClass("alt1").first();

			// remove first two fonts
			Elements elemsToRemove = noteContent.getElementsByTag("font");
			// The content cell must hold at least two font and three br elements; the first ones
			// of each are removed before the HTML is stored.
			elemsToRemove.get(0).remove();
			elemsToRemove.get(1).remove();

			// remove first three linebreaks
			elemsToRemove = noteContent.getElementsByTag("br");
			elemsToRemove.get(0).remove();
			elemsToRemove.get(1).remove();
			elemsToRemove.get(2).remove();

			// set note text
			bbNote.setText(noteContent.html());

			// strip html tags
			String strippedNoteContent = Jsoup.clean(noteContent.html(), "", Whitelist.none(),
					new Document.OutputSettings().prettyPrint(false));

			// set raw note text
			bbNote.setRawText(strippedNoteContent);

			curNote++;
		}

		return bareboneNotes;
	}

	@Override
	public String getLoggedInUser() {
		// Always null; this importer does not report a logged-in name.
		return null;
	}

	@Override
	public boolean isAccessViolationErrorPage(String page) {
		// Detects the error page by its links: true when a link whose absolute href contains
		// /login also has text containing click here to continue, both compared in lower case.
		Document doc = Jsoup.parse(page, baseUrl);
		Elements links = doc.getElementsByTag("a");
		String linkHref;
		for (Element link : links) {
			linkHref = link.attr("abs:href");
			if (linkHref.toLowerCase().contains("/login")) {
				// check fa error msg
				if (link.text().toLowerCase().contains("click here to continue"))
					return true;
			}
		}
		// we didnt find an fa error
		return false;
	}

	/**
	 * No-op: cancellation is instead polled through SiteImporter.isCanceled inside the fetch
	 * loops.
	 */
	@Override
	public void cancel() {
		// nothing to do
	}

}
