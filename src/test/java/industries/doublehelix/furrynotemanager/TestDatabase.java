package industries.doublehelix.furrynotemanager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

/**
 * Points the home folder and the database of this test JVM at a new temporary folder, as
 * FurryNoteManager does before DBTools is first used.
 */
public class TestDatabase {

	public static Path init() throws IOException {
		Path home = Files.createTempDirectory("furrynotemanager-test");
		// This affects only code that reads user.home after this call, so it must run before
		// DBTools is first used.
		System.setProperty("user.home", home.toString());
		DBTools.setDatabasePath(home.resolve(".FurryNoteManager").toString());
		return home;
	}

	public static Calendar date(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so two equal dates compare equal with
		// assertEquals.
		cal.clear();
		// Calendar months start at 0, so month 3 is set as 2, March.
		cal.set(year, month - 1, day, hour, minute);
		return cal;
	}
}
