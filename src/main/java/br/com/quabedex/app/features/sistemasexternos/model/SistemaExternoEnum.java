package br.com.quabedex.app.features.sistemasexternos.model;

/**
 * The outside systems (operator portals) an estrutura keeps logins for; stored by name in
 * sistemas_externos.sistema_externo. The code names no constant.
 */
public enum SistemaExternoEnum {
}
