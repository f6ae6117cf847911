/*
 * Two bot kinds, BOTFAT and BOTMARKETING, with no behaviour attached.
 */
package br.com.quabedex.app.features.analisefatura.model;

public enum BotTypeEnum {

BOTFAT,
BOTMARKETING;

}
