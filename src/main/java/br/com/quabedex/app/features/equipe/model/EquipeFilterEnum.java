package br.com.quabedex.app.features.equipe.model;

/**
 * Filter choices; renaming a constant changes the string its name() returns.
 */
public enum EquipeFilterEnum {
	TODOS, NA_EQUIPE, FORA_EQUIPE, SEM_EQUIPE;
}
