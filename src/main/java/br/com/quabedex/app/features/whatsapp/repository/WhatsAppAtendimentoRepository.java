/*
 * Spring Data repository for WhatsAppAtendimento with derived queries by contact, cnpj, atendente
 * and etapa. It also exposes the native-SQL methods of WhatsAppAtendimentoRepositoryQuery, which
 * Spring Data routes to WhatsAppAtendimentoRepositoryImpl by the Impl naming rule.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppAtendimentoRepository extends JpaRepository<WhatsAppAtendimento, Long> ,WhatsAppAtendimentoRepositoryQuery,Serializable{

	List<WhatsAppAtendimento> findByWhatsappAndFechadoOrderByIdDesc(WhatsApp whatsapp,boolean fechado);

	List<WhatsAppAtendimento> findByWhatsappAndCnpjOrderByIdDesc(WhatsApp whatsapp,String cnpj);

	/**
	 * Walks whatsapp.whatsappConta.estrutura, so it matches across all contacts of one Estrutura.
	 */
	List<WhatsAppAtendimento> findByWhatsappWhatsappContaEstruturaAndFechadoAndCnpj(Estrutura estrutura,boolean fechado, String cnpj);
	
	List<WhatsAppAtendimento> findByAtendenteAndEtapa(EstruturaUsuario estruturaUsuario,WhatsAppEtapaEnum etapa);
	
	/**
	 * Matches atendente ids in the set, newest first, one page at a time.
	 */
	List<WhatsAppAtendimento> findByAtendenteIdInAndEtapaOrderByIdDesc(Set<Long> euIds,WhatsAppEtapaEnum etapaEnum,Pageable page);

	List<WhatsAppAtendimento> findByAtendenteIdInAndEtapaAndWhatsappNumeroOrderByIdDesc(Set<Long> euIds,WhatsAppEtapaEnum etapaEnum,String numero, Pageable page);
	

	List<WhatsAppAtendimento> findByWhatsappAndEtapa(WhatsApp whatsapp, WhatsAppEtapaEnum whatsappEtapa);
	
	List<WhatsAppAtendimento> findByWhatsapp(WhatsApp whatsapp);

	/**
	 * Returns the highest-id attendance for the contact, or null when it has none.
	 */
	WhatsAppAtendimento findFirstByWhatsappOrderByIdDesc(WhatsApp whatsappEntity);

	/**
	 * No ordering is given, so when several rows share the pedido, which one comes first is left
	 * to the database.
	 */
	WhatsAppAtendimento findFirstByPedidoId(Long pedidoId);
	
	
}
