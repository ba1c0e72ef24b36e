/*
 * Checks saving, listing, loading, updating and deleting named filters through Filters against a
 * fresh database made once for the class; each test uses its own names, since rows stay between
 * tests. Stored filters are compared with newly built ones through equals, and a direct COUNT on
 * the FILTER table shows what was written.
 */
package industries.doublehelix.furrynotemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter.ContainerType;
import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter.StringFilterMode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class FiltersTest {

	@BeforeClass
	public static void initDatabase() throws Exception {
		TestDatabase.init();
	}

	private static MasterFilter senderIs(String sender) {
		MasterFilter filter = new MasterFilter(ContainerType.ANY);
		filter.addFilter(new StringFilter(StringFilterMode.IS, "Sender", null));
		((StringFilter) filter.getSubFilters().get(0)).setString(sender);
		return filter;
	}

	private static int rows(String name) throws Exception {
		try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement("SELECT COUNT(*) FROM FILTER WHERE NAME=?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@Test
	public void saveListLoadUpdateDelete() throws Exception {
		// The name is saved trimmed: it is read back as From alice, without the outer spaces.
		assertTrue(Filters.saveFilter(" From alice ", senderIs("alice")));
		assertEquals(senderIs("alice"), Filters.getSavedFilters().get("From alice"));
		assertEquals(senderIs("alice"), Filters.getSavedFilter("From alice"));

		assertTrue(Filters.updateFilter("From alice", senderIs("bob")));
		assertEquals(senderIs("bob"), Filters.getSavedFilter("From alice"));

		Filters.deleteFilter("From alice");
		assertFalse(Filters.getSavedFilters().containsKey("From alice"));
		assertNull(Filters.getSavedFilter("From alice"));
	}

	@Test
	public void refusesBlankNamePlaceholderAndEmptyFilter() throws Exception {
		assertFalse(Filters.saveFilter("  ", senderIs("alice")));
		assertFalse(Filters.saveFilter("(No Filter)", senderIs("alice")));
		assertFalse(Filters.saveFilter("empty", new MasterFilter(ContainerType.ANY)));
		assertFalse(Filters.updateFilter(null, senderIs("alice")));
		// The placeholder is refused here in upper case too, so this name check ignores case.
		assertFalse(Filters.updateFilter("(NO FILTER)", senderIs("alice")));
		assertFalse(Filters.updateFilter("empty", null));
		// None of the refused calls reached the table.
		assertEquals(0, rows("  ") + rows("(No Filter)") + rows("empty"));
	}

	@Test
	public void unreadableRowsAreDeletedWhenRead() throws Exception {
		try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
			// Rows written straight through SQL, bypassing saveFilter.
			s.execute("INSERT INTO FILTER (NAME, SERIALIZEDFILTER) VALUES ('broken list', CAST(X'00ff' AS BLOB)), ('broken one', CAST(X'00ff' AS BLOB))");
		}
		// Listing skips such a row and deletes it, as the count of zero shows; loading one by name
		// returns null and deletes it the same way.
		assertFalse(Filters.getSavedFilters().containsKey("broken list"));
		assertEquals(0, rows("broken list"));

		assertNull(Filters.getSavedFilter("broken one"));
		assertEquals(0, rows("broken one"));
	}
}
