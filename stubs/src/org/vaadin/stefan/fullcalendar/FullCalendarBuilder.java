// Stand-in for the FullCalendar add-on's FullCalendarBuilder: creates a FullCalendar; written for this project.
package org.vaadin.stefan.fullcalendar;

/**
 * Creates calendars.
 */
public class FullCalendarBuilder {

	private FullCalendarBuilder() {
	}

	public static FullCalendarBuilder create() {
		return new FullCalendarBuilder();
	}

	public FullCalendar build() {
		return new FullCalendar();
	}
}
