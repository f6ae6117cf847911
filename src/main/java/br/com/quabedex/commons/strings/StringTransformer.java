/*
 * Converts underscore-separated text to lower camel case by proper-casing each non-empty part and
 * lowering the first character; "MY__FIELD_id" becomes "myFieldId".
 */
package br.com.quabedex.commons.strings;

public class StringTransformer {

	public static String underscoreToCamelcase(String target) {
		String[] parts = target.split("_");
		String camelCaseString = "";
		for (String part : parts) {
			// Skipping empty parts keeps doubled, leading or trailing underscores from reaching
			// substring with an empty string.
			if (!part.isEmpty()) {
				camelCaseString = camelCaseString + toProperCase(part);
			}
		}
		return firstLower(camelCaseString);
	}

	private static String toProperCase(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	private static String firstLower(String target) {
		if (!target.isEmpty()) {
			char firstLower = Character.toLowerCase(target.charAt(0));
			return firstLower + target.substring(1);
		}
		return "";
	}

}
