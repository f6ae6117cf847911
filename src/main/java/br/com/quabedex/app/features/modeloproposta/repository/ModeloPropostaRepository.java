/*
 * Spring Data JPA repository that reads and deletes ModeloProposta rows by their Estrutura. Spring
 * derives the plain finders, the count and the delete from their names, while the team lookup uses
 * an explicit JPQL query.
 */
package br.com.quabedex.app.features.modeloproposta.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ModeloPropostaRepository extends JpaRepository<ModeloProposta, Long>, Serializable {

    /**
     * The Pageable limits and orders the list; countByEstrutura gives the total that matches the
     * same filter.
     */
    List<ModeloProposta> findByEstrutura(Estrutura estrutura, Pageable pageable);
    
    long countByEstrutura(Estrutura estrutura);

    List<ModeloProposta> findByEstruturaAndAtivo(Estrutura estrutura, Boolean ativo);

    /**
     * A model matches when it is active and its listaEquipe equals the given id or is null or
     * empty, so models with no team set are returned for every team.
     */
    @Query(nativeQuery = false, value = "Select m FROM ModeloProposta m WHERE m.estrutura=:estrutura AND m.ativo=1 AND (m.listaEquipe in :equipeId or m.listaEquipe is null or m.listaEquipe='')")
    List<ModeloProposta> findByEstruturaAndEquipe(@Param("estrutura") Estrutura estrutura, @Param("equipeId") Long equipeId);

    @Transactional
    @Modifying
    void deleteByEstrutura(Estrutura estrutura);

}
