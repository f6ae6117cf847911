/*
 * Spring Data JPA repository for ClienteVencimento rows. It looks them up by client, by a set of
 * client ids, or by estrutura and day within a date window, and it deletes all entries of one
 * client.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ClienteVencimentoRepository extends JpaRepository<ClienteVencimento,Long>, Serializable{
    
    Set<ClienteVencimento> findByCliente(Cliente cliente);
    
    Set<ClienteVencimento> findByClienteIdIn(Set<Long> ids);
    
    /**
     * A row matches when its apartir is on or before the given apartir and its ate is on or after
     * the given ate. Passing the same date for both finds the entries whose range covers that
     * date.
     */
    Set<ClienteVencimento> findByClienteEstruturaAndDiaAndApartirLessThanEqualAndAteGreaterThanEqual(Estrutura e,Integer dia, LocalDate apartir,LocalDate ate);
    
    /**
     * Derived delete queries load the matching entities and then remove them, which needs a
     * transaction, so this one can run even when the caller has none open.
     */
    @Transactional 
    @Modifying
    void deleteByCliente(Cliente cliente);
    
}
