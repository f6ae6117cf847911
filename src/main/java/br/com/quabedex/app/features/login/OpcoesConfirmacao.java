/*
 * Pairs a confirmation type with a display name; both fields can be changed through setters.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;

class OpcoesConfirmacao {

    private UsuarioConfirmacaoTipoEnum tipo;
    private String name;

    public OpcoesConfirmacao(UsuarioConfirmacaoTipoEnum tipo, String name){
        this.tipo = tipo;
        this.name = name;
    }

    /**
     * Joins the type and the name with one space. A null type or name appears as the text "null".
     */
    public String getNameAndTipo(){
        return getTipo() + " " + getName();
    }

    public UsuarioConfirmacaoTipoEnum getTipo() {
        return tipo;
    }

    public void setTipo(UsuarioConfirmacaoTipoEnum tipo) {
        this.tipo = tipo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
