/*
 * Named date and time patterns, each given to DateTimeFormatter through toDTF or to
 * SimpleDateFormat through getPattern.
 */
package br.com.quabedex.commons.datetime;

import java.time.format.DateTimeFormatter;

public enum FormatDate {

	MYSQLDATETIME("yyyy-MM-dd HH:mm:ss"), LOCALDATETIME("yyyy-MM-dd'T'HH:mm:ss.SSSX"), DATE_BR("dd/MM/yyyy"),
	DATE_BR_YY("dd/MM/yy"),

	/**
	 * Composite patterns read the pattern of earlier constants, so those must stay declared above
	 * them.
	 */
	TIME_BR("HH:mm:ss"), TIME_BR_NO_SEC("HH:mm"), DATETIME_BR(DATE_BR.pattern + " " + TIME_BR.pattern), US_DATE("yyyy-MM-dd"),
	US_TIME("HH:mm:ss"), US_DATETIME(US_DATE.pattern + " " + US_TIME.pattern), DATABASE_DATETIME_MS(US_DATETIME.pattern + ".SSS"),

	BR_MES_ANO("MM-yyyy"), BR_ANO_MES("yyyy-MM");

	private final String pattern;

	FormatDate(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * Gives the constant name, not the pattern.
	 */
	@Override
	public String toString() {
		return this.name();
	}
	
	public DateTimeFormatter toDTF() {
		return DateTimeFormatter.ofPattern(this.getPattern());
	}

}
