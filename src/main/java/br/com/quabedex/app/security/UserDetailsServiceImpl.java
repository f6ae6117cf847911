/*
 * Loads a user for Spring Security login by login name. It resolves the user's first structure
 * link and refuses the login when the structure's subscription is inactive or blocked, unless the
 * user is a master. It then builds the role list and wraps everything in a CustomUserDetails. Each
 * refusal is thrown as a UsernameNotFoundException, which Spring Security treats as a failed
 * login.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.repository.UsuarioRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {

	private final EstruturaUsuarioService eus;
	
	private final UsuarioRepository userRepository;
	
	private final EstruturaComplementoService ecs;

	public UserDetailsServiceImpl(UsuarioRepository userRepository, EstruturaUsuarioService eus, EstruturaComplementoService ecs) {
		this.userRepository = userRepository;
		this.ecs = ecs;
		this.eus = eus;
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		Usuario user = userRepository.findByLogin(username);

		if (user == null) {
			throw new UsernameNotFoundException("No user present with username: " + username);
		} else {
			// A user with no structure link cannot sign in, even if the login exists.
			EstruturaUsuario eu = eus.getFirstByUsuario(user);
			if(eu == null) {
				throw new UsernameNotFoundException("Usuário nao encontrado");
			}
			
			EstruturaComplemento ec = ecs.getComplementos(eu.getEstrutura());
			// Masters skip both subscription checks, so they can still sign in to a structure
			// whose billing is inactive or blocked.
			if(!ec.getCobrancaAssinatura().getAtivo() && !user.isMaster()) {
				throw new UsernameNotFoundException("Assinatura Inativa");
			}
			
			if(ec.getCobrancaAssinatura().isBloqueado() && !user.isMaster()) {
				throw new UsernameNotFoundException("Assinatura Bloqueada");
			}
			List<GrantedAuthority> gas = getAuthorities(user, eu);
			// The email comes from the user on the structure link, while the name, login and
			// password hash come from the user that was looked up.
			return new CustomUserDetails(eu.getUsuario().getEmail(), user.getNome(), user.getLogin(), user.getSenha(), true, gas, eu);
		}
	}

	/**
	 * Masters get ROLE_MASTER plus every role in Roles. Other users get their comma-separated
	 * rules, trimmed and with blanks skipped; for example, " VENDAS, ,RELATORIO" gives ROLE_VENDAS
	 * and ROLE_RELATORIO. Every user also gets ROLE_HOME, and a name that appears twice is added
	 * twice.
	 */
	private List<GrantedAuthority> getAuthorities(Usuario user, EstruturaUsuario eu) {
		List<GrantedAuthority> gas = new ArrayList<>();

		if (user.isMaster()) {
			gas.add(new SimpleGrantedAuthority("ROLE_MASTER"));
			for (String role : (new Roles()).getAll()) {
				gas.add(new SimpleGrantedAuthority("ROLE_" + role));
			}
		} else {
			if (eu.getRules() != null) {
				String[] arrRules = eu.getRules().split(",");
				for (String role : arrRules) {
					if (!role.trim().isEmpty()) {
						gas.add(new SimpleGrantedAuthority("ROLE_" + role.trim()));
					}
				}
			}
		}
		gas.add(new SimpleGrantedAuthority("ROLE_HOME"));
		return gas;
	}

}
