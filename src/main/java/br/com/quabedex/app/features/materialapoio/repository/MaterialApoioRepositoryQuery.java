/*
 * Declares the custom native-query methods that MaterialApoioRepositoryImpl supplies to
 * MaterialApoioRepository: a filtered, paged listing of materials for an EstruturaUsuario and the
 * matching total count.
 */
package br.com.quabedex.app.features.materialapoio.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoioDTO;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface MaterialApoioRepositoryQuery {

	List<MaterialApoioDTO> findByEstruturaAndNome(EstruturaUsuario eu,
			String nome,Pageable pageable);

	long countByEstruturaAndNome(EstruturaUsuario estaruturaUsuario, String nome);

}
