package industries.doublehelix.furrynotemanager.siteImporters;

import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TreeSet;

/**
 * A site importer: logs in, lists notes since a date, then fills in their full content.
 */
public interface Importable {

	/**
	 *
	 * @param user
	 * @return Whether the login was successful
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public boolean login(User user) throws MalformedURLException, IOException;

	/**
	 *
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public void logout() throws MalformedURLException, IOException;

	/**
	 *
	 * @return The username of the currently logged in user
	 */
	public String getLoggedInUser();
	/**
	 *
	 * @param calendar
	 * @param user
	 * @param importer
	 * @return the notes containing only the basic list data
	 * @throws MalformedURLException
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract TreeSet<Note> getAllBareboneNotesSince(Calendar calendar, User user, SiteImporter importer)
			throws MalformedURLException, SQLException, IOException;

	/**
	 *
	 * @param notes
	 * @param user
	 * @param importer
	 * @return the notes with every data field filled in of each note
	 * @throws IOException
	 */
	public abstract TreeSet<Note> getNotes(TreeSet<Note> notes, User user, SiteImporter importer) throws IOException;

	/**
	 * Returns true when the given HTML is the site's page asking for a login, which callers can
	 * use to log in again.
	 */
	public boolean isAccessViolationErrorPage(String page);

	/**
	 * Cancels the importer
	 */
	public void cancel();

}
