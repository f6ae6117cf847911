/*
 * Tipo constants, each bound to a fixed Long id, with a lookup from an id back to its constant.
 */
package br.com.quabedex.app.features.estrutura.model;

public enum EstruturaTipoEnum {
    UNKNOW(0L),
    VIVO(1L),
    TIM(2L),
    CLARO(3L),
    FFW(4L),
    CONSULTORIA(5L),
    FFWFINAL(6L),
    CONSULTA_CREDITO(7L),
    NI2(8L),
    MAILING_CLIENTES(9L),
    LIMPA_EMAIL(10L),
    BUSCA_EMAIL(11L),
    GESTOR_TBP(12L),
    NEOCRM(13L),
    TICKET(14L),
    GENERICO(15L),
    POLO(16L),
    ALGAR(17L),
    OI(18L),
    SOLAR(19L),
    WHATSAPP(20L),
    SAUDE(21L),
    SODEXO(22L),
    PROVEDOR(23L),
    GERADOR_LEADS(24L),;

    private final Long value;

    EstruturaTipoEnum(final Long newValue) {
        value = newValue;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Scans every constant and compares with Long.equals, so getById(3L) returns CLARO, while an
     * unmatched or null id returns null, not UNKNOW.
     */
    public static EstruturaTipoEnum getById(Long id) {
        for (EstruturaTipoEnum tipo : EstruturaTipoEnum.values()) {
            if (tipo.getValue().equals(id)) {
                return tipo;
            }
        }
        return null;
    }

}
