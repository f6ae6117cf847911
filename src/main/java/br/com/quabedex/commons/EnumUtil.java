package br.com.quabedex.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilidades para enums
 */
public class EnumUtil {

    private EnumUtil() {
    }

    /**
     * <b>Encontra os enums no texto</b><br>
     * A partir do caractere de separação o texto é separado e encontra os enums
     *
     * @param <E> Generic class
     * @param enumClazz
     * @param textToSplit Texto os numeros estão categoriados
     * @param regex Texto separador para os numeros
     * @param enumStartingIndex Qual é o index inicial do enum
     * @return List Lista preenchida com os enums
     */
    public static <E extends Enum<E>> List<E> splitString(Class<E> enumClazz, String textToSplit, String regex,
            int enumStartingIndex) {
        E[] enumConstants = enumClazz.getEnumConstants();
        List<E> foundValues = new ArrayList<>();

        // regex is a regular expression, so separators like "|" must be escaped.
        for (String index : textToSplit.split(regex)) {
            // Each piece is a number offset by enumStartingIndex: with start 1, "1,3" gives the
            // first and third constants. Non-numeric pieces throw NumberFormatException;
            // out-of-range ones throw ArrayIndexOutOfBoundsException.
            foundValues.add(enumConstants[Integer.valueOf(index) - enumStartingIndex]);
        }
        return foundValues;
    }
}
