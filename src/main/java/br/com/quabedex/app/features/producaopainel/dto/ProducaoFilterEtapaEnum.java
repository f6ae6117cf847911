/*
 * Two plain constants with no fields; ordinals follow declaration order, ENTROU then SAIU.
 */
package br.com.quabedex.app.features.producaopainel.dto;

public enum ProducaoFilterEtapaEnum {

	ENTROU,
	SAIU;
	
}
