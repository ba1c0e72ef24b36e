/*
 * Supplies the rows and columns of a Swing table of notes, where every cell is a
 * SortableColumnClass holding the row's note and that column's type. The wrapper's toString gives
 * the shown text and its compareTo gives the order when the table's row sorter sorts a column.
 * Columns follow ColumnType declaration order, with USER and SITE left out on request, and rows
 * index straight into the note list. The TreeSet constructor copies and re-sorts its notes first,
 * while the list constructor keeps the caller's list and order as given.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.Site;
import industries.doublehelix.furrynotemanager.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel for representing Notes, which then again could be
 * received from different people / objects. Basically a decorator
 */
public class NoteTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 688397758475300184L;

	/**
	 * Declaration order is the left-to-right column order, because init walks values() in
	 * sequence; toString supplies the header text.
	 */
	public static enum ColumnType {
		USER("User"),
		SITE("Site"),
		FROM("From"),
		TO("To"),
		TITLE("Title"),
		TEXT("Message"),
		DATE("Date"),
		NOTEID("Note ID");
		private String title;
		ColumnType(String title) {
			this.title = title;
		}
		public String toString() {
			return this.title;
		}
	}
	
	/**
	 * getColumnClass reports this type for every column, so a row sorter orders cells through
	 * compareTo because it is Comparable, and the default renderer shows toString.
	 */
	class SortableColumnClass implements Comparable<SortableColumnClass> {
		private Note note;
		private ColumnType column;
		public SortableColumnClass(Note note, ColumnType colType) {
			this.note = note;
			this.column = colType;
		}
		public String toString() {
			// FROM and TO fall back to the owning user's name when the note has no sender or
			// receiver, so a missing party shows as the account holder.
			switch (column) {
				case USER:
					return note.getUser().getName();
				case SITE:
					return note.getUser().getSite().getName();
				case FROM:
					return note.getSender() == null ? note.getUser().getName() : note.getSender();
				case TO:
					return note.getReceiver() == null ? note.getUser().getName() : note.getReceiver();
				case TITLE:
					return note.getTitle();
				case TEXT:
					return note.getRawText();
				case DATE:
					return formatter.format(note.getDate().getTime());
				case NOTEID:
				default:
					return Integer.toString(note.getOriginalNoteId());
			}
		}
		@Override
		public int compareTo(SortableColumnClass o) {
			// Cells are only comparable within one column; a sorter compares cells of a single
			// column, so mixed types are refused.
			if (this.column != o.column) {
				throw new IllegalArgumentException("Trying to compare different colums, " + this.column + " and " + o.column);
			}
			Note oNote = o.note;
			User myUser = this.note.getUser();
			User oUser = oNote.getUser();
			// Sites are fetched before the switch because SITE compares them and FROM and TO use
			// their ids to break ties.
			Site mySite = myUser == null ? null : myUser.getSite();
			Site oSite = oUser == null ? null : oUser.getSite();
			switch(column) {
			case USER: {
					// Names compare case-sensitively; equal names fall back to user id so users
					// sharing a name still get a fixed order.
					int retVal = this.note.getUser().getName().compareTo(oNote.getUser().getName());
					if (retVal != 0) {
						return retVal;
					}
					return Integer.compare(this.note.getUser().getUserId(), oNote.getUser().getUserId());
				}
			case SITE: { 
					int retVal = mySite.getName().compareTo(oSite.getName());
					if (retVal != 0) {
						return retVal;
					} 
					return Integer.compare(mySite.getSiteId(), oSite.getSiteId());
				}
			case FROM: {
					String from = this.note.getSender();
					if (from == null) {
						from = this.note.getUser().getName();
					}
					String oFrom = oNote.getSender();
					if (oFrom == null) {
						oFrom = oNote.getUser().getName();
					}
					// Senders compare ignoring case; when they match, for example two notes from
					// the same sender, the owner's site id decides.
					int retVal = from.compareToIgnoreCase(oFrom);
					if (retVal != 0) {
						return retVal;
					} 
					return Integer.compare(mySite.getSiteId(), oSite.getSiteId());
				}
			case TO:
				{
				String to = this.note.getReceiver();
				if (to == null) {
					to = this.note.getUser().getName();
				}
				String oTo = oNote.getReceiver();
				if (oTo == null) {
					oTo = oNote.getUser().getName();
				}
				int retVal = to.compareToIgnoreCase(oTo);
				if (retVal != 0) {
					return retVal;
				} 
				return Integer.compare(mySite.getSiteId(), oSite.getSiteId());
				}
			case TITLE:
				// A null title sorts after any title: this null and the other set returns 1, so
				// ascending order puts it later.
				if (this.note.getTitle() == null && oNote.getTitle() == null) {
					return 0;
				} else if (this.note.getTitle() == null && oNote.getTitle() != null) {
					return 1;
				} else if (this.note.getTitle() != null && oNote.getTitle() == null) {
					return -1;
				} else {
					return this.note.getTitle().compareToIgnoreCase(oNote.getTitle());
				}
			case TEXT:
				// Message text follows the same null-last rule as titles.
				if (this.note.getRawText() == null && oNote.getRawText() == null) {
					return 0;
				} else if (this.note.getRawText() == null && oNote.getRawText() != null) {
					return 1;
				} else if (this.note.getRawText() != null && oNote.getRawText() == null) {
					return -1;
				} else {
					return this.note.getRawText().compareToIgnoreCase(oNote.getRawText());
				}
			case DATE:
				// Dates follow the same null-last rule, with set dates in chronological order.
				if (this.note.getDate() == null && oNote.getDate() == null) {
					return 0;
				} else if (this.note.getDate() == null && oNote.getDate() != null) {
					return 1;
				} else if (this.note.getDate() != null && oNote.getDate() == null) {
					return -1;
				} else {
					return this.note.getDate().compareTo(oNote.getDate());
				}
			case NOTEID:
			default:
				return Integer.compare(this.note.getOriginalNoteId(), oNote.getOriginalNoteId());
			}
		}
	}
	
	private ArrayList<ColumnType> columns = new ArrayList<ColumnType>();
	
	/**
	 * One formatter shared by every instance; DATE cells use FULL style in the default locale.
	 */
	private static DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL);

	/**
	 * Rows map one to one onto this list; with the list constructor it is the caller's own list.
	 */
	private ArrayList<Note> list;

	/**
	 * Sorting: notes on different sites order by site name, then notes of different users by user
	 * name, then newest first because the id comparison is negated, e.g. ids 7 and 3 give compare
	 * 1, times -1 is -1, so 7 comes first.
	 */
	public NoteTableModel(TreeSet<Note> notes, boolean displayUserColumn, boolean displaySiteColumn) {
		ArrayList<Note> list = new ArrayList<>(notes);
		Collections.sort(list, new Comparator<Note>() {
			@Override
			public int compare(Note o1, Note o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null || o2 == null) {
					return o1 == null ? -1 : 1;
				}
				User u1 = o1.getUser();
				User u2 = o2.getUser();
				Site s1 = u1.getSite();
				Site s2 = u2.getSite();
				if (s1.getSiteId() != s2.getSiteId()) {
					return s1.getName().compareTo(s2.getName());
				}
				if (u1.getUserId() != u2.getUserId()) {
					return u1.getName().compareTo(u2.getName());
				}
				return Integer.compare(o1.getNoteId(), o2.getNoteId()) * -1;
			}
		});
		this.init(list, displayUserColumn, displaySiteColumn);
	}
	
	public NoteTableModel(ArrayList<Note> notes, boolean displayUserColumn, boolean displaySiteColumn) {
		this.init(notes, displayUserColumn, displaySiteColumn);
	}
	
	/**
	 * columns is only appended to, so init must run once per instance, from a constructor.
	 */
	private void init(ArrayList<Note> notes, boolean displayUserColumn, boolean displaySiteColumn) {
		this.list = notes;
		for (ColumnType type : ColumnType.values()) {
			if ((type == ColumnType.USER && !displayUserColumn)
					|| (type == ColumnType.SITE && !displaySiteColumn)) {
				continue;
			}
			this.columns.add(type);
		}
	}
	
	@Override
	public int getRowCount() {
		return this.list.size();
	}

	@Override
	public int getColumnCount() {
		return this.columns.size();
	}

	@Override
	public String getColumnName(int column) {
		if (column < 0 || column >= this.getColumnCount()) {
			throw new IllegalArgumentException("No such column: " + column);
		}
		return this.columns.get(column).toString();
	}
	
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return SortableColumnClass.class;
    }

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex < 0 || columnIndex >= this.getColumnCount()) {
			throw new IllegalArgumentException("No such column: " + columnIndex);
		}
		if (rowIndex < 0 || rowIndex >= this.getRowCount()) {
			throw new IllegalArgumentException("No such row: " + rowIndex);
		}
		ColumnType colType = this.columns.get(columnIndex);
		Note note = this.list.get(rowIndex);
		return new SortableColumnClass(note, colType);
	}
	
	/**
	 * Out-of-range rows, including -1, return null instead of throwing as getValueAt does.
	 */
	public Note getNoteAtRow(int rowId) {
		if (rowId < 0 || rowId >= this.list.size()) {
			return null;
		}
		return this.list.get(rowId);
	}

	/**
	 * No range check: a bad index throws from ArrayList.
	 */
	public ColumnType getColumnType(int columnId) {
		return this.columns.get(columnId);
	}
}
