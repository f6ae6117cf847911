/*
 * Serializable DTO that declares no fields or methods of its own.
 */
package br.com.quabedex.app.features.mailing.dto;

import java.io.Serializable;

public class MailingDetailResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	

}
