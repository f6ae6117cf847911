package br.com.quabedex.app.features.receitafederal.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Activities (COMERCIAL pedidos) created from companies of the Receita Federal base. Each one is
 * tagged TAG_RECEITA, which is how the daily limit LIMITE_DIARIO_RECEITA_ATIVIDADE is counted.
 */
@Service
public class ReceitaFederalService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Tag of every activity created from the base.
	 */
	public static final String TAG_RECEITA = StringUtil.normalizeTags("ReceitaFederal");

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private PedidoTagsService pedidoTagsService;

	@Autowired
	private ClienteService clienteService;

	@Autowired
	private NotificacoesService notificacoesService;

	/**
	 * How many activities the estrutura may still create from the base today (never negative).
	 */
	public Integer temLimiteAtividade(Estrutura estrutura) {
		int limite = configurationsService.get(ConfigurationEnum.LIMITE_DIARIO_RECEITA_ATIVIDADE).getIntValue();
		Integer criadas = pedidoService.countByTag(estrutura, LocalDate.now(), TAG_RECEITA);
		int disponivel = limite - (criadas == null ? 0 : criadas);
		return Math.max(disponivel, 0);
	}

	/**
	 * Creates one activity per company, handing them out in turn to the responsible users, and
	 * notifies euContext with the outcome. Nothing is created when the list exceeds the daily
	 * limit.
	 */
	@Async("asyncDefault")
	public void criarAtividades(EstruturaUsuario euContext, List<MailingLimited> lista,
			List<EstruturaUsuario> responsaveis, String descricao, String tags) {
		Thread.currentThread().setName("asyncDefault-receita-atividade");
		int disponivel = temLimiteAtividade(euContext.getEstrutura());
		if (lista.size() > disponivel) {
			notificacoesService.notify(euContext, "Atividades Receita Federal",
					"Limite diário ultrapassado: disponível " + disponivel + ", solicitado " + lista.size());
			return;
		}
		String todasTags = (tags == null || tags.isBlank()) ? TAG_RECEITA : tags + "," + TAG_RECEITA;
		StringBuilder erros = new StringBuilder();
		int criadas = 0;
		for (int i = 0; i < lista.size(); i++) {
			MailingLimited m = lista.get(i);
			EstruturaUsuario responsavel = responsaveis.get(i % responsaveis.size());
			try {
				Cliente cliente = clienteService.getAndCreateCliente(responsavel, m.getCnpj(), m.getNome());
				String tagsNormalizadas = pedidoTagsService.saveTags(todasTags, PedidoTipoEnum.COMERCIAL, responsavel);
				pedidoService.createPedidoByMailing(responsavel, cliente, m, descricao, tagsNormalizadas,
						PedidoTipoEnum.COMERCIAL);
				criadas++;
			} catch (Exception e) {
				erros.append(m.getCnpj()).append(" erro: ").append(e.getMessage()).append("\n");
			}
		}
		notificacoesService.notify(euContext, "Atividades Receita Federal",
				criadas + " atividade(s) criada(s) de " + lista.size() + (erros.length() > 0 ? "\n" + erros : ""));
	}
}
