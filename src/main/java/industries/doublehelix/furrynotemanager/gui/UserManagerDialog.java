/*
 * Runs a modal dialog for adding, removing and re-passwording stored site accounts, listed by name
 * and site. A new user or new password is saved only after a logout and fresh login on that user's
 * site succeeds; removing a user also deletes its stored notes and any non-system folders left
 * empty of notes. The users present at opening are kept so closing can compare them with the
 * database: newly added users are offered an immediate sync, and the callback runs when the sync
 * is declined or when users were removed. With no users left, closing instead offers to exit the
 * program.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.siteImporters.Importable;
import industries.doublehelix.furrynotemanager.siteImporters.SiteImporter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import info.clearthought.layout.TableLayout;

public class UserManagerDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 8961342445670320688L;

	JButton addUser = new JButton("Add user");
	JButton removeUser = new JButton("Remove User");
	JButton editUser = new JButton("Edit Password");
	JButton close = new JButton("Close");
	JTable userList = null;

	/**
	 * Snapshot taken at opening; only determineClosingMethod reads it, to find users added since.
	 */
	TreeSet<User> usersBefore = new TreeSet<User>();
	
	/**
	 * Run on close after changes, or handed to the sync importer instead.
	 */
	Runnable callback = null;
	
	/**
	 * Set after a successful removal so closing runs the callback even when no user was added.
	 */
	boolean usersRemoved = false;
	
	public UserManagerDialog(Component parent, Runnable callback) throws SQLException {
		this.callback = callback;
		this.setSize(new Dimension(400, 200));
		this.setTitle("Manage Users");
		this.setLocationRelativeTo(parent);
		this.setModal(true);
		this.setResizable(false);
		// The frame's close button goes through determineClosingMethod like the Close button, so
		// the empty-list exit prompt cannot be bypassed.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				UserManagerDialog.this.determineClosingMethod();
			}
		});

		this.usersBefore = User.getAllUsers();

		// Remove and edit read the selected row, so with no users they stay off.
		if (usersBefore.size() == 0) {
			this.removeUser.setEnabled(false);
			this.editUser.setEnabled(false);
		}
		
		userList = new JTable(new UserModel(new ArrayList<User>(usersBefore)));
		userList.setFillsViewportHeight(true);
		userList.setAutoCreateRowSorter(true);
		// keeps a row selected at all times
		userList.setSelectionModel(new DefaultListSelectionModel() {
			private static final long serialVersionUID = 6792155557098114088L;
			@Override
			public void clearSelection() {

			}
			@Override
			public void removeSelectionInterval(int index0, int index1) {

			}
		});
		// Seeds the selection that the overridden model then never clears, so getSelectedRow is a
		// valid row whenever users exist.
		if (this.usersBefore.size() > 0) {
			userList.setRowSelectionInterval(0, 0);
		}
		userList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		double cellHeightGap = 10;
		double buttonWidth = TableLayout.PREFERRED;
		double spaceWidth = 10;
		double buttonHeight = TableLayout.PREFERRED;
		// Columns: list fills, 10px gap, button column. Rows: three buttons split by 10px gaps, a
		// filler, a gap, then Close at the bottom; the list spans rows 0 to 7.
		double[][] sizeSettings = {
				{TableLayout.FILL, spaceWidth, buttonWidth},
				{buttonHeight, cellHeightGap, buttonHeight, cellHeightGap, buttonHeight, TableLayout.FILL, spaceWidth, buttonHeight}
		};

		mainPanel.setLayout(new TableLayout(sizeSettings));
		mainPanel.add(new JScrollPane(userList), "0, 0, 0, 7");

		addUser.addActionListener(this);
		mainPanel.add(addUser, "2, 0");

		removeUser.addActionListener(this);
		mainPanel.add(removeUser, "2, 2");

		editUser.addActionListener(this);
		mainPanel.add(editUser, "2, 4");

		close.addActionListener(this);
		mainPanel.add(close, "2, 7");

		this.add(mainPanel);
		// The dialog is modal, so this blocks the constructor's caller until dispose in
		// determineClosingMethod.
		this.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == addUser) {
			this.addUser();
		} else if (e.getSource() == removeUser) {
			this.removeUser();
		} else if (e.getSource() == editUser) {
			this.editUserPassword();
		} else if (e.getSource() == close) {
			this.determineClosingMethod();
		}

	}

	private void addUser() {
		try {
			AddUserDialog aud = new AddUserDialog(this);
			User user = aud.getUser();
			if (user == null) {
				return;
			}
			// A user with the same site and name already in the database is refused before any
			// login.
			if (user.equals(User.getUser(user.getSite(), user.getName()))) {
				JOptionPane.showMessageDialog(this, "This user is already saved", "Not Adding", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Importable importable = SiteImporter.getImportableForSite(user.getSite());
			// Any existing session is logged out before logging in as the new user; only a
			// successful login saves it.
			importable.logout();
			boolean loginWorked = importable.login(user);
			if (loginWorked) {
				user.saveToDb();
				TreeSet<User> users = User.getAllUsers();
				// A new model replaces the old one, which resets the selection, hence row 0 is
				// reselected below.
				userList.setModel(new UserModel(new ArrayList<User>(users)));
			} else {
				JOptionPane.showMessageDialog(this, "Could not login with the given user", "Login on " + user.getSite().getName() + " failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (SQLException | IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Problem when trying to add user: " + e1.toString(), "Oh god I'm so sorry", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			// Restores the cursor on every exit, including the early returns.
			this.setCursor(Cursor.getDefaultCursor());
		}
		if (userList.getRowCount() == 0) {
			this.removeUser.setEnabled(false);
			this.editUser.setEnabled(false);
		} else {
			this.removeUser.setEnabled(true);
			this.editUser.setEnabled(true);
			userList.setRowSelectionInterval(0, 0);
		}
	}

	private void removeUser() {
		// The auto row sorter may reorder rows, so the view index is mapped to the model before
		// lookup.
		int row = userList.convertRowIndexToModel(userList.getSelectedRow());
		User selectedUser = ((UserModel)userList.getModel()).getUserAt(row);
		TreeSet<Note> notes;
		try {
			notes = selectedUser.getNotes();
		} catch (SQLException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not get notes by user, " + e1.toString(), "SQL Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only users with stored notes need confirming; a user with zero notes is removed at once.
		if (notes.size() > 0) {
			int response = JOptionPane.showConfirmDialog(this, "<html><body>" + selectedUser.getName() + " has " + notes.size()
					+ " Messages, are you sure you want to delete them all?<br>"
					+ "(Only from the app, they'll stay on the website)"
					+ "</body></html>", "Confirm Deletion", JOptionPane.YES_NO_OPTION);
			if (response != JOptionPane.YES_OPTION) {
				return;
			}
		}
		Importable importable = SiteImporter.getImportableForSite(selectedUser.getSite());
		try {
			// A failed logout is only printed; removal goes on.
			importable.logout();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Notes go first, then folders that no longer hold any note and are not system
			// folders, and the user last.
			for (Note note : notes) {
				note.removeFromDB();
			}
			TreeSet<Folder> folders = Folder.getFoldersByExtendedStatement("FOLDERID NOT IN (SELECT DISTINCT FOLDERID FROM NOTES) AND SYSTEMFOLDER != TRUE");
			for (Folder folder : folders) {
				folder.removeFromDB();
			}
			selectedUser.removeFromDB();
			this.usersRemoved = true;
			TreeSet<User> users = User.getAllUsers();
			userList.setModel(new UserModel(new ArrayList<User>(users)));
		} catch (SQLException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not delete user, " + e1.toString(), "SQL Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (userList.getRowCount() == 0) {
			this.removeUser.setEnabled(false);
			this.editUser.setEnabled(false);
		} else {
			this.removeUser.setEnabled(true);
			this.editUser.setEnabled(true);
			userList.setRowSelectionInterval(0, 0);
		}
	}
	
	private void editUserPassword() {
		JPasswordField pf = new JPasswordField();
	      int okCxl = JOptionPane.showConfirmDialog(this, pf, "New Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	      if (okCxl != JOptionPane.OK_OPTION) {
	    	  return;
	      }
	      // The password is set on the selected user object before the login test; the database is
	      // written only when login succeeds.
	      String password = new String(pf.getPassword());
			int row = userList.convertRowIndexToModel(userList.getSelectedRow());
			User selectedUser = ((UserModel)userList.getModel()).getUserAt(row);
			selectedUser.setPassword(password);
	      try {
	    	  this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Importable importable = SiteImporter.getImportableForSite(selectedUser.getSite());
			importable.logout();
			boolean loginWorked = importable.login(selectedUser);
			if (loginWorked) {
				selectedUser.saveToDb();
			} else {
				JOptionPane.showMessageDialog(this, "Could not login with the new password, not saved", "Login on " + selectedUser.getSite().getName() + " failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
	      } catch (SQLException | IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not change password for user " + selectedUser.getName() + ", " + e1.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Closing with an empty list asks to exit instead. Otherwise users now stored are matched
	 * against the opening snapshot by site and name, since they are freshly loaded objects, to
	 * find additions. Additions trigger the sync offer; removals alone just run the callback.
	 */
	private void determineClosingMethod() {
		if (userList.getRowCount() == 0) {
			int option = JOptionPane.showConfirmDialog(this, "You have no user set. Closing this dialog causes this program to exit. Are you sure?", "Well are you, punk?", JOptionPane.YES_NO_OPTION);
			if (option == JOptionPane.YES_OPTION) {
				System.exit(0);
			}
			// Declining the exit keeps the dialog open, since dispose is never reached.
			return;
		}
		try {
			TreeSet<User> allUsers = User.getAllUsers();
			TreeSet<User> addedUsers = new TreeSet<User>();
			for (User newUser : allUsers) {
				boolean isNew = true;
				for (User oldUser : this.usersBefore) {
					if (oldUser.getSite().equals(newUser.getSite()) && oldUser.getName().equals(newUser.getName())) {
						isNew = false;
						break;
					}
				}
				if (isNew) {
					addedUsers.add(newUser);
				}
			}
			if (addedUsers.size() > 0) {
				int option = JOptionPane.showConfirmDialog(this, "You added new Users. Download of the notes might take a while. Download now? (can be done later through update or sync button)", "Download notes?", JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION) {
					// Declining runs the callback now; accepting hands it to the importer instead.
					this.callback.run();
				} else {
					ImprovedProgressMonitor progressMonitor = new ImprovedProgressMonitor(this, "Synchronizing..", "Synchronizing", 0, 100);
					SiteImporter importer = new SiteImporter(SiteImporter.ActionType.SYNCHRONIZE, addedUsers, progressMonitor, this.callback);
					importer.addPropertyChangeListener(new PropertyChangeListener() {
					
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							// Only the progress property is forwarded, as the int the monitor
							// takes.
							if ("progress".equals(evt.getPropertyName()) ) {
								int progress = (Integer) evt.getNewValue();
								progressMonitor.setProgress(progress);
							}
						}
					});
					importer.execute();
				}
			} else {
				if (this.usersRemoved) {
					this.callback.run();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not determine if users were changed, consider doing a full sync", "Error", JOptionPane.WARNING_MESSAGE);
		}
		
		// Reached after a database error too, so the warning is shown and the dialog still closes.
		this.dispose();
	}

	/**
	 * Wraps a fixed list of users; each change replaces the whole model through setModel.
	 */
	class UserModel extends AbstractTableModel {

		private static final long serialVersionUID = -5693432774978958382L;

		private List<User> users = null;

		public UserModel(List<User> users)
		{
			this.users = users;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			User user = users.get(rowIndex);
			// Column 0 is the user name, and any other index gives the site name.
			if (columnIndex == 0) {
				return user.getName();
			} else {
				return user.getSite().getName();
			}
		}

		public User getUserAt(int rowIndex) {
			return users.get(rowIndex);
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			switch (column)
			{
			case 0: return "User";
			case 1: return "Site";
			}
			// Other indexes fall back to AbstractTableModel's default letter names.
			return super.getColumnName(column);
		}

		@Override
		public int getRowCount() {
			return users.size();
		}
	}

}
