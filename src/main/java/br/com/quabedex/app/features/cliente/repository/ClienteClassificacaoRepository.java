/*
 * Spring Data JPA repository for ClienteClassificacao entries scoped by EstruturaTipo; the
 * findFirst variant returns one match, or null when that type has no classification with the name.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteClassificacaoRepository extends JpaRepository<ClienteClassificacao, Long>, Serializable {

	List<ClienteClassificacao> findByEstruturaTipo(EstruturaTipo tipo);

	ClienteClassificacao findFirstByEstruturaTipoAndNome(EstruturaTipo tipo, String nome);
	
	
}
