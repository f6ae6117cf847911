/*
 * Spring Data repository of Sms rows. deleteByEstrutura is a derived delete of every row with the
 * given estrutura, and it opens its own transaction when the caller has none.
 */
package br.com.quabedex.app.features.sms.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.sms.model.Sms;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

/**
 * Access to the SMS sent per estrutura.
 */
public interface SmsRepository extends JpaRepository<Sms, Long>, Serializable {

	@Transactional
	@Modifying
	void deleteByEstrutura(Estrutura estrutura);

}
