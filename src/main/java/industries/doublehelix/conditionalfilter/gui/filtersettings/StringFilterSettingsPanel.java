/*
 * Edits a StringFilter as a mode combo plus a right-aligned text field that stretches across the
 * row. Mode choices arrive through actionPerformed. Every insertion or removal in the field's
 * document writes the field's full current text into the filter, so the filter follows each
 * keystroke.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.StringFilter.StringFilterMode;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StringFilterSettingsPanel extends FilterSettingsPanel implements ActionListener, DocumentListener {
	
	private static final long serialVersionUID = -6614004532630323774L;
	
	JComboBox<StringFilterMode> filterMode = new JComboBox<>();
	JTextField text = new JTextField();

	public StringFilterSettingsPanel(StringFilter filter, final int preferredContentHeight) {
		super(filter, preferredContentHeight);
		// Unlike the fixed-values panel, every StringFilterMode is offered.
		filterMode.setModel(new DefaultComboBoxModel<>(StringFilterMode.values()));
		filterMode.setSelectedItem(filter.getFilterMode());
		filterMode.addActionListener(this);

		// The listener is attached before setText, so loading the stored string fires insertUpdate
		// and writes the same text back into the filter.
		text.getDocument().addDocumentListener(this);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setText(filter.getString());
		
		setPreferredHeightToComponents(text, filterMode);

		add(filterMode);
		add(Box.createHorizontalStrut(5));
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		// The only component with weight, so the field takes all spare width.
		add(text, c);
		add(Box.createHorizontalStrut(5));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == filterMode) {
			StringFilter castedFilter = (StringFilter)filter;
			StringFilterMode selectedFilterMode = (StringFilterMode) filterMode.getSelectedItem();
			// The filter changes only when a different mode is picked.
			if (selectedFilterMode != castedFilter.getFilterMode()) {
				castedFilter.setFilterMode(selectedFilterMode);
			}
		}
	}
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		((StringFilter) filter).setString(text.getText());
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
		((StringFilter) filter).setString(text.getText());
	}
	/**
	 * Only attribute changes arrive here, and text edits come through insertUpdate and
	 * removeUpdate, so there is nothing to store.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

}
