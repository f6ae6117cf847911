/*
 * Spring Data JPA repository for ClienteProdutoCadastro product definitions scoped by
 * EstruturaTipo; the findFirst variant returns one match, or null when that type has no definition
 * with the name.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteProdutoCadastroRepository
		extends JpaRepository<ClienteProdutoCadastro, Long>, Serializable {

	List<ClienteProdutoCadastro> findByEstruturaTipo(EstruturaTipo tipo);

	ClienteProdutoCadastro findFirstByEstruturaTipoAndNome(EstruturaTipo tipo, String nome);

}
