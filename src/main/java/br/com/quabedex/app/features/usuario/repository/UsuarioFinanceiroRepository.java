/*
 * Spring Data repository listing UsuarioFinanceiro entries of a user, either all of them or those
 * within a time window.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioFinanceiro;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioFinanceiroRepository extends JpaRepository<UsuarioFinanceiro, Long>, Serializable {

	public List<UsuarioFinanceiro> findByUsuario(Usuario usuario);

	/**
	 * Parameter order follows the method name, so the end bound comes first and the start second.
	 * Both bounds are inclusive, so entries stamped exactly at either instant are returned.
	 */
	public List<UsuarioFinanceiro> findByUsuarioAndDataHoraLessThanEqualAndDataHoraGreaterThanEqual(Usuario usuario,
			LocalDateTime dataHoraFim, LocalDateTime dataHoraInicio);
}
