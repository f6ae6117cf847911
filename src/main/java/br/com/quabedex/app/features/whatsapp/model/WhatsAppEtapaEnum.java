/*
 * Steps stored by name in the etapa columns of WhatsApp and WhatsAppAtendimento, so renaming or
 * removing constants breaks saved rows.
 */
package br.com.quabedex.app.features.whatsapp.model;

public enum WhatsAppEtapaEnum {
	
	INICIAL,
	CPF_CNPJ,
	ESCOLHA_CNPJ,
	NOME,
	EMAIL,
	FUNCAO,
	CONFIRMACAO_CADASTRO,
	ABRIR_CHAMADO,
	RESUMO,
	ATENDENTE,
	FECHADO,
	
	ESCOLHA_TIPO,
    ESCOLHA_CONSULTOR,
    
    GERAL,
    VAGA,
    COMO_SOUBE,
    SEGUNDO_TELEFONE,
    
    ESTOU_EM_PROCESSO,
    
    DEPTO_PESSOAL,
    OUTROS_ASSUNTOS,
    LOGIN_ACESSO,
    OPCOES,
    
    COMO_CONHECEU;

}
