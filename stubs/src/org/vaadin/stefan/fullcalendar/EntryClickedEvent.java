// Stand-in for the FullCalendar add-on's EntryClickedEvent: fired when the user clicks an entry; written for this project.
package org.vaadin.stefan.fullcalendar;

import com.vaadin.flow.component.ComponentEvent;

/**
 * The user clicked an entry of the calendar.
 */
public class EntryClickedEvent extends ComponentEvent<FullCalendar> {

	private static final long serialVersionUID = 1L;

	private final Entry entry;

	public EntryClickedEvent(FullCalendar source, boolean fromClient, Entry entry) {
		super(source, fromClient);
		this.entry = entry;
	}

	public Entry getEntry() {
		return entry;
	}
}
