/*
 * Sends customer e-mails built from an EmailAtividade template, either for orders that have sat in
 * chosen stages for a set number of days or for clients whose due day is today, and deletes
 * templates along with their stored images. envioDiario walks the active templates, picks the
 * structure's master user, and passes each order number to send or each due date to
 * sendVencimento. Both senders fill placeholders into the HTML, choose recipients (a single test
 * address or the client's verified contacts) and hand them to SendMailService; send also records
 * the message against the order. The test address must not be null, since isEmpty is called on it.
 */
package br.com.quabedex.app.features.email.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteVencimentoService;
import br.com.quabedex.app.features.email.model.EmailAtividade;
import br.com.quabedex.app.features.email.model.EmailAtividadeTipoEnum;
import br.com.quabedex.app.features.email.repository.EmailAtividadeRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoEtapaDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEmail;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoEmailService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço para envio de e-mails para os clientes por atividade.
 *
 */
@Service
public class EmailAtividadeService implements Serializable{

	private static final long serialVersionUID = 1L;

	private Logger logger = LoggerFactory.getLogger(EmailAtividadeService.class);
	
	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private PedidoEmailService pedidoEmailService;
	
	@Autowired
	private EmailAtividadeRepository repository;
	
	@Autowired
	private PedidoRepository pedidoRepository;
	
	@Autowired
	private SendMailService sendmail;

	@Autowired
	private EstruturaComplementoService ecs;
	
	@Autowired
	private EstruturaUsuarioService eus;	
	
	@Autowired
	private ClienteVencimentoService clienteVencimentoService; 
	
	@Autowired
	private ClienteService clienteService;
	
	/**
	 * Remove a atividade de email automático.
	 * 
	 * @param emailAtividade
	 * @throws Exception
	 */
	@Transactional
	public void delete(final EmailAtividade emailAtividade) throws Exception{
		// Image keys are stored as one comma-separated string; they are removed from storage
		// before the entity, so a failing storage call throws before the repository delete runs.
		final String[] split = emailAtividade.getHashImages().split(",");
		for(String image : split) {
			StorageUtil.deleteObject(image, "files-neosales");
		}
		this.repository.delete(emailAtividade);
	}
	
	/**
	 * Sends for one due date only, the first the set's iterator yields; a client with no due dates
	 * gets no e-mail and no error.
	 */
	public void sendVencimento(EstruturaUsuario eu, EmailAtividade ea, String cnpj, String emailTeste) {
		Cliente c = this.clienteService.getAndCreateCliente(eu, cnpj);
		Set<ClienteVencimento> cvs = this.clienteVencimentoService.getByCliente(c);
		if(cvs.isEmpty()) {
			return;
		}
		this.sendVencimento(eu, ea, cvs.iterator().next(), emailTeste);
	}
	
	public void sendVencimento(EstruturaUsuario eu, EmailAtividade ea, ClienteVencimento cv, String emailTeste) {
		// Placeholders are replaced in this order on the template text, then the result is wrapped
		// in html and body tags; a due day of 15 turns #dia-vencimento into 15.
		final String mensagem = ("<html><body>" + ea.getMensagemHtml()
				.replace("#nomeCliente", cv.getCliente().getNome())
				.replace("#identificador", cv.getNome())
				.replace("#cpf-cnpj", cv.getCliente().getCpfCnpj())
				.replace("#dia-vencimento", cv.getDia().toString())
				 + "</body></html>");
		final Set<String> emails = new HashSet<>();
		String assunto = ea.getAssunto();
		if (!emailTeste.isEmpty()) {
			emails.add(emailTeste);
			// Only the subject of this send gets "(Teste)"; ea itself keeps its subject.
			assunto = assunto + "(Teste)";
		} else {
			// A contact becomes a recipient only if its trimmed value passes the e-mail check and
			// it is marked VALIDO; the set drops repeats of the same trimmed address.
			for (ClienteContato cc : cv.getCliente().getClienteContato()) {
				if (ValidationUtil.isValidEmail(cc.getValor().trim())
						&& cc.getVerificado().equals(ClienteContatoVerficadoEnum.VALIDO)) {
					emails.add(cc.getValor().trim());
				}
			}
		}
		if(emails.size() <= 0) {
			return;
		}
		this.sendmail.sendWithClientEmail(eu, emails, assunto, mensagem);
	}
	
	/**
	 * Envia uma atividade para o cliente.
	 * 
	 * @param emailAtividade
	 * @param numeroPedido
	 */
	public void send(EstruturaUsuario eu, final EmailAtividade emailAtividade, final String numeroPedido) {
		// An empty test address makes the four-argument send use the client's real contacts.
		this.send(eu, emailAtividade, numeroPedido, "");
	}
	
	/**
	 * Envia uma atividade para o cliente.
	 * 
	 * @param emailAtividade
	 * @param numeroPedido
	 */
	public void send(EstruturaUsuario eu, final EmailAtividade emailAtividade, final String numeroPedido, final String emailTeste) {
		// The order is searched within the template's own structure; a missing order throws
		// BusinessException, which in envioDiario also stops the remaining orders of that
		// template.
		final Pedido pedido = this.pedidoService
			.getByNumeroAndEstrutura(numeroPedido, emailAtividade.getEstruturaUsuario().getEstrutura());
		if(pedido == null) {
			throw new BusinessException("Pedido não encontrado");
		}
		// #numeroPedido gets a leading hash, so order 123 appears as #123.
		final String mensagem = ("<html><body>" + 
			emailAtividade.getMensagemHtml()
				.replace("#nomeCliente", pedido.getCliente().getNome())
				.replace("#numeroPedido", "#" + pedido.getNumero())
				 + "</body></html>"
			);
		final Set<String> emails = new HashSet<String>();
		String assunto = emailAtividade.getAssunto();
		if (!emailTeste.isEmpty()) {
			emails.add(emailTeste);
			assunto = assunto + "(Teste)";
		} else {
			for (ClienteContato cc : pedido.getCliente().getClienteContato()) {
				if (ValidationUtil.isValidEmail(cc.getValor().trim())
						&& cc.getVerificado().equals(ClienteContatoVerficadoEnum.VALIDO)) {
					emails.add(cc.getValor().trim());
				}
			}
		}
		// Returning here also skips the PedidoEmail record, so an order is logged only when some
		// address was chosen.
		if(emails.size() <= 0) {
			return;
		}
		this.sendmail.sendWithClientEmail(eu, emails, assunto, mensagem);
		
		// Saved whatever the delivery outcome, since SendMailService records send failures in its
		// own EmailLog instead of throwing; in test mode it stores the test address and the
		// subject with (Teste).
		final PedidoEmail pe = new PedidoEmail();
		pe.setAssunto(assunto);
		pe.setDataHoraEnvio(LocalDateTime.now());
		pe.setDestinatarios(StringUtils.join(emails, ","));
		pe.setEstruturaUsuario(eu);
		pe.setMensagem(mensagem);
		pe.setPedido(pedido);
		this.pedidoEmailService.savePedidoEmail(pe);
	}

	@Async("asyncDefault")
	public void envioDiario() {
		// Pool threads are reused, so this name stays on the thread after the run.
		Thread.currentThread().setName("asyncDefault-envio-diario-email");
		
		final List<EmailAtividade> lista = this.repository.findByEstruturaUsuarioEstruturaAtivoAndAtivo(true, true);
		for (EmailAtividade ea : lista) {
			// Each template has its own try, so a failure is logged by message only and the loop
			// moves on.
			try {
				final EstruturaComplemento ec = this.ecs.getComplementos(ea.getEstruturaUsuario().getEstrutura());
				// Templates of structures whose subscription billing is inactive are skipped.
				if(!ec.getCobrancaAssinatura().getAtivo()) {
					continue;
				}
				// Mail goes out on behalf of the structure's master user, not the template's own
				// user.
				EstruturaUsuario eu = this.eus.getMasterEstrutura(ea.getEstruturaUsuario().getEstrutura());
				if(ea.getTipo().equals(EmailAtividadeTipoEnum.ATIVIDADE)) {
					// The window is the whole calendar day diasNaEtapa days ago: with 3 on the
					// 10th it covers the 7th from 00:00 to its last instant.
					final LocalDateTime dataInicial = LocalDateTime.of(LocalDate.now().minusDays(ea.getDiasNaEtapa().intValue()), LocalTime.MIN);
					final LocalDateTime dataFinal = LocalDateTime.of(LocalDate.now().minusDays(ea.getDiasNaEtapa().intValue()), LocalTime.MAX);
					final Set<Long> ids = new HashSet<>();
					// Blank pieces are skipped, so "4,,7" yields {4, 7}; a non-numeric piece
					// throws and abandons this template.
					for (final String id : ea.getPedidoEtapaIds().split(",")) {
						if (!id.isBlank())
							ids.add(Long.valueOf(id));
					}
					List<PedidoEtapaDTO> pedidos = this.pedidoRepository.findByEtapaAndAtualizacao(
							ea.getEstruturaUsuario().getEstrutura(),
							dataInicial,
							dataFinal, ids);
					for(PedidoEtapaDTO p : pedidos) {
						this.send(eu, ea, p.getNumero());
						//aguarda 3 segundos entre os envios
						SleepUtil.inSeconds(3);
					}
				} else if(ea.getTipo().equals(EmailAtividadeTipoEnum.CLIENTES)){
					// Due dates are matched on today's day of month, with today passed as both
					// date bounds.
					Set<ClienteVencimento> vencimentos = 
							clienteVencimentoService.getByDia(eu.getEstrutura(), LocalDate.now().getDayOfMonth(), LocalDate.now(), LocalDate.now());
					for(ClienteVencimento cv : vencimentos) {
						sendVencimento(eu, ea,cv, "");
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
 
}
