package industries.doublehelix.conditionalfilter.gui;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;
import industries.doublehelix.conditionalfilter.gui.filtersettings.FilterSettingsPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * One line of a nested filter editor: a combo box choosing the filter, its settings panel, and -/+
 * buttons, followed by one child FilterPanel per sub filter when the filter is a container. Child
 * lines report DELETE, ADD and FILTERCHANGED events to their parent, which edits its
 * ContainerFilter to match.
 */
public class FilterPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = -5068772983228465610L;

	// event types
	public static final String ADD_BUTTON = "ADD";
	public static final String DELETE_BUTTON = "DELETE";
	public static final String FILTER_CHANGED = "FILTERCHANGED";
	
	private int filterLevel = 0;
	
	private Map<String, FlatFilter> possibleFilterMap = null;
	
	private Filter filter = null;
	private Filter prevFilter = null;
	
	private List<ActionListener> listeners = new ArrayList<>();
	private JComboBox<String> filterBox = null;
	private JButton deleteButton = new JButton("-");
	private JButton addButton = new JButton("+");
	
	private JPanel contentContainerPanel = new JPanel();
	
	private ArrayList<FilterPanel> subFilterLines = new ArrayList<>();
	
	private int lineHeight = -1;
	
	
	/**
	 * Levels run from -1 (the master line) to 2. Only levels below 2 offer the ALL, NONE and ANY
	 * container choices, so nesting stops at three levels under the master.
	 */
	public FilterPanel(Map<String, FlatFilter> possibleFilterMap, int filterLevel, Filter filter) {
		this.possibleFilterMap = possibleFilterMap;
		this.filterLevel = filterLevel;
		this.filter = filter;
		
		if (filterLevel > 2) {
			throw new IllegalArgumentException("filter level above 2 not allowed: " + filterLevel);
		}
		
		if (filterLevel == 2 && filter instanceof ContainerFilter) {
			throw new IllegalArgumentException("no container filter at level 2");
		}
		
		ArrayList<String> filterNameList = new ArrayList<>(possibleFilterMap.keySet());
		
		if (filterLevel < 2) {
			filterNameList.add(ContainerFilter.ContainerType.ALL.toString());
			filterNameList.add(ContainerFilter.ContainerType.NONE.toString());
			filterNameList.add(ContainerFilter.ContainerType.ANY.toString());
		}
		
		String[] filterNameArray = filterNameList.toArray(new String[filterNameList.size()]);
		Arrays.sort(filterNameArray);
		filterBox = new JComboBox<>(filterNameArray);
		
		if (filter instanceof ContainerFilter) {
			filterBox.setSelectedItem(((ContainerFilter)filter).getType().toString());
		} else {
			filterBox.setSelectedItem(filter.getFieldName());
		}
		
		filterBox.addActionListener(this);
		
		// set tooltips
		deleteButton.setToolTipText("Remove this filter");
		if (filterLevel == 0) {
			addButton.setToolTipText("Add a new filter");
		} else {
			addButton.setToolTipText("Add a new filter inside the parent category");
		}
		
		deleteButton.addActionListener(this);
		addButton.addActionListener(this);
		
		lineHeight = addButton.getPreferredSize().height;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		addPanelForThisFilter();
		
		if (this.filter instanceof ContainerFilter) {
			ContainerFilter containerFilter = ((ContainerFilter)filter);
			for (Filter subFilter : containerFilter.getSubFilters()) {
				FilterPanel subFilterPanel = new FilterPanel(possibleFilterMap, filterLevel + 1, subFilter);
				subFilterPanel.addActionListener(this);
				add(subFilterPanel);
				subFilterLines.add(subFilterPanel);
			}
		}
		
		setSubPanelDeleteButtonState();

	}
	
	public void addPanelForThisFilter() {
		// Each nesting level indents the line by 10 pixels. The combo box gets 20 - spacerWidth
		// extra width, so level 0 gets +20 and level 2 gets +0, keeping the right-hand columns
		// roughly aligned.
		int spacerWidth = filterLevel * 10;
		
		// size filter box by nesting level, control overall height
		int filterBoxWidth = filterBox.getPreferredSize().width + (20 - spacerWidth);
		
		filterBox.setPreferredSize(new Dimension(filterBoxWidth, lineHeight));
		filterBox.setMaximumSize(new Dimension(filterBoxWidth, filterBox.getMaximumSize().height));
		
		JPanel filterLinePanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.insets = new Insets(0, spacerWidth, 0, 5);
		
		filterLinePanel.add(filterBox, c);

		c = new GridBagConstraints();
		
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		
		contentContainerPanel.setLayout(new GridBagLayout());
		contentContainerPanel.add(FilterSettingsPanel.getFilterSettingsPanelForFilter(filter, lineHeight), c);
		
		filterLinePanel.add(contentContainerPanel, c);

		// Starts disabled; the parent's setSubPanelDeleteButtonState enables it once it has more
		// than one child, so the last child of a container cannot be deleted.
		enableDeleteButton(false);
		
		filterLinePanel.add(deleteButton);
		filterLinePanel.add(addButton);
		
		// Capping the height at the button height stops BoxLayout from stretching the line
		// vertically when the panel grows.
		filterLinePanel.setMaximumSize(new Dimension(filterLinePanel.getMaximumSize().width, deleteButton.getPreferredSize().height));
		
		JPanel panelWithSeparator = new JPanel();
		
		panelWithSeparator.setLayout(new BoxLayout(panelWithSeparator, BoxLayout.Y_AXIS));
		
		panelWithSeparator.add(filterLinePanel);

		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setMaximumSize(new Dimension(separator.getMaximumSize().width, 1));
		
		panelWithSeparator.add(Box.createVerticalStrut(2));
		panelWithSeparator.add(separator);
		panelWithSeparator.add(Box.createVerticalStrut(2));
		
		// add the filter line to the layout
		add(panelWithSeparator);
	}
	
	
	/**
	 * A listener already registered (by identity) is ignored, so events are not delivered twice.
	 */
	public void addActionListener(ActionListener listener) {
		for (ActionListener al : listeners) {
			if (al == listener) {
				return;
			}
		}
		listeners.add(listener);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		String actionCommand = "";
		
		if (source == deleteButton) {
			actionCommand = DELETE_BUTTON;
		} else if (source == addButton) {
			actionCommand = ADD_BUTTON;
		} else if (source == filterBox) {
			
			// if the user selects the existing value...
			// (hides actionperformed event from clearing contents panel
			//  if a flat field is already selected)
			if (filterBox.getSelectedItem().equals(filter.getFieldName())) {
				// Re-selecting the current flat field fires an action event too; returning here
				// keeps its settings from being replaced with a fresh panel. Container types never
				// match a field name, so this early return applies only to flat filters.
				return;
			}

			String filterName = (String)filterBox.getSelectedItem();
			Filter newFilter = null;
			
			boolean oldFilterWasContainer = (filter instanceof ContainerFilter);
			
			FlatFilter template = possibleFilterMap.get(filterName);
			
			// Names missing from possibleFilterMap are the container type names added in the
			// constructor.
			if (template == null) {
				
				// it's a container filter
				ContainerFilter.ContainerType type = ContainerFilter.ContainerType.fromString(filterName);
				newFilter = new ContainerFilter(type);

				if (oldFilterWasContainer) {
					((ContainerFilter)newFilter).setSubFilters(((ContainerFilter)filter).getSubFilters());
				} else {
					// add a subfilter (flat), basing it on the first one in the list
					FlatFilter newSubFilter = (FlatFilter)possibleFilterMap.values().iterator().next().clone();
					((ContainerFilter)newFilter).addFilter(newSubFilter);
					
					FilterPanel subFilterPanel = new FilterPanel(possibleFilterMap, filterLevel + 1, newSubFilter);
					subFilterPanel.addActionListener(this);
					add(subFilterPanel);
					subFilterLines.add(subFilterPanel);
				}
			} else {
				
				newFilter = (FlatFilter)template.clone();
				
				if (oldFilterWasContainer) {
					ContainerFilter oldFilter = (ContainerFilter)filter;
					if (!confirmRemovalOfContainer(oldFilter)) {
						// clear my combo box back to container selection
						filterBox.setSelectedItem(oldFilter.getType().toString());
						return;
					}
					// a flat filter has no children, so remove all sub filter lines
					for (int i = subFilterLines.size() - 1; i >= 0; --i) {
						remove(subFilterLines.get(i));
						subFilterLines.remove(i);
					}
				}
			}
			
			// The parent reads prevFilter through getPreviousFilter when it handles FILTERCHANGED,
			// to swap the old filter object for the new one in its ContainerFilter.
			prevFilter = filter;
			filter = newFilter;
			
			// remove old filter settings panel
			contentContainerPanel.removeAll();
			
			// replace with correct panel
			FilterSettingsPanel contentPanel = FilterSettingsPanel.getFilterSettingsPanelForFilter(newFilter, lineHeight);
			
			if (contentPanel != null) {
				GridBagConstraints c = new GridBagConstraints();
				c.weightx = 1.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				
				contentContainerPanel.add(contentPanel, c);
			}
			
			revalidate();
			
			actionCommand = FILTER_CHANGED;
		}
		
		
		// Events from this line's own controls are passed up to the listeners. Any other source
		// can only be a child line, which is handled below.
		if (!actionCommand.isEmpty()) {
			ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			
			for (ActionListener al : listeners) {
				al.actionPerformed(actionEvent);
			}
			return;
		}
		
		
		// must be a child line
		int i = 0;
		while (i < subFilterLines.size()) {
			FilterPanel subPanel = subFilterLines.get(i);
			
			if (source == subPanel) {
				
				// my container filter
				ContainerFilter thisFilter = (ContainerFilter)filter;
		
				if (event.getActionCommand().equals(DELETE_BUTTON)) {
		
					// deleting a container line may remove more than one filter,
					// let's make sure.
					if (subPanel.getFilter() instanceof ContainerFilter) {
						if (!confirmRemovalOfContainer((ContainerFilter)subPanel.getFilter())) {
							return;
						}
					}
		
					// remove it from the filter
					thisFilter.removeFilter(subPanel.getFilter());
					// remove it from the gui
					remove(subPanel);
					// remove from my list
					subFilterLines.remove(subPanel);
					// reset delete button enable state
					setSubPanelDeleteButtonState();
					// refresh the layout
					revalidate();
					
				} else if (event.getActionCommand().equals(ADD_BUTTON)) {
		
					// I can add a line to this container
					// where do I want this new line?
					boolean addToEnd = (i == subFilterLines.size() - 1);
					// The new line always starts as a copy of the first flat filter in the map,
					// whatever kind of line was clicked.
					FlatFilter newSubFilter = (FlatFilter)(possibleFilterMap.values().iterator().next().clone());
					FilterPanel subFilterPanel = new FilterPanel(possibleFilterMap, filterLevel + 1, newSubFilter);
					subFilterPanel.addActionListener(this);
		
					// insert right after the line that was clicked
					if (!addToEnd) {
						// The filter list and subFilterLines must stay in the same order, so the
						// insert is mirrored at i + 1 in both. Because Swing adds append at the
						// end, all child panels are removed and re-added to place the new one
						// correctly; this line's own filter row stays first.
						thisFilter.getSubFilters().add(i + 1, newSubFilter);
						
						// re-add all sub filter lines so the new one
						// appears at the right position in the layout
						for (FilterPanel fp : subFilterLines) {
							remove(fp);
						}
	
						subFilterLines.add(i + 1, subFilterPanel);
	
						for (FilterPanel fp : subFilterLines) {
							add(fp);
						}
	
				   } else {
						// put it at the end, normal stuff
						thisFilter.addFilter(newSubFilter);
	
						subFilterLines.add(subFilterPanel);
						add(subFilterPanel);
	
				   }
		
					// since I've added a new row, the delete button should be enabled
					// for all of the children no longer as the only one
					setSubPanelDeleteButtonState();
					revalidate();
				} else if (event.getActionCommand().equals(FILTER_CHANGED)) {
					
					// when a filter changes, get rid of its old value
					if (subPanel.getPreviousFilter() != null) {
						// The argument order is (current, previous), as the ContainerFilter method
						// expects.
						thisFilter.replaceFilter(subPanel.getFilter(), subPanel.getPreviousFilter());
					}
				}
					
		
				return;
			} else {
				i += 1;
			}
		}	

	}
	
	/**
	 * Asks for confirmation only when removing the container would discard something: more than
	 * one child, a nested container, or a single non-empty flat filter. An empty container, or one
	 * holding a single empty flat filter, is removed without asking.
	 */
	public boolean confirmRemovalOfContainer(ContainerFilter cf) {
		boolean warn = false;

		if (cf.getSubFilters().size() == 0) {
			warn = false;
		} else if (cf.getSubFilters().size() > 1) {
			warn = true;
		} else {
			// there's one item
			Filter firstSubFilter = cf.getSubFilters().get(0);
			// if the item is a container, definitely warn
			// or if it's not empty, then warn
			warn = ((firstSubFilter instanceof ContainerFilter) || !firstSubFilter.isEmpty());
		}

		if (warn) {
			int reply = JOptionPane.showConfirmDialog(this, "This will remove all filters in this group, are you sure?", "Are you sure?", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.YES_OPTION) {
				return true;
			} 
			return false;
		}
		
		return true;
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	protected Filter getPreviousFilter() {
		return prevFilter;
	}
	
	public void enableDeleteButton(boolean enable) {
		deleteButton.setEnabled(enable);
	}
	
	/**
	 * With exactly one child its delete button is disabled, and with more, all are enabled. An
	 * empty list changes nothing.
	 */
	private void setSubPanelDeleteButtonState() {
		if (subFilterLines.size() == 1) {
			subFilterLines.get(0).enableDeleteButton(false);
		} else if (subFilterLines.size() > 1) {
			for (FilterPanel panel : subFilterLines) {
				panel.enableDeleteButton(true);
			}
		}
	}

}
