/*
 * Spring Data repository for PedidoOrigem whose queries are derived from method names: lookups by
 * estrutura tipo id, optionally filtered by the ativo flag, and one single match by estrutura tipo
 * and exact nome.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoOrigemRepository extends  JpaRepository<PedidoOrigem, Long>,Serializable {
    List<PedidoOrigem> findByEstruturaTipoId(Long estruturaTipoId);
    List<PedidoOrigem> findByEstruturaTipoIdAndAtivo(Long estruturaTipoId,Boolean ativo);
    PedidoOrigem findByEstruturaTipoAndNome(EstruturaTipo estruturaTipo,String nome);
}
