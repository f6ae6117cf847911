/*
 * Tries each from/to pair in order on the target with StringUtil.cut and returns the first
 * non-empty result, or an empty string if none yields text.
 */
package br.com.quabedex.commons.strings;

import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

public class StringCutter {

	public static class Pair {
		private final String from;
		private final String to;

		public Pair(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	public static String cut(String target, Pair[] cutPairs) {
		if (target == null || target.isEmpty()) {
			return "";
		}

		// The loop halts at the first pair with a blank bound, as ValidationUtil.hasAnyBlank
		// decides, so pairs after it are never tried.
		for (int i = 0; i < cutPairs.length && isValidPair(cutPairs[i]); i++) {

			String cutted = StringUtil.cut(target, cutPairs[i].from,
					cutPairs[i].to);

			if (!cutted.isEmpty()) {
				return cutted;
			}
		}

		return "";
	}

	private static boolean isValidPair(Pair cutPair) {
		return !ValidationUtil.hasAnyBlank(cutPair.from, cutPair.to);
	}

}
