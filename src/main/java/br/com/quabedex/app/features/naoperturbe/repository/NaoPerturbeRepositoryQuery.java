/*
 * Custom bulk operations that NaoPerturbeRepository adds to the standard JPA methods.
 */
package br.com.quabedex.app.features.naoperturbe.repository;

public interface NaoPerturbeRepositoryQuery {

    void atualizar();

    void truncate();

}
