/*
 * Custom query fragment that UsuarioRepository extends and UsuarioRepositoryImpl implements with
 * native SQL. It covers a filtered user listing with its matching count, bulk tag edits on
 * comma-separated id lists, and an incremental BI extract.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.dto.UsuarioBIDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

public interface UsuarioRepositoryQuery {

	/**
	 * findUsuarios and countUsuarios take the same filters, so a caller can fetch a page and its
	 * total with identical criteria.
	 */
	List<UsuarioDTO> findUsuarios(EstruturaUsuario eu, String login, String nome, String email, Set<String> perfil,
			Boolean onlyAtivos, Equipe equipe, String ramal, String tags, Pageable page);

	long countUsuarios(EstruturaUsuario eu, String login, String nome, String email, Set<String> perfil,
			Boolean onlyAtivos, Equipe equipe, String ramal, String tags);

	void updateTags(String listaIds, String tag, Boolean incluir);

	void removeAllTags(String listaIds);

	public List<UsuarioBIDTO> findForBi(Long estruturaId, LocalDateTime dataHoraUltimaCarga);

}
