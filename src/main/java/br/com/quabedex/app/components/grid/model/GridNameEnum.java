package br.com.quabedex.app.components.grid.model;

//Usar para "mapear" o nome dos grids
public enum GridNameEnum {

	/**
	 * Stored by name in grid_order, so renaming a constant cuts existing rows off from it.
	 */
	PAINEL_ATIVIDADE;

}
