/*
 * Edits a string filter whose value must come from a fixed list. The panel holds a combo limited
 * to IS and ISNOT beside a combo of the filter's possible values. Both combos report to
 * actionPerformed, which tells them apart by event source and writes the chosen mode or value into
 * the filter.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.flat.FixedValuesStringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class FixedValuesStringFilterSettingsPanel extends FilterSettingsPanel
		implements ActionListener {

	private static final long serialVersionUID = -6614004532630323774L;

	JComboBox<StringFilter.StringFilterMode> filterMode = new JComboBox<>();
	JComboBox<String> text = null;

	public FixedValuesStringFilterSettingsPanel(FixedValuesStringFilter filter,
			final int preferredContentHeight) {
		super(filter, preferredContentHeight);

		// Only IS and ISNOT are offered here, while the free-text panel lists every
		// StringFilterMode.
		StringFilter.StringFilterMode modes[] = new StringFilter.StringFilterMode[] {
						StringFilter.StringFilterMode.IS,
						StringFilter.StringFilterMode.ISNOT };

		filterMode.setModel(new DefaultComboBoxModel<>(modes));
		filterMode.setSelectedItem(filter.getFilterMode());
		filterMode.addActionListener(this);

		text = new JComboBox<>(filter.getPossibleValues()
				.toArray(new String[filter.getPossibleValues().size()]));
		// A missing or empty stored string is replaced by the first possible value, which is
		// written back to the filter so the filter and the combo agree from the start.
		if (filter.getString() != null && !filter.getString().isEmpty()) {
			text.setSelectedItem(filter.getString());
		} else {
			text.setSelectedIndex(0);
			filter.setString(text.getItemAt(0));
		}
		// Both listeners are attached after the first selections, so loading those selections does
		// not run actionPerformed.
		text.addActionListener(this);

		setPreferredHeightToComponents(text, filterMode);
		add(filterMode);
		add(Box.createHorizontalStrut(5));

		add(text);
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		// This glue is the only item with weight, so it takes all spare width and both combos keep
		// their preferred widths at the left.
		add(Box.createHorizontalGlue(), c);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == filterMode) {
			StringFilter castedFilter = (FixedValuesStringFilter) filter;
			StringFilter.StringFilterMode selectedFilterMode = (StringFilter.StringFilterMode) filterMode
					.getSelectedItem();
			if (selectedFilterMode != castedFilter.getFilterMode()) {
				castedFilter.setFilterMode(selectedFilterMode);
			}
		} else if (source == text) {
			StringFilter castedFilter = (FixedValuesStringFilter) filter;
			String selectedText = (String) text.getSelectedItem();
			castedFilter.setString(selectedText);
		}
	}

}
