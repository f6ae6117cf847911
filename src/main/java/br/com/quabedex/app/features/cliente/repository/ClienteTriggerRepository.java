/*
 * Spring Data JPA repository for ClienteTrigger rows. Its derived queries filter by the active
 * flag, or by the Estrutura reached through each trigger's EstruturaUsuario, optionally narrowed
 * to names containing a search text.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteTriggerRepository extends JpaRepository<ClienteTrigger, Long>, Serializable{
    
    List<ClienteTrigger> findByAtivo(Boolean ativa);
    
    /**
     * Each paged finder has a matching count method with the same filters, so a caller can build
     * one page together with the total number of rows.
     */
    List<ClienteTrigger> findByEstruturaUsuarioEstruturaAndNomeContains(Estrutura e, String busca, Pageable page);
    
    List<ClienteTrigger> findByEstruturaUsuarioEstrutura(Estrutura e, Pageable page);
    
    List<ClienteTrigger> findByEstruturaUsuarioEstrutura(Estrutura e);
    
    long countByEstruturaUsuarioEstruturaAndNomeContains(Estrutura e, String busca);
    
    long countByEstruturaUsuarioEstrutura(Estrutura e);
    
}
