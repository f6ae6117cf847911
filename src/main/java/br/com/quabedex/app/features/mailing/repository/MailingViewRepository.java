/*
 * Spring Data repository for view marks, adding one lookup of the mark a given user left on a
 * given mailing record.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingView;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailingViewRepository extends JpaRepository<MailingView, Long>,Serializable{

	/**
	 * Derived query that returns null when nothing matches. Spring Data raises an error when the
	 * pair matches several rows.
	 */
	MailingView findByMailingAndEstruturaUsuario(Mailing mailing, EstruturaUsuario estruturaUsuario);
	
}
