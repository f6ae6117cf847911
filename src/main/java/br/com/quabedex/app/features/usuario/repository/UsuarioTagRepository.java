/*
 * Spring Data repository for the UsuarioTag rows of one Estrutura: all of them, one matched by
 * exact tag text, or those whose tag appears in a given list.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioTagRepository extends JpaRepository<UsuarioTag, Long>, Serializable {

	List<UsuarioTag> findByEstrutura(Estrutura estrutura);

	UsuarioTag findByEstruturaAndTag(Estrutura estrutura, String tag);

	List<UsuarioTag> findByEstruturaAndTagIn(Estrutura estrutura, List<String> tags);
}
