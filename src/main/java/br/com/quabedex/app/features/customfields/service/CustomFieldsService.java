/*
 * Thin service over CustomFieldsRepository that exposes only the lookup by structure type and
 * module, returning the custom fields defined for one module of one structure type with no further
 * filtering.
 */
package br.com.quabedex.app.features.customfields.service;

import br.com.quabedex.app.features.customfields.model.CustomFields;
import br.com.quabedex.app.features.customfields.model.ModuloEnum;
import br.com.quabedex.app.features.customfields.repository.CustomFieldsRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomFieldsService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private CustomFieldsRepository repository;

	public List<CustomFields> getByModulo(EstruturaTipo et, ModuloEnum modulo) {
		return repository.findByEstruturaTipoAndModulo(et, modulo);
	}

}
