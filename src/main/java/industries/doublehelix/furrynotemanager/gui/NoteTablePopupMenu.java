package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Note;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Right-click menu for a note table. It registers itself as the table's mouse listener, so
 * creating one is enough to attach it.
 */
public class NoteTablePopupMenu extends JPopupMenu implements MouseListener, ActionListener {

	private JMenuItem faItem = new JMenuItem("Open on Furaffinity in Browser");
	private final JTable table;
	private int lastClickRow = -1;
	
	public NoteTablePopupMenu(JTable table) {
		this.table = table;
		this.table.addMouseListener(this);
		faItem.addActionListener(this);
		this.add(faItem);
	}

	public void showOnTable(Point where) {
		if (where == null) {
			return;
		}
		int row = this.table.rowAtPoint(where);
		// rowAtPoint gives -1 when the click is below the last row. The menu still opens, but the
		// action then finds no note and does nothing. A clicked view row is kept as its model row,
		// since the table may be sorted.
		this.lastClickRow = row < 0 ? row : this.table.convertRowIndexToModel(row);
		super.show(this.table, where.x, where.y);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		TableModel model = this.table.getModel();
		// The action only works when the table's model is a NoteTableModel. Any other model leaves
		// the menu item inert.
		if (!(model instanceof NoteTableModel)) {
			return;
		}
		NoteTableModel ntm = (NoteTableModel) model;
		Note note = ntm.getNoteAtRow(this.lastClickRow);
		if (note == null) {
			return;
		}
		if (e.getSource().equals(faItem)) {
			try {
				Desktop.getDesktop().browse(new URI("https://www.furaffinity.net/viewmessage/" + note.getOriginalNoteId() + "/"));
			} catch (IOException | URISyntaxException e1) {
				JOptionPane.showMessageDialog(null, "Could not open browser", "uwu", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Press and release are both checked, since platforms differ in which one is the popup
		// trigger.
		if (!e.isPopupTrigger()) {
			return;
		}
		if (!e.getSource().equals(this.table)) {
			return;
		}
		this.showOnTable(e.getPoint());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		mousePressed(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

}
