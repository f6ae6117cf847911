/*
 * Builds a fixed iCalendar meeting request as text, with the given address as both attendee and
 * organizer; every other field, including times, identifier, description and reminder, is
 * constant.
 */
package br.com.quabedex.app.features.email.service;

public class EmailIcs {

	public String createICS(final String from) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BEGIN:VCALENDAR\n");
        buffer.append("PRODID:-//Microsoft Corporation//Outlook 9.0 MIMEDIR//EN\n");
        buffer.append("VERSION:2.0\n");
        buffer.append("METHOD:REQUEST\n");
        buffer.append("BEGIN:VEVENT\n");
        buffer.append("ATTENDEE;ROLE=REQ-PARTICIPANT;RSVP=TRUE:MAILTO:").append(from).append("\n");
        buffer.append("ORGANIZER:MAILTO:").append(from).append("\n");
        buffer.append("DTSTART:20051208T053000Z\n");
        buffer.append("DTEND:20051208T060000Z\n");
        buffer.append("LOCATION:Conference room\n");
        buffer.append("TRANSP:OPAQUE\n");
        buffer.append("SEQUENCE:0\n");
        buffer.append("UID:040000008200E00074C5B7101A82E00800000000002FF466CE3AC5010000000000000000100\n");
        // The leading space folds this line into the UID line above, so both form a single
        // identifier value.
        buffer.append(" 000004377FE5C37984842BF9440448399EB02\n");
        buffer.append("DTSTAMP:20051206T120102Z\n");
        buffer.append("CATEGORIES:Meeting\n");
        buffer.append("DESCRIPTION:This the description of the meeting.");
        buffer.append("\n");
        buffer.append("SUMMARY:Test meeting request\n");
        buffer.append("PRIORITY:5\n");
        buffer.append("CLASS:PUBLIC\n");
        buffer.append("BEGIN:VALARM\n");
        // The alarm is set 1440 minutes, that is 24 hours, from the event start.
        buffer.append("TRIGGER:PT1440M\n");
        buffer.append("ACTION:DISPLAY\n");
        buffer.append("DESCRIPTION:Reminder\n");
        buffer.append("END:VALARM\n");
        buffer.append("END:VEVENT\n");
        // Unlike the other lines, the last one ends without a newline.
        buffer.append("END:VCALENDAR");
        return buffer.toString();
    }

}
