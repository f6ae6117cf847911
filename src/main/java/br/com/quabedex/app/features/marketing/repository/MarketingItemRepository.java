/*
 * Spring Data repository for MarketingItem whose queries are all derived from method names,
 * walking marketing, estruturaUsuario and estrutura paths. Single-result finders return null when
 * nothing matches.
 */
package br.com.quabedex.app.features.marketing.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface MarketingItemRepository
		extends JpaRepository<MarketingItem, Long>, Serializable {

	List<MarketingItem> findByMarketing(Marketing marketing);

	List<MarketingItem> findByMarketingAndStatus(Marketing marketing, MarketingItemStatus status);

	/**
	 * Picks one item whose campaign belongs to the structure and has the given campaign status,
	 * and whose own status matches; with no ordering, which match comes first is unspecified.
	 */
	MarketingItem findFirstByMarketingEstruturaUsuarioEstruturaAndMarketingStatusAndStatus(Estrutura estrutura,
			MarketingStatus status, MarketingItemStatus itemStatus);

	MarketingItem findFirstByMessageId(String messageId);

	List<MarketingItem> findByMarketingEstruturaUsuarioEstruturaAndNumero(Estrutura estrutura, String numero);

	/**
	 * Returns the newest item for that WhatsApp number in the structure, chosen by highest id.
	 */
	MarketingItem findFirstByMarketingEstruturaUsuarioEstruturaAndNumeroWhatsOrderByIdDesc(Estrutura estrutura, String numeroWhats);

	/**
	 * Deletes all items of the campaign inside its own transaction.
	 */
	@Transactional
	@Modifying
	void deleteByMarketing(Marketing marketing);

}
