/*
 * Extracts regex matches from text. Every lookup funnels into getAll, which joins the regexes
 * through RegexUtil.compileRegexes, scans with find and collects whole matches up to a limit.
 * getFirst and getLast take one end of that list and return an empty string when nothing matches.
 * The date, time, phone and line helpers supply a RecogGroup constant or a pattern they build, and
 * getDecimal parses the first comma-decimal number into a BigDecimal.
 */
package br.com.quabedex.commons.regex;

import br.com.quabedex.commons.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Recognizer {

	public static BigDecimal getDecimal(String valor) {
		// Accepts a comma decimal with optional dot thousands, so "1.234,56" loses its dots and
		// its comma becomes a point, giving 1234.56; when nothing matches, getFirst yields "" and
		// the BigDecimal constructor throws NumberFormatException.
		final String DECIMAL_FMT = "([+-]?([1-9]\\d+|\\d{1,3}(\\.\\d{3})*),(\\d+))";
		return new BigDecimal(getFirst(valor, DECIMAL_FMT).replace(".", "").replace(",", ".").trim());
	}

	public static String getFirst(String content, String... regexes) {
		List<String> l = new ArrayList<>();
		for (String regexe : regexes) {
			l.add(regexe);
		}
		return getFirst(content, l);
	}

	public static String getFirst(String content, List<String> regexes) {
		// Caps the scan at one match, so the rest of the content is not collected.
		List<String> dataFound = getAll(content, 1, regexes);
		if (!dataFound.isEmpty()) {
			return dataFound.get(0);
		}
		return "";
	}

	public static String getLast(String content, String regex) {
		return getLast(content, Arrays.asList(regex));
	}

	public static String getLast(String content, List<String> regexes) {
		List<String> dataFound = getAll(content, regexes);
		if (!dataFound.isEmpty()) {
			int last = dataFound.size() - 1;
			return dataFound.get(last);
		}
		return "";
	}

	public static List<String> getAll(String content, String regex) {
		return getAll(content, Arrays.asList(regex));
	}

	public static List<String> getAll(String content, List<String> regexes) {
		return getAll(content, Integer.MAX_VALUE, regexes);
	}

	public static List<String> getAll(String content, int maxOccurs, List<String> regexes) {
		List<String> occurrences = new ArrayList<>();

		// An empty regex list or blank content, as StringUtil.isBlank decides, returns an empty
		// list without compiling anything.
		if (!regexes.isEmpty() && !StringUtil.isBlank(content)) {
			Pattern pattern = RegexUtil.compileRegexes(regexes);
			Matcher matcher = pattern.matcher(content);
			while (matcher.find() && occurrences.size() < maxOccurs) {
				// group() adds the whole match, not any inner capture group.
				occurrences.add(matcher.group());
			}
		}
		return occurrences;
	}

	public static String getFirstDate(String content) {
		return getFirst(content, Arrays.asList(RecogGroup.DATE));
	}

	public static String getFirstTime(String content) {
		return getFirst(content, Arrays.asList(RecogGroup.TIME_HH_MM_SS));
	}

	public static String getFirstCelular(String content) {
		return getFirst(content, Arrays.asList(RecogGroup.TELEFONE_CELULAR));
	}

	public static String getFirstLineUntil(String refStr, String content) {
		// Lazily matches up to, but not including, the first occurrence of refStr, which is
		// spliced in as raw regex so its metacharacters take effect; "." excludes line breaks, so
		// the match stays within one line.
		String rgx = ".+?(?=" + refStr + ")";
		return getFirst(content, Arrays.asList(rgx));
	}

}
