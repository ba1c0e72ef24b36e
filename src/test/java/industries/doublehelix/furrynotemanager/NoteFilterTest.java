/*
 * Stores a fixed set of notes once, then applies MasterFilter trees built from cloned dialog
 * fields to them through the Note queries and compares the original note ids that come back. The
 * first user's four notes cover mixed-case senders, a null sender and two folders; the second user
 * holds ids 5 and 2, so id 2 exists twice. The last test runs each filter's inline SQL and its
 * prepared form side by side and expects the same rows.
 */
package industries.doublehelix.furrynotemanager;

import static org.junit.Assert.assertEquals;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter.ContainerType;
import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter.DateFilterMode;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FixedValuesStringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter.NumberFilterMode;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter.StringFilterMode;
import industries.doublehelix.furrynotemanager.gui.FilterDialog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filters built as the filter dialog and the quicksearch build them, applied to stored notes as
 * the main window applies them.
 */
public class NoteFilterTest {

	private static User user;
	private static User otherUser;

	/**
	 * Runs once for the class; no test changes the notes, so every test reads the same six rows.
	 */
	@BeforeClass
	public static void storeNotes() throws Exception {
		TestDatabase.init();
		user = new User(DBTools.SITE_ID_FURAFFINITY, "foxtrot", "secret");
		user.saveToDb();
		otherUser = new User(DBTools.SITE_ID_FURAFFINITY, "wolfram", "secret");
		otherUser.saveToDb();
		store(user, 1, "Alice", "Hello World", TestDatabase.date(2015, 3, 3, 12, 0), "commission info", DBTools.FOLDER_ID_INBOX);
		store(user, 2, "bob", "Trade", TestDatabase.date(2015, 3, 5, 23, 30), "trade offer", DBTools.FOLDER_ID_INBOX);
		store(user, 3, null, "System notice", TestDatabase.date(2015, 4, 1, 8, 0), "site news", DBTools.FOLDER_ID_INBOX);
		store(user, 4, "ALICE smith", "hello again", TestDatabase.date(2015, 2, 1, 10, 0), "100% off", DBTools.FOLDER_ID_OUTBOX);
		store(otherUser, 5, "Alice", "Hello World", TestDatabase.date(2015, 3, 3, 12, 0), "commission info", DBTools.FOLDER_ID_INBOX);
		store(otherUser, 2, "bob", "Trade", TestDatabase.date(2015, 3, 5, 23, 30), "trade offer", DBTools.FOLDER_ID_INBOX);
	}

	private static void store(User owner, int id, String sender, String title, java.util.Calendar date, String text, int folder) throws Exception {
		// The same string is passed for both text arguments.
		new Note(id, owner, sender, owner.getName(), title, date, text, text, 0, Folder.getFolder(folder), false).saveToDb();
	}

	/** A copy of the dialog's field of this name, as the filter editor makes one. */
	private static FlatFilter field(String name) {
		for (FlatFilter filter : FilterDialog.POSSIBLE_FILTERS) {
			if (filter.getFieldName().equals(name)) {
				// A clone, so setting conditions never changes the shared POSSIBLE_FILTERS entries
				// that later calls copy again.
				return (FlatFilter) filter.clone();
			}
		}
		// An unknown field name fails at once, with the name as the message.
		throw new IllegalArgumentException(name);
	}

	private static StringFilter string(String name, StringFilterMode mode, String value) {
		StringFilter filter = (StringFilter) field(name);
		filter.setFilterConditions(mode, value);
		return filter;
	}

	private static MasterFilter master(ContainerType type, Filter... filters) {
		MasterFilter master = new MasterFilter(type);
		for (Filter filter : filters) {
			master.addFilter(filter);
		}
		return master;
	}

	/** The quicksearch of the main window: any text field contains the text. */
	private static MasterFilter quicksearch(String text) {
		// Only StringFilter entries take part; number and date fields are left out of the
		// quicksearch.
		MasterFilter filter = new MasterFilter(ContainerType.ANY);
		for (FlatFilter possibleFilter : FilterDialog.POSSIBLE_FILTERS) {
			if (possibleFilter instanceof StringFilter) {
				filter.addFilter(string(possibleFilter.getFieldName(), StringFilterMode.CONTAINS, text));
			}
		}
		return filter;
	}

	private static Set<Integer> ids(Set<Note> notes) {
		// A sorted set of ids: notes of different users with the same id collapse into one entry,
		// which is why the two-user test counts notes instead.
		Set<Integer> ids = new TreeSet<>();
		for (Note note : notes) {
			ids.add(note.getOriginalNoteId());
		}
		return ids;
	}

	private static Set<Integer> set(Integer... ids) {
		return new TreeSet<>(java.util.Arrays.asList(ids));
	}

	private static Set<Integer> byUser(MasterFilter filter) throws Exception {
		// Only the first user's notes, so id 5 and the second user's copy of 2 never show up here.
		return ids(Note.getAllNotesByUser(user, filter));
	}

	@Test
	public void stringFiltersIgnoreCaseAndKeepNullSendersForNegations() throws Exception {
		// IS ignores case but matches the whole value: Alice on note 1 matches, ALICE smith on
		// note 4 does not.
		assertEquals(set(1), byUser(master(ContainerType.ANY, string("Sender", StringFilterMode.IS, "alice"))));
		// The negations keep note 3, whose sender is null, as well as the notes with a different
		// sender.
		assertEquals(set(2, 3, 4), byUser(master(ContainerType.ANY, string("Sender", StringFilterMode.ISNOT, "alice"))));
		// CONTAINS finds the text in any case and position, so notes 1 and 4 match.
		assertEquals(set(1, 4), byUser(master(ContainerType.ANY, string("Sender", StringFilterMode.CONTAINS, "alice"))));
		assertEquals(set(2, 3), byUser(master(ContainerType.ANY, string("Sender", StringFilterMode.CONTAINSNOT, "alice"))));

		FixedValuesStringFilter fixed = new FixedValuesStringFilter(StringFilterMode.IS, "Sender", null, "Alice", "bob");
		fixed.setString("Alice");
		// The fixed-values filter set to Alice selects note 1 only.
		assertEquals(set(1), byUser(master(ContainerType.ANY, fixed)));
	}

	@Test
	public void noteIdBetweenAndDateModes() throws Exception {
		NumberFilter id = (NumberFilter) field("Note ID");
		// Both ends are included: 2 and 3 both come back.
		id.setFilterConditions(NumberFilterMode.BETWEEN, 2, 3);
		assertEquals(set(2, 3), byUser(master(ContainerType.ANY, id)));

		DateFilter date = (DateFilter) field("Date");
		// IS compares the day only: note 2, stored at 23:30 on that day, matches.
		date.setFilterConditions(DateFilterMode.IS, LocalDate.of(2015, 3, 5), null);
		assertEquals(set(2), byUser(master(ContainerType.ANY, date)));
		// BEFORE excludes the given day: note 1 at noon on 3 March is left out and only note 4
		// from 1 February remains.
		date.setFilterConditions(DateFilterMode.BEFORE, LocalDate.of(2015, 3, 3), null);
		assertEquals(set(4), byUser(master(ContainerType.ANY, date)));
		// AFTER excludes the whole given day, so note 2 at 23:30 on 5 March is out and only note 3
		// of 1 April matches.
		date.setFilterConditions(DateFilterMode.AFTER, LocalDate.of(2015, 3, 5), null);
		assertEquals(set(3), byUser(master(ContainerType.ANY, date)));
	}

	@Test
	public void containersInactiveMasterAndFolders() throws Exception {
		// NONE keeps notes that match neither child: notes 1 and 4 have hello in the title and
		// note 2 is titled Trade, so only note 3 is left.
		ContainerFilter none = new ContainerFilter(ContainerType.NONE);
		none.addFilter(string("Title", StringFilterMode.CONTAINS, "hello"));
		none.addFilter(string("Title", StringFilterMode.IS, "trade"));
		assertEquals(set(3), byUser(master(ContainerType.ALL, none)));

		MasterFilter inactive = master(ContainerType.ALL, string("Title", StringFilterMode.IS, "nothing like it"));
		inactive.setActive(false);
		// An inactive master is ignored: its condition would match nothing, yet all four notes
		// come back.
		assertEquals(set(1, 2, 3, 4), byUser(inactive));

		MasterFilter alice = master(ContainerType.ANY, string("Sender", StringFilterMode.CONTAINS, "alice"));
		// Note 1 also contains the sender text but is in the inbox, so the folder limits the
		// result to note 4.
		assertEquals(set(4), ids(Note.getAllNotesByUserAndFolder(Folder.getFolder(DBTools.FOLDER_ID_OUTBOX), user, alice)));

		// An empty ANY container beside a real condition adds no match: the result is that
		// condition's own 1 and 4, not every note.
		assertEquals(set(1, 4), byUser(master(ContainerType.ANY, new ContainerFilter(ContainerType.ANY), alice.getSubFilters().get(0))));
	}

	@Test
	public void notesOfTwoUsersWithOneIdAreBothListed() throws Exception {
		MasterFilter trade = master(ContainerType.ALL, string("Title", StringFilterMode.IS, "trade"));
		// Counted as notes, not ids: both users' note 2 is titled Trade and both come back, so
		// these two queries are not limited to one user and keep same-id notes apart.
		assertEquals(2, Note.getAllNotesByFolder(Folder.getFolder(DBTools.FOLDER_ID_INBOX), trade).size());
		assertEquals(2, Note.getAllNotes(trade).size());
	}

	@Test
	public void savedFilterMergedWithQuicksearch() throws Exception {
		MasterFilter saved = master(ContainerType.ANY, string("Sender", StringFilterMode.CONTAINS, "alice"));
		// Merged with ALL: hello occurs in the titles of notes 1 and 4, and both senders contain
		// the saved text.
		assertEquals(set(1, 4), byUser(MasterFilter.merge(ContainerType.ALL, saved, quicksearch("hello"))));
		// 100% occurs only in the text of note 4.
		assertEquals(set(4), byUser(MasterFilter.merge(ContainerType.ALL, saved, quicksearch("100%"))));
		// OFFER in upper case still finds the text of note 2.
		assertEquals(set(2), byUser(quicksearch("OFFER")));

		saved.setActive(false);
		// With the saved filter inactive the merge gives what the quicksearch alone gives: 1 and
		// 4.
		assertEquals(set(1, 4), byUser(MasterFilter.merge(ContainerType.ALL, saved, quicksearch("hello"))));
	}

	private static Set<Integer> select(String where, Filter filter) throws Exception {
		Set<Integer> ids = new TreeSet<>();
		// The user id is inlined; the filter's part is either complete SQL or placeholders bound
		// by addPreparedStatementValues.
		String sql = "SELECT ORIGINALNOTEID FROM NOTES WHERE USERID=" + user.getUserId() + " AND " + where;
		try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(sql)) {
			// A null filter means the where string already holds its values, as getSqlWhere
			// produces.
			if (filter != null) {
				filter.addPreparedStatementValues(ps);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getInt(1));
				}
			}
		}
		return ids;
	}

	@Test
	public void preparedStatementSelectsTheSameRowsAsSqlWhere() throws Exception {
		NumberFilter id = (NumberFilter) field("Note ID");
		id.setFilterConditions(NumberFilterMode.NOTBETWEEN, 2, 3);
		ContainerFilter none = new ContainerFilter(ContainerType.NONE);
		none.addFilter(string("Title", StringFilterMode.ISNOT, "trade"));
		Filter[] filters = {
				master(ContainerType.ANY, string("Sender", StringFilterMode.ISNOT, "alice")),
				master(ContainerType.ALL, string("Content", StringFilterMode.CONTAINS, "100%"), id),
				master(ContainerType.ANY, string("Sender", StringFilterMode.CONTAINSNOT, "alic"), none),
				quicksearch("hello"),
				master(ContainerType.ALL, new ContainerFilter(ContainerType.NONE), string("Title", StringFilterMode.CONTAINS, "[b]")),
		};
		for (Filter filter : filters) {
			// Rows from the inline SQL are the reference, and the filter's toString names the case
			// that differs.
			Set<Integer> expected = select(filter.getSqlWhere(), null);
			assertEquals(filter.toString(), expected, select(filter.getPreparedStatementWhereString(), filter));
		}
		// Pins one case to a known set: note 4 is the only note with 100% in its text and an id
		// outside 2 to 3.
		assertEquals(set(4), select(filters[1].getPreparedStatementWhereString(), filters[1]));
	}
}
