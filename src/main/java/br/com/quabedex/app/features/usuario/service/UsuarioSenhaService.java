/*
 * Stores a user's password as an encoded hash and keeps the five most recent hashes per user in a
 * UsuarioSenhas record, so a new password can be checked against them. atualizarSenha saves the
 * user before recording the history, because the history copies the hash already set on the user.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioSenhas;
import br.com.quabedex.app.features.usuario.repository.UsuarioRepository;
import br.com.quabedex.app.features.usuario.repository.UsuarioSenhasRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UsuarioSenhaService {
	
	@Autowired private PasswordEncoder passwordEncoder;
	
	@Autowired private UsuarioRepository usuarioRepository;
	
	@Autowired private UsuarioSenhasRepository senhasRepository; 
	
	public Usuario atualizarSenha(Usuario usuario, String newPassword) {
		// A null or empty password changes nothing and returns null.
		if(newPassword!=null && !newPassword.isEmpty()) {
			usuario.setSenha(passwordEncoder.encode(newPassword));
			usuario.setConfirmado(true);
			usuario =usuarioRepository.save(usuario);
			gravarSenhasUtilizadas(usuario);
			return usuario;
		}
		return null;
	}
	
	/**
	 * A result of true means the password may be used. With no history it is allowed, an empty
	 * password is refused, and a match with any of the five stored hashes refuses it.
	 */
	public boolean checarSenhasUtilizadas(Usuario usuario, String senha) {
		UsuarioSenhas us = senhasRepository.findByUsuario(usuario);
		if(us==null)
			return true;
		
		if(senha==null || senha.isEmpty())
			return false;
		
		if(passwordEncoder.matches(senha ,us.getSenha1())) {
			return false;
		}
		if(passwordEncoder.matches(senha ,us.getSenha2())) {
			return false;
		}
		if(passwordEncoder.matches(senha ,us.getSenha3())) {
			return false;
		}
		if(passwordEncoder.matches(senha ,us.getSenha4())) {
			return false;
		}
		if(passwordEncoder.matches(senha ,us.getSenha5())) {
			return false;
		}
		return true;
	}
	
	private void gravarSenhasUtilizadas(Usuario usuario) {
		UsuarioSenhas us = senhasRepository.findByUsuario(usuario);
		if(us==null) {
			us = new UsuarioSenhas();
			us.setUsuario(usuario);
		}
		// The shift runs from the oldest slot down, so no hash is overwritten before it moves.
		// Afterwards senha1 holds the new hash and the former senha5 is dropped.
		us.setSenha5(us.getSenha4());
		us.setSenha4(us.getSenha3());
		us.setSenha3(us.getSenha2());
		us.setSenha2(us.getSenha1());
		us.setSenha1(usuario.getSenha());
		
		senhasRepository.save(us);
	}
}
