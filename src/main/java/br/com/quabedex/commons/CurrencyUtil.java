package br.com.quabedex.commons;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatação de numerais para Brasileiro
 */
public class CurrencyUtil {

    /**
     * <b> to Currency</b><br>
     * Transforma para o padrão numeral brasileiro.
     *
     * @param valor
     * @return String
     */
    public static String toCurrency(BigDecimal valor) {
        Locale ptBR = new Locale("pt", "BR");
        NumberFormat moedaFormat = NumberFormat.getCurrencyInstance(ptBR);
        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) moedaFormat).getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol("");
        ((DecimalFormat) moedaFormat).setDecimalFormatSymbols(decimalFormatSymbols);
        return moedaFormat.format(valor);
    }

    /**
     * <b>to Currency with R$</b>
     *
     * @param valor
     * @return
     */
    public static String toCurrencyWithR$(Double valor) {
        if (valor == null) {
            return "R$ 0,00";
        }
        return toCurrencyWithR$(BigDecimal.valueOf(valor));
    }

    /**
     * <b>to Currency with R$</b><br>
     * Transforma para o padrão numeral brasileiro.
     *
     * @param valor
     * @return
     */
    public static String toCurrencyWithR$(BigDecimal valor) {
        if (valor == null) {
            return "R$ 0,00";
        }
        if (valor.equals(BigDecimal.ZERO)) {
            return "R$ 0,00";
        }
        Locale ptBR = new Locale("pt", "BR");
        NumberFormat moedaFormat = NumberFormat.getCurrencyInstance(ptBR);
        return moedaFormat.format(valor);
    }

    /**
     * <b>Currency parse to Decimal</b><br>
     * Recupera o valor decimal de uma string. independente de como está
     * formatado. Evitando perda de precisão.
     *
     * _ Possível usar nos seguintes casos. 1,000,000.00 -> 1000000.00
     * 1.000.000,00 -> 1000000.00 1,000. -> 1000 1.000, -> 1000
     *
     * @param amount
     * @return BigDecimal
     */
    public static BigDecimal parse(String amount) {
        if (amount == null || amount.isEmpty()) {
            return new BigDecimal(0);
        }
        char lastSeparator = getLastCurrencySeparator(amount);
        String nonParseable = "[^\\d\\-" + lastSeparator + "]";
        String genericNum = amount.replaceAll(nonParseable, "").replaceAll(",", ".");
        try {
            return new BigDecimal(genericNum);
        } catch (NumberFormatException nfe) {
            return new BigDecimal(genericNum.replaceAll("\\.", ""));
        }
    }

    private static char getLastCurrencySeparator(String valueStr) {
        for (int i = valueStr.length(); i > 0; i--) {
            char ch = valueStr.charAt(i - 1);
            if (ch == ',' || ch == '.') {
                return ch;
            }
        }
        return '\u0000';
    }
}
