/*
 * Formats a number as fixed-point text with exactly precision decimals, with precision kept
 * between 0 and 100. The input's toString goes through CurrencyUtil.parse and is formatted by
 * DecimalFormat with English symbols. The decimal separator is therefore a dot and no grouping
 * appears, which lets DecimalNumber read the text back with new BigDecimal.
 */
package br.com.quabedex.commons.decimal;

import br.com.quabedex.commons.CurrencyUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalParser {

	private static final int MIN_PRECISION = 0;
	private static final int MAX_PRECISION = 100;

	private int precision;

	public DecimalParser() {
		this(2);
	}

	public DecimalParser(int precision) {
		throwExceptionWhenInvalidPrecision(precision);
		this.precision = precision;
	}

	public DecimalParser setPrecision(int precision) {
		throwExceptionWhenInvalidPrecision(precision);
		this.precision = precision;
		return this;
	}

	/**
	 * Overwrites the stored precision for later one-argument calls.
	 */
	public String parse(Object value, int precision) {
		setPrecision(precision);
		return parse(value);
	}

	/**
	 * Null returns 0 with no decimals, whatever the precision.
	 */
	public String parse(Object value) {
		if (value == null) {
			return "0";
		}
		String pattern = getDecimalPattern();
		String rawValue = value.toString();
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH))
				.format(CurrencyUtil.parse(rawValue));

	}

	/**
	 * Precision 3 gives 0.000, and 0 gives 0, which rounds to whole numbers; DecimalFormat rounds
	 * half-even by default.
	 */
	private String getDecimalPattern() {

		String decimalFormat = "0";

		if (precision > 0) {
			decimalFormat += ".";
			for (int i = 0; i < precision; i++) {
				decimalFormat += "0";
			}
		}

		return decimalFormat;
	}

	private void throwExceptionWhenInvalidPrecision(int precision) {
		if (isInvalidPrecision(precision)) {
			throw new PrecisionOutOfRangeException(MIN_PRECISION, MAX_PRECISION);
		}
	}

	private boolean isInvalidPrecision(int precision) {
		return precision < MIN_PRECISION || precision > MAX_PRECISION;
	}

}
