/*
 * Stand-in for the JCalendar library (org.freixas.jcalendar), which no package registry serves:
 * only the members that the conditionalfilter settings panels call.
 */
package org.freixas.jcalendar;

import java.util.EventListener;

/**
 * Told when the date of a JCalendarCombo changes.
 */
public interface DateListener extends EventListener {

	public void dateChanged(DateEvent event);
}
