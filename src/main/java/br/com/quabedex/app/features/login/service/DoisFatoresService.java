/*
 * Checks a user's two-factor code at login and manages per-day DoisFatoresDesativacao records that
 * let a user skip the code for a short window. authByLogin resolves the user and its first
 * EstruturaUsuario. It then tries, in order, the skip record, the 48-hour grace after
 * registration, and finally a TOTP code derived from the user's secret. Every record lookup uses
 * today's date, so a record from an earlier day is never found. check10Minutes closes a session
 * once the window has passed, and the last three methods list, count and reset records whose
 * quantasx is 3.
 */
package br.com.quabedex.app.features.login.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.login.model.DoisFatoresDesativacao;
import br.com.quabedex.app.features.login.repository.DoisFatoresDesativacaoRepository;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import de.taimos.totp.TOTP;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class DoisFatoresService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private DoisFatoresDesativacaoRepository ddr;
	
	@Autowired
	private SessionsService sessionsService;
	
	@Autowired
	private EstruturaUsuarioService eus;
	
	@Autowired
	private UsuarioService usuarioService;
	
	
	/**
	 * Returns an empty string when login may proceed or a warning text during the grace period,
	 * and throws otherwise. The same message is thrown for an unknown user and for a missing or
	 * inactive EstruturaUsuario or estrutura.
	 */
	public String authByLogin(String passcode, String login) throws Exception{
		Usuario u = usuarioService.getByLogin(login);
		if(u==null) throw new Exception("Usuário não encontrado");
		EstruturaUsuario eu = eus.getFirstByUsuario(u);
		if(eu==null || !eu.isAtivo() || !eu.getEstrutura().isAtivo()) throw new Exception("Usuário não encontrado");
		if(byPass2fa(eu)) return "";
		
		// Grace runs from midnight of the registration date. If registered on day D, at D+1 10:00
		// the deadline of D+2 00:00 is still ahead, so the hours left are reported instead of
		// asking for a code.
		if(eu.getUsuario().getDataCadastro().atStartOfDay().isAfter(LocalDateTime.now().minusHours(48))) {
			return "Por favor ative seu 2FA, você tem "+DateTimeUtil.intervaloEmHoras(LocalDateTime.now(), eu.getUsuario().getDataCadastro().atStartOfDay().plusHours(48))+" horas para ativar.";
		}else {
			if(passcode.isEmpty()) throw new Exception("Informe o Código Autenticador 2FA");
			if(!autenticar(passcode, u.getSecretCode())) throw new Exception("Código autenticador inválido");
			return "";
		}
		
	}
	
	public boolean autenticar(String passcode, String secretCode) {
		try {
			// MessageDigest.isEqual compares without stopping at the first differing byte. Any
			// exception, such as from a null passcode, yields false.
			return MessageDigest.isEqual(passcode.getBytes(StandardCharsets.UTF_8),
					getTOTPCode(secretCode).getBytes(StandardCharsets.UTF_8));
		}catch(Exception e) {
			return false;
		}
	}
	
	public void cancelar(Usuario u) {
		DoisFatoresDesativacao dois = ddr.findFirstByUsuarioAndDataDesativacao(u, LocalDate.now());
		if(dois!=null) {
			dois.setAtivo(false);
			ddr.save(dois);
		}
	}
	
	public boolean byPass2fa(EstruturaUsuario eu) {
		
		DoisFatoresDesativacao dois = ddr.findFirstByUsuarioAndDataDesativacao(eu.getUsuario(), LocalDate.now());
		
		// Example: ultimaHora 14:00 gives a window up to 14:10, so at 14:05 the code is skipped
		// and at 14:11 it is not.
		return dois != null && dois.isAtivo() && dois.getUltimaHora().plusMinutes(10).isAfter(LocalTime.now());
		
	}
	
	/**
	 * Runs on the executor named asyncDefault. Inside the window nothing changes. Once the window
	 * has passed, the record is deactivated and the session ended. Any exception also ends the
	 * session before a BusinessException is thrown.
	 */
	@Async("asyncDefault")
	public void check10Minutes(String sessionId) {
		try {
		Sessions sessions = sessionsService.getBySessionId(sessionId);
		if(sessions == null) return;
		EstruturaUsuario eu = sessions.getEstruturaUsuario();
		if(eu == null) return;
		DoisFatoresDesativacao dois = ddr.findFirstByUsuarioAndDataDesativacao(eu.getUsuario(), LocalDate.now());
		if(dois != null && dois.isAtivo() && dois.getUltimaHora().plusMinutes(10).isBefore(LocalTime.now())) {
			dois.setAtivo(false);
			ddr.save(dois);
			sessionsService.encerrarSessao(sessionId);
		}
		}catch(Exception e) {
			sessionsService.encerrarSessao(sessionId);
			throw new BusinessException("Seus 10 minutos expiraram, por favor ative o 2FA");
		}
	}
	
	private String getTOTPCode(String secretKey) {
	    // The secret's bytes are hex-encoded because TOTP.getOTP takes its key as a hex string.
	    String hexKey = Hex.encodeHexString(secretKey.getBytes());
	    return TOTP.getOTP(hexKey);
	}
	
	public List<DoisFatoresDesativacao> getBloqueados(Pageable pageable){
		return ddr.findByDataDesativacaoAndQuantasx(LocalDate.now(), 3, pageable);
	}

	public long countBloqueados() {
		return ddr.countByDataDesativacaoAndQuantasx(LocalDate.now(), 3);
	}
	
	public void desbloquear(DoisFatoresDesativacao dfd) {
		// Resetting to 0 drops the record from getBloqueados and countBloqueados, which match
		// exactly 3.
		dfd.setQuantasx(0);
		ddr.save(dfd);
	}
}
