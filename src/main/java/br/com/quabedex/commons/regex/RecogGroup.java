/*
 * Holds regex fragments as string constants that Recognizer and other callers hand to
 * RegexUtil.compileRegexes to build patterns.
 */
package br.com.quabedex.commons.regex;

public class RecogGroup {

	/**
	 * Matches a line of any characters up to and including its terminator; \r\n is tried before a
	 * lone \r or \n, so a Windows line ending is taken whole.
	 */
	public static final String LINE = "(.*(\\r\\n|\\r|\\n))";

	public static final String LETTERS = "([A-Za-z]*)";

	/**
	 * Needs at least two characters, a letter followed by one or more word characters, so a lone
	 * "a" does not match.
	 */
	public static final String WORDS = "([A-Za-z])\\w+";

	public static final String NOT_DIGIT = "[^0-9]+";

	public static final String NUMBERS = "(\\d+)";


	/**
	 * Optional 2-3 digit area code, with or without parentheses, then an optional leading digit,
	 * then four digits starting 1-9, a dash or space, and four digits; "(11) 98765-4321" matches.
	 */
	public static final String TELEFONE_CELULAR = "((\\([0-9]{2,3}\\)|[0-9]{2,3})[\\-\\ ]?)?([1-9]|[1-9][\\-\\ ]?)?[1-9]{1}[0-9]{3}[\\-\\ ][0-9]{4}";

	/**
	 * Day first: day 01-31, month 01-12, then a four-digit year starting 1 or 2 or any two digits,
	 * with -, / or . as separators.
	 */
	public static final String DATE = "\\b((0[1-9]|[12][0-9]|3[01])[-\\/.]+(0[1-9]|1[012])[-\\/.]+([12][0-9]{3}|\\d{2}))\\b";

	public static final String DATE_DD_MM = "((0[1-9]|[12][0-9]|3[01])[-\\/.]+(0[1-9]|1[012]))";

	public static final String DATE_DD_MM_YY = "((0[1-9]|[12][0-9]|3[01])[-\\/.]+(0[1-9]|1[012])[-\\/.]\\d{2})";

	public static final String DATE_DD_MM_YYYY = "((0[1-9]|[12][0-9]|3[01])[-\\/.]+(0[1-9]|1[012])[-\\/.]\\d{4})";

	/**
	 * Either month digits and a year, or three capital letters, a slash and four digits.
	 */
	public static final String DATE_MM_YY = "((0[1-9]|1[012])[-\\/.]+([12][0-9]{3}|\\d{2}))|(\\b([A-Z]{3}\\/\\d{4})\\b)";

	public static final String DATE_MMM_YY = "((Jan|Fev|Mar|Abr|Mai|Maio|Jun|Jul|Ago|Set|Out|Nov|Dez)\\/(\\d{4}|\\d{2}))";

	/**
	 * The hour part takes any number of digits plus a colon and the minutes-colon part is
	 * optional, so "5:30" and "12:05:09" both match.
	 */
	public static final String TIME_HH_MM_SS = "([0-9]+[:])([0-5]?[0-9][:])?([0-5]?[0-9])";

	/**
	 * Unit-suffixed durations such as "1h 20min 5s", "20min" or "3h"; seconds accept seg, sec or
	 * s.
	 */
	public static final String TIME_HHH_MMM_SSS = "(([0-9]+(h)[\\ ]?)?([0-5]?[0-9](min|m)[\\ ]?)?([0-5]?[0-9](seg|sec|s))|([0-9]+(h)[\\ ]?)?([0-5]?[0-9](min|m))|([0-9]+(h)))";

	/**
	 * A fractional part is required, after either thousands groups separated by comma, dot or
	 * space or plain digits; "1.234,56" and "12.5" match, "12" alone does not.
	 */
	public static final String DECIMAL_INTERNATIONAL = "([+-]?((([1-9]([0-9]{1,2})?|[0-9])((\\,|\\.|\\ )[0-9]{3})*((\\.|\\,)\\d+))|(([1-9]([0-9]*)?|[0-9])((\\.|\\,)\\d+))))";

	/**
	 * Same shape as DECIMAL_INTERNATIONAL, except that thousands groups may be separated only by a
	 * comma or a dot, not a space.
	 */
	public static final String DECIMAL_NATIONAL = "([+-]?((([1-9]([0-9]{1,2})?|[0-9])((\\,|\\.)[0-9]{3})*((\\.|\\,)\\d+))|(([1-9]([0-9]*)?|[0-9])((\\.|\\,)\\d+))))";

	public static final String UNIDADE_DADOS = "(?i)\\b(((\\d)(gb)\\s?)?(\\d)+((mb)\\s?|)[,.]?(\\d)*\\s?(b|kb|mb|mbps|kbps|gb|mega)|(\\d+|\\d{1,3}(\\.\\d{3}))[,]+(\\d{3}|\\d{5})\\s?(b|kb|mb|mbps|kbps|gb|mega)?)\\b";

	/**
	 * Five digits, then a dash or slash with optional spaces around it, then three digits.
	 */
	public static final String CEP = "(\\b\\d{5} ?[-/] ?\\d{3}\\b)";

	/**
	 * Eleven digits grouped 3.3.3-2, with each dot and the dash optional.
	 */
	public static final String CPF = "(\\b([0-9]{3}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[-]?[0-9]{2})\\b)";

	/**
	 * Fourteen digits grouped 2.3.3/4-2, with each dot, the slash and the dash optional.
	 */
	public static final String CNPJ = "(\\b([0-9]{2}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[\\/]?[0-9]{4}[-]?[0-9]{2})\\b)";

	/**
	 * Union of the CNPJ and CPF shapes, with the fourteen-digit branch tried first.
	 */
	public static final String CPF_CNPJ = "(\\b([0-9]{2}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[\\/]?[0-9]{4}[-]?[0-9]{2})\\b)|(\\b([0-9]{3}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[-]?[0-9]{2})\\b)";

	public static final String CURRENCY_BR = "(R\\$)";

	/**
	 * A decimal shaped as in DECIMAL_INTERNATIONAL immediately followed by R$, as in "10,50R$".
	 */
	public static final String CURRENCY_BR_INVERTED = "([+-]?((([1-9]([0-9]{1,2})?|[0-9])((\\,|\\.|\\ )[0-9]{3})*((\\.|\\,)\\d+))|(([1-9]([0-9]*)?|[0-9])((\\.|\\,)\\d+))))(R\\$)";

	/**
	 * Matches only two or more consecutive whitespace characters; a single space does not match.
	 */
	public static final String WHITESPACES = "(\\s{2,})";

	public static final String SPECIAL_CHARS = "([^\\sA-Za-z0-9])";

	public static final String ANYTHING_UNTIL_WHITESPACE = "([^\\s]+\\s)";

	/**
	 * Two digit runs separated by a slash, such as "3/10".
	 */
	public static final String PARCELAMENTO = "(\\b\\d+\\/\\d+\\b)";

}
