/*
 * Lists the jobs a cron request can name; CronResource maps the cron-job parameter onto these
 * constants with valueOf.
 */
package br.com.quabedex.app.features.googlecron;

public enum CronJobEnum {
	COBRANCA,
	NOTA_FISCAL,
	ROBO_VIVO_CORP,
	ROBO_WEBVENDAS,
	PORTABILIDADE,
	PEDIDO_RETORNO_FUTURO,
	CLIENTE_TRIGGER,
	NOTIFICACAO_DIARIA,
	EMAIL_BOAS_VINDAS,
	BOT_CHECK,
	SYSTEM_GC,
	NOTIFICACAO_ATIVIDADE,
	OPORTUNIDADE_AUTO,
	TRANSFERIR_INTER,
	PRODUCAO_PAINEL_RESUMO,
	BLOQUEAR_USUARIOS_INATIVOS,
}
