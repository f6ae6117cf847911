/*
 * Spring Data JPA repository for ClienteFornecedor entries scoped by EstruturaTipo;
 * findByEstruturaTipoAndNome returns a single entity, so Spring Data throws if several suppliers
 * share that type and name.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteFornecedorRepository extends JpaRepository<ClienteFornecedor, Long>, Serializable {

	List<ClienteFornecedor> findByEstruturaTipo(EstruturaTipo estruturaTipo);

	ClienteFornecedor findByEstruturaTipoAndNome(EstruturaTipo estruturaTipo, String nomeFornecedor);

}
