/*
 * Maps a user of one structure to the matching user of another by the part of the login before "@"
 * plus the destination structure's name. When no such user exists, it creates an inactive
 * commercial one and carries over the origin user's credit balance.
 */
package br.com.quabedex.app.features.migracaoestrutura.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigracaoEstruturaUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private UsuarioService usuarioService;

	@Autowired
	private EstruturaUsuarioService eus;

	/**
	 * Finds or creates the matching user in the destination structure; falls back
	 * to the master user on any failure.
	 */
	public EstruturaUsuario getEu(EstruturaUsuario euOrigem, Estrutura estruturaDestino, EstruturaUsuario master) {
		try {
			// Example: login "vendas@alpha" moved to structure "beta" becomes "vendas", then is
			// looked up as "vendas@beta".
			String login = euOrigem.getUsuario().getLogin().split("@")[0];

			Usuario usuario = usuarioService.getByLogin(login + "@" + estruturaDestino.getNome());

			if (usuario != null) {
				// Optional.get throws when the user exists but is not linked to the destination
				// structure; the catch then returns master.
				return eus.getByUsuarioAndEstrutura(usuario, estruturaDestino).get();
			}

			UsuarioDTO dto = new UsuarioDTO();

			// New users start inactive, non-master, with the COMERCIAL profile and zero balance;
			// the credits are set separately below.
			dto.setAtivo(Boolean.FALSE);
			dto.setDataCadastro(LocalDate.now());
			dto.setEmail(login + "@" + estruturaDestino.getNome() + ".com.br");
			dto.setLogin(login + "@" + estruturaDestino.getNome());
			dto.setNome(login + "@" + estruturaDestino.getNome());
			dto.setMaster(false);
			dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
			dto.setSaldo(BigDecimal.ZERO);

			UsuarioDTO usuarioCriado = usuarioService.saveAndCreate(dto, estruturaDestino);
			EstruturaUsuario eu = eus.getById(usuarioCriado.getEstruturaUsuarioId());

			usuarioService.saveCreditos(eu, euOrigem.getUsuario().getSaldoCreditos());
			return eu;

		} catch (Exception e) {
			// Any failure, including a null origin user, yields master, so callers always receive
			// some user.
			return master;
		}
	}

}
