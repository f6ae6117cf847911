/*
 * Serializable holder for one contact's cpfCnpj, website, telefonePlace and set of email
 * addresses, with no validation and null defaults.
 */
package br.com.quabedex.app.features.oportunidade.model;

import java.io.Serializable;
import java.util.Set;

public class OportunidadeContato implements Serializable {

    private static final long serialVersionUID = 1L;
    private String cpfCnpj;
    private String website;
    private String telefonePlace;
    /**
     * Stays null until setEmails is called. The setter keeps the caller's set itself, so later
     * changes to that set show through getEmails, and as a Set it holds each address once.
     */
    private Set<String> emails;
    
    public OportunidadeContato() {
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTelefonePlace() {
        return telefonePlace;
    }

    public void setTelefonePlace(String telefonePlace) {
        this.telefonePlace = telefonePlace;
    }

    public Set<String> getEmails() {
        return emails;
    }

    public void setEmails(Set<String> emails) {
        this.emails = emails;
    }
}
