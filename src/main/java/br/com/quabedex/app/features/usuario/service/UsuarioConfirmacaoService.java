/*
 * Issues and checks one-time verification codes for a structure-user link. Sending looks up or
 * creates the single confirmation row for that link and code type, overwrites it with a fresh
 * code, request time and validity, and then delivers the code by e-mail, SMS or WhatsApp. Checking
 * compares the submitted code with that row and, on success, stamps a confirmation time so the
 * same code cannot pass twice. The login-based entry points first resolve the user and then that
 * user's first structure link.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.email.service.SendMailService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.sms.service.SmsService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacao;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.repository.UsuarioConfirmacaoRepository;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.commons.HashUtil;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class UsuarioConfirmacaoService implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Autowired
    private UsuarioConfirmacaoRepository repository;
    
    @Autowired
    private SmsService smsService;
    
    @Autowired
    private WhatsAppSendService whatsAppSendService;
    
    @Autowired
    private SendMailService sendMailService;
    
    @Autowired
    private EstruturaUsuarioService eus;
    
    @Autowired
    private UsuarioService usuarioService;
    
    /**
     * Turns a failed check into an exception with a message for the user. An empty code fails
     * before any lookup, and a missing user and a user with no structure link both get the same
     * not-found message.
     */
    public void isValidLogin(String login, String codigo, UsuarioConfirmacaoTipoEnum tipo) throws Exception {
	if (codigo.isEmpty()) {
	    throw new Exception("Informe o Código Autenticador 2FA");
	}
	var usuario = usuarioService.getByLogin(login);
	if (usuario == null) {
	    throw new Exception("Usuário não encontrado ");
	}
	var eu = eus.getFirstByUsuario(usuario);
	if (eu == null) {
	    throw new Exception("Usuário não encontrado ");
	}
	if (!isValid(eu, codigo, tipo)) {
	    throw new Exception("Código inválido");
	}
    }
    
    /**
     * Returns true only when a row exists, its code matches exactly, it has not been confirmed yet
     * and its validity window is still open. Any true result also uses up the code.
     */
    public boolean isValid(EstruturaUsuario eu, String codigo, UsuarioConfirmacaoTipoEnum tipo) {
	var uc = getByEstruturaUsuario(eu, tipo);
	if (uc == null) {
	    return false;
	}
	
	if (!uc.getCodigoGerado().equals(codigo)) {
	    return false;
	}
	
	// validando validade ( se foi usado )
	if (uc.getDataHoraConfirmacao() != null) {
	    return false;
	}
	
	// validando validade ( se venceu )
	if (uc.getDataHoraSolicitacao().plusMinutes(uc.getMinutosValidade()).isBefore(LocalDateTime.now())) {
	    // The window ends at request time plus the stored minutes. For example, with a request at
	    // 10:00 and 5 minutes of validity, a check at 10:04 passes and one at 10:05:01 fails.
	    return false;
	}
	
	// atualizando data da confirmacao
	uc.setDataHoraConfirmacao(LocalDateTime.now());
	// Saving the confirmation time is what makes the code single-use, because the earlier check
	// rejects any row that already has one.
	save(uc);
	
	return true;
    }
    
    public UsuarioConfirmacao save(UsuarioConfirmacao uc) {
	return repository.save(uc);
    }
    
    /**
     * Keeps one row per link and code type. A new request reuses the existing row, so only the
     * newest code is accepted and the previous one stops matching.
     */
    private UsuarioConfirmacao sendConfirmation(
	    EstruturaUsuario eu,
	    UsuarioConfirmacaoTipoEnum tipo,
	    Integer minutosValidade) {
	
	var uc = repository.findByEstruturaUsuarioAndTipo(eu, tipo);
	if (uc == null) {
	    uc = new UsuarioConfirmacao();
	}
	
	String codigo = HashUtil.get6Code();

	uc.setCodigoGerado(codigo);
	uc.setDataHoraSolicitacao(LocalDateTime.now());
	// Clears an earlier confirmation so that a reused row counts as unused again.
	uc.setDataHoraConfirmacao(null);
	uc.setTipo(tipo);
	uc.setEstruturaUsuario(eu);
	uc.setMinutosValidade(minutosValidade);
	return save(uc);
    }
    
    /**
     * Runs on the asyncDefault executor and returns nothing to the caller. An unknown login, a
     * missing link, or an inactive link or structure simply stops the call, and any exception is
     * caught and not reported, so the outcome looks the same for any login.
     */
    @Async("asyncDefault")
    public void sendForLogin(String login, UsuarioConfirmacaoTipoEnvioEnum tipo) {
	try {
	    var usuario = usuarioService.getByLogin(login);
	    if (usuario == null) {
		return;
	    }
	    
	    var eu = eus.getFirstByUsuario(usuario);
	    if (eu == null) {
		return;
	    }
	    
	    if (!eu.isAtivo() || !eu.getEstrutura().isAtivo()) {
		return;
	    }
	    
	    // E-mail uses the EMAIL code type and the user's address. Every other delivery option goes
	    // to the phone path with the TELEFONE code type, and both give the code 5 minutes.
	    if (tipo.equals(UsuarioConfirmacaoTipoEnvioEnum.EMAIL)) {
		sendByEmail(eu, usuario.getEmail(), UsuarioConfirmacaoTipoEnum.EMAIL, 5);
	    } else {
		sendByPhone(eu, usuario.getCelular(), UsuarioConfirmacaoTipoEnum.TELEFONE, tipo, 5);
	    }
	} catch (Exception e) {
	}
    }
    
    /**
     * Stores the new code first and then sends the text. A delivery type other than SMS or
     * WHATSAPP still replaces the stored code but sends no message.
     */
    @Async("asyncDefault")
    public void sendByPhone(EstruturaUsuario eu, String celular, UsuarioConfirmacaoTipoEnum tipo,
	    UsuarioConfirmacaoTipoEnvioEnum tipoEnvio, Integer minutosValidade) {
	Thread.currentThread().setName("asyncDefault-send-by-phone");
	
	var uc = sendConfirmation(eu, tipo, minutosValidade);
	var texto = "Olá, seu codigo de Verificação é [" + uc.getCodigoGerado() + "] e estará válido por "
		+ uc.getMinutosValidade() + " min.";
	
	if (tipoEnvio.equals(UsuarioConfirmacaoTipoEnvioEnum.SMS)) {
	    smsService.sendSms(eu, celular, texto);
	} else if (tipoEnvio.equals(UsuarioConfirmacaoTipoEnvioEnum.WHATSAPP)) {
	    whatsAppSendService.sendAutenticacao(celular, texto);
	}
    }
    
    /**
     * Any failure, whether in storing the code or in sending it, is rethrown as a business
     * exception. When this is called from sendForLogin in the same class, the call does not pass
     * through the Spring proxy, so it runs on that thread and the exception reaches the catch
     * there.
     */
    @Async("asyncDefault")
    public void sendByEmail(EstruturaUsuario eu, String email, UsuarioConfirmacaoTipoEnum tipo,
	    Integer minutosValidade) {
	Thread.currentThread().setName("asyncDefault-send-by-email");
	try {
	    
	    var uc = sendConfirmation(eu, tipo, minutosValidade);
	    sendMailService.sendNoReply(eu,
		    email,
		    "NEO SALES Código de Verificação " + uc.getCodigoGerado(),
		    getHtmlCodigo(uc));
	} catch (Exception e) {
	    throw new BusinessException("Erro ao solicitar senha: " + e.getMessage());
	}
    }
    
    public UsuarioConfirmacao getByEstruturaUsuario(EstruturaUsuario eu, UsuarioConfirmacaoTipoEnum tipo) {
	return repository.findByEstruturaUsuarioAndTipo(eu, tipo);
    }
    
    /**
     * Builds the e-mail body as fixed HTML, with only the code and the validity minutes filled in
     * from the row.
     */
    private String getHtmlCodigo(UsuarioConfirmacao uc) {
	return "<!DOCTYPE html>\n"
		+ "<html lang=\"pt-BR\">\n"
		+ "<head>\n"
		+ "  <meta charset=\"UTF-8\">\n"
		+ "  <title>Código de Verificação - NEO SALES</title>\n"
		+ "</head>\n"
		+ "<body style=\"margin: 0; padding: 0; background-color: #f4f6f8; font-family: Arial, sans-serif;\">\n"
		+ "  <table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\n"
		+ "    <tr>\n"
		+ "      <td align=\"center\" style=\"padding: 40px 0;\">\n"
		+ "        <table width=\"600\" cellpadding=\"0\" cellspacing=\"0\" style=\"background-color: #ffffff; border-radius: 8px; overflow: hidden; box-shadow: 0 0 10px rgba(0,0,0,0.05);\">\n"
		+ "          <tr>\n"
		+ "            <td align=\"center\" style=\"background-color: #005bac; padding: 20px;\">\n"
		+ "              <img src=\"http://static.example/wp-content/uploads/2022/07/logo-login.png\" alt=\"NEO SALES\" style=\"width: 150px;\">\n"
		+ "            </td>\n"
		+ "          </tr>\n"
		+ "          <tr>\n"
		+ "            <td style=\"padding: 40px 30px; color: #333333;\">\n"
		+ "              <h2 style=\"margin-top: 0;\">Seu código de verificação</h2>\n"
		+ "              <p style=\"font-size: 16px; line-height: 1.5;\">\n"
		+ "                Olá,<br><br>\n"
		+ "                Recebemos uma solicitação para acessar sua conta na <strong>NEO SALES</strong>. Para continuar, use o código abaixo:\n"
		+ "              </p>\n"
		+ "\n"
		+ "              <div style=\"text-align: center; margin: 30px 0;\">\n"
		+ "                <span style=\"display: inline-block; font-size: 28px; font-weight: bold; color: #005bac; background-color: #f0f4fa; padding: 15px 30px; border-radius: 6px;\">\n"
		+ "                  "
		+ uc.getCodigoGerado()
		+ "\n                </span>\n"
		+ "              </div>\n"
		+ "\n"
		+ "              <p style=\"font-size: 14px; color: #666;\">\n"
		+ "                O código é válido por "
		+ uc.getMinutosValidade()
		+ " minutos. Se você não solicitou este acesso, pode ignorar este e-mail com segurança.\n"
		+ "              </p>\n"
		+ "            </td>\n"
		+ "          </tr>\n"
		+ "          <tr>\n"
		+ "            <td style=\"background-color: #f0f4fa; padding: 20px; text-align: center; font-size: 12px; color: #999;\">\n"
		+ "              © 2025 NEO SALES. Todos os direitos reservados.\n"
		+ "            </td>\n"
		+ "          </tr>\n"
		+ "        </table>\n"
		+ "      </td>\n"
		+ "    </tr>\n"
		+ "  </table>\n"
		+ "</body>\n"
		+ "</html>";
    }
    
}
