/*
 * Blocks the current thread for a given number of seconds or milliseconds.
 */
package br.com.quabedex.commons;

/**
 * Thread Sleep
 */
public class SleepUtil {
  
  public static void inSeconds(final Integer seconds){
    try {
      Thread.sleep(seconds * 1000);
    } catch (final InterruptedException ex) {}
  }
  
  public static void inMiliseconds(final Integer miliseconds){
    try {
      Thread.sleep(miliseconds);
    } catch (final InterruptedException ex) {
      // Sets the interrupt flag again so that callers can still detect the interruption.
      Thread.currentThread().interrupt();
    }
  }
  
  
}
