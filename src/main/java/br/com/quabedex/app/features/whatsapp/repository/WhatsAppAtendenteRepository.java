/*
 * Spring Data repository for WhatsAppAtendente whose queries are all derived from method names,
 * mostly walking the path estruturaUsuario.estrutura to scope attendants to one Estrutura.
 * Variants add filters on recebeAutomatico or whatsappSetores and, where named, sort by
 * prioritario descending.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppAtendenteRepository extends JpaRepository<WhatsAppAtendente, Long>,Serializable {

	List<WhatsAppAtendente> findByEstruturaUsuarioEstruturaAndRecebeAutomaticoOrderByPrioritarioDesc(Estrutura estrutura,boolean recebeAutomatico);
	
	List<WhatsAppAtendente> findByEstruturaUsuarioEstruturaAndRecebeAutomaticoAndWhatsappSetoresOrderByPrioritarioDesc(Estrutura estrutura,boolean recebeAutomatico,WhatsAppSetores whatsappSetores);
	
	List<WhatsAppAtendente> findByEstruturaUsuarioEstruturaOrderByPrioritarioDesc(Estrutura estrutura);
	
	List<WhatsAppAtendente> findByEstruturaUsuarioEstruturaAndWhatsappSetoresOrderByPrioritarioDesc(Estrutura estrutura,WhatsAppSetores whatsappSetores);
	
	List<WhatsAppAtendente> findByEstruturaUsuarioEstruturaAndWhatsappSetores(Estrutura estrutura,WhatsAppSetores whatsappSetores);

	List<WhatsAppAtendente> findByEstruturaUsuarioEstrutura(Estrutura estrutura);
	
	/**
	 * Same filter as the method above, but paged and sorted by the Pageable.
	 */
	List<WhatsAppAtendente> findByEstruturaUsuarioEstrutura(Estrutura estrutura,Pageable pageable);
	
	/**
	 * Walks estruturaUsuario.usuario.whatsappConta and keeps only rows whose
	 * estruturaUsuario.ativo matches.
	 */
	List<WhatsAppAtendente> findByEstruturaUsuarioUsuarioWhatsappContaAndEstruturaUsuarioAtivo(WhatsAppConta whatsappConta,boolean ativo);

	long countByEstruturaUsuarioEstrutura(Estrutura estrutura);

	/**
	 * Single result: null when none matches, and Spring Data throws
	 * IncorrectResultSizeDataAccessException when several do.
	 */
	WhatsAppAtendente findByEstruturaUsuario(EstruturaUsuario estruturaUsuario);
	
	/**
	 * A derived delete loads the matching entities and removes each one, so it must run in a
	 * transaction.
	 */
	@Transactional
	@Modifying
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);
}
