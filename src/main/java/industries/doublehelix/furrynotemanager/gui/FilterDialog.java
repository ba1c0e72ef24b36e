/*
 * A modal dialog for creating or editing a named MasterFilter through a ConditionalFilter panel
 * offering POSSIBLE_FILTERS. A null name means a new filter; otherwise the panel edits a clone of
 * the given filter. The constructor blocks until the dialog is disposed. The caller then uses
 * wasAborted, getFilter and getFilterName, and on OK a new filter must first be given a name.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.conditionalfilter.gui.ConditionalFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class FilterDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Field choices shared by every filter dialog. Where a second argument is given, it names the
	 * underlying column for the display label.
	 */
	public static final ArrayList<FlatFilter> POSSIBLE_FILTERS = new ArrayList<>();
	JButton ok = new JButton("OK");
	JButton abort = new JButton("Abort");
	ConditionalFilter filterPanel = null;
	/**
	 * Holds the filter passed for editing, which Abort hands back.
	 */
	MasterFilter originalFilter = null;
	MasterFilter newFilter = null;
	String filterName = null;
	/**
	 * Stays true until OK completes, so both Abort and closing the window report an abort.
	 */
	boolean wasAborted = true;
	
	static {
		POSSIBLE_FILTERS.add(new NumberFilter("Note ID", "originalnoteid"));
		POSSIBLE_FILTERS.add(new StringFilter("Sender"));
		POSSIBLE_FILTERS.add(new StringFilter("Receiver"));
		POSSIBLE_FILTERS.add(new StringFilter("Title"));
		POSSIBLE_FILTERS.add(new DateFilter("Date"));
		POSSIBLE_FILTERS.add(new StringFilter(StringFilter.StringFilterMode.CONTAINS, "Content", "rawtext"));
	}
			
	
	public FilterDialog(Component parent) {
		this(parent, null, null);
	}

	public FilterDialog(Component parent, String filterName, MasterFilter filterToEdit) {
		// In new mode filterToEdit is ignored; in edit mode it must be non-null, because it is
		// cloned.
		boolean newFilter = filterName == null;
		if (!newFilter) {
			this.originalFilter = filterToEdit;
			this.filterName = filterName;
		}
		
		this.setSize(new Dimension(800, 600));
		setTitle((newFilter) ? "New Filter" : "Edit filter " + filterName);
		setLocationRelativeTo(parent);
		setModal(true);
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		double sizeSettings[][] = {
				{TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED},
				{TableLayout.FILL, 10, TableLayout.PREFERRED}
				};
		mainPanel.setLayout(new TableLayout(sizeSettings));
		if (newFilter)
			filterPanel = new ConditionalFilter(true, POSSIBLE_FILTERS);
		else 
			filterPanel = new ConditionalFilter((MasterFilter) filterToEdit.clone(), POSSIBLE_FILTERS);	
		ok.addActionListener(this);
		abort.addActionListener(this);
		mainPanel.add(filterPanel, "0, 0, 3, 0");
		mainPanel.add(ok, "1, 2");
		mainPanel.add(abort, "3, 2");
		add(mainPanel);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			//Get filter name if necessary
			if (filterName == null) {
				String name = "";
				// Asks again while the answer is blank; Cancel gives null and ends the loop.
				while (name != null && name.trim().isEmpty()) {
					name = JOptionPane.showInputDialog(this, "Please enter a name for this filter");
				}
				if (name == null)
					return;	//Cancel
				filterName = name;
			}
			wasAborted = false;
			newFilter = filterPanel.getFilter();
			dispose();
		} else if (e.getSource() == abort) {
			// Gives the original in edit mode and null for a new filter. Closing the window
			// instead leaves newFilter null in either mode.
			newFilter = originalFilter;
			dispose();
		}
		
	}
	
	public boolean wasAborted() {
		return wasAborted;
	}
	
	public MasterFilter getFilter() {
		return newFilter;
	}
	
	public String getFilterName() {
		return filterName;
	}

}
