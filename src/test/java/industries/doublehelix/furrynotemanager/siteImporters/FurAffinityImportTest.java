/*
 * Runs the FurAffinity login and the SiteImporter actions over HTTPS against a site object serving
 * notes from a text file that each test rewrites, with a temporary home and database set up once
 * for the class. A daemon thread checks every 50 ms, on the event thread, for an open captcha
 * dialog and answers it with the code the site holds for the session cookie, or a wrong one on
 * request. Each import test first stores notes with one run, then changes the file and checks what
 * a second run keeps, adds, moves or deletes.
 */
package industries.doublehelix.furrynotemanager.siteImporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import industries.doublehelix.furrynotemanager.DBTools;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.TestDatabase;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.WebTools;
import industries.doublehelix.furrynotemanager.gui.CaptchaDialog;
import industries.doublehelix.furrynotemanager.gui.ImprovedProgressMonitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.FurAffinityStandIn;

/**
 * Logins and imports against the site stand-in, started in this JVM; a watcher answers each
 * captcha dialog with the code the stand-in drew for this session.
 */
public class FurAffinityImportTest {

	/**
	 * Shared by the site and writeSite; each test replaces its lines before the importer runs.
	 */
	private static Path dataFile;
	private static FurAffinityStandIn site;
	/**
	 * Set from the test thread, read and decremented on the event thread; volatile makes the new
	 * value visible there.
	 */
	private static volatile int wrongCodesToType = 0;
	/**
	 * Appended on the event thread and read by the test thread; one entry per captcha answered,
	 * null when no sid cookie was found.
	 */
	private static final List<String> codesShown = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startSite() throws Exception {
		// Writes an empty file, so the site starts with no accounts until a test writes its own.
		dataFile = TestDatabase.init().resolve("site.txt");
		writeSite();
		// Installed before any request so every connection shares one cookie store, which
		// answerCaptcha reads for the sid cookie.
		CookieHandler.setDefault(new ListCookieHandler());
		// Reads the javax.net.ssl.trustStore system property, which must be set for the test JVM;
		// unset, Paths.get receives null and the setup fails.
		site = new FurAffinityStandIn(dataFile, Paths.get(System.getProperty("javax.net.ssl.trustStore")));
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(FurAffinityImportTest::answerCaptcha);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A daemon, so the endless loop does not keep the JVM alive after the tests.
		watcher.setDaemon(true);
		watcher.start();
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	private static void answerCaptcha() {
		for (Window window : Window.getWindows()) {
			if (window instanceof CaptchaDialog && window.isShowing()) {
				String code = null;
				// The cast holds since startSite installed a ListCookieHandler; with several sid
				// cookies the last one read wins.
				for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
					if (cookie.getName().equals("sid")) {
						code = site.getCaptcha(cookie.getValue());
					}
				}
				codesShown.add(code);
				// Post-decrement: with wrongCodesToType at 1 the first dialog gets WRONG and
				// leaves 0, and the next gets the real code and leaves -1.
				find(window, JTextField.class).get(0).setText(wrongCodesToType-- > 0 ? "WRONG" : code);
				click(window, "OK");
			}
		}
	}

	/**
	 * Depth-first over the whole tree: a matching component is still searched inside, and a parent
	 * is listed before its children.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	private static void click(Container container, String text) {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			// Every button with exactly this text is clicked, not only the first.
			if (button.getText().equals(text)) {
				button.doClick();
			}
		}
	}

	/**
	 * Replaces the whole file; with no lines the file is left empty.
	 */
	private static void writeSite(String... lines) throws Exception {
		Files.write(dataFile, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private static User saveUser(String name) throws Exception {
		// The pw- prefix matches the account lines the tests write, so logins with these users
		// succeed.
		User user = new User(DBTools.SITE_ID_FURAFFINITY, name, "pw-" + name);
		user.saveToDb();
		return user;
	}

	private static void run(SiteImporter.ActionType type, ImprovedProgressMonitor monitor, User... users) throws Exception {
		SiteImporter importer = new SiteImporter(type, new TreeSet<>(Arrays.asList(users)), monitor, null);
		if (monitor != null) {
			// On each progress report the listener clicks Cancel in every showing window, the
			// monitor's dialog included.
			importer.addPropertyChangeListener(evt -> {
				if ("progress".equals(evt.getPropertyName())) {
					for (Window window : Window.getWindows()) {
						if (window.isShowing()) {
							click(window, "Cancel");
						}
					}
				}
			});
		}
		importer.execute();
		// Waits for the run to finish, so the tests can read the database right after.
		importer.get();
	}

	private static Map<Integer, Note> stored(User user) throws Exception {
		Map<Integer, Note> notes = new TreeMap<>();
		// Keyed by original note id in a TreeMap, so keySet lists the ids in ascending order for
		// the list comparisons.
		for (Note note : user.getNotes()) {
			notes.put(note.getOriginalNoteId(), note);
		}
		return notes;
	}

	@Test
	public void loginTakesTheRightCodeAndRefusesAWrongPassword() throws Exception {
		writeSite("account kit pw-kit");
		FurAffinity fa = new FurAffinity();
		User kit = new User(DBTools.SITE_ID_FURAFFINITY, "kit", "pw-kit");

		// A successful login makes the message page readable; after logout the same page is the
		// access-violation page again.
		assertTrue(fa.login(kit));
		assertFalse(fa.isAccessViolationErrorPage(WebTools.getPageAsString("https://www.furaffinity.net/msg/pms/0")));
		fa.logout();
		assertTrue(fa.isAccessViolationErrorPage(WebTools.getPageAsString("https://www.furaffinity.net/msg/pms/0")));

		assertFalse(fa.login(new User(DBTools.SITE_ID_FURAFFINITY, "kit", "wrong")));

		int before = codesShown.size();
		// One wrong answer first: login still succeeds, two dialogs were answered, and the second
		// showed a new code, so a failed captcha leads to a fresh one.
		wrongCodesToType = 1;
		assertTrue(fa.login(kit));
		assertEquals(before + 2, codesShown.size());
		assertNotEquals(codesShown.get(before), codesShown.get(before + 1));
	}

	@Test
	public void aPageStillRefusedAfterALoginGivesNull() throws Exception {
		// An array, so the anonymous subclass can count its calls.
		int[] logins = {0};
		// Login always reports success while every page still looks refused.
		FurAffinity fa = new FurAffinity() {
			@Override
			public boolean login(User user) {
				logins[0]++;
				return true;
			}
			@Override
			public boolean isAccessViolationErrorPage(String page) {
				return true;
			}
		};
		// The page is the local data file, so no request reaches the site; with 3 as the last
		// argument the result is still null after a single login.
		assertNull(WebTools.getPageWithLogin(dataFile.toUri().toString(), null, null, fa, 3));
		assertEquals(1, logins[0]);
	}

	@Test
	public void synchronizeImportsEveryNoteOfAllFoldersAcrossPages() throws Exception {
		// As the assertions below show, each note line holds owner, folder, id, sender, receiver,
		// date, time, priority, read or unread, then title and text split at the bar.
		writeSite("account fox pw-fox",
				"note fox inbox 101 wolf fox 2015-03-03 16:12 3 unread Sketch ready | Hi!<br>The sketch is <b>done</b>.",
				"note fox inbox 102 otter fox 2015-03-21 09:05 0 read Trade? | Trade icons?",
				"note fox inbox 103 badger fox 2015-04-02 18:40 1 unread Con | See you at the con.",
				"note fox inbox 104 wolf fox 2015-04-11 11:30 2 read Payment sent | On its way.",
				"note fox outbox 105 fox wolf 2015-03-04 08:00 0 read Re: Sketch ready | Thanks!",
				"note fox archive 106 lynx fox 2014-12-24 20:15 0 read Holidays | Happy holidays.",
				"note fox trash 107 spammer fox 2014-11-01 00:01 0 unread Free points | Click here.");
		User fox = saveUser("fox");

		run(SiteImporter.ActionType.SYNCHRONIZE, null, fox);

		Map<Integer, Note> notes = stored(fox);
		assertEquals(Arrays.asList(101, 102, 103, 104, 105, 106, 107), new ArrayList<>(notes.keySet()));
		Note sketch = notes.get(101);
		assertEquals("Sketch ready", sketch.getTitle());
		assertEquals("wolf", sketch.getSender());
		assertEquals("fox", sketch.getReceiver());
		assertEquals("Hi!<br>The sketch is <b>done</b>.", sketch.getText());
		// The raw text drops the tags without adding spaces: removing the br between Hi! and The
		// leaves them joined.
		assertEquals("Hi!The sketch is done.", sketch.getRawText());
		// TestDatabase.date takes months from 1, matching the 2015-03-03 16:12 of the data line.
		assertEquals(TestDatabase.date(2015, 3, 3, 16, 12), sketch.getDate());
		assertTrue(sketch.isUnread());
		assertEquals(3, sketch.getPriority());
		assertFalse(notes.get(104).isUnread());
		assertEquals(2, notes.get(104).getPriority());
		assertEquals(1, notes.get(103).getPriority());
		assertEquals("On its way.", notes.get(104).getText());
		// Folder names follow the file's folder words: inbox for 101 to 104, outbox for 105,
		// archive for 106, trash for 107.
		String[] folders = {"Inbox", "Inbox", "Inbox", "Inbox", "Outbox", "Archive", "Trash"};
		for (int i = 0; i < folders.length; i++) {
			assertEquals("folder of note " + (101 + i), folders[i], notes.get(101 + i).getFolder().getName());
		}
	}

	@Test
	public void updateFetchesOnlyTheNotesNotStoredYet() throws Exception {
		writeSite("account otter pw-otter",
				"note otter inbox 201 fox otter 2015-03-03 16:12 0 read Old | Old text.");
		User otter = saveUser("otter");
		run(SiteImporter.ActionType.SYNCHRONIZE, null, otter);

		writeSite("account otter pw-otter",
				"note otter inbox 201 fox otter 2015-03-03 16:12 0 read Changed on the site | Old text.",
				"note otter inbox 202 fox otter 2015-03-04 10:00 0 unread New | New text.");
		run(SiteImporter.ActionType.UPDATE, null, otter);

		Map<Integer, Note> notes = stored(otter);
		assertEquals(Arrays.asList(201, 202), new ArrayList<>(notes.keySet()));
		// The title changed on the site is not fetched again: UPDATE leaves stored notes as they
		// are and only adds 202.
		assertEquals("Old", notes.get(201).getTitle());
		assertEquals("New text.", notes.get(202).getText());
	}

	@Test
	public void updateStartsFromEachUsersOwnNewestNote() throws Exception {
		String[] accounts = {"account aardvark pw-aardvark", "account zebra pw-zebra",
				"note aardvark inbox 301 fox aardvark 2016-06-01 12:00 0 read Recent | Recent.",
				"note zebra inbox 302 fox zebra 2015-01-01 12:00 0 read Older | Older."};
		writeSite(accounts);
		User aardvark = saveUser("aardvark");
		User zebra = saveUser("zebra");
		run(SiteImporter.ActionType.SYNCHRONIZE, null, aardvark, zebra);

		List<String> lines = new ArrayList<>(Arrays.asList(accounts));
		// Note 303 is newer than zebra's 302 but older than aardvark's 301 of 2016, so it is found
		// only if each user's update starts after that user's own newest note.
		lines.add("note zebra inbox 303 fox zebra 2015-06-01 12:00 0 unread Newer | Newer.");
		writeSite(lines.toArray(new String[0]));
		run(SiteImporter.ActionType.UPDATE, null, aardvark, zebra);

		assertEquals(Arrays.asList(302, 303), new ArrayList<>(stored(zebra).keySet()));
	}

	@Test
	public void synchronizeWithDeleteRemovesAndMovesNotes() throws Exception {
		writeSite("account badger pw-badger",
				"note badger inbox 401 fox badger 2015-03-03 16:12 0 read Moved | Moved.",
				"note badger inbox 402 fox badger 2015-03-04 16:12 0 read Deleted | Deleted.",
				"note badger outbox 403 badger fox 2015-03-05 16:12 0 read Kept | Kept.");
		User badger = saveUser("badger");
		run(SiteImporter.ActionType.SYNCHRONIZE, null, badger);

		writeSite("account badger pw-badger",
				"note badger archive 401 fox badger 2015-03-03 16:12 0 read Moved | Moved.",
				"note badger outbox 403 badger fox 2015-03-05 16:12 0 read Kept | Kept.");
		// Between runs 401 moved from inbox to archive and 402 vanished; with delete the run drops
		// 402 and moves 401.
		run(SiteImporter.ActionType.SYNCHRONIZEWITHDELETE, null, badger);

		Map<Integer, Note> notes = stored(badger);
		assertEquals(Arrays.asList(401, 403), new ArrayList<>(notes.keySet()));
		assertEquals("Archive", notes.get(401).getFolder().getName());
	}

	@Test
	public void cancelInTheProgressWindowLeavesTheDatabaseAsItWas() throws Exception {
		writeSite("account lynx pw-lynx",
				"note lynx inbox 501 fox lynx 2015-03-03 16:12 0 read Stays | Stays.",
				"note lynx inbox 502 fox lynx 2015-03-04 16:12 0 read Gone | Gone.");
		User lynx = saveUser("lynx");
		run(SiteImporter.ActionType.SYNCHRONIZE, null, lynx);

		List<String> lines = new ArrayList<>(Arrays.asList("account lynx pw-lynx",
				"note lynx trash 501 fox lynx 2015-03-03 16:12 0 read Stays | Stays."));
		// Forty new notes, 510 to 549, next to the move of 501 to trash and the removal of 502.
		for (int id = 510; id < 550; id++) {
			lines.add("note lynx inbox " + id + " fox lynx 2015-05-01 16:12 0 read New | New.");
		}
		writeSite(lines.toArray(new String[0]));
		ImprovedProgressMonitor[] monitor = new ImprovedProgressMonitor[1];
		// Built on the event thread; its dialog shows at once and is there when the first progress
		// report clicks Cancel.
		SwingUtilities.invokeAndWait(() -> monitor[0] = new ImprovedProgressMonitor(null, "Synchronizing..", "Synchronizing", 0, 100));
		run(SiteImporter.ActionType.SYNCHRONIZEWITHDELETE, monitor[0], lynx);

		Map<Integer, Note> notes = stored(lynx);
		// After the cancel nothing of the second run is kept: 502 is not deleted, 501 stays in the
		// inbox and none of the new notes is stored.
		assertEquals(Arrays.asList(501, 502), new ArrayList<>(notes.keySet()));
		assertEquals("Inbox", notes.get(501).getFolder().getName());
	}
}
