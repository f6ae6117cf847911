/*
 * Carries one result for a numeroOrdem and numeroPedido pair: a success flag, an error message and
 * two status strings. The class has only two constructors, getters and setters, with no validation
 * or logic.
 */
package br.com.quabedex.app.features.pedido.dto;

import java.io.Serializable;

public class CPCResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String numeroOrdem;
    private String numeroPedido;
    /**
     * Boxed Boolean, so it can be true, false or null; it stays null after the no-argument
     * constructor until setSuccess runs, and unboxing it then throws.
     */
    private Boolean success;
    private String errorMessage;
    private String statusArquivo;
    private String statusSistema;

    public CPCResult() {}

    /**
     * Arguments map to fields in declaration order. Five of the six are Strings, so swapping two
     * of them, such as statusArquivo and statusSistema, still compiles.
     */
    public CPCResult(String numeroOrdem, String numeroPedido, Boolean success,
                     String errorMessage, String statusArquivo, String statusSistema) {
        this.numeroOrdem = numeroOrdem;
        this.numeroPedido = numeroPedido;
        this.success = success;
        this.errorMessage = errorMessage;
        this.statusArquivo = statusArquivo;
        this.statusSistema = statusSistema;
    }

    public String getNumeroOrdem() { return numeroOrdem; }
    public void setNumeroOrdem(String numeroOrdem) { this.numeroOrdem = numeroOrdem; }
    public String getNumeroPedido() { return numeroPedido; }
    public void setNumeroPedido(String numeroPedido) { this.numeroPedido = numeroPedido; }
    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getStatusArquivo() { return statusArquivo; }
    public void setStatusArquivo(String statusArquivo) { this.statusArquivo = statusArquivo; }
    public String getStatusSistema() { return statusSistema; }
    public void setStatusSistema(String statusSistema) { this.statusSistema = statusSistema; }
}
