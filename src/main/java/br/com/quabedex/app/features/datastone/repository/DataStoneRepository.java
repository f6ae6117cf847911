/*
 * Spring Data JPA repository for DataStone with Long ids, plus a derived lookup by the cpfCnpj
 * property.
 */
package br.com.quabedex.app.features.datastone.repository;

import br.com.quabedex.app.features.datastone.model.DataStone;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DataStoneRepository extends JpaRepository<DataStone, Long> {
    DataStone findByCpfCnpj(String cpfCnpj);
}
