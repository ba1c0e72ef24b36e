/*
 * Main window that browses stored notes by user and folder, narrowed by a quick-search text and an
 * optional saved filter. The toolbar drives user management, site imports, the quick search and
 * saved-filter handling through actionPerformed. The left pane holds one folder list per user.
 * Picking a folder sets currentUser and currentFolder, and rebuildNotesTable then queries notes
 * with the filter built from the quick search and currentFilter. Picking a table row renders that
 * note as HTML in the right pane. Every listener routes to this frame, so state shared across
 * handlers lives in its fields.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;
import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.furrynotemanager.Filters;
import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.siteImporters.SiteImporter;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A single actionPerformed and a single valueChanged serve every control, telling them apart by
 * comparing the event source against the fields.
 */
public class MainFrame extends JFrame implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = -8159189726481395337L;
	
	JButton manageUsers = new JButton("Manage Users");
	JButton update = new JButton("Update");
	JButton sync = new JButton("Synchronize");
	JLabel lblQuicksearch = new JLabel("Quicksearch:");
	JTextField txtQuickSearch = new JTextField();
	JComboBox<String> filterDropDown = new JComboBox<>();
	JButton addFilter = new JButton("Add");
	JButton editFilter = new JButton("Edit");
	JButton removeFilter = new JButton("Remove");
	JScrollPane userListScroll = new JScrollPane();
	JScrollPane notesScroll = new JScrollPane();
	JScrollPane noteContentScroll = new JScrollPane();
	/**
	 * Null means notes from every user; valueChanged sets it to null when the chosen user has a
	 * negative id.
	 */
	private User currentUser = null;
	/**
	 * Null means notes from every folder; a folder with a negative id is mapped to null in
	 * valueChanged.
	 */
	private Folder currentFolder = null;
	/**
	 * The saved filter chosen in the dropdown, or null while the placeholder entry is selected.
	 */
	private MasterFilter currentFilter = null;
	/**
	 * Stays null until the first folder is picked, so filter and quick-search changes before then
	 * don't build a table.
	 */
	private JTable notesTable = null;
	/**
	 * Tells valueChanged which user owns the folder list that fired; rebuildUserList refills it on
	 * every rebuild.
	 */
	HashMap<JList<Folder>, User> listToUserMap = new HashMap<>();
	
	
	/**
	 * Builds the toolbar and the two nested split panes, then fills the filter dropdown and user
	 * lists before the frame is shown.
	 */
	public MainFrame()
	{
		setTitle("Furry Note Manager by Sample Studio - 1.0");
		setSize(900, 768);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Lay out controls
		JToolBar toolbar = new JToolBar("Main toolbar");
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		manageUsers.addActionListener(this);
		update.addActionListener(this);
		sync.addActionListener(this);
		
		
		toolbar.add(manageUsers);
		toolbar.add(update);
		toolbar.add(sync);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(lblQuicksearch);
		toolbar.add(Box.createHorizontalStrut(5));
		txtQuickSearch.setToolTipText("Enter to search");
		txtQuickSearch.addFocusListener(new FocusListener()
		{
			@Override public void focusLost(FocusEvent event) {}
			@Override public void focusGained(FocusEvent event)
			{
				txtQuickSearch.selectAll();
			}
		});
		txtQuickSearch.addActionListener(this);
		toolbar.add(txtQuickSearch);
		
		toolbar.add(Box.createHorizontalStrut(10));
		
		// Fills the dropdown and attaches this frame as its listener, so the Add, Edit and Remove
		// wiring below only handles the buttons.
		rebuildFilterList(null);
		
		addFilter.addActionListener(this);
		editFilter.setEnabled(false);
		editFilter.addActionListener(this);
		removeFilter.setEnabled(false);
		removeFilter.addActionListener(this);
		toolbar.add(filterDropDown);
		toolbar.add(addFilter);
		toolbar.add(editFilter);
		toolbar.add(removeFilter);
		
		add(toolbar, BorderLayout.PAGE_START);
		
		rebuildUserList();
		
		JSplitPane noteMainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, notesScroll, noteContentScroll);
		noteMainPanel.setOneTouchExpandable(true);
		noteMainPanel.setDividerLocation(400);
		
		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userListScroll, noteMainPanel);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setOneTouchExpandable(true);
		mainPanel.setDividerLocation(150);
		add(mainPanel, BorderLayout.CENTER);
		
		
		
		setVisible(true);
		
		// An empty map means no user panel was built, so the user dialog is opened at once.
		if(listToUserMap.isEmpty())
			manageUsers();
	}
	
	
	/**
	 * Reloads saved filter names into the dropdown, with the placeholder always first, and
	 * optionally reselects a name so its filter gets applied.
	 */
	private void rebuildFilterList(String selectFilter)
	{
		Map<String, MasterFilter> filters = new TreeMap<String, MasterFilter>();
		try
		{
			filters = Filters.getSavedFilters();
		} catch (SQLException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not load the saved filters, " + e.toString(), ":(", JOptionPane.ERROR_MESSAGE);
		}
		
		// Detaching the listener keeps removeAllItems and addItem from firing dropdown events into
		// actionPerformed mid-rebuild. Re-adding it afterwards also avoids registering the frame
		// twice.
		filterDropDown.removeActionListener(this);
		filterDropDown.removeAllItems();
		filterDropDown.addItem(Filters.NO_FILTER_PLACEHOLDER);
		for(String item : filters.keySet())
		{
			filterDropDown.addItem(item);
		}
		filterDropDown.setMaximumSize(filterDropDown.getPreferredSize());
		filterDropDown.addActionListener(this);
		
		// The listener is attached again by now, so this selection goes through actionPerformed as
		// a dropdown event. That loads the filter into currentFilter and enables Edit and Remove.
		if(selectFilter != null)
			filterDropDown.setSelectedItem(selectFilter);
	}
	
	/**
	 * Dispatches on the event source. The dropdown, Edit and Remove share one branch, because each
	 * needs the selected filter name and the same placeholder check first.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == manageUsers)
		{
			manageUsers();
		}
		else if(e.getSource() == update || e.getSource() == sync)
		{
			// Update runs an UPDATE import; Synchronize runs SYNCHRONIZEWITHDELETE, but only after
			// the user confirms the dialog below.
			SiteImporter.ActionType actionType = (e.getSource() == update ? SiteImporter.ActionType.UPDATE : SiteImporter.ActionType.SYNCHRONIZEWITHDELETE);
			if(actionType == SiteImporter.ActionType.SYNCHRONIZEWITHDELETE)
			{
				int option = JOptionPane.showConfirmDialog(this, "This will take quite some time. Are you sure?", "Well are you, punk?", JOptionPane.YES_NO_OPTION);
				if(option != JOptionPane.YES_OPTION)
					return;
			}
			
			TreeSet<User> allUsers;
			try
			{
				allUsers = User.getAllUsers();
			} catch (SQLException ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not get all users, " + ex.toString(), ":(", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			ImprovedProgressMonitor progressMonitor = new ImprovedProgressMonitor(this, "Synchronizing..", "Synchronizing", 0, 100);
			
			// rebuildUserList is handed to the importer as a callback, so the left pane can be
			// refreshed from the import.
			SiteImporter importer = new SiteImporter(actionType, allUsers, progressMonitor, this::rebuildUserList);
			importer.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Only "progress" property events are forwarded, and their Integer value is
					// pushed into the monitor created with the range 0 to 100.
					if ("progress".equals(evt.getPropertyName()))
					{
						int progress = (Integer) evt.getNewValue();
						progressMonitor.setProgress(progress);						
					}
				}
			});
			importer.execute();
		}
		else if(e.getSource() == filterDropDown || e.getSource() == editFilter || e.getSource() == removeFilter)
		{
			String selectedFilterName = (String) filterDropDown.getSelectedItem();
			boolean placeHolderSelected = selectedFilterName.equals(Filters.NO_FILTER_PLACEHOLDER);
			
			// With the placeholder picked from the dropdown, the filter is dropped and the table
			// refreshed. Edit or Remove pressed on the placeholder only shows an error.
			if(placeHolderSelected)
			{
				if(e.getSource() == filterDropDown)
				{
					editFilter.setEnabled(false);
					removeFilter.setEnabled(false);
					currentFilter = null;
					if(notesTable != null)
						rebuildNotesTable();
				}
				else
				{
					JOptionPane.showMessageDialog(this, "No filter selected", "No filter", JOptionPane.ERROR_MESSAGE);
				}
				return;
			}		
			
			if(e.getSource() == removeFilter)
			{
				try
				{
					Filters.deleteFilter(selectedFilterName);
				} catch (SQLException ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(this, "Error while deleting: " + ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				rebuildFilterList(null);
				// Selecting index 0, the placeholder, fires a dropdown event that clears
				// currentFilter and disables Edit and Remove, because the deleted filter may have
				// been the active one.
				filterDropDown.setSelectedIndex(0);
			}
			else if(e.getSource() == filterDropDown || e.getSource() == editFilter)
			{
				MasterFilter selectedFilter = null;
				try
				{
					// A SQLException here only prints. selectedFilter then stays null, and the
					// check below reports it.
					selectedFilter = Filters.getSavedFilter(selectedFilterName);
				} catch (SQLException ex)
				{
					ex.printStackTrace();
				}
				
				if(selectedFilter == null)
				{
					JOptionPane.showMessageDialog(this, "Could not load filter", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if(e.getSource() == filterDropDown)
				{
					editFilter.setEnabled(true);
					removeFilter.setEnabled(true);
					currentFilter = selectedFilter;
					if(notesTable != null)
						rebuildNotesTable();
				}
				else if(e.getSource() == editFilter)
				{
					FilterDialog filterDialog = new FilterDialog(this, selectedFilterName, selectedFilter);
					// wasAborted is read straight after the dialog is constructed; an aborted edit
					// leaves the stored filter untouched.
					if(filterDialog.wasAborted)
						return;
					
					MasterFilter newFilter = filterDialog.getFilter();
					
					try
					{
						Filters.updateFilter(selectedFilterName, newFilter);
						// Reselecting the edited name fires a dropdown event, which reloads the
						// updated filter into currentFilter.
						rebuildFilterList(selectedFilterName);
					} catch (SQLException | IOException ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(this, "Could not edit filter: " + ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			
		}
		else if(e.getSource() == addFilter)
		{
			FilterDialog filterDialog = new FilterDialog(this);
			if(filterDialog.wasAborted)
				return;
			
			String newFilterName = filterDialog.getFilterName();
			MasterFilter newFilter = filterDialog.getFilter();
			
			try
			{
				Filters.saveFilter(newFilterName, newFilter);
				// Selecting the new name applies it at once through the dropdown branch.
				rebuildFilterList(newFilterName);
			} catch (SQLException | IOException ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not save filter: " + ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			}			
		}
		else if(e.getSource() == txtQuickSearch)
		{
			if(notesTable != null)
				rebuildNotesTable();
		}
	}


	/**
	 * The dialog gets rebuildUserList as a callback, so the left pane can follow user changes made
	 * there. A SQLException from opening it is shown as an error.
	 */
	private void manageUsers()
	{
		try
		{
			new UserManagerDialog(this, this::rebuildUserList);
		} catch (SQLException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not open manage user dialog, " + e.toString(), "SQL Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Replaces the whole left pane with one UserPanel per user, in TreeSet order, and registers
	 * each panel's folder list with this frame.
	 */
	private void rebuildUserList()
	{
		// Old lists are dropped from the map, or valueChanged would keep clearing lists that are
		// no longer shown. On a SQL error the map stays empty while the previous panel remains
		// visible.
		listToUserMap.clear();
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		TreeSet<User> allUsers;
		try
		{
			allUsers = User.getAllUsers();
			Iterator<User> iter = allUsers.iterator();
			while(iter.hasNext())
			{
				User user = iter.next();
				final UserPanel up = new UserPanel(user);
				JList<Folder> folderList = up.getList();
				listToUserMap.put(folderList, user);
				folderList.addListSelectionListener(this);
				mainPanel.add(up);
				// The strut and separator go only between users, never after the last one.
				if(iter.hasNext())
				{
					mainPanel.add(Box.createVerticalStrut(10));
					mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
				}
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not get all users, " + e.toString(), ":(", JOptionPane.ERROR_MESSAGE);
			return;
		}

		userListScroll.setViewportView(mainPanel);
	}

	
	/**
	 * Queries notes for the current user and folder with the combined filter, which may be null,
	 * and replaces the table each time. Any previous row selection is therefore lost.
	 */
	private void rebuildNotesTable()
	{
		MasterFilter filter = buildMasterFilterFromQuicksearchAndFilter();
		
		TreeSet<Note> notesForTable;
		try
		{
			// The two nullable fields choose among four queries. For example, user set and folder
			// null calls getAllNotesByUser; both null calls getAllNotes.
			if(currentUser != null)
			{
				if(currentFolder != null)
					notesForTable = Note.getAllNotesByUserAndFolder(currentFolder, currentUser, filter);
				else
					notesForTable = Note.getAllNotesByUser(currentUser, filter);
			}
			else
			{
				if(currentFolder != null)
					notesForTable = Note.getAllNotesByFolder(currentFolder, filter);
				else
					notesForTable = Note.getAllNotes(filter);
			}	
		} catch (SQLException ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not get notes, " + ex.toString(), ":(", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		// A row sorter is enabled, so view rows differ from model rows once sorted; valueChanged
		// converts between them.
		notesTable = new JTable(new NoteTableModel(notesForTable, false, false));
		notesTable.setAutoCreateRowSorter(true);
		notesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Selection can never be cleared, so a note stays selected
		notesTable.setSelectionModel(new DefaultListSelectionModel()
		{
			private static final long serialVersionUID = 994339011415718978L;

			@Override
			public void clearSelection() {}
			@Override
			public void removeSelectionInterval(int index0, int index1) {}
		});
		// Single selection plus the overridden model means at most one note is ever selected.
		notesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each new table's selection model gets this frame as listener. valueChanged recognises it
		// by comparing against notesTable.getSelectionModel().
		notesTable.getSelectionModel().addListSelectionListener(this);
		new NoteTablePopupMenu(notesTable);
		notesScroll.setViewportView(notesTable);
	}
	
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Events mid-drag are skipped, so the table or note reloads once per finished selection.
		if(e.getValueIsAdjusting())
			return;
		
		boolean sourceIsTable = (notesTable != null && e.getSource() == notesTable.getSelectionModel());
		boolean sourceIsUserList = (e.getSource() instanceof JList<?>);
		
		// Any JList source is treated as a user folder list, because only rebuildUserList
		// registers lists with this frame.
		if(sourceIsUserList)
		{
			JList<?> sourceList = (JList<?>) e.getSource();
		
			// Clearing the other lists fires valueChanged for each of them. Their selected value
			// is then null, so those calls stop at the Folder check below without touching the
			// table.
			for(JList<Folder> folderList : listToUserMap.keySet())
			{
				if(folderList != sourceList)
					folderList.clearSelection();
			}
			
			// Update current folder and user
			Object value = sourceList.getSelectedValue();
			if(! (value instanceof Folder))
				return;
			
			// A negative id means the entry stands for all users or all folders. For example, user
			// id -1 with folder id 3 leaves currentUser null, so getAllNotesByFolder runs.
			currentUser = listToUserMap.get(sourceList);
			if(currentUser.getUserId() < 0)
				currentUser = null;
			currentFolder = (Folder) value;
			if(currentFolder.getFolderId() < 0)
				currentFolder = null;
			
			rebuildNotesTable();
		}
		else if(sourceIsTable)
		{
			// getSelectedRow gives a view index; it is converted because the sorter may have
			// reordered rows.
			int rowInModel = notesTable.convertRowIndexToModel(notesTable.getSelectedRow());
			if(! (notesTable.getModel() instanceof NoteTableModel))
			{
				System.err.println("whait what?");				
			}
			else
			{
				Note note = ((NoteTableModel) notesTable.getModel()).getNoteAtRow(rowInModel);
				String text = note.getText();
				
				JEditorPane edit = new JEditorPane();
				edit.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
				edit.setEditable(false);
				// The note text is wrapped in an html and body shell and shown in a read-only HTML
				// pane.
				edit.setText("<html><body>" + text + "</body></html>");
				System.out.println(edit.getText());
				edit.addHyperlinkListener(new HyperlinkListener()
				{
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e)
					{
						if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							// Activated links with a URL open in the desktop browser when the
							// platform supports it. Failures are only printed.
							if(e.getURL() != null && Desktop.isDesktopSupported())
							{
								try
								{
									Desktop.getDesktop().browse(e.getURL().toURI());
								} catch (IOException | URISyntaxException e1)
								{
									e1.printStackTrace();
								}
							}
						}
					}
				});
				noteContentScroll.setViewportView(edit);
			}
		}
		
	}
	
	
	/**
	 * Generate the MasterFilter defined by the quicksearch and dropdown filter.
	 * If either one is not set, the other one will be used exclusively.
	 * @return the combined filter, or null if neither is set
	 */
	private MasterFilter buildMasterFilterFromQuicksearchAndFilter()
	{
		// After trimming, whitespace-only input counts as empty, so only the saved filter applies.
		String quickSearch = txtQuickSearch.getText().trim();
		if(! quickSearch.isEmpty())
		{
			// One CONTAINS copy is built for each StringFilter in POSSIBLE_FILTERS, and all copies
			// are grouped under ANY.
			MasterFilter filter = new MasterFilter(ContainerFilter.ContainerType.ANY);
			
			for(FlatFilter possibleFilter : FilterDialog.POSSIBLE_FILTERS)
			{
				if(possibleFilter instanceof StringFilter)
				{
					// A clone is changed, so the shared entries in POSSIBLE_FILTERS keep their own
					// mode and string.
					StringFilter newFilter = (StringFilter) possibleFilter.clone();
					newFilter.setFilterMode(StringFilter.StringFilterMode.CONTAINS);
					newFilter.setString(quickSearch);
					filter.addFilter(newFilter);
				}
			}
			
			if(currentFilter == null)
				return filter;
			
			// With a saved filter active, both are merged under ALL. For example, searching "fox"
			// with filter "Unread" combines the "Unread" filter with the group of "fox" CONTAINS
			// checks.
			filter = MasterFilter.merge(ContainerFilter.ContainerType.ALL, currentFilter, filter);
			
			return filter;
		}
		else
		{
			return currentFilter;
		}		
			
	}
		
}
