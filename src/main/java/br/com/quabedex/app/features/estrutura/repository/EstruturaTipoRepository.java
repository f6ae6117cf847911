/*
 * Repository for EstruturaTipo with a lookup by name and a token listing.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EstruturaTipoRepository extends JpaRepository<EstruturaTipo, Long>, Serializable {

    EstruturaTipo findByNome(String nome);

    /**
     * Grouping returns each non-empty vindi_api_token once; NULL tokens also drop out, because
     * NULL != '' is not true in SQL.
     */
    @Query(value = "SELECT e.vindi_api_token FROM estrutura_tipo e where e.vindi_api_token !='' group by e.vindi_api_token", nativeQuery = true)
    List<String> findVindiApiToken();

}
