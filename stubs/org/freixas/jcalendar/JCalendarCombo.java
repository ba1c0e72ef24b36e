/*
 * Stand-in for the JCalendar library (org.freixas.jcalendar), which no package registry serves:
 * only the members that the conditionalfilter settings panels call, as a spinner over dates.
 */
package org.freixas.jcalendar;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date field. The style 1 edits a date, 3 a date with its time of day; DateListeners are told
 * whenever the date changes.
 */
public class JCalendarCombo extends JSpinner {

	private static final long serialVersionUID = 1L;

	private ArrayList<DateListener> dateListeners = new ArrayList<>();

	/**
	 * isEditable is ignored here, unlike the library, which honours it.
	 */
	public JCalendarCombo(int style, boolean isEditable) {
		super(new SpinnerDateModel());
		setEditor(new JSpinner.DateEditor(this, style == 3 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd"));
		addChangeListener(e -> {
			DateEvent event = new DateEvent(this);
			for (DateListener listener : dateListeners) {
				listener.dateChanged(event);
			}
		});
	}

	public void addDateListener(DateListener listener) {
		dateListeners.add(listener);
	}

	public Date getDate() {
		return (Date) getValue();
	}

	public void setDate(Date date) {
		setValue(date);
	}
}
