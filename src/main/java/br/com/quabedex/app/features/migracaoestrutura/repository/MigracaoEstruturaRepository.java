/*
 * A Spring Data repository for MigracaoEstrutura. findByOrigem is derived from the origem
 * property; it returns null when no row matches and fails when several rows match.
 */
package br.com.quabedex.app.features.migracaoestrutura.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.migracaoestrutura.model.MigracaoEstrutura;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MigracaoEstruturaRepository extends JpaRepository<MigracaoEstrutura, Long>, Serializable {

    MigracaoEstrutura findByOrigem(Cliente origem);
}
