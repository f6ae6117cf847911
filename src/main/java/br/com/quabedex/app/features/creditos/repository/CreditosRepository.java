/*
 * Spring Data repository for `Creditos` rows, read per user structure.
 */
package br.com.quabedex.app.features.creditos.repository;

import br.com.quabedex.app.features.creditos.model.Creditos;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CreditosRepository extends JpaRepository<Creditos, Long>, Serializable {

	/**
	 * Newest ids come first, and the `Pageable` limits how many rows are returned.
	 */
	List<Creditos> findByEstruturaUsuarioOrderByIdDesc(EstruturaUsuario usuario, Pageable pageable);

	long countByEstruturaUsuario(EstruturaUsuario estruturaUsuario);

}
