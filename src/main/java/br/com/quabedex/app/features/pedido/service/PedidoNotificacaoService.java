/*
 * Stores and looks up scheduled per-order notifications, and on each run of notificacaoAtividade
 * delivers the ones the repository reports as due for the current date and time. Each due record
 * is reloaded as an entity. Its recipient is either the order owner or the user set on the record,
 * and it is sent by e-mail or as an in-app alert, or checked against a WhatsApp lookup. Whatever
 * the outcome, the record is marked notified and saved, so a failed delivery is not retried and
 * keeps the error text in its observation. Message bodies come from the getMsg family, which share
 * one escaping helper.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.email.service.SendMailService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoNotificacaoDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoQuem;
import br.com.quabedex.app.features.pedido.repository.PedidoNotificacaoRepository;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class PedidoNotificacaoService implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoNotificacaoRepository pedidoNotificacaoRepository; 
	@Autowired
	private SendMailService sendMail;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private WhatsAppHaveService whatsAppHaveService;
		
	public void saveAll(List<PedidoNotificacao> notificacoes)
	{
		pedidoNotificacaoRepository.saveAll(notificacoes);
	}
	
	public PedidoNotificacao save(PedidoNotificacao notificacao)
	{
		return pedidoNotificacaoRepository.save(notificacao);
	}
	
	public PedidoNotificacao getById(Long id)
	{
		// Optional.get throws NoSuchElementException when no row has this id, so callers get an
		// exception rather than null.
		return pedidoNotificacaoRepository.findById(id).get();
	}
	
	public List<PedidoNotificacao> getByPedido(Pedido pedido)
	{
		return pedidoNotificacaoRepository.findByPedido(pedido);
	}
	
	public void delete(PedidoNotificacao pn)
	{
		pedidoNotificacaoRepository.delete(pn);
	}
	
	public void notificacaoAtividade()
	{
		// The current date and time are read once, before the loop; which rows count as due is
		// decided by the repository query.
		List<PedidoNotificacaoDTO> pns = pedidoNotificacaoRepository.findNotificar(LocalDate.now(),LocalTime.now());
		
		for(PedidoNotificacaoDTO dto : pns) {
			
			// The DTO only supplies the id; the full entity is loaded so it can be updated and
			// saved below.
			PedidoNotificacao pn = getById(dto.getNotificacaoId());
			
			try {
				
				EstruturaUsuario notificado;
				
				// PROPRIETARIO_PEDIDO sends to the user who owns the order; any other value sends
				// to the user stored on the notification itself.
				if (pn.getQuem().equals(PedidoNotificacaoQuem.PROPRIETARIO_PEDIDO)) {
					notificado = pn.getPedido().getEstruturaUsuario();					
				}
				else{
					notificado = pn.getEstruturaUsuario();
				}
				
				// Inactive recipients are skipped without marking the record, so it stays pending
				// and the query may return it again on a later run.
				if (!notificado.isAtivo()) {continue;}				
	
				String assunto = "Notificação atividade #" + pn.getPedido().getNumero();
				
				if (pn.getTipo().equals(PedidoNotificacaoEnum.EMAIL)) {
					// The e-mail body is the HTML variant from getMsg, with user data escaped.
					sendMail.sendNoReply(notificado, notificado.getUsuario().getEmail(), assunto, getMsg(pn));
				}
				else if (pn.getTipo().equals(PedidoNotificacaoEnum.NOTIFICACAO)) {
					
					// In-app alert text is the client name, the scheduled hour and, when present,
					// the observation after a space.
					String msg = " Cliente " + pn.getPedido().getCliente().getNome() + " às "+ pn.getHora() + (pn.getObservacao() == null ? "" : " " + pn.getObservacao());
					
					notificacoesService.notify(notificado, "Alerta Atividade #"+pn.getPedido().getNumero(), msg,true);
				}
				else if (pn.getTipo().equals(PedidoNotificacaoEnum.WHATSAPP))
				{
					WhatsAppHave have = whatsAppHaveService.getHave(notificado.getUsuario().getCelular());
					
					// A null lookup result and a false flag both end in the catch block, which
					// stores this message as the observation.
					if (have == null || !have.getHave()) {
						throw new Exception("Telefone não tem whatsapp");
					}
				}
				
				// Reached only when no exception was thrown; marking the record notified keeps the
				// next run from picking it up again.
				pn.setNotificada(true);
				pedidoNotificacaoRepository.save(pn);
			}
			catch (Exception e) {
				
				// Any failure, including the WhatsApp check or a null in the getter chains, also
				// marks the record notified and replaces its observation with the exception
				// message, so it is not retried.
				pn.setNotificada(true);
				pn.setObservacao(e.getMessage());
				pedidoNotificacaoRepository.save(pn);
			}
		}
	}
	
	public List<PedidoNotificacaoDTO> getNotificacaoByEstruturaUsuarioId(Long euId,boolean admin)
	{
		return pedidoNotificacaoRepository.findByEstruturaUsuarioId(euId,admin);
	}
	
	public List<PedidoNotificacaoDTO> getNotificacaoForExportation(Set<Long> hierarquia,LocalDate inicio, LocalDate fim)
	{
		return pedidoNotificacaoRepository.findForExportation(hierarquia,inicio,fim);
	}
	
	/**
	 * Every value in this HTML summary is escaped. Unlike getMsg, it has no greeting, date or
	 * hour, and it lists contacts whatever their verification state.
	 */
	public String getMsgGA(PedidoNotificacao pn)
	{
		StringBuilder msg = new StringBuilder();
	
		msg.append("Atividade ").append(escapar(pn.getPedido().getNumero(), true)).append(" do cliente ").append(escapar(pn.getPedido().getCliente().getCpfCnpj(), true)).append(" ").append(escapar(pn.getPedido().getCliente().getNome(), true));
		
		if (pn.getObservacao()!= null && !pn.getObservacao().isEmpty()) {
			msg.append("<BR>Observação ").append(escapar(pn.getObservacao(), true));
		}		
		msg.append("<BR>Endereço: ").append(escapar(pn.getPedido().getCliente().getLogradouro(), true)).append(", ").append(escapar(pn.getPedido().getCliente().getNumero(), true)).append(" <BR>Bairro: ").append(escapar(pn.getPedido().getCliente().getBairro(), true)).append(" <BR>Cidade:").append(escapar(pn.getPedido().getCliente().getCidade(), true)).append(" ").append(escapar(pn.getPedido().getCliente().getEstado(), true));
		msg.append("<BR>Contatos:");
		// The counter is incremented before the check, so the loop stops right after appending the
		// sixth contact (i=6, 6 > 5). A client with 10 contacts shows 6.
		int i=0;
		for (ClienteContato cc : pn.getPedido().getCliente().getClienteContato()) {
			i++;
			msg.append("<BR>").append(escapar(cc.getTipo(), true)).append(" ").append(escapar(cc.getValor(), true));
			
			if (i > 5) {break;}
		}
		
		// Newlines in complementos are removed rather than turned into <BR>; here complementos
		// must not be null, unlike in getMsg.
		msg.append("<BR>Dados Atividade: <BR>").append(escapar(pn.getPedido().getComplementos().replace("\n", ""), true));
						
		return msg.toString();
	}
	
	/**
	 * Builds the unescaped text variant, then turns <strong> pairs into asterisks and <BR> into
	 * newlines for plain-text chat formatting.
	 */
	public String getMsgWhats(PedidoNotificacao pn)
	{
		return getMsg(pn, false).replace("<strong>", "*").replace("</strong>", "*").replace("<BR>", "\n");
	}
	
	public String getMsg(PedidoNotificacao pn)
	{
		return getMsg(pn, true);
	}
	
	/**
	 * html only decides whether user values are escaped; the <strong> and <BR> markup is added in
	 * both modes so getMsgWhats can translate it afterwards.
	 */
	private String getMsg(PedidoNotificacao pn, boolean html)
	{
		StringBuilder msg = new StringBuilder();
	
		msg.append("Olá ").append(escapar(pn.getPedido().getEstruturaUsuario().getUsuario().getNome(), html))
		.append(" estamos passando por aqui para notifica-lo sobre a atividade <strong>#").append(escapar(pn.getPedido().getNumero(), html))
		.append("</strong> do cliente <strong>").append(escapar(pn.getPedido().getCliente().getCpfCnpj(), html)).append(" ").append(escapar(pn.getPedido().getCliente().getNome(), html)).append("</strong>.")
		.append("<BR><strong>Data</strong>: ").append(pn.getData().format(FormatDate.DATE_BR.toDTF()))
		.append("<BR><strong>Hora</strong>: ").append(pn.getHora())	
		.append("<BR><strong>Observação</strong>: ").append(pn.getObservacao() == null ? "" : escapar(pn.getObservacao(), html))		
		.append("<BR><strong>Endereço:</strong> ").append(escapar(pn.getPedido().getCliente().getLogradouro(), html)).append(", ").append(escapar(pn.getPedido().getCliente().getNumero(), html)).append(" <BR><strong>Bairro:</strong> ").append(escapar(pn.getPedido().getCliente().getBairro(), html)).append(" <BR><strong>Cidade:</strong> ").append(escapar(pn.getPedido().getCliente().getCidade(), html)).append(" ").append(escapar(pn.getPedido().getCliente().getEstado(), html))
		.append("<BR><strong>Contatos: </strong>");
		
		for (ClienteContato cc : pn.getPedido().getCliente().getClienteContato()) {
			
			// Only contacts flagged VALIDO are listed here.
			if (cc.getVerificado().equals(ClienteContatoVerficadoEnum.VALIDO))
			{
				msg.append("<BR>").append(escapar(cc.getTipo(), html)).append(" ").append(escapar(cc.getValor(), html));
			}
		}
		
		// Escaping runs before the newline replacement, so the inserted <BR> tags are not
		// themselves escaped into &lt;BR&gt;.
		msg.append("<BR><strong>Dados Atividade:</strong> <BR>").append(pn.getPedido().getComplementos() == null ? "" : escapar(pn.getPedido().getComplementos(), html).replace("\n", "<BR>"))
		.append("<BR><BR>Dúvidas entre em contato conosco<BR>Equipe Exemplo");
		
		return msg.toString();
	}
	
	/**
	 * Null input returns null, which StringBuilder.append writes as the text "null". Otherwise the
	 * value's toString is HTML-escaped when html is true, or used as is.
	 */
	private static String escapar(Object valor, boolean html)
	{
		if (valor == null) { return null; }
		return html ? HtmlUtils.htmlEscape(valor.toString(), "UTF-8") : valor.toString();
	}
	
	/**
	 * True when the repository finds at least one row for this id and date.
	 */
	public boolean getAtividadeMarcada(Long id, LocalDate data)
	{
		return !pedidoNotificacaoRepository.findAtividadeMarcada(id,data).isEmpty();
	}
	
	public Set<Long> getMarcadoByData(Estrutura e,LocalDate data)
	{
		return pedidoNotificacaoRepository.findMarcadoByData(e.getId(),data);
	}
}
