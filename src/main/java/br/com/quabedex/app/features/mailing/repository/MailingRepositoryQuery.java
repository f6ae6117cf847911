/*
 * Declares the custom mailing search operations that MailingRepository inherits and that
 * MailingRepositoryImpl implements with native SQL.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface MailingRepositoryQuery {
	/**
	 * Returns one page of matches for the filter. Some filter options restrict results to the
	 * estrutura of the given user.
	 */
	List<MailingLimited> filter(MailingFilter mailingFilter, EstruturaUsuario estruturaUsuario, Pageable pageable);

	/**
	 * Counts the matches for the same filter without paging.
	 */
	Long count(MailingFilter mailingFilter, EstruturaUsuario estruturaUsuario);

	/**
	 * Stores view rows linking the listed records to the user.
	 */
	void inserMailingView(List<MailingLimited> lista, EstruturaUsuario eu);

}
