/*
 * Three periods of the day, named MANHA, TARDE and NOITE.
 */
package br.com.quabedex.app.features.shared.model;

public enum PeriodoEnum {
    MANHA, TARDE, NOITE;
}
