/*
 * Spring Data repository for favourite marks, adding one lookup of the mark a given user set on a
 * given mailing record.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingFavorite;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailingFavoriteRepository extends JpaRepository<MailingFavorite, Long>,Serializable{
	/**
	 * Derived query that returns null when no row matches. Spring Data raises an error if more
	 * than one row matches the pair.
	 */
	MailingFavorite findByMailingAndEstruturaUsuario(Mailing mailing, EstruturaUsuario estruturaUsuario);

}
