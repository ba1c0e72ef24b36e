/*
 * Builds a vertical panel for one user: a bold 20-point name label, an italic 13-point site label,
 * then a single-selection list of that user's folders. The folders come from the user's TreeSet
 * with an extra All Folders entry added. The list and the user are kept in fields so that callers
 * can reach them through the getters.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.User;

import java.awt.Component;
import java.awt.Font;
import java.sql.SQLException;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class UserPanel extends JPanel {
	private static final long serialVersionUID = -2742542137781172306L;
	JList<Folder> list;
	User user;

	public UserPanel(User user) throws SQLException {
		this.user = user;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JLabel lblUser = new JLabel(user.getName());
		Font f = lblUser.getFont();
		// deriveFont keeps the label's default font family and changes only the style and size.
		lblUser.setFont(f.deriveFont(Font.BOLD, 20f));
		lblUser.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel lblSite = new JLabel(user.getSite().getName());
		f = lblSite.getFont();
		lblSite.setFont(f.deriveFont(Font.ITALIC, 13f));
		lblSite.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Folders list for current user
		TreeSet<Folder> allFolders = user.getFolders();
		// add dummy folder for "all notes"
		allFolders.add(new Folder("All Folders", false));

		// The set is copied into an array because JList is built from one here; the dummy folder's
		// place in the list follows the TreeSet's ordering, not the order of insertion.
		Folder[] folders = new Folder[allFolders.size()];
		allFolders.toArray(folders);
		list = new JList<Folder>(folders);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL);
		list.setAlignmentX(Component.LEFT_ALIGNMENT);

		add(lblUser);
		add(Box.createVerticalStrut(3));
		add(lblSite);
		add(Box.createVerticalStrut(10));
		add(list);

		setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * @return the list
	 */
	public JList<Folder> getList() {
		return list;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}
}
