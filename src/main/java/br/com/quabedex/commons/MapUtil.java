package br.com.quabedex.commons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**Utilidades para Map
 */
public class MapUtil {

    private MapUtil() {
    }

    /**<b>String/Text to Map</b><br>
     * Interpreta o conteúdo do text de acordo com o delimit
     * @param text - Texto para converter
     * @param delimit - Caractere de separação do conteúdo
     * @return Map&#60;String, Object&#62; - Map com o conteúdo do text
     */
    public static Map<String, Object> textStringToMap(String text, String delimit) {
        Map<String, Object> map = new HashMap<>();
        // Lines split on the platform line separator, so text using \n alone stays a single line
        // on Windows. delimit is a regular expression.
        String[] lines = text.split(System.lineSeparator());
        for (String line : lines) {
            final String[] cols = line.split(delimit);
            // Every line needs the delimiter, or this throws ArrayIndexOutOfBoundsException.
            // Columns past the second are ignored, and a repeated key keeps the last value. For
            // example, "a=1" with "=" stores "a" -> "1" as a String.
            map.put(cols[0].trim(), cols[1].trim());
        }
        lines = null;
        text = null;
        return map;
    }

    /**<b>Get String from Map</b><br>
     * Recupera a String armazenada no map de acordo com o grabField.
     * Faz conversão do valor para String.
     * @param grabField - Campo para recuperar do Map
     * @param params - Map a ser consultado
     * @return String - String armazenada no map de acordo com o grabField.
     */
    public static String getString(String grabField, Map<String, Object> params) {
        return get(String.class, grabField, params);
    }

    /**<b>Get Boolean from Map</b><br>
     * Recupera o Boolean armazenado no map de acordo com o grabField.
     * Faz conversão do valor para Bolean.
     * @param grabField - Campo para recuperar do Map
     * @param params - Map a ser consultado
     * @return Boolean - Boolean armazenado no map de acordo com o grabField.
     */
    public static boolean getBoolean(String grabField, Map<String, Object> params) {
        final String strBoolean = MapUtil.getString(grabField, params);
        if (strBoolean == null) {
            return false;
        }
        // Only the exact lowercase "true" counts; "TRUE" or a missing key gives false.
        return strBoolean.equals("true");
    }

    /**<b>Get Integer from Map</b><br>
     * Recupera o Integer armazenado no map de acordo com o grabField.
     * Faz conversão do valor para Integer.
     * @param grabField - Campo para recuperar do Map
     * @param params - Map a ser consultado
     * @return Integer - Integer armazenado no map de acordo com o grabField.
     */
    public static Integer getInt(String grabField, Map<String, Object> params) {
        return get(Integer.class, grabField, params);
    }

    /**<b>Get Object Generic from Map</b><br>
     * Recupera o Object Generic armazenado no map de acordo com o grabField.
     * Faz conversão do valor para Object Generic.
     * @param <T> - Generic Class
     * @param clazz - Classe de valor esperado de retorno
     * @param grabField - Campo para recuperar do Map
     * @param params - Map a ser consultado
     * @return T - Valor convertido, ou null se ausente ou não convertível
     */
    public static <T> T get(Class<T> clazz, String grabField, Map<String, Object> params) {
        Object obj = params.get(grabField);
        try {
            if (obj == null) {
                return null;
            } else if (obj.getClass().equals(clazz)) {
                return (T) obj;
            } else {
                Method method;
                try {
                    // Integer has valueOf(String); String has only valueOf(Object), so getString
                    // on 5 reaches the fallback and returns "5".
                    method = clazz.getMethod("valueOf", String.class);
                } catch (NoSuchMethodException | SecurityException ex) {
                    method = clazz.getMethod("valueOf", Object.class);
                }
                // The receiver is ignored for a static method. Parse failures arrive as
                // InvocationTargetException and yield null, so "abc" read as Integer returns null.
                obj = method.invoke(clazz, obj.toString());
                return clazz.cast(obj);
            }
        } catch (ClassCastException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            return null;
        }
    }
}
