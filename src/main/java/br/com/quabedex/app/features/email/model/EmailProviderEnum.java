package br.com.quabedex.app.features.email.model;

/**
 * Informe qual será o provedor de envio
 */
public enum EmailProviderEnum {
	
	/**
	 * The sending provider can only be chosen from these two constants.
	 */
	SENDGRID, 
	MAILERSENDER;

}
