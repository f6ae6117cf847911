/*
 * Spring Data JPA repository for CustomFields whose query methods are derived from their names:
 * fields by structure type alone, or by structure type and module together.
 */
package br.com.quabedex.app.features.customfields.repository;

import br.com.quabedex.app.features.customfields.model.CustomFields;
import br.com.quabedex.app.features.customfields.model.ModuloEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomFieldsRepository extends JpaRepository<CustomFields, Long>, Serializable{

	List<CustomFields> findByEstruturaTipo(EstruturaTipo estruturaTipo);
	List<CustomFields> findByEstruturaTipoAndModulo(EstruturaTipo estruturaTipo, ModuloEnum modulo);

}
