/*
 * Runs User persistence against a fresh database made once for the class: a second save of the
 * same site and name, even with surrounding spaces, updates the stored row and its password
 * instead of adding one, and removing a user deletes only that user's notes.
 */
package industries.doublehelix.furrynotemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserTest {

	@BeforeClass
	public static void initDatabase() throws Exception {
		TestDatabase.init();
	}

	@Test
	public void secondSaveWithNewPasswordUpdatesTheRow() throws Exception {
		User user = new User(DBTools.SITE_ID_FURAFFINITY, "foxtrot", "first");
		assertTrue(user.saveToDb());
		int userId = user.getUserId();

		User again = new User(DBTools.SITE_ID_FURAFFINITY, " foxtrot ", "second");
		assertTrue(again.saveToDb());

		assertEquals(userId, again.getUserId());
		assertEquals(1, User.getUsersByExtendedStatement("NAME='foxtrot'").size());
		assertEquals("second", User.getUser(userId).getPassword());
	}

	@Test
	public void removingAUserRemovesItsNotes() throws Exception {
		User user = new User(DBTools.SITE_ID_FURAFFINITY, "wolfram", "secret");
		user.saveToDb();
		User other = new User(DBTools.SITE_ID_FURAFFINITY, "lynx", "secret");
		other.saveToDb();
		// Both users get a note with the same id 7, so the removal has to go by user, not by note
		// id.
		for (User owner : new User[] {user, other}) {
			new Note(7, owner, "otter", owner.getName(), "Hi", TestDatabase.date(2015, 1, 1, 0, 0), "text", "text", 0,
					Folder.getFolder(DBTools.FOLDER_ID_INBOX), true).saveToDb();
		}

		user.removeFromDB();

		assertTrue(Note.getNotesByExtendedStatement("USERID=" + user.getUserId()).isEmpty());
		assertEquals(1, other.getNotes().size());
	}
}
