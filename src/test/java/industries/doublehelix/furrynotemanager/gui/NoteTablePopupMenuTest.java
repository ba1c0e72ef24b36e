/*
 * Builds a real table of two stored notes with a row sorter, right-clicks its first view row and
 * clicks the popup's first item, then checks which note the action asked the model for. The model
 * subclass records that note in actedOn and returns null.
 */
package industries.doublehelix.furrynotemanager.gui;

import static org.junit.Assert.assertEquals;

import industries.doublehelix.furrynotemanager.DBTools;
import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.TestDatabase;
import industries.doublehelix.furrynotemanager.User;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NoteTablePopupMenuTest {

	/**
	 * Written on the event thread inside invokeAndWait and read after that call returns.
	 */
	private Note actedOn = null;

	@Test
	public void menuActsOnTheClickedNoteOfASortedTable() throws Exception {
		TestDatabase.init();
		User user = new User(DBTools.SITE_ID_FURAFFINITY, "fox", "secret");
		user.saveToDb();
		for (int id = 1; id <= 2; id++) {
			new Note(id, user, "otter", "fox", id == 1 ? "A first" : "B second", TestDatabase.date(2015, 1, id, 0, 0), "text", "text", 0,
					Folder.getFolder(DBTools.FOLDER_ID_INBOX), false).saveToDb();
		}
		TreeSet<Note> notes = user.getNotes();

		SwingUtilities.invokeAndWait(() -> {
			// The model lists the newest note id first; the menu's browser call is left out by
			// handing it no note.
			NoteTableModel model = new NoteTableModel(notes, false, false) {
				private static final long serialVersionUID = 1L;
				@Override
				public Note getNoteAtRow(int rowId) {
					actedOn = super.getNoteAtRow(rowId);
					return null;
				}
			};
			JTable table = new JTable(model);
			table.setAutoCreateRowSorter(true);
			NoteTablePopupMenu menu = new NoteTablePopupMenu(table);
			JFrame frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(600, 200);
			frame.setVisible(true);

			// Sorting by title ascending puts A first at view row 0, which is not model row 0, so
			// the check passes only if the menu maps the view row to the model row.
			table.getRowSorter().toggleSortOrder(table.getColumn("Title").getModelIndex());
			// A right click on a platform whose popup trigger is the release.
			Point cell = table.getCellRect(0, 0, true).getLocation();
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x, cell.y, 1, false, MouseEvent.BUTTON3));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x, cell.y, 1, true, MouseEvent.BUTTON3));
			((JMenuItem) menu.getComponent(0)).doClick();
			frame.dispose();
		});

		assertEquals("A first", actedOn.getTitle());
	}
}
