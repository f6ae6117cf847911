package br.com.quabedex.commons;

/**
 * Utilidades para integer
 */
public final class IntUtil {

  /**
   * <b>Trata o numero</b><br>
   * Retorna o value, ou 0 caso seja nulo.
   * @param value
   * @return
   */
  public static Integer getValue(Integer value){
    if (value == null) {
      return 0;
    }
    return value;
  }

  public static Integer getValue(String value){
    if (value == null) {
      return 0;
    }
    // Only null maps to 0 here; empty or non-numeric text is left to StringUtil.toInt.
    return StringUtil.toInt(value);
  }

}
