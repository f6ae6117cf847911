package br.com.quabedex.commons;

import java.util.Random;

public final class RandomUtil {

  /**<b>Get random number</b><br>
   * Gera um número randomico
   * @param min - Definir o valor mínimo, se forem números negativos definir como ofsset
   * @param max - Definir o valor máximo, se forem números negativos definir como ofsset
   * @return Integer - Número randomico
   */
  public static Integer getRandom(final Integer min, final Integer max){
    // A max of zero or less returns 0 without looking at min.
    if (max <= 0) {
      return 0;
    }
    final Random aleatorio = new Random();
    // Both bounds are inclusive: (1, 6) gives nextInt(6) + 1, from 1 to 6. max must not be below
    // min, or nextInt throws.
    return aleatorio.nextInt((max - min) + 1) + min;
  }

  /**<b>Get random number</b><br>
   * Gera um número randomico
   * @param max - Definir o valor máximo, O valor mínimo será "1"
   * @return Integer - Número randomico
   */
  public static Integer getRandom(final Integer max){
    return getRandom(1, max);
  }
  /**<b>Get random number</b><br>
   * Gera um número randomico
   * @return Integer - Número randomico
   */
  public static Integer getRandom() {
      final Random aleatorio = new Random();
      return aleatorio.nextInt();
  }

}
