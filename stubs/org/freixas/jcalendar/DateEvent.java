/*
 * Stand-in for the JCalendar library (org.freixas.jcalendar), which no package registry serves:
 * only the members that the conditionalfilter settings panels call.
 */
package org.freixas.jcalendar;

import java.util.EventObject;

/**
 * Sent to the DateListeners of a JCalendarCombo when its date changes.
 */
public class DateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DateEvent(Object source) {
		super(source);
	}
}
