package br.com.quabedex.commons.regex;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Regular-expression helpers.
 */
public class RegexUtil {

	/**
	 * One pattern matching any of the given expressions (each kept as a non-capturing group).
	 */
	public static Pattern compileRegexes(List<String> regexes) {
		StringBuilder sb = new StringBuilder();
		for (String regex : regexes) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append("(?:").append(regex).append(')');
		}
		return Pattern.compile(sb.toString());
	}
}
