/*
 * Edits a DateTimeFilter in the same one-row shape as the date-only panel: a mode combo, a first
 * picker, and an "and" label with a second picker shown only for BETWEEN and NOTBETWEEN.
 * actionPerformed stores a newly chosen mode and calls displaySecondDate to show or hide the range
 * parts. Each picker's DateListener calls dateComboChanged, which stores that picker's value as
 * the first or second date-time. Values pass between LocalDateTime and the pickers' Date through
 * the system default zone in both directions.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter.DateFilterMode;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateTimeFilter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.freixas.jcalendar.DateEvent;
import org.freixas.jcalendar.DateListener;
import org.freixas.jcalendar.JCalendarCombo;

public class DateTimeFilterSettingsPanel extends FilterSettingsPanel implements ActionListener {

	private static final long serialVersionUID = -6614004532630323774L;
	
	JComboBox<DateFilterMode> filterMode = new JComboBox<>();
	JCalendarCombo date = new JCalendarCombo(3, false);
	JCalendarCombo secondDate = new JCalendarCombo(3, false);
	JLabel lblAnd = new JLabel("and");
	
	/**
	 * Created in the constructor at the "and" label's width plus 2; it is visible only while the
	 * label is hidden, so it holds that space in single-date modes.
	 */
	Component spacerForLabel = null;
	/**
	 * Takes the hidden second picker's share of spare width, because both are added with the same
	 * weightx of 1.0.
	 */
	Component spacerForSecondDate = Box.createHorizontalGlue();

	public DateTimeFilterSettingsPanel(DateTimeFilter filter, int preferredContentHeight) {
		super(filter, preferredContentHeight);
		filterMode.setModel(new DefaultComboBoxModel<>(DateFilterMode.values()));
		filterMode.setSelectedItem(filter.getFilterMode());
		filterMode.addActionListener(this);
		
		// Date holds only milliseconds, so any finer part of the stored time is dropped here.
		// atZone also moves a local time that falls in a daylight-saving gap to a later time. The
		// value is set before the listener exists, so this load cannot reach dateComboChanged.
		date.setDate(Date.from(filter.getFirstDateTime().atZone(ZoneId.systemDefault()).toInstant()));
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
		// The shared c gives weight 1.0 to this picker, the second picker and the glue, so they
		// split the spare width.
		add(date, c);
		add(Box.createHorizontalStrut(5));
		
		spacerForLabel = Box.createHorizontalStrut(lblAnd.getPreferredSize().width + 2);
		
		// Needs spacerForLabel set first, because it toggles that spacer's visibility. The second
		// combo starts hidden, so a filter already in a range mode gets it shown and filled.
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
	 * In a range mode with the second picker already showing, nothing changes, so BETWEEN to
	 * NOTBETWEEN keeps the picker's value. Otherwise the label and picker are shown exactly when
	 * the spacers are hidden. A stored second date-time is loaded when it is not null; a null one
	 * leaves the picker's value in place.
	 */
	private void displaySecondDate(DateTimeFilter filter) {
		boolean twoDateFilter = filter.getFilterMode() == DateFilterMode.BETWEEN ||
				filter.getFilterMode() == DateFilterMode.NOTBETWEEN;
		
		if (!twoDateFilter || !secondDate.isVisible()) {
			spacerForLabel.setVisible(!twoDateFilter);
			spacerForSecondDate.setVisible(!twoDateFilter);
			lblAnd.setVisible(twoDateFilter);
			secondDate.setVisible(twoDateFilter);
			LocalDateTime secondDateTime = filter.getSecondDateTime();
			if (secondDateTime != null) {
				secondDate.setDate(Date.from(secondDateTime.atZone(ZoneId.systemDefault()).toInstant()));
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == filterMode) {
			DateTimeFilter castedFilter = (DateTimeFilter)filter;
			DateFilterMode selectedFilterMode = (DateFilterMode) filterMode.getSelectedItem();
			// Re-selecting the current mode leaves the filter and layout as they are.
			if (selectedFilterMode != castedFilter.getFilterMode()) {
				castedFilter.setFilterMode(selectedFilterMode);
				displaySecondDate(castedFilter);
			}
		}
	}
	private void dateComboChanged(JCalendarCombo source) {
		DateTimeFilter castedFilter = (DateTimeFilter)filter;
		if (source == date) {
			// This reverses the constructor's conversion in the same default zone, so a value that
			// is loaded and read back unchanged keeps its time to the millisecond.
			LocalDateTime ldt = LocalDateTime.ofInstant(date.getDate().toInstant(), ZoneId.systemDefault());
			castedFilter.setFirstDateTime(ldt);
		} else if (source == secondDate) {
			LocalDateTime ldt = LocalDateTime.ofInstant(secondDate.getDate().toInstant(), ZoneId.systemDefault());
			castedFilter.setSecondDateTime(ldt);
		}
	}

}
