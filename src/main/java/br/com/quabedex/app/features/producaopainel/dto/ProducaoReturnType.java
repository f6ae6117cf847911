/*
 * Eight fixed return kinds; their declared order sets each ordinal value.
 */
package br.com.quabedex.app.features.producaopainel.dto;

public enum ProducaoReturnType {
	
	GERAL,
	EQUIPE,
	USUARIO,
	CIDADE,
	ESTADO,
	DDD,
	LOGIN,
	EXPORTACAO;
}
