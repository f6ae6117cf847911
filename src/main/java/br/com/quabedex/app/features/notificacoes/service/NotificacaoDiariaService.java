/*
 * Builds and delivers a daily activity summary to each active user link of each active structure.
 * For each link it gathers orders moved since 17:00 yesterday and notifications marked for
 * tomorrow, covering either the user alone or their hierarchy, and renders both as HTML tables.
 * When there is anything to report, it emails the summary, logs the email, raises an in-app
 * notification and stores a screen entry. Failures for one user are logged and the loop moves on
 * to the next.
 */
package br.com.quabedex.app.features.notificacoes.service;

import br.com.quabedex.app.features.email.service.SendMailService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;
import br.com.quabedex.app.features.pedido.repository.PedidoNotificacaoRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.HtmlUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class NotificacaoDiariaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private EstruturaService estruturaService;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private PedidoRepository pr;

	@Autowired
	private SendMailService sendmail;

	@Autowired
	private PedidoNotificacaoRepository pedidoNotificacaoRepository;

	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Autowired
	private NotificacoesLogService notificacoesLogService;

	@Autowired
	private NotificacoesService notificacoesService;

	@Autowired
	private NotificacoesDiariasScreenService notificacoesDiariasScreenService;

	/**
	 * Runs on the asyncDefault executor, so the caller returns at once and exceptions escaping
	 * outside the per-user try never reach it.
	 */
	@Async("asyncDefault")
	public void send() {
		// Renames the executing pool thread to mark this job in thread names.
		Thread.currentThread().setName("asyncDefault-notificacao-diaria-send");
		// The window runs from 17:00 yesterday to now: a run at 08:30 on the 10th covers the 9th
		// at 17:00 through the 10th at 08:30.
		LocalDateTime dataInicial = LocalDateTime.of(LocalDate.now().minusDays(1), LocalTime.of(17, 0));
		LocalDateTime dataFinal = LocalDateTime.of(LocalDate.now(), LocalTime.now());
		// getAtivas yields ids, so each structure is loaded one at a time.
		List<Long> estruturas = estruturaService.getAtivas();
		for (Long eId : estruturas) {
			Estrutura estrutura = estruturaService.getById(eId);
			List<HierarquiaDTO> hs = eus.getAtivosByEstrutura(estrutura);
			for (HierarquiaDTO h : hs) {
				EstruturaUsuario eu = eus.getById(h.getEstruturaUsuarioId());
				try {
					// A null informativoComHierarquia preference means the user gets no summary at
					// all.
					if (eu.getUsuario().getInformativoComHierarquia() == null) {
						continue;
					}
					Set<Long> hierarquia;
					// True widens the report to the ids from the hierarchy service; false limits
					// it to this user link's own id.
					if (eu.getUsuario().getInformativoComHierarquia()) {
						hierarquia = hierarquiaService.getHierarquia(eu);
					} else {
						hierarquia = new HashSet<>();
						hierarquia.add(eu.getId());
					}
					List<Pedido> atHoje = pr.findByListaEuAndDateBetween(hierarquia, dataInicial, dataFinal);
					// Notifications marked for tomorrow's date, for the same set of user links.
					List<PedidoNotificacao> atAmanha = pedidoNotificacaoRepository.findMarcadoByDataBYHierarquia(hierarquia, LocalDate.now().plusDays(1));
					// Nothing is sent, notified or stored when both lists are empty.
					if (atHoje.size() > 0 || atAmanha.size() > 0) {
						String msg = getHtmlEmail(atHoje, atAmanha, h);
						// An empty address skips only the email and its log; the in-app
						// notification and screen entry below still happen.
						if (!h.getEmail().isEmpty()) {
							// The sender is the user link of the first moved order, or the
							// recipient's own link when only tomorrow's list has entries.
							EstruturaUsuario remetente = atHoje.isEmpty() ? eu : atHoje.get(0).getEstruturaUsuario();
							sendmail.sendNoReply(remetente, h.getEmail(), "[ORBIT CRM] Seu e-mail informativo diário " + LocalDate.now().format(FormatDate.DATE_BR.toDTF()), msg);
							notificacoesLogService.gravarEmail(eu, h.getEmail(), msg);
							// Pauses one second after each email, spacing sends across users.
							SleepUtil.inSeconds(1);
						}
						notificacoesService.notify(eu, "Resumo de movimentações diárias", msg);
						notificacoesDiariasScreenService.create(eu, msg);
					}
				} catch (Exception e) {
					notificacoesLogService.gravarErro(eu, e.getMessage());
				}
			}
		}

	}

	/**
	 * Renders the greeting, a table of tomorrow's scheduled items and a table of today's moved
	 * orders. User-supplied text goes through escapeHtml, while dates and hora are appended as
	 * formatted.
	 */
	private String getHtmlEmail(List<Pedido> atHoje, List<PedidoNotificacao> atAmanha, HierarquiaDTO h) {
		StringBuilder html = new StringBuilder(HtmlUtil.getCssTable());
		html.append("Olá <B>").append(escapeHtml(h.getUsuarioNome())).append("</B> segue abaixo suas atividades marcadas para amanha e suas atividades movimentadas hoje.<BR><BR>");
		html.append("<table class=\"table\">");
		// Each table spans nine columns, matching the nine header cells of its rows.
		html.append("<tr><th colspan=9 style=\"text-align: center;\">RELATÓRIO GERADO ÀS ").append(LocalDateTime.now().format(FormatDate.DATETIME_BR.toDTF())).append("</th></tr>");
		html.append("<tr><th colspan=9 style=\"text-align: center;\">PRÓXIMAS ATIVIDADES AGENDADAS</th></tr>");
		html.append("<tr><th>Usuário</th><th>Hora</th><th>Pedido</th><th>Cnpj</th><th>Cliente</th><th>Etapa</th><th>Cadastro</th><th>Vinculo</th><th>Tags</th></tr>");
		for (PedidoNotificacao pn : atAmanha) {
			Pedido pedido = pn.getPedido();
			html.append("<tr>");
			html.append("<td>").append(escapeHtml(pn.getEstruturaUsuario().getUsuario().getNome())).append("</td>");
			// The Object cast lets the ternary mix an empty string with the hora value, which
			// StringBuilder then appends in its string form.
			html.append("<td>").append(pn.getHora() == null ? "" : (Object) pn.getHora()).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getNumero())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getCliente().getCpfCnpj())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getCliente().getNome())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getPedidoEtapa().getNome())).append("</td>");
			html.append("<td>").append(pedido.getDataCadastro().format(FormatDate.DATE_BR.toDTF())).append("</td>");
			// Nullable columns print empty rather than the word null that escapeHtml would
			// produce.
			html.append("<td>").append(pedido.getNumeroPedidoVinculado() == null ? "" : escapeHtml(pedido.getNumeroPedidoVinculado())).append("</td>");
			html.append("<td>").append(pedido.getTags() == null ? "" : escapeHtml(pedido.getTags())).append("</td>");
			html.append("</tr>");
		}
		html.append("</table>");

		html.append("<table class=\"table\">");
		html.append("<tr><th colspan=9 style=\"text-align: center;\">ÚLTIMAS MOVIMENTAÇÕES</th></tr>");
		html.append("<tr><th>Usuário</th><th>Pedido</th><th>Cnpj</th><th>Cliente</th><th>Etapa</th><th>Cadastro</th><th>Vinculo</th><th>Tags</th><th>Nota Fiscal</th></tr>");
		for (Pedido pedido : atHoje) {
			html.append("<tr>");
			html.append("<td>").append(escapeHtml(pedido.getEstruturaUsuario().getUsuario().getNome())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getNumero())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getCliente().getCpfCnpj())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getCliente().getNome())).append("</td>");
			html.append("<td>").append(escapeHtml(pedido.getPedidoEtapa().getNome())).append("</td>");
			html.append("<td>").append(pedido.getDataCadastro().format(FormatDate.DATE_BR.toDTF())).append("</td>");
			html.append("<td>").append(pedido.getNumeroPedidoVinculado() == null ? "" : escapeHtml(pedido.getNumeroPedidoVinculado())).append("</td>");
			html.append("<td>").append(pedido.getTags() == null ? "" : escapeHtml(pedido.getTags())).append("</td>");
			html.append("<td>").append(pedido.getNotasFiscais() == null ? "" : escapeHtml(pedido.getNotasFiscais())).append("</td>");
			html.append("</tr>");
		}
		html.append("</table>");
		html.append("<BR><BR>Att<BR>Equipe de Suporte.</body></html>");
		return html.toString();
	}

	/**
	 * Escapes the five HTML-significant characters, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null value becomes the text "null" because of String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
