/*
 * Spring Data repository for DoisFatoresDesativacao rows keyed by Long; each query is derived from
 * its method name over usuario, dataDesativacao and quantasx.
 */
package br.com.quabedex.app.features.login.repository;

import br.com.quabedex.app.features.login.model.DoisFatoresDesativacao;
import br.com.quabedex.app.features.usuario.model.Usuario;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DoisFatoresDesativacaoRepository extends JpaRepository<DoisFatoresDesativacao, Long>, Serializable {

	public DoisFatoresDesativacao findFirstByUsuarioAndDataDesativacao(Usuario usuario, LocalDate dataDesativacao);
	/**
	 * Paged list and matching count over the same two filters. DoisFatoresService always passes
	 * today's date and 3 to both.
	 */
	public List<DoisFatoresDesativacao> findByDataDesativacaoAndQuantasx(LocalDate data, Integer qtd, Pageable pageable);
	public long countByDataDesativacaoAndQuantasx(LocalDate data, Integer qtd);
	
}
