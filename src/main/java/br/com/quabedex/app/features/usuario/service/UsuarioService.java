/*
 * Manages user accounts for an Estrutura: container login with session bookkeeping, validated
 * saves with defaults, creation of users with a random first password that is mailed to them,
 * credit balances and tag propagation. Saves go through salvar or saveAndCreate. salvar validates
 * and fills defaults (integration token, secret code, theme, order type, single-session flag)
 * before persisting. saveAndCreate maps a UsuarioDTO, uses the Estrutura name as the login domain
 * and links the user to the Estrutura through an EstruturaUsuario; for new users it also copies a
 * model user's setup and sends credentials. autenticar reads the current Vaadin servlet request
 * and session, so it only works inside a UI request.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.email.service.SendMailService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.service.SessionsClientInfo;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.dto.UsuarioBIDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioCopyTypeEnum;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioTemaEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.repository.UsuarioRepository;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.security.CustomUserDetails;
import br.com.quabedex.app.security.Roles;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.ServletException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UsuarioService implements Serializable, SecurityContext {

	private static final long serialVersionUID = 1L;
	@Autowired
	private UsuarioHierarquiaService usuarioHierarquiaService;
	/**
	 * Used as the secret code of master users by insertMaster and setSecretCode, in place of a
	 * random UUID.
	 */
	private final String SECRET_CODE = "YOUR_MASTER_SECRET_CODE";
	@Autowired
	private UsuarioRepository usuarioRepository;
	@Autowired
	private EstruturaUsuarioRepository estruturaUsuarioRepository;
	@Autowired
	private UsuarioTagService usuarioTagService;
	@Autowired
	private SessionsService sessionsService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private UsuarioCopyService usuarioCopyService;

	@Autowired
	private WhatsAppContaService whatsappContaService;

	@Autowired
	private PasswordEncoder passwordEncoder;
	@Autowired
	private SendMailService sendMailService;
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private UsuarioSenhaService usuarioSenhaService;

	/**
	 * Updates only the order-type column, passing the enum name to a repository update. A null
	 * user, an unsaved user (null id) or a null type is ignored without error.
	 */
	public void setTipoPedidoDefault(Usuario u, PedidoTipoEnum tipo) {
		if (u == null || u.getId() == null || tipo == null) {
			return;
		}
		usuarioRepository.updateTipoPedido(u.getId(), tipo.name());
	}

	public Usuario getByRamal(String ramal) {
		return usuarioRepository.findByRamal(ramal);
	}

	/**
	 * Saves through salvar, so its validation and defaults also apply here; a null theme leaves
	 * the user unchanged.
	 */
	public void changeTheme(EstruturaUsuario eu, UsuarioTemaEnum theme) {
		if (theme == null) {
			return;
		}
		Usuario u = eu.getUsuario();
		u.setTema(theme);
		salvar(u, eu);
	}

	/**
	 * The maintenance flag is compared to the exact string "true", so any other value lets login
	 * go on. request.login has the container authenticate the user and fill the Spring
	 * SecurityContext read below; its ServletException is rethrown with the same message.
	 */
	public void autenticar(String user, String pass) throws Exception {
		if (configurationsService.get(ConfigurationEnum.MANUTENCAO).getValor().equals("true")) {
			throw new Exception("Estamos em manutencao, por favor tente mais tarde");
		}
		VaadinServletRequest request = VaadinServletRequest.getCurrent();
		if (request == null) {
			throw new Exception("Erro ao logar");
		}
		try {
			request.login(user, pass);
		} catch (ServletException e) {
			throw new Exception(e.getMessage());
		}
		CustomUserDetails cud = (CustomUserDetails) SecurityContextHolder.getContext().getAuthentication()
				.getPrincipal();
		// Keeps the logged-in EstruturaUsuario in the Vaadin session, keyed by its class, for
		// later lookups.
		VaadinSession.getCurrent().setAttribute(EstruturaUsuario.class, cud.getEu());

		/**
		 * encerra sessoes ativas
		 */
		if (cud.getEu().getUsuario().isSessaoUnica()) {
			// For single-session users, every active session of the same EstruturaUsuario is
			// marked inactive, notified and closed. This runs before the current session is
			// recorded below, and that record is then set active again.
			List<Sessions> ativas = sessionsService.getAtivaByEu(cud.getEu());
			for (Sessions ativa : ativas) {
				ativa.setAtiva(false);
				notificacoesService.notify(ativa.getEstruturaUsuario(), "Você foi Desconectado",
						"Seu login foi utilizado em outra maquina", true);
				sessionsService.encerrarSessao(ativa);
			}
		}

		SessionsClientInfo sci = new SessionsClientInfo(request);
		String sessionId = request.getSession().getId();
		// Reuses the row for this servlet session id if one exists, so logging in again in the
		// same HTTP session refreshes one record instead of adding another.
		Sessions sessions = sessionsService.getBySessionId(sessionId);
		if (sessions == null) {
			sessions = new Sessions();
		}
		sessions.setBrowser(sci.getClientBrowser());
		sessions.setDataHoraCriacao(LocalDateTime.now());
		sessions.setEstruturaUsuario(cud.getEu());
		sessions.setIpAddress(sci.getClientIpAddr());
		sessions.setLastHeartbeat(LocalDateTime.now());
		sessions.setUserAgent(sci.getUserAgent());
		sessions.setOs(sci.getClientOS());
		sessions.setSessionId(request.getSession().getId());
		sessions.setAtiva(true);
		// Records which host served the login; null when the HOSTNAME variable is unset.
		sessions.setHostname(System.getenv("HOSTNAME"));
		sessionsService.save(sessions);

		Usuario usuario = cud.getEu().getUsuario();
		usuario.setUltimoLogin(LocalDateTime.now());

		usuarioRepository.save(usuario);

	}

	/**
	 * Backfills integration tokens. The blank check skips users that already have a token, even if
	 * findForSetToken returns them, so repeated runs change nothing more.
	 */
	public void atualizarToken() {
		List<Usuario> usuarios = usuarioRepository.findForSetToken();
		for (Usuario usuario : usuarios) {
			if (usuario.getTokenIntegration() == null || usuario.getTokenIntegration().isBlank()) {
				usuario.setTokenIntegration(HashUtil.getUUI());
				usuarioRepository.save(usuario);
			}
		}
	}

	/**
	 * Adds valor to the stored balance, not the in-memory one. For example, stored 90 plus 10 sets
	 * and saves 100 through salvar and returns 100; a negative valor lowers the balance.
	 */
	public BigDecimal saveCreditos(EstruturaUsuario eu, BigDecimal valor) {
		Usuario usuario = eu.getUsuario();
		BigDecimal saldo = getCreditos(usuario).add(valor);
		usuario.setSaldoCreditos(saldo);
		salvar(usuario, eu);
		return saldo;
	}

	/**
	 * Reloads the user by id so the balance matches the database; Optional.get throws if the id is
	 * not found, and a null balance reads as zero.
	 */
	public BigDecimal getCreditos(Usuario usuario) {
		BigDecimal creditos = usuarioRepository.findById(usuario.getId()).get().getSaldoCreditos();
		if (creditos == null) {
			return BigDecimal.ZERO;
		}
		return creditos;
	}

	@Transactional
	public void saveTags(EstruturaUsuario eu, String tags) {
		usuarioTagService.saveTags(tags, eu);
	}

	@Transactional
	public void deleteTags(EstruturaUsuario eu, Set<UsuarioTag> tags) {
		// Collects the hierarchy rows for eu with the given tags, then calls saveTags with inserir
		// and limpar both false, which runs the per-tag update branch with inserir false.
		List<HierarquiaDTO> hierarquiaDto = usuarioHierarquiaService.getHierarquiaDto(eu, "", tags, new HashSet<>(),
				false);
		this.saveTags(new HashSet<>(hierarquiaDto), tags, false, false);
	}

	@Transactional
	public void saveTags(Set<HierarquiaDTO> lh, Set<UsuarioTag> tags, boolean inserir, boolean limpar) {
		// Builds one comma-separated id string for the repository updates; for example, users 3
		// and 7 give "3,7", and an empty set gives "". With limpar, all tags are cleared for those
		// users; otherwise each tag is updated with the inserir flag.
		List<String> ls = new ArrayList<>();
		for (HierarquiaDTO h : lh) {
			ls.add(h.getUsuarioId().toString());
		}
		String listaIds = StringUtils.join(ls, ",");
		if (limpar) {
			usuarioRepository.removeAllTags(listaIds);
		} else {
			for (UsuarioTag tag : tags) {
				usuarioRepository.updateTags(listaIds, tag.getTag(), inserir);
			}
		}
	}

	public String getStringtags(Set<UsuarioTag> tags) {
		return usuarioTagService.getStringtags(tags);
	}

	@Transactional
	public Usuario salvar(Usuario usuario, EstruturaUsuario eu) throws BusinessException {
		// Checks run in this order and only the first failure is reported; login and nome must be
		// non-null, because isBlank is called on them directly.
		if (usuario.getPerfil() == null) {
			throw new BusinessException("Perfil obrigatorio");
		} else if (usuario.getLogin().isBlank()) {
			throw new BusinessException("Login obrigatorio");
		} else if (usuario.getNome().isBlank()) {
			throw new BusinessException("Nome obrigatorio");
		}

		// Registers the user's tags in the Estrutura tag catalog and stores back the normalized
		// tag string.
		usuario.setTags(usuarioTagService.saveTags(usuario.getTags(), eu));

		if (usuario.getTokenIntegration() == null || usuario.getTokenIntegration().isBlank()) {
			usuario.setTokenIntegration(HashUtil.getUUI());
		}

		if (usuario.getSecretCode() == null) {
			usuario.setSecretCode(HashUtil.getUUI());
		}

		// An existing user saved without a password keeps the stored hash, loaded by id, so
		// callers can save a user object whose senha is empty.
		if (usuario.getSenha() == null && usuario.getId() != null) {
			usuario.setSenha(this.getById(usuario.getId()).get().getSenha());
		}

		if (usuario.getTema() == null) {
			usuario.setTema(UsuarioTemaEnum.DARK);
		}

		if (usuario.getTipoPedidoDefault() == null) {
			usuario.setTipoPedidoDefault(PedidoTipoEnum.COMERCIAL);
		}
		if (usuario.getCelular() != null) {
			usuario.setCelular(StringUtil.numbersOnly(usuario.getCelular()));
		}
		if (usuario.getCelularAlternativo() != null) {
			usuario.setCelularAlternativo(StringUtil.numbersOnly(usuario.getCelularAlternativo()));
		}
		
		// Master users may hold parallel sessions, and all others are set to single session, which
		// autenticar enforces. Any value set by the caller is overwritten.
		if(usuario.isMaster()) {
			usuario.setSessaoUnica(false);
		}else {
			usuario.setSessaoUnica(true);
		}
		
		// Only when vendedor is unset: a COMERCIAL profile gives true, any other profile false.
		if(usuario.getVendedor() == null) {
			usuario.setVendedor(usuario.getPerfil().equals(UsuarioPerfilEnum.COMERCIAL));
		}
		
		usuario.setDataHoraAtualizacao(LocalDateTime.now());
		return usuarioRepository.save(usuario);
	}

	public Optional<Usuario> getById(Long id) {
		return Optional.ofNullable(usuarioRepository.findById(id)).orElse(null);
	}

	public List<Usuario> getByCelular(String celular) {
		return usuarioRepository.findByCelular(TelefoneUtil.normalize(celular));
	}

	public Usuario getByLogin(String login) {
		return usuarioRepository.findByLogin(login);
	}

	public Optional<EstruturaUsuario> getByUsuarioAndEstrutura(Usuario usuario, Estrutura estrutura) {
		return Optional.ofNullable(estruturaUsuarioRepository.findByUsuarioAndEstrutura(usuario, estrutura));
	}

	/**
	 * Creates the default master user through the normal creation path, so its login gets the
	 * Estrutura name as domain and credentials are mailed to the DTO email. It then reloads the
	 * user and saves master, the fixed secret code, multiple sessions and a balance of 90 directly
	 * through the repository, without going through salvar.
	 */
	public UsuarioDTO insertMaster(Estrutura estrutura) {
		UsuarioDTO dto = new UsuarioDTO();
		dto.setAtivo(true);
		dto.setCelular("");
		dto.setDataCadastro(LocalDate.now());
		dto.setEmail("master@sistema.example");
		dto.setLogin("master");
		dto.setNome("Usuário Master");
		dto.setPerfil(UsuarioPerfilEnum.PROPRIETARIO);
		dto.setTags("#master");
		dto.setMaster(true);
		dto = saveAndCreate(dto, estrutura);
		Usuario u = this.getById(dto.getId()).get();
		u.setMaster(true);
		u.setSecretCode(SECRET_CODE);
		u.setSessaoUnica(false);
		u.setSaldoCreditos(BigDecimal.valueOf(90));
		usuarioRepository.save(u);
		return dto;
	}

	public UsuarioDTO saveAndCreate(UsuarioDTO dto, Estrutura estrutura) {
		return saveAndCreate(dto, estrutura, null);
	}

	@Transactional
	public UsuarioDTO saveAndCreate(UsuarioDTO dto, Estrutura estrutura, EstruturaUsuario euModelo) {
		// The email is always validated; the CPF only when it is non-empty.
		if (!ValidationUtil.isValidEmail(dto.getEmail())) {
			throw new BusinessException("Email: " + dto.getEmail() + " é inválido");
		}
		if (dto.getCpf() != null && !dto.getCpf().isEmpty() && !ValidationUtil.isValidCPF(dto.getCpf())) {
			throw new BusinessException("CPF inválido");
		}
		boolean novo = false;
		// A DTO with an id must refer to an existing user, or get throws. Without an id, a new
		// user gets a random UUID as password; only its encoded form is stored, and the plain
		// value is later mailed by sendCredentials.
		Usuario usuario = dto.getId() == null ? null : getById(dto.getId()).get();
		String senhaHash = HashUtil.getUUI();
		if (usuario == null) {
			novo = true;
			String senha = passwordEncoder.encode(senhaHash);
			usuario = new Usuario();
			usuario.setDataCadastro(LocalDate.now());
			usuario.setSenha(senha);
			usuario.setSecretCode(HashUtil.getUUI());
		}
		// Runs before any field is mapped, so a wrong domain or a login already in use stops the
		// call before anything is saved.
		dto.setLogin(validaLogin(dto, estrutura.getNome()));

		if(usuario.isMaster()) {
			usuario.setSessaoUnica(false);
		}else {
			usuario.setSessaoUnica(true);
		}
		usuario.setCelular(dto.getCelular());
		usuario.setCelularAlternativo(dto.getCelularAlternativo());
		// Every save through this method resets confirmado to false, for existing users too.
		usuario.setConfirmado(false);
		usuario.setEmail(dto.getEmail().toLowerCase().trim());
		usuario.setEmailAlternativo(dto.getEmailAlternativo() == null ? "" : dto.getEmailAlternativo().toLowerCase().trim());
		usuario.setLogin(dto.getLogin().toLowerCase().trim());
		usuario.setNome(dto.getNome());
		usuario.setSaldo(dto.getSaldo());
		usuario.setTags(dto.getTags() == null ? "" : StringUtil.normalizeTags(dto.getTags()));
		usuario.setPerfil(dto.getPerfil());
		usuario.setUrlBi(dto.getUrlBi());

		usuario.setCpf(dto.getCpf());
		usuario.setRg(dto.getRg());

		usuario.setSalario(dto.getSalario());
		usuario.setValeRefeicao(dto.getValeRefeicao());
		usuario.setAjudaCusto(dto.getAjudaCusto());
		usuario.setDataAdmissao(dto.getDataAdmissao());

		// With a model user, the vendedor and WhatsApp-notification flags come from the model
		// instead of the DTO.
		if (euModelo != null) {
			usuario.setVendedor(euModelo.getUsuario().getVendedor());
			usuario.setRecebeNotificacaoWhats(euModelo.getUsuario().getRecebeNotificacaoWhats());
		} else {
			usuario.setVendedor(dto.getVendedor());
			usuario.setRecebeNotificacaoWhats(dto.getRecebeNotificacaoWhats());
		}

		// An empty IP is stored as null.
		usuario.setIpFixo((dto.getIpFixo() == null || dto.getIpFixo().isEmpty()) ? null : dto.getIpFixo());

		usuario.setRamal(dto.getRamal());
		if (usuario.getTipoPedidoDefault() == null)
			usuario.setTipoPedidoDefault(PedidoTipoEnum.COMERCIAL);
		if (usuario.getTema() == null)
			usuario.setTema(UsuarioTemaEnum.DARK);

		// A null WhatsApp account id clears the link.
		usuario.setWhatsappConta(
				dto.getWhatsappContaId() != null ? whatsappContaService.getById(dto.getWhatsappContaId()) : null);

		usuario.setDataHoraAtualizacao(LocalDateTime.now());
		
		usuario.setTravaQrcode(dto.getTravaQrcode());
		if (dto.getNotificacaoNaView() != null)
			usuario.setNotificacaoNaView(dto.getNotificacaoNaView());
		// Saved first, because the EstruturaUsuario lookup and link below need the persisted user.
		usuario = usuarioRepository.save(usuario);

		// Rules are set only when the link is created; for an existing link only ativo changes, so
		// rules in the DTO have no effect there.
		EstruturaUsuario eu = estruturaUsuarioRepository.findByUsuarioAndEstrutura(usuario, estrutura);
		if (eu == null) {
			eu = new EstruturaUsuario();
			eu.setAtivo(dto.getAtivo());
			eu.setEstrutura(estrutura);
			eu.setUsuario(usuario);
			eu.setRules(normalizeRules(dto.getRules()));
		} else {
			eu.setAtivo(dto.getAtivo());
		}
		eu = estruturaUsuarioRepository.save(eu);
		// Deactivating the link closes its sessions at once.
		if (!dto.getAtivo()) {
			sessionsService.encerrarSessao(eu);
		}
		dto.setEstruturaUsuarioId(eu.getId());
		dto.setId(usuario.getId());
		// Only new users get the full copy from the model (done on behalf of the logged-in user
		// from getEu) and a credentials mail.
		if (novo) {
			if (euModelo != null) {
				usuarioCopyService.copiar(getEu(), eu, euModelo, UsuarioCopyTypeEnum.TUDO);
			}
			sendCredentials(eu, usuario, senhaHash, "Seu cadastro foi criado, segue suas credenciais");
		}

		// Tags are registered against the saved link, for both new and existing users.
		usuarioTagService.saveTags(usuario.getTags(), eu);

		return dto;
	}

	/**
	 * Forces the Estrutura name as the login domain. A login without "@" gets it appended, so
	 * "vendas" under domain "loja" becomes "vendas@loja" after StringUtil.normalize. A login with
	 * "@" must have the domain as its second part. The login must not belong to a user with a
	 * different id.
	 */
	private String validaLogin(UsuarioDTO dto, String dominio) throws BusinessException {
		String login = StringUtil.normalize(dto.getLogin().toLowerCase().trim());
		login = StringUtil.removeLineBreaks(login);
		if (login.contains("@")) {
			String arr[] = login.split("@");
			if (arr.length < 2 || arr[1].equals(dominio) == false) {
				throw new BusinessException("Dominio inválido");
			}
		} else {
			login = login + "@" + dominio;
		}
		Usuario usuarioExistente = getByLogin(login);
		if (usuarioExistente != null && !usuarioExistente.getId().equals(dto.getId())) {
			throw new BusinessException("Login: " + login + " já está em uso");
		}
		return login;
	}

	/**
	 * Normalizes each comma-separated entry (spaces become underscores, letters uppercase) and
	 * keeps only entries listed in Roles().getAll(). For example, "admin, sales team" gives
	 * "ADMIN,SALES_TEAM" if both are known roles. Blank or unknown entries are dropped, and an
	 * exception on one entry only skips that entry.
	 */
	private String normalizeRules(String rules) {
		String retorno = "";
		if (rules == null || rules.isBlank()) {
			return retorno;
		}
		String arr[] = rules.split(",");
		for (int i = 0; i < arr.length; i++) {

			try {
				String s = arr[i];
				s = StringUtil.normalize(s).trim().replaceAll(" ", "_").toUpperCase();

				if (s.isBlank()) {
					continue;
				}

				if (new Roles().getAll().contains(s)) {
					retorno += s;
					if (i < arr.length - 1) {
						retorno += ",";
					}
				}
			} catch (Exception e) {

			}

		}
		return retorno;
	}

	/**
	 * Requires a non-null Estrutura and non-empty domains; the repository query rewrites the
	 * logins.
	 */
	public void changeDomain(Estrutura e, String oldDomain, String newDomain) {
		if (e == null || oldDomain.isEmpty() || newDomain.isEmpty()) {
			throw new BusinessException("Estrutura, dominio antigo e dominio novo são obrigatorios");
		}
		usuarioRepository.changeDominio(e.getId(), oldDomain, oldDomain, newDomain);
	}

	/**
	 * Master users get the fixed shared code and all others a fresh UUID; the code is saved
	 * through salvar and returned to the caller.
	 */
	public String setSecretCode(EstruturaUsuario eu) {
		Usuario u = eu.getUsuario();
		String secret = u.isMaster() ? SECRET_CODE : HashUtil.getUUI();
		u.setSecretCode(secret);
		salvar(u, eu);
		return secret;
	}

	/**
	 * Throws a BusinessException instead of returning null.
	 */
	public Usuario getByIntegrationToken(String token) {
		Usuario usuario = usuarioRepository.findByTokenIntegration(token);
		if (usuario == null) {
			throw new BusinessException("Usuário não encontrado ou inativo");
		}
		return usuario;
	}

	public List<UsuarioBIDTO> getForBi(Long estruturaId, LocalDateTime dataHoraUltimaCarga) {
		return usuarioRepository.findForBi(estruturaId, dataHoraUltimaCarga);
	}

	/**
	 * Builds the HTML welcome mail. Name and login are HTML-escaped, the password and Estrutura
	 * name are inserted as they are, and the 2FA video URL is read from configuration.
	 */
	private String getMsgSenha(Estrutura estrutura, Usuario usuario, String senhaHash) {
		return "Olá <B>" + StringEscapeUtils.escapeHtml4(usuario.getNome()) + "</B> seja bem vindo!!!<BR><BR>Seguem suas credenciais:<BR>login: <B>" + StringEscapeUtils.escapeHtml4(usuario.getLogin())
				+ "</B><BR>Senha: <B>" + senhaHash + "</B><BR><BR>Acesse: https://" + estrutura.getNome()
				+ ".sistema.example <BR><BR>" + "Você tem 48 horas para cadastrar seu autenticador de dois fatores até lá você conseguirá acessar normalmente apenas com login e senha.<BR>" +
				"Para cadastrar o 2FA, você pode assistir a este video: "+ configurationsService.get(ConfigurationEnum.URL_YOUTUBE_2FA).getValor() +" " +
				"ou ainda entrar em contato com nosso suporte para que eles acompanhem o cadastro." +
				"<BR><BR>Atenciosamente<BR>Equipe suporte<BR>";
	}

	/**
	 * Sets the password to senhaHash, or to a fresh UUID when it is null, through
	 * UsuarioSenhaService, then mails that same plain value, so the mailed credentials match the
	 * stored password.
	 */
	public void sendCredentials(EstruturaUsuario euContext, Usuario usuario, String senhaHash, String titulo) {
		if(senhaHash == null) {
			senhaHash = HashUtil.getUUI();
		}
		usuarioSenhaService.atualizarSenha(usuario, senhaHash);
		sendMailService.sendNoReply(euContext, usuario.getEmail(), titulo, getMsgSenha(euContext.getEstrutura(), usuario, senhaHash));
	}

}
