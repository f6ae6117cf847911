/*
 * Declares five copy choices, TUDO through KANBAN, with no behavior.
 */
package br.com.quabedex.app.features.usuario.dto;

public enum UsuarioCopyTypeEnum {
	TUDO, PERMISSOES, EQUIPE, HIERARQUIA, KANBAN
}
