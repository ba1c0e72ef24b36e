/*
 * Builds each settings panel through the factory on the event thread and drives its controls as a
 * user would, checking after each step that the filter already holds the new mode or value, and
 * that a filter set up before its panel shows its stored second value. Failures inside
 * invokeAndWait come back wrapped in an InvocationTargetException, which the test methods let
 * through.
 */
package industries.doublehelix.conditionalfilter.gui.filtersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter.DateFilterMode;
import industries.doublehelix.conditionalfilter.filtertypes.flat.DateTimeFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter;
import industries.doublehelix.conditionalfilter.filtertypes.flat.NumberFilter.NumberFilterMode;

import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The settings panels write every change of mode and value into their filter at once.
 */
public class FilterSettingsPanelTest {

	@Test
	public void numberPanelWritesModeAndNumbers() throws Exception {
		NumberFilter filter = new NumberFilter("Note ID", "originalnoteid");
		SwingUtilities.invokeAndWait(() -> {
			NumberFilterSettingsPanel panel = (NumberFilterSettingsPanel) FilterSettingsPanel.getFilterSettingsPanelForFilter(filter, 20);
			// A new NumberFilter starts in a one-number mode, so the second spinner is hidden.
			assertFalse(panel.secondNumber.isVisible());

			((JSpinner.DefaultEditor) panel.number.getEditor()).getTextField().setText("17");
			// Setting the text alone is enough: the spinner commits each valid edit, so no focus
			// change or Enter key is needed.
			assertEquals(17, filter.getFirstNumber());

			// The selection change fires the panel's action listener before setSelectedItem
			// returns.
			panel.filterMode.setSelectedItem(NumberFilterMode.NOTBETWEEN);
			assertEquals(NumberFilterMode.NOTBETWEEN, filter.getFilterMode());
			assertTrue(panel.secondNumber.isVisible());
			panel.secondNumber.setValue(40);
			assertEquals(Integer.valueOf(40), filter.getSecondNumber());
			// Compared character for character, so this line pins the spacing and keyword case
			// that getSqlWhere produces.
			assertEquals("originalnoteid not  between 17 AND 40", filter.getSqlWhere());
		});
	}

	@Test
	public void datePanelWritesModeAndDates() throws Exception {
		DateFilter filter = new DateFilter("Date");
		SwingUtilities.invokeAndWait(() -> {
			DateFilterSettingsPanel panel = (DateFilterSettingsPanel) FilterSettingsPanel.getFilterSettingsPanelForFilter(filter, 20);

			panel.filterMode.setSelectedItem(DateFilterMode.BETWEEN);
			assertEquals(DateFilterMode.BETWEEN, filter.getFilterMode());
			assertTrue(panel.secondDate.isVisible());

			panel.date.setDate(Date.valueOf(LocalDate.of(2015, 3, 3)));
			panel.secondDate.setDate(Date.valueOf(LocalDate.of(2015, 4, 1)));
			// The java.sql.Date values set on the panel come back from the filter as LocalDate.
			assertEquals(LocalDate.of(2015, 3, 3), filter.getFirstDate());
			assertEquals(LocalDate.of(2015, 4, 1), filter.getSecondDate());
		});
	}

	@Test
	public void panelsOfAStoredRangeShowItsSecondDate() throws Exception {
		// Conditions are set before the panels exist, so only the constructors can bring the
		// second values into the controls.
		DateFilter date = new DateFilter("Date");
		date.setFilterConditions(DateFilterMode.BETWEEN, LocalDate.of(2015, 3, 1), LocalDate.of(2015, 3, 31));
		DateTimeFilter dateTime = new DateTimeFilter("Date");
		LocalDateTime end = LocalDateTime.of(2015, 3, 31, 18, 30);
		dateTime.setFilterConditions(DateFilterMode.NOTBETWEEN, end.minusDays(30), end);
		SwingUtilities.invokeAndWait(() -> {
			DateFilterSettingsPanel datePanel = (DateFilterSettingsPanel) FilterSettingsPanel.getFilterSettingsPanelForFilter(date, 20);
			// A hidden label spacer means the panel is showing its two-value layout.
			assertFalse(datePanel.spacerForLabel.isVisible());
			assertEquals(Date.valueOf(LocalDate.of(2015, 3, 31)), datePanel.secondDate.getDate());

			DateTimeFilterSettingsPanel dateTimePanel = (DateTimeFilterSettingsPanel) FilterSettingsPanel.getFilterSettingsPanelForFilter(dateTime, 20);
			assertFalse(dateTimePanel.spacerForLabel.isVisible());
			// The expected instant is built in the default zone, so the full 18:30 time of day
			// must survive the panel.
			assertEquals(java.util.Date.from(end.atZone(ZoneId.systemDefault()).toInstant()), dateTimePanel.secondDate.getDate());
		});
	}
}
