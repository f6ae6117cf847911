/*
 * Serializable holder for three optional company search criteria, with plain getters and setters.
 */
package br.com.quabedex.app.features.estrutura.repository.filter;

import java.io.Serializable;

public class EmpresaFilter implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String subdominio;
    private String cnpjCobranca;
    /**
     * An Integer rather than an int, so null can mean no status filter was set.
     */
    private Integer idStatus;

    public String getSubdominio() { return subdominio; }
    public void setSubdominio(String subdominio) { this.subdominio = subdominio; }

    public String getCnpjCobranca() { return cnpjCobranca; }
    public void setCnpjCobranca(String cnpjCobranca) { this.cnpjCobranca = cnpjCobranca; }

    public Integer getIdStatus() { return idStatus; }
    public void setIdStatus(Integer idStatus) { this.idStatus = idStatus; }
    
}
