/*
 * Exercises the remaining client jobs through the UI and asserts on the database directly. Tests
 * that spend credits read the balance of usuario 1, set it to 100 and restore the saved value in
 * finally, so a failing assertion does not leave the balance changed. Clients are created straight
 * through ClienteService by novo. editar finds a client with pesquisar and opens its form.
 * enriquecer requests an enrichment and waits until the batch has a remote id. Asynchronous
 * effects are polled with ClienteTests.await.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteProdutoView;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormWhats;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppFuncaoEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppContaRepository;
import br.com.quabedex.app.features.whatsapp.WhatsTestSupport;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.enriquecimento.EnriquecimentoView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.views.HierarquiaView;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.NumberField;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.cliente.ClienteTests.CTX;
import static br.com.quabedex.app.features.cliente.ClienteTests.await;
import static br.com.quabedex.app.features.cliente.ClienteTests.button;
import static br.com.quabedex.app.features.cliente.ClienteTests.cnpj;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The client jobs the other classes leave out: the credit check and the single enrichment from the
 * client form, WhatsApp registrations of a client, client products, activities for selected clients and the reprocessing of an
 * enrichment batch (jobs 6, 7, 8, 12, 16, 26).
 */
class ClienteJobsRestantesTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private UsuarioService usuarioService;
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private WhatsAppContaService contaService;
	@Autowired
	private WhatsAppContaRepository contaRepository;

	@Test
	void consultaDeCreditoNoFormularioMostraOResultadoEDebitaOsCreditos() {
		loginMaster();
		// The balance is read before it is overwritten so that the finally block can put the real
		// value back.
		BigDecimal saldo = saldo();
		jdbc.update("update usuario set saldo_creditos=100 where id=1");
		try {
			Cliente c = novo(cnpj());
			ClienteFormView form = editar(c.getCpfCnpj());
			// The result button shows the last consultation's outcome, so "SEM CONSULTA" proves
			// the new client had none before the click.
			assertEquals("SEM CONSULTA", _get(form, Button.class, s -> s.withText("SEM CONSULTA")).getText());
			_click(_get(form, Button.class, s -> s.withText("Consultar Pendencias Financeiras")));
			_click(_get(ConfirmationDialog.class).getConfirm());
			// _get throws unless exactly one button with this text exists, so this line is the
			// assertion that the result was shown.
			_get(form, Button.class, s -> s.withText("SEM RESTRIÇÕES"));
			assertEquals(1, jdbc.queryForObject("select count(*) from serasa where cliente_id=? and estrutura_usuario_id=1",
					Integer.class, c.getId()));
			BigDecimal valor = BigDecimal.valueOf(configurationsService.get(ConfigurationEnum.VALOR_SERASA_COM_PROTESTO).getDoubleValue());
			// The remaining balance must equal 100 minus the configured price; for example, a
			// price of 5 leaves 95. compareTo is used because BigDecimal.equals would also compare
			// scale.
			assertEquals(0, new BigDecimal(100).subtract(valor).compareTo(saldo()));
		} finally {
			jdbc.update("update usuario set saldo_creditos=? where id=1", saldo);
		}
	}

	@Test
	void enriquecimentoDoFormularioPedeAoProvedorEFicaNaFila() {
		loginMaster();
		BigDecimal saldo = saldo();
		jdbc.update("update usuario set saldo_creditos=100 where id=1");
		try {
			String doc = enriquecer();
			// status_analise holds the enum ordinal. The batch is found by its file name, which is
			// the document plus ".xlsx".
			assertEquals(StatusProcessoEnum.NA_FILA.ordinal(), jdbc.queryForObject(
					"select status_analise from enriquecimento where nome_arquivo=?", Integer.class, doc + ".xlsx"));
		} finally {
			jdbc.update("update usuario set saldo_creditos=? where id=1", saldo);
		}
	}

	@Test
	void reprocessarLoteAntigoBuscaOResultadoNoProvedorEConclui() throws Exception {
		loginMaster();
		BigDecimal saldo = saldo();
		jdbc.update("update usuario set saldo_creditos=100 where id=1");
		try {
			String doc = enriquecer();
			Long id = jdbc.queryForObject("select id from enriquecimento where nome_arquivo=?", Long.class, doc + ".xlsx");
			// The batch's timestamp is moved two hours back so it shows as an old batch in the
			// enrichment list.
			jdbc.update("update enriquecimento set data_hora=? where id=?", java.time.LocalDateTime.now().minusHours(2), id);
			// the provider's batch is ready after 2 s
			Thread.sleep(2500);
			UI.getCurrent().navigate(EnriquecimentoView.class);
			@SuppressWarnings("unchecked")
			Grid<br.com.quabedex.app.features.enriquecimento.model.Enriquecimento> grid = _get(Grid.class);
			List<br.com.quabedex.app.features.enriquecimento.model.Enriquecimento> linhas = GridKt._findAll(grid);
			// row stays -1 if the batch is not in the grid, and the cell lookup below then fails.
			int row = -1;
			for (int i = 0; i < linhas.size(); i++) {
				if (id.equals(linhas.get(i).getId())) {
					row = i;
				}
			}
			// Giving the first column a key lets _getCellComponent address it. The reprocess
			// button is expected in that column.
			grid.getColumns().get(0).setKey("rep");
			_click((Button) GridKt._getCellComponent(grid, row, "rep"));
			_click(_get(ConfirmationDialog.class).getConfirm());
			// The wait ends once the batch has left both the queued and the processing states.
			// Each status call is a separate query.
			await(() -> status(id) != StatusProcessoEnum.NA_FILA && status(id) != StatusProcessoEnum.PROCESSANDO);
			// The batch's observacao is the failure message, so a batch that ends in another state
			// reports why.
			assertEquals(StatusProcessoEnum.FINALIZADO, status(id), jdbc.queryForObject("select observacao from enriquecimento where id=?", String.class, id));
			// Exactly one result row must exist for the document, so a duplicate fetch also fails.
			assertEquals(1, jdbc.queryForObject("select count(*) from data_stone where cpf_cnpj=?", Integer.class, doc));
		} finally {
			jdbc.update("update usuario set saldo_creditos=? where id=1", saldo);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void produtoGravadoApareceNaGradeDoCliente() {
		loginMaster();
		String sufixo = String.valueOf(System.nanoTime());
		// The supplier and product are registered under estrutura 1's type so that they are
		// offered in the product view's combo boxes. The suffix keeps their names unique.
		Long tipo = jdbc.queryForObject("select estrutura_tipo_id from estrutura where id=1", Long.class);
		jdbc.update("insert into cliente_fornecedor (nome, estrutura_tipo_id) values (?, ?)", "forn" + sufixo, tipo);
		jdbc.update("insert into cliente_produto_cadastro (nome, estrutura_tipo_id) values (?, ?)", "prod" + sufixo, tipo);
		Cliente c = novo(cnpj());
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(c.getCpfCnpj());
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Produtos do Cliente"));
		ClienteProdutoView v = _get(ClienteProdutoView.class);
		ComboBox<Object> forn = _get(v, ComboBox.class, s -> s.withLabel("Fornecedor"));
		// The item is picked by name from the combo's own items, and orElseThrow fails at once if
		// the new supplier is not offered.
		forn.setValue(forn.getListDataView().getItems().filter(f -> ("forn" + sufixo).equals(
				((br.com.quabedex.app.features.cliente.model.ClienteFornecedor) f).getNome())).findFirst().orElseThrow());
		ComboBox<Object> prod = _get(v, ComboBox.class, s -> s.withLabel("Produto"));
		prod.setValue(prod.getListDataView().getItems().filter(p -> ("prod" + sufixo).equals(
				((br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro) p).getNome())).findFirst().orElseThrow());
		_setValue(_get(v, NumberField.class, s -> s.withLabel("Valor")), 10d);
		_click(_get(v, Button.class, s -> s.withText("Gravar")));
		// The saved value must be 10; compareTo ignores BigDecimal scale.
		assertEquals(0, BigDecimal.TEN.compareTo(jdbc.queryForObject(
				"select valor from cliente_produto where cliente_id=?", BigDecimal.class, c.getId())));
		// The product grid must list only the product just saved.
		assertEquals(1, GridKt._size(_get(v, Grid.class)));
	}

	@Test
	void atividadesParaOsClientesSelecionadosUmPedidoPorCliente() {
		loginMaster();
		EstruturaUsuario master = CTX.getEu();
		String nome = "ativ" + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		dto.setRules("");
		// saveAndCreate returns the DTO with the estrutura-usuario id that the hierarchy and the
		// assertion use.
		dto = usuarioService.saveAndCreate(dto, master.getEstrutura());
		Long usuario = dto.getEstruturaUsuarioId();
		Set<Long> antes = new HashSet<>(jdbc.queryForList(
				"select estrutura_usuario_filho_id from hierarquia where estrutura_usuario_id=?", Long.class, master.getId()));
		Set<Long> comNovo = new HashSet<>(antes);
		comNovo.add(usuario);
		// The full set of children is passed, with the earlier ones kept and the new user added.
		// finally passes back the earlier set.
		hierarquiaService.setHierarquia(master, comNovo);
		try {
			Cliente a = novo(cnpj());
			Cliente b = novo(cnpj());
			UI.getCurrent().navigate(ClienteView.class);
			Grid<ClienteDTO> grid = pesquisar(a.getCpfCnpj(), b.getCpfCnpj());
			assertEquals(2, GridKt._size(grid));
			// Both rows are selected so that one action covers two clients.
			grid.select(GridKt._get(grid, 0));
			grid.select(GridKt._get(grid, 1));
			_click(button("Criar Atividade para clientes"));
			HierarquiaView h = _get(HierarquiaView.class);
			_click(h.getPesquisaBtn());
			@SuppressWarnings("unchecked")
			Grid<HierarquiaDTO> usuarios = _get(h, Grid.class);
			// Only the new user is selected, so every order counted below belongs to that user.
			GridKt._findAll(usuarios).stream().filter(u -> usuario.equals(u.getEstruturaUsuarioId())).forEach(usuarios::select);
			_click(_get(Button.class, s -> s.withText("Distribuir")));
			String sql = "select count(*) from pedido where cliente_id in (?, ?) and estrutura_usuario_id=?";
			// One order per selected client gives a count of 2.
			await(() -> jdbc.queryForObject(sql, Integer.class, a.getId(), b.getId(), usuario) == 2);
		} finally {
			hierarquiaService.setHierarquia(master, antes);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void cadastroWhatsappDoFormularioVinculaODocumentoEGuardaOEmail() throws Exception {
		// the seeded service account, which checks the number, is known to the Moorse stand-in
		WhatsTestSupport.http("POST", "http://localhost:8093/register?id=servico", null, null);
		loginMaster();
		WhatsAppConta conta = null;
		// An account is created only when the estrutura has none for attendance. Otherwise conta
		// stays null and finally leaves the existing account alone.
		if (contaService.getContaByEstruturaAtendimento(CTX.getEstrutura()).isEmpty()) {
			conta = new WhatsAppConta();
			conta.setEstrutura(CTX.getEstrutura());
			conta.setNumero(ClienteTests.celular());
			conta.setMooseId("cli-" + System.nanoTime());
			conta.setAtivo(true);
			conta.setAtendimento(true);
			conta.setApiOficial(false);
			conta.setFornecedor(WhatsAppFornecedorEnum.MOORSE);
			conta = contaRepository.save(conta);
		}
		try {
			Cliente c = novo(cnpj());
			ClienteFormView form = editar(c.getCpfCnpj());
			ClienteFormWhats w = _get(form, ClienteFormWhats.class);
			_click(_get(w, Button.class, s -> s.withText("Inserir")));
			String numero = ClienteTests.celular();
			_setValue(_get(w, TextField.class, s -> s.withLabel("Número")), numero);
			_setValue(_get(w, TextField.class, s -> s.withLabel("Nome")), "CONTATO " + numero);
			// The e-mail is typed in mixed case, and the assertion expects it stored in lower case
			// as "zap…@x.com".
			_setValue(_get(w, EmailField.class, s -> s.withLabel("E-mail")), "Zap" + numero + "@X.COM");
			ComboBox<WhatsAppFuncaoEnum> funcao = _get(w, ComboBox.class, s -> s.withLabel("Função"));
			// Any function value will do; the first constant is used.
			funcao.setValue(WhatsAppFuncaoEnum.values()[0]);
			_click(_get(w, Button.class, s -> s.withText("Salvar")));
			// A leading "%" matches the number even if it is stored with a prefix before it.
			assertEquals(c.getCpfCnpj(), jdbc.queryForObject("select cpf_cnpj from whatsapp where numero like ?", String.class,
					"%" + numero));
			assertEquals("VALIDO", jdbc.queryForObject("select verificado from cliente_contato where cliente_id=? and valor=?",
					String.class, c.getId(), "zap" + numero + "@x.com"));
		} finally {
			if (conta != null) {
				conta.setAtivo(false);
				conta.setAtendimento(false);
				// The created account is deactivated and saved rather than deleted.
				contaRepository.save(conta);
			}
		}
	}

	/** Asks the enrichment of a new client from its form; returns the document once the batch has its remote id. */
	private String enriquecer() {
		Cliente c = novo(cnpj());
		ClienteFormView form = editar(c.getCpfCnpj());
		_click(_get(form, Button.class, s -> s.withText("Enriquecimento")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// The wait ends only when exactly one batch with this file name has its remote id set.
		await(() -> jdbc.queryForObject("select count(*) from enriquecimento where nome_arquivo=? and data_stone_id is not null",
				Integer.class, c.getCpfCnpj() + ".xlsx") == 1);
		return c.getCpfCnpj();
	}

	private StatusProcessoEnum status(Long id) {
		// The stored ordinal indexes the enum, so a value outside its range throws.
		return StatusProcessoEnum.values()[jdbc.queryForObject("select status_analise from enriquecimento where id=?", Integer.class, id)];
	}

	private BigDecimal saldo() {
		return jdbc.queryForObject("select saldo_creditos from usuario where id=1", BigDecimal.class);
	}

	private ClienteFormView editar(String doc) {
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(doc);
		// Row 0 is used, which assumes the search on a single document returns that client first.
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Editar cliente"));
		return _get(ClienteFormView.class);
	}

	@SuppressWarnings("unchecked")
	private Grid<ClienteDTO> pesquisar(String... docs) {
		// The Cpf/Cnpj field wraps a MultiSelectComboBox. Its items are set first so that the
		// documents chosen as its value are among them.
		MultiSelectComboBox<String> inner = _get(_get(ListField.class, s -> s.withLabel("Cpf/Cnpj")), MultiSelectComboBox.class);
		inner.setItems(docs);
		inner.setValue(Set.of(docs));
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		return _get(Grid.class);
	}

	private Cliente novo(String doc) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags("");
		// Uses the three-argument salvar with an empty set.
		return clienteService.salvar(c, CTX.getEu(), new HashSet<>());
	}
}
