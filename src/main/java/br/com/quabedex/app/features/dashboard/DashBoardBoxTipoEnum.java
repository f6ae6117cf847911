/*
 * Lists the tipos a dashboard box can take; CABECALHO and both CONTAGEM types change which form
 * fields are enabled.
 */
package br.com.quabedex.app.features.dashboard;

public enum DashBoardBoxTipoEnum {
	
	NORMAL,CONTAGEM_CONSULTOR,CONTAGEM_CNPJ,RANKING,CABECALHO,GRAFICO_GRUPO,GRAFICO_FILA,GRAFICO_ANUAL,DETALHAMENTO;

}
