/*
 * Copies one client from its structure into a destination structure, together with its products,
 * attachments and orders, and then records the origin and destination pair. doMigration runs
 * doCliente first, because every later step attaches records to the saved destination client and
 * reads its structure. Every user referenced by a copied record is mapped into the destination
 * through MigracaoEstruturaUtil.getEu, which falls back to the master user. Failures are printed
 * to standard output and swallowed, either for a single product, attachment or order, or for the
 * whole run.
 */
package br.com.quabedex.app.features.migracaoestrutura.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteProduto;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.migracaoestrutura.model.MigracaoEstrutura;
import br.com.quabedex.app.features.migracaoestrutura.repository.MigracaoEstruturaRepository;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoMovimentacao;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemSolicitacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pessoa.model.Pessoa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MigracaoEstruturaThread implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private MigracaoEstruturaRepository migracaoEstruturaRepository;

	@Autowired
	private ClienteService clienteService;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private MigracaoEstruturaUtil util;

	@Autowired
	private PedidoOrigemService pedidoOrigemService;

	@Autowired
	private PedidoEtapaService pedidoEtapaService;

	@Autowired
	private PedidoItemEtapaService pedidoItemEtapaService;

	@Autowired
	private PedidoItemSolicitacaoService pedidoItemSolicitacaoService;

	@Autowired
	private ClienteProdutoService clienteProdutoService;

	@Autowired
	private PedidoAnexoService pedidoAnexoService;

	@Autowired
	private PedidoMovimentacaoService pedidoMovimentacaoService;

	@Autowired
	private ClienteAnexoService clienteAnexoService;

	/**
	 * When called through the Spring proxy, this runs on the asyncDefault executor and the caller
	 * returns at once, so errors surface only as console output.
	 */
	@Async("asyncDefault")
	public void doMigration(Cliente o, Estrutura destino, EstruturaUsuario master, boolean forcar) {
		Thread.currentThread().setName("asyncDefault-migracao-do-migration");
		try {
			// A record found for this origin marks the client as already migrated. With forcar
			// set, that same record is reused and its destination overwritten instead of a second
			// one being created.
			MigracaoEstrutura me = migracaoEstruturaRepository.findByOrigem(o);

			if (me != null && !forcar) {
				System.out.println("Ja foi migrado");
				return;
			}

			if (me == null) {
				me = new MigracaoEstrutura();
			}

			// The order matters: products, attachments and orders are all linked to d, so d must
			// be saved first.
			Cliente d = doCliente(o, destino, master);
			doProduto(o, d, master);
			doAnexo(o, d, master);
			doPedido(o, d, master);

			// The record is written only after every step; if doCliente or any list lookup throws,
			// nothing is saved and a later call migrates again without forcar.
			me.setDestino(d);
			me.setOrigem(o);
			migracaoEstruturaRepository.save(me);
		} catch (Exception e) {
			System.out.println("ERRO: " + e.getMessage());
		}
	}

	/**
	 * getAndCreateCliente looks up or creates the destination client from document, name and
	 * copied contacts. A null result falls back to an unsaved Cliente, and every field is then
	 * overwritten from the origin before saving.
	 */
	private Cliente doCliente(Cliente o, Estrutura destino, EstruturaUsuario master) {
		Cliente d = clienteService.getAndCreateCliente(master, o.getCpfCnpj(), o.getNome(),
				getContato(o.getClienteContato()));
		if (d == null) {
			d = new Cliente();
		}

		d.setBairro(o.getBairro());
		d.setCep(o.getCep());
		d.setCidade(o.getCidade());

		d.setClienteClassificacao(o.getClienteClassificacao());
		// getResp reads d.getEstrutura(), which is set to destino only further down, so it sees
		// the structure d already had when getAndCreateCliente returned it.
		d.setClienteResponsavel(getResp(o.getClienteResponsavel(), d, master));
		d.setComplemento(o.getComplemento());
		d.setCpfCnpj(o.getCpfCnpj());
		d.setCpfContaOnline(o.getCpfContaOnline());
		d.setDataHoraAtualizacao(o.getDataHoraAtualizacao());
		d.setEstado(o.getEstado());
		d.setEstrutura(destino);
		d.setInscricaoEstadual(o.getInscricaoEstadual());
		d.setLoginContaOnline(o.getLoginContaOnline());
		d.setLoginGestor(o.getLoginGestor());
		d.setLogradouro(o.getLogradouro());
		d.setNome(o.getNome());
		d.setNumero(o.getNumero());
		d.setObservacao(o.getObservacao());
		d.setPessoas(getPessoa(o.getPessoas(), d));
		d.setSenhaContaOnline(o.getSenhaContaOnline());
		d.setSenhaGestor(o.getSenhaGestor());
		d.setTags(o.getTags());
		d.setTempoMedio(o.getTempoMedio());
		return clienteService.salvar(d, master);
	}

	/**
	 * An order whose number already exists in the destination structure is skipped, so repeated or
	 * forced runs do not duplicate orders. Each order has its own try, so one failure does not
	 * stop the rest.
	 */
	private void doPedido(Cliente o, Cliente d, EstruturaUsuario master) {
		List<Pedido> pedidos = pedidoService.getByCliente(o);

		for (Pedido po : pedidos) {
			try {
				Pedido pd = pedidoService.getByNumeroAndEstrutura(po.getNumero(), d.getEstrutura());

				if (pd != null) {
					continue;
				}

				pd = new Pedido();
				pd.setAtividades(po.getAtividades());
				pd.setCliente(d);
				pd.setClusterOrigem(po.getClusterOrigem());
				// The origin items are also written out as text here, which keeps their detail
				// when the items themselves are not copied below.
				pd.setComplementos(getComplementos(po));
				pd.setCompromissoMensal(po.getCompromissoMensal());
				pd.setDataCadastro(po.getDataCadastro());
				pd.setDataHoraAtualizacao(po.getDataHoraAtualizacao());
				pd.setDataHoraOperadora(po.getDataHoraOperadora());
				pd.setDataRetornoFuturo(po.getDataRetornoFuturo());
				pd.setEstruturaUsuario(util.getEu(po.getEstruturaUsuario(), d.getEstrutura(), master));
				pd.setEstruturaUsuarioAdm(po.getEstruturaUsuarioAdm() == null ? null
						: util.getEu(po.getEstruturaUsuarioAdm(), d.getEstrutura(), master));
				pd.setHashProposta(po.getHashProposta());
				// Items are copied only when both structures have the same type, since item
				// solicitations are looked up by the destination type. Otherwise the order gets an
				// empty item set.
				if (o.getEstrutura().getEstruturaTipo().equals(d.getEstrutura().getEstruturaTipo())) {
					pd.setItens(getPedidoItem(po, pd));
				} else {
					pd.setItens(new HashSet<PedidoItem>());
				}
				pd.setNomeConsultorOperadora(po.getNomeConsultorOperadora());
				pd.setNotasFiscais(po.getNotasFiscais());
				pd.setNumero(po.getNumero());
				pd.setNumeroPedidoOrigem(po.getNumeroPedidoOrigem());
				pd.setNumeroPedidoVinculado(po.getNumeroPedidoVinculado());
				// The same destination origin is used both to find or create the stage by the
				// origin stage's name and as the order's own origin.
				PedidoOrigem origem = pedidoOrigemService.getOrigemAtividade(d.getEstrutura());
				pd.setPedidoEtapa(pedidoEtapaService.getAndCreate(d.getEstrutura(), po.getPedidoEtapa().getNome(),
						origem, po.getPedidoTipo()));
				pd.setPedidoOrigem(origem);
				pd.setPedidoTipo(po.getPedidoTipo());
				pd.setPercentualDesconto(po.getPercentualDesconto());
				pd.setPercentualTroca(po.getPercentualTroca());
				pd.setRevisao(po.getRevisao());
				// Example: tags "vip" become "vip,#MIGRADO"; null or blank tags become just
				// "#MIGRADO".
				if (po.getTags() != null && !po.getTags().isBlank()) {
					pd.setTags(po.getTags() + ",#MIGRADO");
				} else {
					pd.setTags("#MIGRADO");
				}
				pd.setTipoNegociacao(po.getTipoNegociacao());
				pd.setTotal(po.getTotal());
				pd.setValorFaturaOrigem(po.getValorFaturaOrigem());

				// The saved instance is kept because attachments and movements must point at the
				// persisted order.
				pd = pedidoService.salvar(pd);
				doPedidoAnexo(po, pd, master);
				// doPedidoMovimentacao has no catch of its own, so a failure there stops the
				// remaining movements and is reported below, after the order and its attachments
				// have already been saved.
				doPedidoMovimentacao(po, pd, master);
			} catch (Exception e) {
				System.out.println("Migracao " + po.getNumero() + " ERRO " + e.getMessage());
			}
		}
	}

	/**
	 * Builds unsaved items linked to pd. It needs pd's estruturaUsuario already set, since both
	 * lookups use its structure. Item stages use the origin order's own origin, not the
	 * destination origin. Any exception, such as a missing stage or solicitation, propagates and
	 * skips the whole order.
	 */
	private Set<PedidoItem> getPedidoItem(Pedido po, Pedido pd) {
		Set<PedidoItem> retorno = new HashSet<>();
		Set<PedidoItem> itens = pedidoService.getItens(po);

		for (PedidoItem pio : itens) {
			PedidoItem pid = new PedidoItem();
			pid.setComplementos(pio.getComplementos());
			pid.setConsiderarProducao(pio.getConsiderarProducao());
			pid.setDataHoraAtualizacao(pio.getDataHoraAtualizacao());
			pid.setDataPortabilidade(pio.getDataPortabilidade());
			pid.setDataReferencia(pio.getDataReferencia());
			pid.setDdd(pio.getDdd());
			pid.setDescontoPorItem(pio.getDescontoPorItem());
			pid.setGrupo(pio.getGrupo());
			pid.setItem(pio.getItem());
			pid.setNumero(pio.getNumero());
			pid.setPedido(pd);
			pid.setPedidoItemEtapa(pedidoItemEtapaService.getAndCreate(pd.getEstruturaUsuario().getEstrutura(),
					pio.getPedidoItemEtapa().getNome(), po.getPedidoOrigem()));
			pid.setPedidoItemSolicitacao(pedidoItemSolicitacaoService
					.getByNome(pd.getEstruturaUsuario().getEstrutura().getEstruturaTipo(),
							pio.getPedidoItemSolicitacao().getNome()));
			pid.setProduto(pio.getProduto());
			pid.setQuantidade(pio.getQuantidade());
			pid.setValorUnitario(pio.getValorUnitario());
			retorno.add(pid);
		}
		return retorno;
	}

	/**
	 * Nothing is looked up in the destination first, so each run saves a new copy of every
	 * product. A failing product is printed and skipped.
	 */
	private void doProduto(Cliente o, Cliente d, EstruturaUsuario master) {
		List<ClienteProduto> produtos = clienteProdutoService.getByCliente(o);

		for (ClienteProduto po : produtos) {
			try {
				ClienteProduto pd = new ClienteProduto();

				pd.setCliente(d);
				pd.setDataAtivacao(po.getDataAtivacao());
				pd.setDataFidelidade(po.getDataFidelidade());
				pd.setClienteFornecedor(po.getClienteFornecedor());
				pd.setQuantidade(po.getQuantidade());
				pd.setClienteProdutoCadastro(po.getClienteProdutoCadastro());
				pd.setValor(po.getValor());
				clienteProdutoService.salvar(pd, master);
			} catch (Exception e) {
				System.out.println("Migracao produto cliente " + o.getId() + " ERRO " + e.getMessage());
			}
		}

	}

	/**
	 * Only tipo and valor are copied; a contact that throws is dropped without any message.
	 */
	private Set<ClienteContato> getContato(Set<ClienteContato> ccOrigem) {
		Set<ClienteContato> retorno = new HashSet<>();

		for (ClienteContato co : ccOrigem) {
			try {
				ClienteContato cd = new ClienteContato();

				cd.setTipo(co.getTipo());
				cd.setValor(co.getValor());
				retorno.add(cd);
			} catch (Exception e) {
			}
		}

		return retorno;
	}

	/**
	 * Starts from the responsáveis the destination client already has, then adds a copy of each
	 * origin entry with its user mapped into the destination structure.
	 */
	private Set<ClienteResponsavel> getResp(Set<ClienteResponsavel> crOrigem, Cliente destino,
			EstruturaUsuario master) {
		Set<ClienteResponsavel> retorno = new HashSet<>();

		if (destino.getClienteResponsavel().size() > 0) {
			retorno.addAll(destino.getClienteResponsavel());
		}

		for (ClienteResponsavel cro : crOrigem) {
			try {
				ClienteResponsavel crd = new ClienteResponsavel();

				crd.setCliente(destino);
				crd.setFuncao(cro.getFuncao());
				crd.setEstruturaUsuario(util.getEu(cro.getEstruturaUsuario(), destino.getEstrutura(), master));

				retorno.add(crd);
			} catch (Exception e) {
			}
		}
		return retorno;
	}

	/**
	 * Keeps the destination's existing people and adds an unsaved copy of each origin person
	 * linked to destino; a copy that throws is dropped silently.
	 */
	private Set<Pessoa> getPessoa(Set<Pessoa> pessoaOrigem, Cliente destino) {
		Set<Pessoa> retorno = new HashSet<>();

		if (destino.getPessoas().size() > 0) {
			retorno.addAll(destino.getPessoas());
		}

		for (Pessoa po : pessoaOrigem) {
			try {
				Pessoa pd = new Pessoa();

				pd.setCelular(po.getCelular());
				pd.setCliente(destino);
				pd.setCpf(po.getCpf());
				pd.setEmail(po.getEmail());
				pd.setNascimento(po.getNascimento());
				pd.setNome(po.getNome());
				pd.setPapel(po.getPapel());
				pd.setRg(po.getRg());
				retorno.add(pd);
			} catch (Exception e) {
			}
		}

		return retorno;
	}

	/**
	 * Example result: "notes\nPedido Origem: X\nItens da Atividade\nItem 1\nProduto P Sol S QT 2
	 * VL 10 ..." with one block per item. Null complementos are concatenated as the text "null".
	 */
	private String getComplementos(Pedido po) {
		try {
			String c = po.getComplementos() + "\nPedido Origem: " + po.getPedidoOrigem().getNome()
					+ "\nItens da Atividade\n";

			Set<PedidoItem> itens = pedidoService.getItens(po);
			int i = 1;
			for (PedidoItem item : itens) {
				c = c + "Item " + i + "\n";
				c = c + "Produto " + item.getProduto().getNome() + " Sol "
						+ item.getPedidoItemSolicitacao().getNome() + " QT " + item.getQuantidade() + " VL "
						+ item.getValorUnitario();
				c = c + " Data Ref " + item.getDataReferencia() + " Data Port " + item.getDataPortabilidade()
						+ " Numero " + item.getNumero() + " Etapa " + item.getPedidoItemEtapa().getNome();
				c = c + " Compl " + item.getComplementos() + "\n";
				i++;
			}

			return c;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Copies only the attachment rows, reusing hash and file name as they are. The user is mapped
	 * into the destination order's structure, and a failing attachment is printed and skipped.
	 */
	private void doPedidoAnexo(Pedido pOrigem, Pedido pDestino, EstruturaUsuario master) {
		List<PedidoAnexo> anexos = pedidoAnexoService.getAnexo(pOrigem);

		for (PedidoAnexo ao : anexos) {
			try {
				PedidoAnexo ad = new PedidoAnexo();
				ad.setDataHora(ao.getDataHora());
				ad.setEstruturaUsuario(
						util.getEu(ao.getEstruturaUsuario(), pDestino.getEstruturaUsuario().getEstrutura(), master));
				ad.setHashArquivo(ao.getHashArquivo());
				ad.setNomeArquivo(ao.getNomeArquivo());
				ad.setPedido(pDestino);
				pedidoAnexoService.save(ad);
			} catch (Exception e) {
				System.out.println("Migracao anexo pedido " + pOrigem.getNumero() + " ERRO " + e.getMessage());
			}
		}

	}

	/**
	 * Copies each movement's time, description and mapped user onto the new order, saving them one
	 * at a time.
	 */
	private void doPedidoMovimentacao(Pedido po, Pedido pd, EstruturaUsuario master) {
		for (PedidoMovimentacao pm : pedidoMovimentacaoService.getByPedido(po)) {
			PedidoMovimentacao pmd = new PedidoMovimentacao();
			pmd.setDataHora(pm.getDataHora());
			pmd.setDescricao(pm.getDescricao());
			pmd.setEstruturaUsuario(
					util.getEu(pm.getEstruturaUsuario(), pd.getEstruturaUsuario().getEstrutura(), master));
			pmd.setPedido(pd);
			pedidoMovimentacaoService.save(pmd);
		}
	}

	/**
	 * Client attachments are copied like order attachments, with users mapped into the destination
	 * client's structure; no existing copies are checked.
	 */
	private void doAnexo(Cliente o, Cliente d, EstruturaUsuario master) {
		List<ClienteAnexo> anexos = clienteAnexoService.getAnexo(o);

		for (ClienteAnexo ao : anexos) {
			try {
				ClienteAnexo ad = new ClienteAnexo();
				ad.setCliente(d);
				ad.setDataHora(ao.getDataHora());
				ad.setHashArquivo(ao.getHashArquivo());
				ad.setNomeArquivo(ao.getNomeArquivo());
				ad.setEstruturaUsuario(util.getEu(ao.getEstruturaUsuario(), d.getEstrutura(), master));
				clienteAnexoService.save(ad);
			} catch (Exception e) {
				System.out.println("Migracao anexo cliente " + o.getId() + " ERRO " + e.getMessage());
			}
		}

	}
}
