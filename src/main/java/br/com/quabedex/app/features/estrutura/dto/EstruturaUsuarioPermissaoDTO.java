/*
 * Holds one row of estrutura id, login, rules and perfil; because estruturaId is the @Id, rows
 * that share an estruturaId resolve to one instance within a persistence context.
 */
package br.com.quabedex.app.features.estrutura.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class EstruturaUsuarioPermissaoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long estruturaId;
    private String login;
    private String rules;
    private String perfil;

    public Long getEstruturaId() {
        return estruturaId;
    }

    public void setEstruturaId(Long estruturaId) {
        this.estruturaId = estruturaId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }


    /**
     * Turns a null rules into an empty string and stores it back, so callers never get null from
     * this getter.
     */
    public String getRules() {
        if (this.rules == null) {
            this.rules = "";
        }
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public String getPerfil() {
        return perfil;
    }

    public void setPerfil(String perfil) {
        this.perfil = perfil;
    }
}
