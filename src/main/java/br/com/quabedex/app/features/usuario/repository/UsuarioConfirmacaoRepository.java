/*
 * Spring Data repository that finds a user's confirmation request of a given type.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacao;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioConfirmacaoRepository extends JpaRepository<UsuarioConfirmacao, Long>, Serializable {

	
	/**
	 * Returns a single entity: null when none matches, and an exception when several rows share
	 * the same user and type.
	 */
	public UsuarioConfirmacao findByEstruturaUsuarioAndTipo(EstruturaUsuario estruturaUsuario,
			UsuarioConfirmacaoTipoEnum tipo);

}
