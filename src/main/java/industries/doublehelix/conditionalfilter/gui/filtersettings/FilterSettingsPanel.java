/*
 * Base row panel and factory for filter editors. getFilterSettingsPanelForFilter chooses a
 * subclass by the filter's runtime type and gives it the filter and a target row height. Each
 * subclass keeps the filter in the shared protected field, writes user edits straight into it, and
 * sizes its controls with setPreferredHeightToComponents. Every panel uses GridBagLayout and left
 * alignment, and subclasses add their controls in order along one row.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;
import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateTimeFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FixedValuesStringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class FilterSettingsPanel extends JPanel {
	
	private static final long serialVersionUID = -1734955078070677686L;
	/**
	 * Shared by subclasses, which cast it to their own filter type when handling events.
	 */
	protected Filter filter;
	/**
	 * Height used by setPreferredHeightToComponents; the constructor always replaces this default.
	 */
	protected int preferredContentHeight = 0;
	
	protected FilterSettingsPanel(Filter filter, int preferredContentHeight) {
		this.filter = filter;
		this.preferredContentHeight = preferredContentHeight;
		setLayout(new GridBagLayout());
		setAlignmentX(Component.LEFT_ALIGNMENT);
	}
	
	/**
	 * Order matters: FixedValuesStringFilter is tested before StringFilter because it can be
	 * assigned to StringFilter, so the reverse order would give fixed-value filters a free-text
	 * field. An unmatched type, including null, gets a bare panel with no controls.
	 */
	public static FilterSettingsPanel getFilterSettingsPanelForFilter(Filter filter, final int preferredContentHeight) {
		if (filter instanceof ContainerFilter) {
			return new ContainerFilterSettingsPanel((ContainerFilter) filter, preferredContentHeight);
		} else if (filter instanceof FixedValuesStringFilter) {
			return new FixedValuesStringFilterSettingsPanel((FixedValuesStringFilter) filter, preferredContentHeight);
		} else if (filter instanceof StringFilter) {
			return new StringFilterSettingsPanel((StringFilter) filter, preferredContentHeight);
		} else if (filter instanceof NumberFilter) {
			return new NumberFilterSettingsPanel((NumberFilter) filter, preferredContentHeight);
		} else if (filter instanceof DateTimeFilter) {
			return new DateTimeFilterSettingsPanel((DateTimeFilter) filter, preferredContentHeight);
		} else if (filter instanceof DateFilter) {
			return new DateFilterSettingsPanel((DateFilter) filter, preferredContentHeight);
		}
		return new FilterSettingsPanel(filter, preferredContentHeight);
	}
	
	// helper method to set the same preferred height to several components
	protected void setPreferredHeightToComponents(Component ... components) {
		for (Component comp : components) {
			// Keeps the current preferred width and replaces only the height; for example, a combo
			// preferring 120x24 with preferredContentHeight 30 becomes 120x30.
			comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, preferredContentHeight));
		}
	}

}
