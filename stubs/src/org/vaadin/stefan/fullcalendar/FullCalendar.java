// Stand-in for the FullCalendar add-on's FullCalendar: shows the entries of the visible month in a Vaadin Grid and fires entry clicks; written for this project.
package org.vaadin.stefan.fullcalendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;

/**
 * Calendar of one month at a time: a heading with the month and a grid of the entries that start in it, by start
 * time. Clicking an entry fires an {@link EntryClickedEvent}.
 */
public class FullCalendar extends Composite<VerticalLayout> implements HasSize {

	private static final long serialVersionUID = 1L;

	private final List<Entry> entries = new ArrayList<>();
	private final Timezone timezone = new Timezone(ZoneId.systemDefault());
	private final H4 heading = new H4();
	private final Grid<Entry> grid = new Grid<>();
	private final Grid.Column<Entry> weekColumn;
	private Locale locale = Locale.getDefault();
	private LocalDate month = LocalDate.now().withDayOfMonth(1);
	private boolean weekends = true;
	private boolean refreshPending;

	public FullCalendar() {
		grid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		grid.addColumn(e -> formatPeriod(e)).setHeader("Data/Hora").setAutoWidth(true).setFlexGrow(0);
		weekColumn = grid.addColumn(e -> e.getStart() == null ? ""
				: String.valueOf(zoned(e).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))).setHeader("Semana")
				.setAutoWidth(true).setFlexGrow(0);
		grid.addColumn(new ComponentRenderer<>(e -> {
			Span s = new Span(e.getTitle() == null ? "" : e.getTitle());
			if (e.getColor() != null) {
				s.getStyle().set("border-left", "6px solid " + e.getColor()).set("padding-left", "6px");
			}
			return s;
		})).setHeader("Título").setFlexGrow(1);
		grid.addItemClickListener(e -> fireEvent(new EntryClickedEvent(this, true, e.getItem())));

		VerticalLayout content = getContent();
		content.setPadding(false);
		content.add(heading, grid);
		content.setFlexGrow(1, grid);
		refresh();
	}

	/** Zone the entries' times are shown in. */
	public Timezone getTimezone() {
		return timezone;
	}

	public void setLocale(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
		scheduleRefresh();
	}

	/** Whether entries on Saturdays and Sundays are shown. */
	public void setWeekends(boolean weekends) {
		this.weekends = weekends;
		scheduleRefresh();
	}

	public void setWeekNumbersVisible(boolean visible) {
		weekColumn.setVisible(visible);
	}

	/** All entries of the calendar; changes to this list show on the calendar. */
	public List<Entry> getEntries() {
		return new AbstractList<Entry>() {
			@Override
			public Entry get(int index) {
				return entries.get(index);
			}

			@Override
			public int size() {
				return entries.size();
			}

			@Override
			public Entry set(int index, Entry element) {
				Entry old = entries.set(index, element);
				scheduleRefresh();
				return old;
			}

			@Override
			public void add(int index, Entry element) {
				entries.add(index, element);
				scheduleRefresh();
			}

			@Override
			public Entry remove(int index) {
				Entry old = entries.remove(index);
				scheduleRefresh();
				return old;
			}

			@Override
			public void clear() {
				entries.clear();
				scheduleRefresh();
			}
		};
	}

	public void addEntries(Entry... newEntries) {
		for (Entry e : newEntries) {
			entries.add(e);
		}
		scheduleRefresh();
	}

	public void removeAllEntries() {
		entries.clear();
		scheduleRefresh();
	}

	public Registration addEntryClickedListener(ComponentEventListener<EntryClickedEvent> listener) {
		return addListener(EntryClickedEvent.class, listener);
	}

	/** Shows the month of today. */
	public void today() {
		gotoDate(LocalDate.now());
	}

	/**
	 * In this stub previous and next always move by exactly one month, whatever is shown; in the
	 * FullCalendar library, which the add-on wraps, they move by the span of the current view,
	 * such as a week or a day.
	 */
	public void previous() {
		month = month.minusMonths(1);
		scheduleRefresh();
	}

	public void next() {
		month = month.plusMonths(1);
		scheduleRefresh();
	}

	/** Shows the month of the given date. */
	public void gotoDate(LocalDate date) {
		if (date != null) {
			month = date.withDayOfMonth(1);
			scheduleRefresh();
		}
	}

	/** Redraws once, just before the response, however many changes were made in this round trip. */
	private void scheduleRefresh() {
		if (refreshPending) {
			return;
		}
		refreshPending = true;
		getElement().getNode().runWhenAttached(ui -> ui.beforeClientResponse(this, ctx -> refresh()));
	}

	private void refresh() {
		refreshPending = false;
		String name = month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, locale);
		heading.setText(name.substring(0, 1).toUpperCase(locale) + name.substring(1) + " " + month.getYear());
		List<Entry> visible = new ArrayList<>();
		for (Entry e : entries) {
			if (e.getStart() == null) {
				continue;
			}
			LocalDate day = zoned(e).toLocalDate();
			// Only entries that start in the shown month are listed here, so an entry that begins
			// in an earlier month and runs into this one is left out; the library's month view
			// also draws entries that span into the shown days.
			if (!day.withDayOfMonth(1).equals(month)) {
				continue;
			}
			if (!weekends && (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)) {
				continue;
			}
			visible.add(e);
		}
		visible.sort(Comparator.comparing(Entry::getStart));
		grid.setItems(visible);
	}

	private ZonedDateTime zoned(Entry e) {
		return e.getStart().atZone(timezone.getZoneId());
	}

	private String formatPeriod(Entry e) {
		if (e.getStart() == null) {
			return "";
		}
		DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", locale);
		DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm", locale);
		String s = zoned(e).format(day);
		if (e.getEnd() != null) {
			ZonedDateTime end = e.getEnd().atZone(timezone.getZoneId());
			s += " - " + (end.toLocalDate().equals(zoned(e).toLocalDate()) ? end.format(time) : end.format(day));
		}
		return s;
	}
}
