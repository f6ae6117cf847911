package br.com.quabedex.app.features.starkbank;

/**
 * What a Stark Bank charge is for: buying credits or a subscription's monthly fatura.
 */
public enum StarkBankTipoEnum {
	CREDITO,
	MENSALIDADE
}
