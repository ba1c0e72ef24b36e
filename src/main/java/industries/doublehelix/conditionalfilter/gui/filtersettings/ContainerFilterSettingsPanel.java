/*
 * Shows the text "of the following are true:" for a container filter, in a grid-bag row where it
 * takes the spare width; this panel changes no value in the filter.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.container.ContainerFilter;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;

public class ContainerFilterSettingsPanel extends FilterSettingsPanel {

	private static final long serialVersionUID = -6614004532630323774L;

	JLabel lblText = new JLabel("of the following are true:");

	public ContainerFilterSettingsPanel(ContainerFilter filter, final int preferredContentHeight) {
		super(filter, preferredContentHeight);
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		add(lblText, c);
	}

	

}
