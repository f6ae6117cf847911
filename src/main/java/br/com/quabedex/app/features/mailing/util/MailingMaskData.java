/*
 * Masks the identifying text of a Mailing in place, replacing each listed field of the record, its
 * contacts and its partners with asterisks of the same length.
 */
package br.com.quabedex.app.features.mailing.util;

import br.com.quabedex.app.features.mailing.model.Mailing;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MailingMaskData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the length, so "Rua A" becomes "*****". A null field stays null.
	 */
	private static String asterisk(String param) {
		if (param == null) {
			return null;
		}
		return StringUtils.repeat("*", param.length());
	}

	/**
	 * Changes the passed object and its collections directly, so the caller's instance is altered
	 * rather than copied. cidade and estado are left unmasked.
	 */
	public static void process(Mailing mailing) {

		mailing.setNome(asterisk(mailing.getNome()));
		mailing.setNomeFantasia(asterisk(mailing.getNomeFantasia()));
		mailing.setCep(asterisk(mailing.getCep()));
		mailing.setBairro(asterisk(mailing.getBairro()));
		mailing.setComplemento(asterisk(mailing.getComplemento()));
		mailing.setLogradouro(asterisk(mailing.getLogradouro()));
		mailing.setNumero(asterisk(mailing.getNumero()));
		mailing.setCpfCnpj(asterisk(mailing.getCpfCnpj()));

		mailing.getContatos().forEach(
				contato -> {
					contato.setValor(asterisk(contato.getValor()));
				});

		mailing.getSocios().forEach(
				socio -> {
					socio.setNome(asterisk(socio.getNome()));
					socio.setCpfCnpj(asterisk(socio.getCpfCnpj()));
					socio.setCpfRepLegal(asterisk(socio.getCpfRepLegal()));
					socio.setNomePais(asterisk(socio.getNomePais()));
					socio.setNomeRepLegal(asterisk(socio.getNomeRepLegal()));
				});

	}

}
