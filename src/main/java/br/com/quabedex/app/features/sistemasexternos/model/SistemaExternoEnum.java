package br.com.quabedex.app.features.sistemasexternos.model;

/**
 * The outside systems (operator portals) an estrutura keeps logins for; stored by name in
 * sistemas_externos.sistema_externo. RADAR and TIM_VENDAS are the TIM systems named by the TIM
 * link dialog ("Número Radar/Tim Vendas"); MVP is the Vivo system whose order, simulation and
 * quotation numbers the Vivo link dialog takes (ImportacoesTipoEnum.VIVO_MVP).
 */
public enum SistemaExternoEnum {
	MVP,
	RADAR,
	TIM_VENDAS
}
