/*
 * Shows a master filter as a padded root panel that builds no selector line of its own, so only
 * its sub-filter lines appear, each at nesting level 0.
 */
package industries.doublehelix.conditionalfilter.gui;

import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.FlatFilter;

import java.util.Map;

import javax.swing.BorderFactory;

public class MasterFilterPanel extends FilterPanel {
	
	private static final long serialVersionUID = -7664850672401224596L;

	public MasterFilterPanel(Map<String, FlatFilter> possibleFilterMap, MasterFilter filter) {
		// Level -1 makes each child panel level 0.
		super(possibleFilterMap, -1, filter);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	
	/**
	 * The superclass constructor calls this, so leaving it empty keeps the root from showing its
	 * own combo box and buttons.
	 */
	@Override
	public void addPanelForThisFilter() {
		
	}
}
