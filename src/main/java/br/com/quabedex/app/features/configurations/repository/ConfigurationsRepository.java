/*
 * Spring Data JPA repository for Configurations entities with Long ids; findByConfiguracao is a
 * derived query on the configuracao property.
 */
package br.com.quabedex.app.features.configurations.repository;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.model.Configurations;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigurationsRepository extends JpaRepository<Configurations, Long>, Serializable {
    Configurations findByConfiguracao(ConfigurationEnum configuracao);
}
