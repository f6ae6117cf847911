/*
 * Pads strings to a target length. paddingLeft and paddingRight delegate to addPadding, which
 * measures the shortfall, builds a run of fill characters with getFillingSequence and attaches it
 * on the chosen side with paddingTo.
 */
package br.com.quabedex.commons.strings;

public class PaddingUtil {

	public static final int LEFT = 1;

	public static final int RIGHT = 2;

	public static String paddingRight(String toFill, char fillChar, int maxSize) {
		return addPadding(toFill, fillChar, RIGHT, maxSize);
	}

	public static String paddingLeft(String toFill, char fillChar, int maxSize) {
		return addPadding(toFill, fillChar, LEFT, maxSize);
	}

	/**
	 * Null becomes empty, and a string already at or over maxSize comes back unchanged, never
	 * truncated; "42" with '0', LEFT and 5 yields "00042".
	 */
	public static String addPadding(String toFill, char fillChar, int direction, int maxSize) {
		if (toFill == null) {
			toFill = "";
		}

		int paddingSize = maxSize - toFill.length();

		if (paddingSize > 0) {
			String fillingSequence = getFillingSequence(fillChar, paddingSize);
			return paddingTo(toFill, fillingSequence, direction);
		}

		return toFill;
	}

	public static String paddingTo(String value, String filling, int direction) {
		// Any direction other than LEFT, including an unknown value, pads on the right.
		switch (direction) {
			case LEFT:
				return filling.concat(value);

			default:
				return value.concat(filling);
		}
	}

	public static String getFillingSequence(Character fillChar, int fillSize) {
		StringBuilder sequence = new StringBuilder();

		if (fillSize < 0) {
			fillSize = 0;
		}

		for (int i = 0; i < fillSize; i++) {
			sequence.append(fillChar.toString());
		}

		return sequence.toString();
	}

}
