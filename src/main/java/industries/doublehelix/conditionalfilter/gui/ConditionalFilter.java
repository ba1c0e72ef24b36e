package industries.doublehelix.conditionalfilter.gui;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter.ContainerType;
import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FixedValuesStringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter.StringFilterMode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Creates an interface to create filters which get together to form a bigger filter.
 * <p>
 * To be able to use the model this class needs to know which filter types to use and which fields they operate on.
 * The model itself can have a tree structure of filters representing "OR" and "AND" filters. An AND filter is true
 * if all its subfilters are true. An OR filter if only one of its subfilters is true.
 * </p>
 * 
 */
public class ConditionalFilter  extends JPanel implements ActionListener {
	private static final long serialVersionUID = 4184939792579876106L;
	
	private final List<FlatFilter> givenPossibleFilters;
	private Map<String, FlatFilter> possibleFilterMap = null;
	private final MasterFilter masterFilter;
	
	JCheckBox enabledCheckBox = new JCheckBox("Match");
	JComboBox<ContainerType> masterType = new JComboBox<ContainerType>();
	JLabel lblEnabled = new JLabel("of the following filters:");
	
	MasterFilterPanel filterPanel = null;
	
	/**
	 * Creates a new conditional filter with the given possible filter types to choose from.
	 * These filters are used for Container filters as they indicate the types of conditions to use.
	 * 
	 * The filter is active if isActive is set.
	 * 
	 * @param possibleFilters
	 */
	public ConditionalFilter(boolean isActive, FlatFilter... possibleFilters) {
		this(isActive, Arrays.asList(possibleFilters));
	}
	
	/**
	 * Creates a new conditional filter with the given possible filter types to choose from.
	 * These filters are used for Container filters as they indicate the types of conditions to use.
	 * 
	 * The filter is active if isActive is set.
	 * 
	 * @param possibleFilters
	 */
	public ConditionalFilter(boolean isActive, List<FlatFilter> possibleFilters) {
		masterFilter = new MasterFilter(ContainerType.ANY);
		masterFilter.setActive(isActive);
		
		givenPossibleFilters = possibleFilters;
		
		buildPossibleFiltersMap();
		
		validateMasterFilter();
		
		buildGui();
	}
	
	/**
	 * Creates a new conditional filter with the given possible filter types to choose from.
	 * These filters are contained in Container filters.
	 * 
	 * The filter model should be based on this model and may not have filter field names which aren't registered here.
	 * The filter should not have more than looped Container filters. This is represented as tree with a filter field as leaf and a level of 2.
	 * 
	 * This filter will have its filter setting according to the given filter model.
	 * 
	 * @param previousFilters
	 * @param possibleFilters
	 */
	public ConditionalFilter(MasterFilter previousFilters, FlatFilter... possibleFilters) {
		this(previousFilters, Arrays.asList(possibleFilters));
	}
	
	/**
	 * Creates a new conditional filter with the given possible filter types to choose from.
	 * These filters are contained in Container filters.
	 * 
	 * The filter model should be based on this model and may not have filter field names which aren't registered here.
	 * The filter should not have more than looped Container filters. This is represented as tree with a filter field as leaf and a level of 2.
	 * 
	 * This filter will have its filter setting according to the given filter model.
	 * 
	 * @param previousFilters
	 * @param possibleFilters
	 */
	public ConditionalFilter(MasterFilter previousFilters, List<FlatFilter> possibleFilters) {
		masterFilter = previousFilters;
		
		givenPossibleFilters = possibleFilters;
		
		buildPossibleFiltersMap();
		
		validateMasterFilter();
		
		buildGui();
	}
	
	/** Builds a map that maps the filter names to the filters. */
	private void buildPossibleFiltersMap() throws IllegalArgumentException {
		// A TreeMap keeps names sorted, so the filter used to fill empty containers is the one
		// whose name sorts first, not the first one given.
		possibleFilterMap = new TreeMap<String, FlatFilter>();
		
		for(FlatFilter filter : givenPossibleFilters) {
			// Field names key the map, so a duplicate would silently replace an earlier filter; it
			// is rejected instead.
			if(possibleFilterMap.containsKey(filter.getFieldName()))
				throw new IllegalArgumentException("Filter names of the given filters not unique");
			possibleFilterMap.put(filter.getFieldName(), filter);
		}
		
		// These names are refused because ContainerType labels share one namespace with field
		// names; a field called "any" could not be told apart from a container.
		if(possibleFilterMap.keySet().contains(ContainerType.ALL.toString()) || possibleFilterMap.keySet().contains(ContainerType.ANY.toString()) || possibleFilterMap.keySet().contains(ContainerType.NONE.toString()))
			throw new IllegalArgumentException("Filter names of the given filters contain \"all\", \"any\" or \"none\" which are reserved");
	}
	
	/** Checks if the previous defined master filter is adequate for the allowed model.
	 * 
	 * If a container of the master filter does not contain subfilters then the first possible filter will be inserted
	 */
	private void validateMasterFilter() {
		// Every field name used in the given tree must be one of the possible filters; names left
		// after removing the known ones are unknown fields.
		Set<String> filterNamesThatNeedToBeSet = getFilterNamesFromContainerFilter(masterFilter);
		
		for(String filterName : possibleFilterMap.keySet())
			filterNamesThatNeedToBeSet.remove(filterName);
		
		if(filterNamesThatNeedToBeSet.isEmpty() == false) {
			throw new IllegalArgumentException(new StringBuilder("Given previous filters contain fields not in the possible filter list: ").append(filterNamesThatNeedToBeSet).toString());
		}
		
		// Empty containers are filled before the depth is measured, so a filled container counts
		// one level deeper than itself.
		int level = insertFlatFiltersIfNeededAndGetDeepestLevel(0, masterFilter);
		
		// The root is level 0, so a root holding containers of flat filters reaches 2, which is
		// the most allowed; a third container layer is refused.
		if(level > 2) {
			throw new IllegalArgumentException(new StringBuilder("Given previous filters are more than 2 levels deep which is not allowed. Max level at ").append(level).toString());
		}
	}
	
	/** Checks all filters. If a container does not contain subfilters the first possible filter will be inserted.
	 * Yields the deepest level within the filter tree. This is the first level with 0.
	 * 
	 *  
	 * @param levelAt
	 * @param filter
	 * @return
	 */
	private int insertFlatFiltersIfNeededAndGetDeepestLevel(int levelAt, Filter filter) {
		// A flat filter is a leaf and adds no depth.
		if((filter instanceof ContainerFilter) == false) return levelAt;
		
		ContainerFilter containerFilter = (ContainerFilter) filter;

		// An empty container is given a clone of the first possible filter so the tree always has
		// a flat filter at every leaf; its level is the container's level plus one.
		if(containerFilter.getSubFilters().isEmpty()) {
			// Throws NoSuchElementException if no possible filters were given, since the map is
			// then empty.
			FlatFilter newSubFilter = (FlatFilter) possibleFilterMap.values().iterator().next().clone();
			containerFilter.addFilter(newSubFilter);
			return levelAt + 1;
		} else {
			// Starts from the container's own level so the result is never less than it even if
			// all children are shallower.
			int deepestLevel = levelAt;
			for(Filter subfilter : containerFilter.getSubFilters()) {
				int levelOfFilter = insertFlatFiltersIfNeededAndGetDeepestLevel(levelAt + 1, subfilter);
				if(levelOfFilter > deepestLevel)
					deepestLevel = levelOfFilter;				
			}
			return deepestLevel;
		}
	}
	
	/**
	 * Returns the names of all of the flat filters used in this Container filter and its sub filters.
	 * 
	 * If the Container is null an empty set will be returned.
	 * 
	 * @param cfilter
	 * @return
	 */
	private Set<String> getFilterNamesFromContainerFilter(ContainerFilter cfilter) {
		// Null yields an empty set so the caller can still remove names from it without a null
		// check.
		if(cfilter == null) return new TreeSet<String>();

		Set<String> names = new TreeSet<String>();
		
		for(Filter filter : cfilter.getSubFilters()) {
			if(filter instanceof ContainerFilter)
				names.addAll(getFilterNamesFromContainerFilter((ContainerFilter) filter));
			else
				names.add(filter.getFieldName());
		}
		
		return names;
	}
	
	/**
	 * Creates the actual GUI.
	 */
	private void buildGui() {
		masterType.addActionListener(this);
		enabledCheckBox.addActionListener(this);
		
		// Clicking the label toggles the box in code; setSelected fires no action event, so the
		// model is updated here directly.
		lblEnabled.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				enabledCheckBox.setSelected(!enabledCheckBox.isSelected());
				masterFilter.setActive(enabledCheckBox.isSelected());
			}
		});
		
		// The model is set after the listener is attached, so filling the combo box can fire
		// actionPerformed and write its first item into the master filter;
		// populateElementsByMasterFilter then restores the master filter's own type.
		masterType.setModel(new DefaultComboBoxModel<ContainerType>(ContainerType.values()));
		
		JPanel enabledPanel = new JPanel();
		
		enabledPanel.setLayout(new BoxLayout(enabledPanel, BoxLayout.X_AXIS));
		
		enabledPanel.add(enabledCheckBox);
		enabledPanel.add(Box.createHorizontalStrut(5));
		// BoxLayout stretches components to their maximum size, so capping it at the preferred
		// size keeps the combo box from filling the row.
		masterType.setMaximumSize(masterType.getPreferredSize());
		enabledPanel.add(masterType);
		enabledPanel.add(Box.createHorizontalStrut(5));
		enabledPanel.add(lblEnabled);
		enabledPanel.add(Box.createHorizontalGlue());
		// Limits the row height to the checkbox height so the vertical BoxLayout gives the
		// remaining space to the scroll pane.
		enabledPanel.setMaximumSize(new Dimension(enabledPanel.getMaximumSize().width, enabledCheckBox.getPreferredSize().height));
		filterPanel = new MasterFilterPanel(possibleFilterMap, masterFilter);
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		add(enabledPanel);
		this.add(Box.createVerticalStrut(5));
		add(new JScrollPane(filterPanel));
		
		populateElementsByMasterFilter();
	
		// Repeats the selection already made in populateElementsByMasterFilter.
		enabledCheckBox.setSelected(masterFilter.isActive());
	}
	
	/** Sets the selection of the elements to match the master filter. */
	private void populateElementsByMasterFilter() {
		enabledCheckBox.setSelected(masterFilter.isActive());
		masterType.setSelectedItem(masterFilter.getType());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == masterType) {
			// The selected item is taken by index from the model, which holds every ContainerType
			// value.
			masterFilter.setType(masterType.getItemAt(masterType.getSelectedIndex()));
		} else if(e.getSource() == enabledCheckBox) {
			masterFilter.setActive(enabledCheckBox.isSelected());
		}
	}

	/**
	 * Returns the possible filters that are set for this conditional filter.
	 * 
	 * @return
	 */
	public final List<FlatFilter> getPossibleFilters() {
		// Returns the list as given, not a copy; for the varargs constructors it is the fixed-size
		// list from Arrays.asList.
		return givenPossibleFilters;
	}
	
	/**
	 * Returns the root/master filter element.
	 * 
	 * @return
	 */
	public final MasterFilter getMasterFilter() {
		return masterFilter;
	}
	
	/**
	 * Returns the current filter settings of this element.
	 * 
	 * @return
	 */
	public final MasterFilter getFilter() {
		return getMasterFilter();
	}
	
	public static void main(String[] args) {
		final JFrame frame = new JFrame("Filter Test");
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The first argument is the displayed field name and the second the column used in SQL.
		final FlatFilter firstNameFilter = new StringFilter("First name", "firstname");
		final FlatFilter lastNameFilter = new StringFilter("Last name", "lastname");
		final NumberFilter favNumberFilter = new NumberFilter("Favorite number", "favno");
		final StringFilter favColorFilter = new FixedValuesStringFilter("Favorite color", "favco", "red","blue","green","black","white","purple");
		final DateFilter birthdayFilter = new DateFilter("Birthday");

		MasterFilter masterFilter = new MasterFilter(ContainerFilter.ContainerType.ANY);
		
		ContainerFilter lincNameContainer = new ContainerFilter(ContainerType.ALL);
		
		StringFilter sf1 = (StringFilter) firstNameFilter.clone();
		sf1.setFilterConditions(StringFilterMode.CONTAINS, "ab");
		StringFilter sf2 = (StringFilter) lastNameFilter.clone();
		sf2.setFilterConditions(StringFilterMode.IS, "lincoln");
		lincNameContainer.addFilter(sf1);
		lincNameContainer.addFilter(sf2);
		
		ContainerFilter johnNameContainer = new ContainerFilter(ContainerType.ALL);
		sf1 = (StringFilter) firstNameFilter.clone();
		sf1.setFilterConditions(StringFilterMode.IS, "andrew");
		sf2 = (StringFilter) lastNameFilter.clone();
		sf2.setFilterConditions(StringFilterMode.IS, "johnson");
		johnNameContainer.addFilter(sf1);
		johnNameContainer.addFilter(sf2);

		FixedValuesStringFilter colorFilter = (FixedValuesStringFilter) favColorFilter.clone();
		colorFilter.setFilterMode(StringFilterMode.ISNOT);
		// Uses the first possible value as the starting value for the ISNOT condition.
		colorFilter.setString(colorFilter.getPossibleValues().iterator().next());
		
		masterFilter.addFilter(lincNameContainer);
		masterFilter.addFilter(johnNameContainer);
		masterFilter.addFilter(colorFilter);
		
		// The tree above is two levels deep and uses only registered field names, so it passes
		// validateMasterFilter.
		final ConditionalFilter filterPanel = new ConditionalFilter(masterFilter, firstNameFilter, lastNameFilter, favNumberFilter, favColorFilter, birthdayFilter);
		
		final JPanel frameContent = new JPanel();
		final JPanel buttonPanel = new JPanel();
		
		JButton report = new JButton("Report");
		JButton reportSql = new JButton("Report SQL");
		
		report.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MasterFilter mf = filterPanel.getMasterFilter();
				System.out.println(mf.toString());
				JOptionPane.showMessageDialog(frame, mf.toString());
			}
		});
		
		reportSql.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MasterFilter mf = filterPanel.getMasterFilter();
				System.out.println(mf.getSqlWhere());
				// The text is shown as HTML in the dialog, so < and > in the SQL would otherwise
				// be read as tags.
				String escapedSql = mf.getSqlWhere().replace(">", "&gt;").replace("<", "&lt;");
				JOptionPane.showMessageDialog(frame, new StringBuilder("<html><body><p style='width: 400px;'>").append(escapedSql).append("</p></body></html>").toString());
			}
		});
		
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(report);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(reportSql);
		buttonPanel.setMaximumSize(new Dimension(buttonPanel.getMaximumSize().width, report.getPreferredSize().height));
		

		frameContent.setLayout(new BoxLayout(frameContent, BoxLayout.Y_AXIS));
		frameContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		frameContent.add(filterPanel);
		frameContent.add(Box.createVerticalStrut(5));
		frameContent.add(buttonPanel);
		
		frame.add(frameContent);
		frame.setVisible(true);
	}
}
