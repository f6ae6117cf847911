/*
 * Spring Data JPA repository supplying standard persistence operations for SacMovimentacao
 * entities, identified by Long keys.
 */
package br.com.quabedex.app.features.sac.repository;

import br.com.quabedex.app.features.sac.model.SacMovimentacao;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SacMovimentacaoRepository extends JpaRepository<SacMovimentacao, Long>, Serializable {

}
