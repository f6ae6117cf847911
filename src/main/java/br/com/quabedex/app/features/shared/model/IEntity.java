/*
 * Contract for entities that expose a Long identifier through getId.
 */
package br.com.quabedex.app.features.shared.model;

public interface IEntity {

    Long getId();

}
