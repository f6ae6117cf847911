/*
 * Spring Data repository for printed marks, adding one lookup of the mark left by a given user on
 * a given mailing record.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingPrinted;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailingPrintedRepository extends JpaRepository<MailingPrinted, Long>,Serializable {
	
	/**
	 * Derived query that returns null when there is no match. Spring Data raises an error if the
	 * pair matches more than one row.
	 */
	MailingPrinted findByMailingAndEstruturaUsuario(Mailing mailing, EstruturaUsuario estruturaUsuario);

}
