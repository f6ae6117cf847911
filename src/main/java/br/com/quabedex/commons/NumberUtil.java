package br.com.quabedex.commons;

/**
 * Utilidades para manipulação de Number
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * <b>Is blank</b><br>
     * Verifica se o objeto é vazio ou não está preenchido.
     *
     * @see #isBlank(Number)
     * @param value
     * @return
     */
    public static boolean isBlank(final Object value) {
        // Non-Number values throw ClassCastException; null passes through.
        return isBlank((Number) value);
    }

    /**
     * <b>Is blank</b><br>
     * Verifica se o objeto é vazio ou não está preenchido.
     *
     * @param <N>
     * @param value Object do tipo <b>Number</b>
     * @return
     */
    public static <N extends Number> boolean isBlank(final N value) {
        if (value == null) {
            return true;
        }
        // JDK number types never print as empty, so for them only null counts as blank.
        return String.valueOf(value).isEmpty();
    }
}
