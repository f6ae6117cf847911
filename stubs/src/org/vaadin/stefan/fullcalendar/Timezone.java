// Stand-in for the FullCalendar add-on's Timezone: the time zone a calendar shows its entries in; written for this project.
package org.vaadin.stefan.fullcalendar;

import java.io.Serializable;
import java.time.ZoneId;

/**
 * Time zone of a calendar.
 */
public class Timezone implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ZoneId zoneId;

	public Timezone(ZoneId zoneId) {
		this.zoneId = zoneId;
	}

	public ZoneId getZoneId() {
		return zoneId;
	}
}
