// Stand-in for the FullCalendar add-on's Entry: one calendar event (title, description, start/end, colour, custom properties); written for this project.
package org.vaadin.stefan.fullcalendar;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * An event shown by a {@link FullCalendar}. Start and end are instants, given as local date-times in a calendar's
 * time zone.
 */
public class Entry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String color;
	private Instant start;
	private Instant end;
	private final Map<String, Object> customProperties = new HashMap<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setCustomProperty(String key, Object value) {
		customProperties.put(key, value);
	}

	public Map<String, Object> getCustomProperties() {
		return customProperties;
	}

	/** Start, as a date-time in the given time zone. */
	public void setStartWithOffset(LocalDateTime start, Timezone timezone) {
		this.start = start == null ? null : start.atZone(timezone.getZoneId()).toInstant();
	}

	/** End, as a date-time in the given time zone. */
	public void setEndWithOffset(LocalDateTime end, Timezone timezone) {
		this.end = end == null ? null : end.atZone(timezone.getZoneId()).toInstant();
	}

	public Instant getStart() {
		return start;
	}

	public Instant getEnd() {
		return end;
	}
}
