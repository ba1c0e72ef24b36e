/*
 * Edits a NumberFilter in place: a mode combo box and one or two integer spinners, whose listeners
 * write each change straight into the filter held by the superclass. The constructor copies the
 * filter's mode and numbers into the controls, adds the listeners, then lays out the row.
 * displaySecondNumber runs from the constructor and again on each real mode change, swapping the
 * "and" label and second spinner against spacers of matching size so the row keeps its shape.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter.NumberFilterMode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

public class NumberFilterSettingsPanel extends FilterSettingsPanel implements ActionListener, ChangeListener {

	private static final long serialVersionUID = -6614004532630323774L;

	JComboBox<NumberFilterMode> filterMode = new JComboBox<>();
	JSpinner number = createNumberSpinner();
	JSpinner secondNumber = createNumberSpinner();
	JLabel lblAnd = new JLabel("and");

	/**
	 * Created in the constructor from lblAnd's preferred width plus 2 pixels, so hiding the label
	 * and showing this strut leaves the later components where they were.
	 */
	Component spacerForLabel = null;
	/**
	 * Added with the second spinner's constraints, so while that spinner is hidden this glue can
	 * claim its share of the spare width in its place.
	 */
	Component spacerForSecondNumber = Box.createHorizontalGlue();

	public NumberFilterSettingsPanel(NumberFilter filter, int preferredContentHeight) {
		super(filter, preferredContentHeight);
		filterMode.setModel(new DefaultComboBoxModel<>(NumberFilterMode.values()));
		// Set before the action listener is added, so showing the stored mode does not write it
		// back into the filter.
		filterMode.setSelectedItem(filter.getFilterMode());
		filterMode.addActionListener(this);

		// Also set before its change listener is added; the second spinner is filled later by
		// displaySecondNumber, after its listener is in place, which may write the same value back
		// once.
		number.setValue(filter.getFirstNumber());
		number.addChangeListener(this);
		secondNumber.addChangeListener(this);
		setPreferredHeightToComponents(number, secondNumber, filterMode);

		add(filterMode);
		add(Box.createHorizontalStrut(5));

		// One constraints object serves the first spinner, the second spinner and its glue:
		// horizontal fill with weight 1 lets them share the spare width equally where the layout
		// honours these constraints.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		add(number, c);
		add(Box.createHorizontalStrut(5));

		spacerForLabel = Box.createHorizontalStrut(lblAnd.getPreferredSize().width + 2);

		// Must run after spacerForLabel exists, since displaySecondNumber sets its visibility.
		displaySecondNumber(filter);
		add(lblAnd);
		add(spacerForLabel);
		add(Box.createHorizontalStrut(5));

		add(secondNumber, c);
		add(spacerForSecondNumber, c);
		add(Box.createHorizontalStrut(5));
	}

	/**
	 * Typed digits are committed at once, so the filter follows every edit.
	 */
	private static JSpinner createNumberSpinner() {
		// Starts at 0 and accepts the whole int range in steps of 1; since the model is built from
		// ints its values are Integer, which stateChanged casts.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
		// The casts hold because a spinner with a number model gets a NumberEditor, a
		// DefaultEditor whose text field uses a NumberFormatter, itself a DefaultFormatter.
		JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		((DefaultFormatter) field.getFormatter()).setCommitsOnValidEdit(true);
		return spinner;
	}

	/**
	 * Shows the "and" label and second number only for BETWEEN and NOTBETWEEN, and shows the
	 * spacers in their place otherwise.
	 */
	private void displaySecondNumber(NumberFilter filter) {
		boolean twoNumberFilter = filter.getFilterMode() == NumberFilterMode.BETWEEN ||
				filter.getFilterMode() == NumberFilterMode.NOTBETWEEN;

		spacerForLabel.setVisible(!twoNumberFilter);
		spacerForSecondNumber.setVisible(!twoNumberFilter);
		lblAnd.setVisible(twoNumberFilter);
		secondNumber.setVisible(twoNumberFilter);
		// With no stored second number the spinner keeps what it showed before, 0 for a new panel,
		// and the filter's second number stays null until the user changes this spinner.
		if (filter.getSecondNumber() != null) {
			secondNumber.setValue(filter.getSecondNumber());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == filterMode) {
			NumberFilter castedFilter = (NumberFilter) filter;
			NumberFilterMode selectedFilterMode = (NumberFilterMode) filterMode.getSelectedItem();
			// A combo box fires an action even when the same item is picked again, so the filter
			// and the layout are touched only on a real change.
			if (selectedFilterMode != castedFilter.getFilterMode()) {
				castedFilter.setFilterMode(selectedFilterMode);
				displaySecondNumber(castedFilter);
			}
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		NumberFilter castedFilter = (NumberFilter) filter;
		if (e.getSource() == number) {
			// Each spinner event writes just its own number; the other one stays as the filter
			// holds it.
			castedFilter.setFirstNumber((Integer) number.getValue());
		} else if (e.getSource() == secondNumber) {
			castedFilter.setSecondNumber((Integer) secondNumber.getValue());
		}
	}

}
