/*
 * Spring Data repository for item stages. It loads stages from a comma-separated id string through
 * MySQL's find_in_set, and scopes its derived lookups to a structure, optionally by active flag,
 * origin id and name.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PedidoItemEtapaRepository extends JpaRepository<PedidoItemEtapa, Long>,Serializable{

	/**
	 * find_in_set matches each id against the comma-separated elements exactly. For example, "3,7"
	 * returns the rows with ids 3 and 7, but "3, 7" misses 7 because " 7" is not equal to "7".
	 */
	@Query(nativeQuery=true, value = "SELECT * from pedido_item_etapa where find_in_set(id,:listaId)")
	public List<PedidoItemEtapa> findByListaId(@Param("listaId") String lista);
		
	/**
	 * Returns null when the id exists but belongs to another structure, so it doubles as an
	 * ownership check.
	 */
	public PedidoItemEtapa findByIdAndEstrutura(Long id,Estrutura estrutura);
	public List<PedidoItemEtapa> findByEstrutura(Estrutura estrutura);
	
	/**
	 * The primitive boolean cannot be null, so this always filters on a definite active value.
	 */
	public List<PedidoItemEtapa> findByEstruturaAndAtivo(Estrutura estrutura,boolean ativo);
	public List<PedidoItemEtapa> findByEstruturaAndPedidoOrigemId(Estrutura estrutura,Long pedidoOrigemId);
	public List<PedidoItemEtapa> findByNomeAndEstruturaAndPedidoOrigemId(String nome,Estrutura estrutura,Long pedidoOrigemId);
}
