/*
 * Spring Data repository for ClienteTag rows scoped to an Estrutura, with lookups, paged listing
 * and counts by tag name, and one native query.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClienteTagRepository extends JpaRepository<ClienteTag, Long>, Serializable {

	public List<ClienteTag> findByEstrutura(Estrutura estrutura);

	public ClienteTag findByEstruturaAndTag(Estrutura estrutura, String tag);

	/**
	 * tags is a comma-separated string; find_in_set keeps each tag of the estrutura that equals
	 * one element of that list, so 'a,b' returns tags a and b.
	 */
	@Query(value = "SELECT t.* FROM cliente_tag t WHERE t.estrutura_id=:estruturaId and find_in_set(t.tag,:tags)", nativeQuery = true)
	public Set<ClienteTag> findTags(@Param("estruturaId") Long estruturaId, @Param("tags") String tags);

	public List<ClienteTag> findByEstruturaAndTagIn(Estrutura estrutura, Set<String> tags, Pageable pageable);

	public List<ClienteTag> findByEstrutura(Estrutura estrutura, Pageable pageable);

	public long countByEstrutura(Estrutura estrutura);

	public long countByEstruturaAndTagIn(Estrutura estrutura, Set<String> tags);
}
