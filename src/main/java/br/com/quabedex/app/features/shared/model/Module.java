/*
 * Lists the application's modules, each with a display name and a description fixed at
 * declaration; several descriptions are empty strings.
 */
package br.com.quabedex.app.features.shared.model;

public enum Module {

    CLIENTES("Módulo de Clientes", "Cadastro de clientes"), OPORTUNIDADE("Módulo de Oportunidades", ""), FATURA("Módulo de Faturas", ""), SAC("Módulo de Chamados", ""),
    SERASA("Módulo de Consultas", ""), PEDIDOS("Módulo de Pedidos", "Cadastro de pedidos, tipos de pedido..."), SINCRONIA_VIVO("Módulo sincronia com VIVO", ""),
    SENHAS_EXTERNAS("Módulo de controle de senhas de sistemas externos", ""), PERMISSOES("Módulo de controle de permissoes", ""),
    USUARIOS("Módulo de Usuários", "Cadastro de usuários, pessoas..."),
    PRODUCAO("Módulo de Produção", "Producao"),
    COMISSAO("Módulo de Comissão do parceiro", "Comissão"),
    OUTROS("Outros", "Outros");

    /**
     * Set once in the constructor and never changed, so the getters return the declared literals,
     * for example CLIENTES gives "Módulo de Clientes" and "Cadastro de clientes".
     */
    private final String nome;
    private final String descricao;

    Module(String nome, String descricao) {
        this.nome = nome;
        this.descricao = descricao;
    }

    public String getNome() {
        return nome;
    }

    public String getDescricao() {
        return descricao;
    }
}
