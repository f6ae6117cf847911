/*
 * Builds production test data through the program's own Spring services, taking each bean from the
 * ApplicationContext when needed. The calls are chained and fill the public fields in order.
 * acme() or estrutura() sets estrutura and eu. cadastros() needs the estrutura and sets origem,
 * etapa, itemEtapa, produto and solicitacao. pedido() and painel() then use all of those. Names
 * carry sufixo, fixed when the fixture is made, so a test can find its own rows. Static helpers
 * make valid CNPJs and wait for async work.
 */
package br.com.quabedex.app.features.producaopainel;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cobranca.repository.CobrancaAssinaturaRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoEtapa;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoItemEtapa;
import br.com.quabedex.app.features.producaopainel.model.ProducaoProdutos;
import br.com.quabedex.app.features.producaopainel.model.ProducaoTipoSolicitacao;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.context.ApplicationContext;

import static org.awaitility.Awaitility.await;

/**
 * Test data of the production area, made through the program's services: a fresh Vivo estrutura
 * with its master (in its own hierarchy, as the hierarchy screen stores it), an order with items
 * of one product/solicitation/etapa, and a panel whose only line and column catch those items.
 */
public class ProducaoFixture {

	public final ApplicationContext ctx;
	/**
	 * Fixed for the fixture's life, so every name it creates shares the same suffix.
	 */
	public final String sufixo = String.valueOf(System.nanoTime());
	public Estrutura estrutura;
	public EstruturaUsuario eu;
	public PedidoOrigem origem;
	public PedidoEtapa etapa;
	public PedidoItemEtapa itemEtapa;
	public Produto produto;
	public PedidoItemSolicitacao solicitacao;
	public ProducaoPainel painel;

	public ProducaoFixture(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Beans are looked up on each call, so the fixture works as a plain object created inside a
	 * test.
	 */
	public <T> T bean(Class<T> c) {
		return ctx.getBean(c);
	}

	/** A new active Vivo estrutura, added as the master does on the estrutura form. */
	public ProducaoFixture estrutura() {
		return estrutura(1L);
	}

	/** The seeded estrutura acme with its master, for the screens the seeded master opens. */
	public ProducaoFixture acme() {
		estrutura = bean(EstruturaService.class).getById(1L);
		eu = bean(EstruturaUsuarioService.class).getMasterEstrutura(estrutura);
		return this;
	}

	/** A new active estrutura of the given tipo id. */
	public ProducaoFixture estrutura(Long tipoId) {
		EstruturaService es = bean(EstruturaService.class);
		EstruturaUsuarioService eus = bean(EstruturaUsuarioService.class);
		// The new estrutura is added on behalf of the master of estrutura 1.
		Estrutura acme = es.getById(1L);
		Estrutura e = new Estrutura();
		e.setNome("prod" + sufixo);
		e.setCpfCnpj(cnpj());
		e.setRazaoSocial("PRODUCAO " + sufixo);
		e.setEstado("SP");
		e.setAtivo(true);
		// The tipo is picked by id from the list the service returns; orElseThrow fails at once if
		// no tipo has that id.
		e.setEstruturaTipo(es.getEstruturaTipo().stream().filter(t -> t.getId().equals(tipoId)).findFirst().orElseThrow());
		EstruturaComplemento ec = new EstruturaComplemento();
		ec.setEstrutura(e);
		// Needs cobranca assinatura 1 to exist; otherwise orElseThrow throws
		// NoSuchElementException.
		ec.setCobrancaAssinatura(bean(CobrancaAssinaturaRepository.class).findById(1L).orElseThrow());
		estrutura = es.add(e, ec, eus.getMasterEstrutura(acme));
		// eu is read back after add, as the master of the newly added estrutura.
		eu = eus.getMasterEstrutura(estrutura);
		// The master's hierarchy becomes the set holding only his own id.
		bean(UsuarioHierarquiaService.class).setHierarquia(eu, Set.of(eu.getId()));
		return this;
	}

	/** Etapa, item etapa, product (soma_quantidade) and the seeded NOVO solicitation. */
	public ProducaoFixture cadastros() {
		// Every name below carries sufixo, so each fixture gets its own etapa, item etapa and
		// product, all tied to the NEOCRM origin of the estrutura's tipo.
		origem = bean(PedidoOrigemService.class).getOrigemByNome(estrutura.getEstruturaTipo(), "NEOCRM");
		etapa = bean(PedidoEtapaService.class).getAndCreate(estrutura, "Etapa " + sufixo, origem, PedidoTipoEnum.COMERCIAL);
		itemEtapa = bean(PedidoItemEtapaService.class).getAndCreate(estrutura, "IE" + sufixo, origem);
		produto = bean(ProdutoService.class).getAndCreate(null, estrutura, ProdutoOrigem.NEOCRM,
				bean(ProdutoCategoriaService.class).getCategoriaGenerica(estrutura), "Produto " + sufixo, "teste");
		// The solicitation is looked up by the name NOVO for the tipo, not created.
		solicitacao = bean(PedidoItemSolicitacaoRepository.class).findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), "NOVO");
		return this;
	}

	/** An order of the estrutura's master with one item per (quantidade, valor unitário) pair. */
	public Pedido pedido(String numero, LocalDate dataReferencia, Object... qtdValor) {
		// Each order gets its own client, with a fresh CNPJ and a name built from the order
		// number.
		Cliente cliente = bean(ClienteService.class).getAndCreateCliente(eu, cnpj(), "Cliente " + numero);
		Pedido p = new Pedido();
		p.setCliente(cliente);
		p.setNumero(numero);
		p.setPedidoOrigem(origem);
		p.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		p.setPedidoEtapa(etapa);
		p.setEstruturaUsuario(eu);
		p.setDataCadastro(LocalDate.now());
		p.setDataHoraOperadora(LocalDateTime.now());
		Set<PedidoItem> itens = new HashSet<>();
		// qtdValor is read in pairs: an Integer quantity at even indexes and a value at odd ones,
		// parsed through toString. For example, (1, "10") makes one item of quantity 1 at 10. A
		// non-Integer quantity throws ClassCastException, and an odd length throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < qtdValor.length; i += 2) {
			PedidoItem item = new PedidoItem();
			item.setPedido(p);
			item.setProduto(produto);
			item.setPedidoItemEtapa(itemEtapa);
			item.setPedidoItemSolicitacao(solicitacao);
			// Each item counts for production and uses the fixture's product, item etapa and
			// solicitation, which are what painel's line and column select.
			item.setConsiderarProducao(true);
			item.setQuantidade((Integer) qtdValor[i]);
			item.setValorUnitario(new BigDecimal(qtdValor[i + 1].toString()));
			item.setDescontoPorItem(BigDecimal.ZERO);
			item.setDataReferencia(dataReferencia);
			item.setDataHoraAtualizacao(LocalDateTime.now());
			itens.add(item);
		}
		p.setItens(itens);
		// The saved order is returned, so callers get its id and number.
		return bean(PedidoService.class).salvar(p);
	}

	/** A panel with line "Linha" (the product, NOVO) and column "Coluna" (the etapa and item etapa). */
	public ProducaoPainel painel(String nome, boolean padrao) {
		ProducaoPainel pp = new ProducaoPainel();
		pp.setNome(nome);
		pp.setPadrao(padrao);
		// Each child gets its parent set and is also added to the parent's collection, so both
		// sides of every link are filled before the save.
		ProducaoColunas c = new ProducaoColunas();
		c.setNome("Coluna");
		c.setNomeBi("Coluna");
		c.setPosicaoColuna(1);
		c.setConsiderarData(true);
		c.setExecutados(false);
		c.setProducaoPainel(pp);
		ProducaoPedidoEtapa ppe = new ProducaoPedidoEtapa();
		ppe.setPedidoEtapa(etapa);
		ppe.setProducaoColunas(c);
		c.getProducaoPedidoEtapa().add(ppe);
		ProducaoPedidoItemEtapa ppie = new ProducaoPedidoItemEtapa();
		ppie.setPedidoItemEtapa(itemEtapa);
		ppie.setProducaoColunas(c);
		c.getProducaoPedidoItemEtapa().add(ppie);
		ProducaoLinhas l = new ProducaoLinhas();
		l.setNome("Linha");
		l.setNomeBi("Linha");
		l.setPosicaoLinha(1);
		l.setProducaoPainel(pp);
		ProducaoProdutos prod = new ProducaoProdutos();
		prod.setProduto(produto);
		prod.setProducaoLinhas(l);
		l.getProducaoProdutos().add(prod);
		ProducaoTipoSolicitacao ts = new ProducaoTipoSolicitacao();
		ts.setPedidoItemSolicitacao(solicitacao);
		ts.setProducaoLinhas(l);
		l.getProducaoTipoSolicitacao().add(ts);
		// The sets are copied into HashSets because Set.of gives unmodifiable sets.
		pp.setProducaoColunas(new HashSet<>(Set.of(c)));
		pp.setProducaoLinhas(new HashSet<>(Set.of(l)));
		// The panel is saved for eu and kept in the field.
		painel = bean(ProducaoPainelService.class).salvarPainel(pp, eu);
		return painel;
	}

	/** Waits for the program's async work. */
	public static <T> T aguardar(Callable<T> valor, java.util.function.Predicate<T> pronto) {
		// Awaitility polls valor every 200 ms for up to 30 s and returns the first value pronto
		// accepts; if none is accepted in time, it throws ConditionTimeoutException.
		return await().atMost(Duration.ofSeconds(30)).pollInterval(Duration.ofMillis(200)).until(valor, pronto::test);
	}

	/** A valid CNPJ, unique per call. */
	public static String cnpj() {
		// The base is 8 digits taken from the clock in microseconds modulo 10^8, followed by 0001,
		// which gives 12 digits.
		String base = String.format("%08d", (System.nanoTime() / 1000) % 100000000L) + "0001";
		// The first check digit weighs the 12 digits with 5..2,9..2, and the second weighs the 13
		// digits with 6..2,9..2. For base 000000010001, the first sum is 6+2=8, which gives 3. The
		// next sum is 7+3+6=16, with remainder 5, which gives 6. The result is 00000001000136.
		base += digito(base, new int[] { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 });
		base += digito(base, new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 });
		return base;
	}

	/**
	 * Only the first pesos.length characters are read, and each must be a digit.
	 */
	private static int digito(String s, int[] pesos) {
		int soma = 0;
		for (int i = 0; i < pesos.length; i++) {
			soma += (s.charAt(i) - '0') * pesos[i];
		}
		int r = soma % 11;
		// A remainder of 0 or 1 gives digit 0; any other remainder r gives 11 - r.
		return r < 2 ? 0 : 11 - r;
	}
}
