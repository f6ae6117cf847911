/*
 * Spring Data repository for MarketingItemCampos, with queries derived from method names over its
 * marketingItem and posicao properties.
 */
package br.com.quabedex.app.features.marketing.repository;

import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemCampos;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface MarketingItemCamposRepository
		extends JpaRepository<MarketingItemCampos, Long>, Serializable {

	/**
	 * Returns one item's rows sorted ascending by posicao, the default direction.
	 */
	List<MarketingItemCampos> findByMarketingItemOrderByPosicao(MarketingItem marketingItem);

	/**
	 * Removes every row whose item belongs to the given campaign; the delete runs inside its own
	 * transaction.
	 */
	@Transactional
	@Modifying
	void deleteByMarketingItemMarketing(Marketing marketing);

}
