/*
 * Spring Data repository for pedido stages within a structure. It has paged searches with paired
 * counts, plus unpaged lists sorted by name that filter on active flag, pedido type, origin and
 * name. It also inherits findForBi from PedidoEtapaRepositoryQuery, which
 * PedidoEtapaRepositoryImpl implements with native SQL.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoEtapaRepository extends JpaRepository<PedidoEtapa, Long>,PedidoEtapaRepositoryQuery, Serializable {

	/**
	 * NomeContains becomes LIKE '%nome%'. The paired count countByEstruturaAndNomeContainsAndPedidoTipo
	 * must use the same arguments for correct paging.
	 */
	public List<PedidoEtapa> findByEstruturaAndNomeContainsAndPedidoTipo(Estrutura estrutura, String nome,PedidoTipoEnum tipo, Pageable page);
	/**
	 * Each Boolean matches exactly. A null argument becomes IS NULL rather than being skipped.
	 * countByEstruturaAndPedidoTipoAndAtivoAndSincronizavelAndEditavel is the matching count.
	 */
	public List<PedidoEtapa> findByEstruturaAndPedidoTipoAndAtivoAndSincronizavelAndEditavel(Estrutura estrutura, PedidoTipoEnum tipo, Boolean status,Boolean sincronizavel,Boolean editavel, Pageable page);
	
	public long countByEstruturaAndNomeContainsAndPedidoTipo(Estrutura estrutura, String nome, PedidoTipoEnum tipo);
	public long countByEstruturaAndPedidoTipoAndAtivoAndSincronizavelAndEditavel(Estrutura estrutura, PedidoTipoEnum tipo, Boolean status,Boolean sincronizavel,Boolean editavel);
	
	/**
	 * OrderByNome sorts ascending by name; these lists are not paged and return every matching
	 * stage.
	 */
	public List<PedidoEtapa> findByEstruturaAndAtivoOrderByNome(Estrutura estrutura,Boolean ativo);
	public List<PedidoEtapa> findByEstruturaAndAtivoAndPedidoTipoOrderByNome(Estrutura estrutura,Boolean ativo,PedidoTipoEnum tipo);
	/**
	 * A null origin, like a null Boolean, becomes an IS NULL condition rather than being ignored,
	 * so it returns only stages with no origin.
	 */
	public List<PedidoEtapa> findByEstruturaAndAtivoAndPedidoTipoAndPedidoOrigemOrderByNome(Estrutura estrutura,Boolean ativo,PedidoTipoEnum tipo,PedidoOrigem origem);
	/**
	 * Name is a substring match here, while findByEstruturaAndNomeAndAtivoAndPedidoTipoOrderByNome and
	 * findByEstruturaAndNomeAndPedidoOrigemAndPedidoTipoOrderByNome require an exact name.
	 */
	public List<PedidoEtapa> findByNomeContainingAndEstruturaAndAtivoAndPedidoOrigemAndPedidoTipoOrderByNome(String nome,Estrutura estrutura,Boolean ativo,PedidoOrigem origem,PedidoTipoEnum tipo);
	/**
	 * Same filters as the name-containing variant above but without the name, so it returns all
	 * stages for this origin and type.
	 */
	public List<PedidoEtapa> findByEstruturaAndAtivoAndPedidoOrigemAndPedidoTipoOrderByNome(Estrutura estrutura,Boolean ativo,PedidoOrigem origem,PedidoTipoEnum tipo);
	/**
	 * Unlike findByEstruturaAndNomeAndPedidoOrigemAndPedidoTipoOrderByNome, this filters on the
	 * active flag and ignores origin.
	 */
	public List<PedidoEtapa> findByEstruturaAndNomeAndAtivoAndPedidoTipoOrderByNome(Estrutura estrutura,String nome,Boolean ativo,PedidoTipoEnum tipo);
	/**
	 * Ignores the active flag, so inactive stages with this exact name also match.
	 */
	public List<PedidoEtapa> findByEstruturaAndNomeAndPedidoOrigemAndPedidoTipoOrderByNome(Estrutura estrutura,String nome,PedidoOrigem origem,PedidoTipoEnum tipo);
	
}
