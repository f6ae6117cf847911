package br.com.quabedex.app.features.usuario.dto;

/**
 * Renaming a constant changes what name() returns and what valueOf() accepts.
 */
public enum UsuarioTemaEnum {
    LIGHT,DARK
}
