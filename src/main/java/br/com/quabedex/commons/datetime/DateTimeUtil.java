/*
 * Static helpers for dates and times: they build day and month boundaries, test clock windows, pad
 * and convert dd/MM/yyyy strings, and turn second counts or intervals into clock text. String
 * conversion takes two routes. parse and its wrappers use SimpleDateFormat and answer "" on
 * unparsable input. toDate and toDateTime use java.time patterns from FormatDate and throw
 * DateTimeParseException instead. normalizeBrDate and normalizeBrDateTime pad one-digit parts
 * before those java.time parses, since a DateTimeFormatter pattern such as dd/MM/yyyy demands two
 * digits per field.
 */
package br.com.quabedex.commons.datetime;

import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtil {

	/**
	 * Pattern strings for SimpleDateFormat; DD_MM_YY and DD_MM_YYYY drive the two-step conversion
	 * in brToUsDate.
	 */
	public static final String DD = "dd";
	public static final String MM = "MM";
	public static final String YYYY = "yyyy";
	public static final String DD_MM = "dd/MM";
	public static final String MM_YYYY = "MM/yyyy";
	public static final String DD_MM_YY = "dd/MM/yy";
	public static final String DD_MM_YYYY = "dd/MM/yyyy";

	/**
	 * LocalTime.MAX is 23:59:59.999999999, so the result works as an inclusive upper bound for
	 * anything on that day.
	 */
	public static LocalDateTime getEndOfDay() {
		return LocalDate.now().atTime(LocalTime.MAX);
	}

	public static LocalDateTime getEndOfDay(LocalDate data) {
		return data.atTime(LocalTime.MAX);
	}

	/**
	 * Month and year are joined by a hyphen, with the month passed through StringUtil.zeroLeft
	 * with width 2, the same shape as FormatDate.BR_MES_ANO.
	 */
	public static String getMesAno(LocalDate m) {
		return StringUtil.zeroLeft(String.valueOf(m.getMonthValue()), 2) + "-" + m.getYear();
	}

	private DateTimeUtil() {

	}

	/**
	 * Both ends are inclusive. When start is after end the window crosses midnight, and a time is
	 * open if it lies on either side: with 22:00 to 06:00, 23:00 and 05:00 are open and 12:00 is
	 * not. Equal start and end take the else branch and match only that instant.
	 */
	public static boolean isOpen(LocalTime start, LocalTime end, LocalTime time) {
		if (start.isAfter(end)) {
			return !time.isBefore(start) || !time.isAfter(end);
		} else {
			return !time.isBefore(start) && !time.isAfter(end);
		}
	}

	public static LocalDate getFirstDayOfMonth(LocalDate date) {
		return date.withDayOfMonth(1);
	}

	/**
	 * A null date falls back to today; lengthOfMonth accounts for leap years, so February of a
	 * leap year ends on the 29th.
	 */
	public static LocalDate getLastDayOfMonth(LocalDate date) {

		if (date == null) {
			date = LocalDate.now();
		}

		return date.withDayOfMonth(date.lengthOfMonth());

	}

	public static LocalDateTime getDateTimeOfFirstDayOfMonth(LocalDate date) {
		return date.withDayOfMonth(1).atStartOfDay();
	}

	public static LocalDateTime getDateTimeOfLastDayOfMonth(LocalDate date) {

		if (date == null) {
			date = LocalDate.now();
		}

		return date.withDayOfMonth(date.lengthOfMonth()).atTime(LocalTime.MAX);

	}

	/**
	 * Only the first 19 characters are kept, the length of yyyy-MM-ddTHH:mm:ss, so fractions and
	 * zone offsets are dropped; ISO_DATE_TIME still needs the T separator. A null input gives
	 * null.
	 */
	public static LocalDateTime timeStampToDate(String timeStamp) {

		if (timeStamp == null)
			return null;

		if (timeStamp.length() > 19) {
			timeStamp = timeStamp.substring(0, 19);
		}

		return LocalDateTime.parse(timeStamp, DateTimeFormatter.ISO_DATE_TIME);
	}

	/**
	 * For example, 1/2/2020 becomes 01/02/2020, and an empty middle part as in 1//2020 becomes
	 * "0". The input must not be null, since split runs unguarded.
	 */
	public static String normalizeBrDate(String brDate) {

		// colocar um zero para dia e mes quando estiver com apenas um numero;
		// e validar para deixar o padrao esperado = dd/mm/yyyy
		// qualquer variacao diferente disto é devolvido vazio

		String[] arrDate = brDate.split("/");

		if (arrDate.length != 3) {
			return "";
		}

		for (int i = 0; i < arrDate.length; i++) {
			if (arrDate[i].length() < 2)
				arrDate[i] = "0" + arrDate[i];
		}

		return arrDate[0] + "/" + arrDate[1] + "/" + arrDate[2];

	}

	public static String normalizeBrDateTime(String brDateTime) {

		// colocar um zero nas partes de data e hora quando estiverem com apenas um numero;
		// padrao esperado = dd/mm/yyyy hh:mm[:ss]
		// qualquer variacao diferente disto é devolvida sem alteracao

		if (brDateTime == null)
			return "";

		// Splitting on a single space means extra spaces produce more than two parts, and the
		// input then comes back unchanged.
		String[] arr = brDateTime.split(" ");

		if (arr.length != 2)
			return brDateTime;

		String[] arrDate = arr[0].split("/");
		String[] arrTime = arr[1].split(":");

		// A time without seconds gets :00 appended before the length check, so 1/2/2020 8:5
		// becomes 01/02/2020 08:05:00.
		if (arrTime.length == 2) {
			arrTime = (arr[1] + ":" + "00").split(":");
		}

		if (arrDate.length != 3 || arrTime.length != 3) {
			return brDateTime;
		}

		for (int i = 0; i < arrDate.length; i++) {
			if (arrDate[i].length() < 2)
				arrDate[i] = "0" + arrDate[i];
		}

		for (int i = 0; i < arrTime.length; i++) {
			if (arrTime[i].length() < 2)
				arrTime[i] = "0" + arrTime[i];
		}

		return arrDate[0] + "/" + arrDate[1] + "/" + arrDate[2] + " " + arrTime[0] + ":" + arrTime[1] + ":"
				+ arrTime[2];

	}

	/**
	 * SimpleDateFormat reads a year of exactly two digits as falling within 80 years before and 20
	 * after the present, and longer years literally, so both two- and four-digit years reach
	 * dd/MM/yyyy before the switch to yyyy-MM-dd. A failed first pass yields "", which fails the
	 * second pass too and returns "".
	 */
	public static String brToUsDate(String brDate) {
		if (brDate == null)
			return "";
		brDate = parse(DD_MM_YY, DD_MM_YYYY, brDate);
		return parse(DD_MM_YYYY, "yyyy-MM-dd", brDate);
	}

	public static String usToBrDate(String usDate) {
		if (usDate == null)
			return "";
		return parse("yyyy-MM-dd", "dd/MM/yyyy", usDate);
	}

	public static String dbToBrDate(String dbDate) {
		return usToBrDate(dbDate);
	}

	/**
	 * Formats the present moment with the enum's pattern in a pt-BR locale; getTodayDateDb and
	 * getTodayTimeDb pick yyyy-MM-dd and HH:mm:ss.
	 */
	public static String getToday(FormatDate parseFormat) {

		Locale locale = new Locale("pt", "BR");
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat formatador = new SimpleDateFormat(parseFormat.getPattern(), locale);

		return formatador.format(calendar.getTime());
	}

	public static String getTodayDateDb() {
		return getToday(FormatDate.US_DATE);
	}

	public static String getTodayTimeDb() {
		return getToday(FormatDate.US_TIME);
	}

	public static LocalDate toDate(String dateText, FormatDate format) {

		if (dateText == null || dateText.isEmpty()) {
			return null;
		}

		dateText = dateText.trim();

		if (StringUtil.isBlank(dateText)) {
			return null;
		}

		// For any format whose name lacks TIME, text is cut to 10 characters, which drops a time
		// tail such as 2024-03-05 10:00 down to the date.
		if (!format.name().contains("TIME") && dateText.length() > 10) {
			dateText = dateText.substring(0, 10);
		}

		// If padding returns "", LocalDate.parse throws DateTimeParseException.
		if (format.equals(FormatDate.DATE_BR)) {
			dateText = normalizeBrDate(dateText);
		}

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format.getPattern());

		return LocalDate.parse(dateText, formatter);

	}

	/**
	 * Unlike toDate, dateText must not be null, because trim runs before any check.
	 * normalizeBrDateTime runs for every format but rewrites only d/M/yyyy H:m[:s] shapes, so a
	 * yyyy-MM-dd HH:mm:ss string passes through untouched.
	 */
	public static LocalDateTime toDateTime(String dateText, FormatDate format) {

		dateText = dateText.trim();

		if (StringUtil.isBlank(dateText)) {
			return null;
		}

		dateText = normalizeBrDateTime(dateText);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format.getPattern());

		return LocalDateTime.parse(dateText, formatter);

	}

	public static Date calcDate(Date date, int fator) {

		return calcDate(date, fator, Calendar.DATE);

	}

	/**
	 * Plus or minus date (Ex. +1/-1) at day or month or year...
	 * 
	 * @param calendarDateType (Ex.: YEAR, MONTH, DATE)
	 * 
	 * @return Date with the factor specified
	 */
	public static Date calcDate(Date date, int factor, int calendarDateType) {

		// Returns null when ValidationUtil.hasAnyNull flags the date. Calendar.add carries into
		// larger fields and clamps the day: adding one MONTH to January 31 gives the last day of
		// February.
		if (ValidationUtil.hasAnyNull(date))
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.add(calendarDateType, factor);

		return calendar.getTime();

	}

	/**
	 * Any argument flagged by hasAnyNull gives null, and unparsable input gives "" rather than an
	 * exception. Formatters are created per call, so none is shared between threads.
	 * DateFormat.parse reads from the start and may stop early, so text after a match is ignored.
	 */
	public static String parse(String fromFmt, String toFmt, String input) {

		if (ValidationUtil.hasAnyNull(fromFmt, toFmt, input))
			return null;

		try {

			SimpleDateFormat inFormat = new SimpleDateFormat(fromFmt);
			SimpleDateFormat outFormat = new SimpleDateFormat(toFmt);

			return outFormat.format(inFormat.parse(input));

		} catch (ParseException pe) {
			return "";
		}

	}

	/**
	 * intValue keeps only the low 32 bits, so counts beyond the int range wrap before formatting.
	 */
	public static String secondsToTime(long s) {
		Integer i = Long.valueOf(s).intValue();
		return secondsToTime(i);
	}

	public static String secondsToTime(Integer s) {

		if (null == s) {
			return "";
		}

		// s / 3600 is already integer division, so floor changes nothing there; the minutes step
		// divides a double and is floored. For example, 3725 gives 1 hour, floor(125 / 60) = 2
		// minutes and 5 seconds, each passed to StringUtil.zeroLeft with width 2.
		Double hours = Math.floor(s / 3600);
		Double minutes = Math.floor((s - (hours * 60 * 60)) / 60);
		Double seconds = s - (hours * 60 * 60) - (minutes * 60);

		Integer hou = hours.intValue();
		Integer min = minutes.intValue();
		Integer sec = seconds.intValue();

		return StringUtil.zeroLeft(hou.toString(), 2) + ":" + StringUtil.zeroLeft(min.toString(), 2) + ":"
				+ StringUtil.zeroLeft(sec.toString(), 2);

	}

	/**
	 * Hours are not padded, so 3725 seconds reads 1:02:05, while minutes and seconds always take
	 * two digits.
	 */
	public static String intervaloEmHoras(LocalDateTime inicio, LocalDateTime fim) {
		if (inicio == null) {
			return "00:00:00";
		}
		if (fim == null) {
			fim = LocalDateTime.now();
		}

		long s = Duration.between(inicio, fim).getSeconds();

		return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60));

	}

	/**
	 * Only whole units are counted, and the result is negative when df precedes di; from January
	 * 31 to February 28 is 0 months.
	 */
	public static long diferencaEmMeses(LocalDate di, LocalDate df) {
		return ChronoUnit.MONTHS.between(di, df);
	}

	public static long diferencaEmDias(LocalDate di, LocalDate df) {
		return ChronoUnit.DAYS.between(di, df);
	}

	public static long diferencaEmMinutos(LocalDateTime di, LocalDateTime df) {
		return ChronoUnit.MINUTES.between(di, df);
	}

}
