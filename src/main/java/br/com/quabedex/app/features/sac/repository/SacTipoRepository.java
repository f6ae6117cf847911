/*
 * Spring Data JPA repository for SacTipo entities, adding one derived query filtered by estrutura
 * id.
 */
package br.com.quabedex.app.features.sac.repository;

import br.com.quabedex.app.features.sac.model.SacTipo;

import java.io.Serializable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SacTipoRepository extends JpaRepository<SacTipo, Long>, Serializable {

    /**
     * Spring Data derives the query from the method name and returns one page per the given
     * Pageable.
     */
    public Page<SacTipo> findByEstruturaId(Long estruturaId ,Pageable pageable);
    
}
