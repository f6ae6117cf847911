/*
 * Names the CSS border-style keywords as enum constants.
 */
package br.com.quabedex.app.features.layout.util;

public enum BorderStyle {
    DOTTED, DASHED, SOLID, GROOVE, RIDGE, INSET, OUTSET, NONE, HIDDEN
}
