/*
 * Repository for NaoPerturbe numbers that also exposes the native bulk operations declared in
 * NaoPerturbeRepositoryQuery.
 */
package br.com.quabedex.app.features.naoperturbe.repository;

import br.com.quabedex.app.features.naoperturbe.model.NaoPerturbe;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NaoPerturbeRepository extends JpaRepository<NaoPerturbe, Long>, NaoPerturbeRepositoryQuery, Serializable {

    /**
     * Returns null when the number is not listed, and NaoPerturbeService.isNaoPerturbe relies on
     * that.
     */
    NaoPerturbe findByNumero(String numero);

}
