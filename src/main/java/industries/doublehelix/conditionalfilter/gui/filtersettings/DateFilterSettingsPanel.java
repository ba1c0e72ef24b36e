/*
 * Edits a DateFilter in one row: a mode combo, a first date picker, and an "and" label with a
 * second picker that appear only for the BETWEEN and NOTBETWEEN modes. Edits go straight into the
 * filter. The mode combo reports to actionPerformed, and each picker reports through its own
 * DateListener to dateComboChanged. displaySecondDate keeps the visible parts matched to the
 * filter's mode, both while the panel is built and after each mode change.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter.DateFilterMode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.freixas.jcalendar.DateEvent;
import org.freixas.jcalendar.DateListener;
import org.freixas.jcalendar.JCalendarCombo;

public class DateFilterSettingsPanel extends FilterSettingsPanel implements ActionListener {

	private static final long serialVersionUID = -6614004532630323774L;
	
	JComboBox<DateFilterMode> filterMode = new JComboBox<>();
	JCalendarCombo date = new JCalendarCombo(1, false);
	JCalendarCombo secondDate = new JCalendarCombo(1, false);
	JLabel lblAnd = new JLabel("and");
	
	/**
	 * Built in the constructor as a strut two pixels wider than the "and" label. It is shown only
	 * while the label is hidden, so it holds about the label's width in single-date modes; for
	 * example, a 25-pixel label gives a 27-pixel strut.
	 */
	Component spacerForLabel = null;
	/**
	 * Shown in place of the hidden second picker. It is added with the same weightx of 1.0, so in
	 * single-date modes it takes the second picker's share of spare width instead of the first
	 * picker taking all of it.
	 */
	Component spacerForSecondDate = Box.createHorizontalGlue();

	public DateFilterSettingsPanel(DateFilter filter, int preferredContentHeight) {
		super(filter, preferredContentHeight);
		filterMode.setModel(new DefaultComboBoxModel<>(DateFilterMode.values()));
		filterMode.setSelectedItem(filter.getFilterMode());
		filterMode.addActionListener(this);
		
		// Set before the listener is attached, so this first load cannot reach dateComboChanged.
		date.setDate(Date.valueOf(filter.getFirstDate()));
		date.addDateListener(new DateListener() {
			@Override
			public void dateChanged(DateEvent ev) {
				dateComboChanged(date);
			}
		});
		secondDate.addDateListener(new DateListener() {
			@Override
			public void dateChanged(DateEvent ev) {
				dateComboChanged(secondDate);
			}
		});
		setPreferredHeightToComponents(date, secondDate, filterMode);

		add(filterMode);
		add(Box.createHorizontalStrut(5));
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		// c gives this picker a weight of 1.0 for spare width; the same c is reused for the second
		// picker and the glue, which share that width with it.
		add(date, c);
		add(Box.createHorizontalStrut(5));
		
		spacerForLabel = Box.createHorizontalStrut(lblAnd.getPreferredSize().width + 2);
		
		// Must run after spacerForLabel exists, since displaySecondDate sets its visibility. The
		// second date starts hidden, so a filter already in a range mode gets it shown and filled.
		secondDate.setVisible(false);
		displaySecondDate(filter);
		add(lblAnd);
		add(spacerForLabel);
		add(Box.createHorizontalStrut(5));

		add(secondDate, c);
		add(spacerForSecondDate, c);
		add(Box.createHorizontalStrut(5));
	}
	/**
	 * Does nothing when the mode needs two dates and the second picker is already visible, so
	 * switching between BETWEEN and NOTBETWEEN leaves that picker as it is. Any other call shows
	 * the label and picker exactly when both spacers are hidden, then loads a non-null stored
	 * second date.
	 */
	private void displaySecondDate(DateFilter filter) {
		boolean twoDateFilter = filter.getFilterMode() == DateFilterMode.BETWEEN ||
				filter.getFilterMode() == DateFilterMode.NOTBETWEEN;
		
		if (!twoDateFilter || !secondDate.isVisible()) {
			spacerForLabel.setVisible(!twoDateFilter);
			spacerForSecondDate.setVisible(!twoDateFilter);
			lblAnd.setVisible(twoDateFilter);
			secondDate.setVisible(twoDateFilter);
			LocalDate secondDateValue = filter.getSecondDate();
			if (secondDateValue != null) {
				secondDate.setDate(Date.valueOf(secondDateValue));
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == filterMode) {
			DateFilter castedFilter = (DateFilter)filter;
			DateFilterMode selectedFilterMode = (DateFilterMode) filterMode.getSelectedItem();
			// Picking the mode that is already set leaves the filter and layout untouched.
			if (selectedFilterMode != castedFilter.getFilterMode()) {
				castedFilter.setFilterMode(selectedFilterMode);
				displaySecondDate(castedFilter);
			}
		}
	}
	/**
	 * Only the two pickers call this. It reads the day from the picker's date in the system
	 * default zone and stores it as the first or second date, depending on which picker fired.
	 */
	private void dateComboChanged(JCalendarCombo source) {
		DateFilter castedFilter = (DateFilter)filter;
		if (source == date) {
			LocalDate ldt = date.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			castedFilter.setFirstDate(ldt);
		} else if (source == secondDate) {
			LocalDate ldt = secondDate.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			castedFilter.setSecondDate(ldt);
		}
	}

}
