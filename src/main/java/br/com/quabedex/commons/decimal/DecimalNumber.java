/*
 * Mutable decimal accumulator for chained arithmetic. Each operation parses its operand into a
 * BigDecimal, updates the single store field in place and returns this, so every chained call
 * changes the same object in order. Rounding to precision happens only when a result is read: the
 * store is formatted as text by DecimalParser, and that text is read back into a BigDecimal.
 * Precision defaults to 2 when not given.
 */
package br.com.quabedex.commons.decimal;

import br.com.quabedex.commons.CurrencyUtil;

import java.math.BigDecimal;
import java.math.MathContext;

public class DecimalNumber {

	/**
	 * store is never rounded to precision between operations; only divide limits it, to
	 * DECIMAL128.
	 */
	private DecimalParser decimalParser;
	private BigDecimal store;
	private int precision;

	public DecimalNumber() {
		this(BigDecimal.ZERO);
	}

	public DecimalNumber(int precision) {
		this(BigDecimal.ZERO, precision);
	}

	public DecimalNumber(final Integer value) {
		this((Object) value);
	}

	public DecimalNumber(final Long value) {
		this((Object) value);
	}

	public DecimalNumber(final Double value) {
		this((Object) value);
	}

	public DecimalNumber(final Float value) {
		this((Object) value);
	}

	public DecimalNumber(final String value) {
		this((Object) value);
	}

	public DecimalNumber(final BigDecimal value) {
		this((Object) value);
	}

	private DecimalNumber(final Object value) {
		this(value, 2);
	}

	public DecimalNumber(final Integer value, int precision) {
		this((Object) value, precision);
	}

	public DecimalNumber(final Long value, int precision) {
		this((Object) value, precision);
	}

	public DecimalNumber(final Double value, int precision) {
		this((Object) value, precision);
	}

	public DecimalNumber(final Float value, int precision) {
		this((Object) value, precision);
	}

	public DecimalNumber(final String value, int precision) {
		this((Object) value, precision);
	}

	public DecimalNumber(final BigDecimal value, int precision) {
		this((Object) value, precision);
	}

	/**
	 * The DecimalParser constructor rejects a precision outside 0 to 100 with
	 * PrecisionOutOfRangeException before the value is parsed.
	 */
	private DecimalNumber(final Object value, int precision) {

		this.precision = precision;
		decimalParser = new DecimalParser(precision);
		store = parseOrElseGet(value);
	}

	/**
	 * Only this field changes, without validation; an out-of-range value throws later, when
	 * parseStore hands it to DecimalParser.parse.
	 */
	public DecimalNumber setPrecision(final int precision) {
		this.precision = precision;
		return this;
	}

	public DecimalNumber plus(final Integer value) {
		return plus((Object) value);
	}

	public DecimalNumber plus(final Long value) {
		return plus((Object) value);
	}

	public DecimalNumber plus(final Double value) {
		return plus((Object) value);
	}

	public DecimalNumber plus(final Float value) {
		return plus((Object) value);
	}

	public DecimalNumber plus(final String value) {
		return plus((Object) value);
	}

	public DecimalNumber plus(final BigDecimal value) {
		return plus((Object) value);
	}

	public DecimalNumber minus(final Integer value) {
		return minus((Object) value);
	}

	public DecimalNumber minus(final Long value) {
		return minus((Object) value);
	}

	public DecimalNumber minus(final Double value) {
		return minus((Object) value);
	}

	public DecimalNumber minus(final Float value) {
		return minus((Object) value);
	}

	public DecimalNumber minus(final String value) {
		return minus((Object) value);
	}

	public DecimalNumber minus(final BigDecimal value) {
		return minus((Object) value);
	}

	public DecimalNumber mult(final Integer value) {
		return mult((Object) value);
	}

	public DecimalNumber mult(final Long value) {
		return mult((Object) value);
	}

	public DecimalNumber mult(final Double value) {
		return mult((Object) value);
	}

	public DecimalNumber mult(final Float value) {
		return mult((Object) value);
	}

	public DecimalNumber mult(final String value) {
		return mult((Object) value);
	}

	public DecimalNumber mult(final BigDecimal value) {
		return mult((Object) value);
	}

	public DecimalNumber divide(final Integer value) {
		return divide((Object) value);
	}

	public DecimalNumber divide(final Long value) {
		return divide((Object) value);
	}

	public DecimalNumber divide(final Double value) {
		return divide((Object) value);
	}

	public DecimalNumber divide(final Float value) {
		return divide((Object) value);
	}

	public DecimalNumber divide(final String value) {
		return divide((Object) value);
	}

	public DecimalNumber divide(final BigDecimal value) {
		return divide((Object) value);
	}

	public BigDecimal result() {
		return result(precision);
	}

	/**
	 * Sets the instance precision as a side effect, so after result(0) a plain result() also
	 * rounds to whole numbers. The formatted text always has exactly precision decimals, so that
	 * is the scale of the returned BigDecimal.
	 */
	public BigDecimal result(int precision) {
		return new BigDecimal(setPrecision(precision).parseStore());
	}

	/**
	 * intValue drops the fraction, and past the int range it keeps only the low-order bits.
	 */
	public Integer resultAsInteger() {
		return result().intValue();
	}

	public Long resultAsLong() {
		return result().longValue();
	}

	public Double resultAsDouble() {
		return result().doubleValue();
	}

	public Float resultAsFloat() {
		return result().floatValue();
	}

	/**
	 * Comparisons use the rounded result, not the store, so a tiny positive store that formats as
	 * 0.00 at precision 2 counts as zero.
	 */
	public Boolean lessThanZero() {
		return result().compareTo(BigDecimal.ZERO) < 0;
	}

	public Boolean lessOrEqualThanZero() {
		return result().compareTo(BigDecimal.ZERO) <= 0;
	}

	public Boolean greaterThanZero() {
		return result().compareTo(BigDecimal.ZERO) > 0;
	}

	@Override
	public String toString() {
		return result().toString();
	}

	public DecimalNumber abs() {
		store = store.abs();
		return this;
	}

	/**
	 * BigDecimal.pow is exact and throws ArithmeticException for negative n; the scale multiplies,
	 * so 1.25 squared is 1.5625.
	 */
	public DecimalNumber pow(final int n) {
		store = store.pow(n);
		return this;
	}

	private DecimalNumber plus(final Object value) {
		store = store.add(parseOrElseGet(value));
		return this;
	}

	private DecimalNumber minus(final Object value) {
		store = store.subtract(parseOrElseGet(value));
		return this;
	}

	private DecimalNumber mult(final Object value) {
		store = store.multiply(parseOrElseGet(value));
		return this;
	}

	private DecimalNumber divide(final Object value) {
		// Non-terminating quotients such as 1/3 are rounded to DECIMAL128 in the store. Zero
		// divisors still throw ArithmeticException.
		store = store.divide(parseOrElseGet(value), MathContext.DECIMAL128);
		return this;
	}

	/**
	 * Strings go through CurrencyUtil.parse, and other types through their toString, so a Double
	 * 0.1 becomes exactly 0.1 rather than its binary expansion. A null operand throws
	 * NullPointerException at value.toString().
	 */
	private BigDecimal parseOrElseGet(final Object value) {
		if (value instanceof String) {
			return CurrencyUtil.parse(value.toString());
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * Passes precision on every read, which is where a value set by setPrecision gets validated.
	 */
	private String parseStore() {
		return decimalParser.parse(store, precision);
	}
}
