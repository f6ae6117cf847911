/*
 * Shows a dialog for creating or editing one order item (PedidoItem) and its cedente data
 * (PedidoItemDados), then saves both. create builds every field from the given item and lists. It
 * wires listeners that refill price and discount from the chosen product and that show and
 * recompute the renewal variation, and, for telephony structures, lays out and opens the dialog.
 * The confirm button validates and calls salvar. addMultiple offers a second path where a list of
 * numbers becomes one saved item per valid number through createMultiples and salvar(String). The
 * form fields are instance state that create rebuilds and that salvar and the validators read, so
 * create must run first.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.claro.CalculoVariacaoRenovacao;
import br.com.quabedex.app.features.endereco.EnderecoView;
import br.com.quabedex.app.features.endereco.model.EnderecoTipoEnum;
import br.com.quabedex.app.features.endereco.service.EnderecoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.service.PedidoItemDadosService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.shared.model.PeriodoEnum;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.CurrencyUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped, so each view that injects it owns one instance, reused on every create.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AtividadeItemView extends Dialog implements SecurityContext {

  private static final long serialVersionUID = 1L;

  /**
   * Fixed origin passed to every product query made by the category filter.
   */
  private final ProdutoOrigem po = ProdutoOrigem.NEOCRM;

  @Autowired
  private EnderecoService enderecoService;

  @Autowired
  private PedidoItemEtapaService pedidoItemEtapaService;

  @Autowired
  private ProdutoService produtoService;

  @Autowired
  private PedidoItemService pedidoItemService;

  @Autowired
  private CepService cepService;

  @Autowired
  private PedidoItemDadosService dadosService;

  @Autowired
  private EstruturaComplementoService estruturaComplementoService;

  private EnderecoView enderecoView;

  /**
   * Item being edited; create sets it, salvar replaces it with the instance returned by the
   * service, and the multiple mode swaps in a fresh one per number.
   */
  private PedidoItem pi;
  private ComboBox<ProdutoCategoria> cbCategoriaProduto;
  private ComboBox<Produto> cbProduto;
  private TextArea infItem;
  private NumberField quantidade;
  private NumberField valor;
  private NumberField valorBaseAtual;
  private NumberField valorAgregado;
  private NumberField desconto;
  private TextField variacaoRenovacaoClaro;
  private TextField numero;
  private TextField numeroProvisorio;
  private ComboBox<PedidoItemSolicitacao> cbSolicitacao;
  private Pedido pedido;
  private DatePicker dataInstalacao;
  private DatePicker dataPortabilidade;
  private ComboBox<PeriodoEnum> cbPeriodo;
  private TextField rpon;
  private TextField instancia;
  private TextField operadoraCedente;
  private TextField nomeCedente;
  private TextField cpfCnpjCedente;
  private TextField emailCedente;
  private TextField telefoneCedente;
  /**
   * Cedente data tied to pi; loaded in create and written by salvar only for telephony structures.
   */
  private PedidoItemDados itemDados;

  /**
   * Structure complements, reloaded on each create and handed to the renewal variation
   * calculation.
   */
  private EstruturaComplemento eComp;

  @Override
  protected void onDetach(final DetachEvent detachEvent) {
    super.onDetach(detachEvent);
  }

  public void create(final Pedido pedido, final PedidoItem item, final List<ProdutoCategoria> listaCategoria,
      final List<PedidoItemSolicitacao> solicitacoes,
      final List<Produto> produtos) {

    setWidth("100%");
    setMaxWidth("700px");

    eComp = estruturaComplementoService.getComplementos(getEstrutura());

    this.pedido = pedido;
    // Clears the components added by a previous create, since the same instance is reused and
    // every field below is rebuilt.
    removeAll();

    if (item == null) {
      this.pi = new PedidoItem();
    } else {
      this.pi = item;
    }

    final TextField soma = new TextField("Comp Mensal");
    soma.setWidthFull();
    soma.setReadOnly(true);

    // A new item or one without stored data gets an empty PedidoItemDados, which salvar fills and
    // links to the saved item.
    itemDados = dadosService.getByPedidoItem(this.pi);
    if (itemDados == null) {
      itemDados = new PedidoItemDados();
    }

    final Button btnConf = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
    final Button btnItemClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);

    // The cedente fields exist only for telephony; the validators and salvar read them under the
    // same isTelefonia() check, so they are never touched while null.
    if (isTelefonia()) {
      operadoraCedente = new TextField("Operadora Cedente");
      operadoraCedente.setWidth("100%");
      if (itemDados.getOperadoraCedente() != null) {
        operadoraCedente.setValue(itemDados.getOperadoraCedente());
      }
      nomeCedente = new TextField("Nome Cedente");
      nomeCedente.setWidth("100%");
      if (itemDados.getNomeCedente() != null) {
        nomeCedente.setValue(itemDados.getNomeCedente());
      }
      cpfCnpjCedente = new TextField("CPF-CNPJ Cedente");
      cpfCnpjCedente.setWidth("100%");
      if (itemDados.getCpfCnpjCedente() != null) {
        cpfCnpjCedente.setValue(itemDados.getCpfCnpjCedente());
      }
      telefoneCedente = new TextField("Telefone Cedente");
      telefoneCedente.setWidth("100%");
      if (itemDados.getTelefoneCedente() != null) {
        telefoneCedente.setValue(itemDados.getTelefoneCedente());
      }
      emailCedente = new TextField("E-mail Cedente");
      emailCedente.setWidth("100%");
      if (itemDados.getEmailCedente() != null) {
        emailCedente.setValue(itemDados.getEmailCedente());
      }
    }

    cbSolicitacao = new ComboBox<>("Solicitação", solicitacoes);
    cbSolicitacao.setItemLabelGenerator(PedidoItemSolicitacao::getNome);
    cbSolicitacao.setWidth("98%");

    cbCategoriaProduto = new ComboBox<>("Filtrar Categoria");
    cbProduto = new ComboBox<>("Produto");
    // The category filter is hidden for VIVO structures; the product list then stays as passed in.
    cbCategoriaProduto.setVisible(!getTipoEstrutura().equals(EstruturaTipoEnum.VIVO));
    cbCategoriaProduto.setItems(listaCategoria);
    cbCategoriaProduto.setWidth("98%");
    cbCategoriaProduto.setItemLabelGenerator(ProdutoCategoria::getNome);
    // Clearing the category reloads every product of the structure and origin; choosing one
    // narrows the product list to that category.
    cbCategoriaProduto.addValueChangeListener(e -> {
      if (cbCategoriaProduto.getValue() == null) {
        cbProduto.setItems(new ArrayList<>());
        cbProduto.setItems(produtoService.getProdutosByOrigem(getEstrutura(), po));
      } else {
        cbProduto.setItems(
            produtoService.getProdutosByOrigemAndCategoria(getEstrutura(), po, cbCategoriaProduto.getValue()));
      }
    });
    cbProduto.setItemLabelGenerator(Produto::getNomeAndValor);
    cbProduto.setWidth("98%");
    cbProduto.setItems(produtos);

    this.infItem = new TextArea("Informações Item");
    this.infItem.setHeight("200px");
    this.infItem.setWidth("98%");
    if (this.pi.getComplementos() != null) {
      this.infItem.setValue(this.pi.getComplementos());
    }

    // Ticket structures reuse these fields with other labels (collaborators, daily value, discount
    // rate, days).
    this.quantidade = new NumberField(isTicket() ? "Colaboradores" : "Quantidade");
    this.quantidade.setWidthFull();
    // Polo defaults the quantity to 1, a stored quantity overrides it, and the Polo layout never
    // shows this field, so the default is what gets saved for new items.
    if (isPolo()) {
      this.quantidade.setValue(1d);
    }
    if (this.pi.getQuantidade() != null) {
      this.quantidade.setValue(this.pi.getQuantidade().doubleValue());
    }

    this.valor = new NumberField(isTicket() ? "Valor Dia" : "Valor Unitário");
    this.valor.setWidthFull();

    this.valorAgregado = new NumberField("Valor Agregado");
    this.valorAgregado.setWidthFull();

    this.valorBaseAtual = new NumberField("Valor Base Atual");
    this.valorBaseAtual.setWidthFull();

    this.variacaoRenovacaoClaro = new TextField("Variação %");
    this.variacaoRenovacaoClaro.setReadOnly(true);

    // For Claro, any change to price, current base value or added value recomputes the variation
    // percentage.
    if (isClaro()) {
      valorBaseAtual.addValueChangeListener(e -> {
        calculaVariacao(valor.getValue(), valorBaseAtual.getValue(), valorAgregado.getValue());
      });
      valor.addValueChangeListener(e -> {
        calculaVariacao(valor.getValue(), valorBaseAtual.getValue(), valorAgregado.getValue());

      });
      valorAgregado.addValueChangeListener(e -> {
        calculaVariacao(valor.getValue(), valorBaseAtual.getValue(), valorAgregado.getValue());
      });
    }
    showVariacaoClaro(pi.getPedidoItemSolicitacao());
    cbSolicitacao.addValueChangeListener(e -> {
      showVariacaoClaro(cbSolicitacao.getValue());
    });

    if (this.pi.getPedidoItemSolicitacao() != null) {
      cbSolicitacao.setValue(this.pi.getPedidoItemSolicitacao());
    }

    // Loaded after showVariacaoClaro, whose hide branch resets these two fields to 0; loading them
    // earlier would let that reset wipe the stored values.
    if (this.pi.getValorBaseAtual() != null) {
      this.valorBaseAtual.setValue(this.pi.getValorBaseAtual().doubleValue());
    }
    if (this.pi.getValorAgregado() != null) {
      this.valorAgregado.setValue(this.pi.getValorAgregado().doubleValue());
    }

    this.desconto = new NumberField(isTicket() ? "Desagio%" : "Desconto");
    // Hidden for TIM, but salvar still reads it, so a discount prefilled from the product is still
    // saved.
    desconto.setVisible(!isTim());
    this.desconto.setWidthFull();
    if (this.pi.getDescontoPorItem() != null) {
      this.desconto.setValue(this.pi.getDescontoPorItem().doubleValue());
    }

    this.numero = new TextField(isTicket() ? "Dias" : "Numero");
    this.numero.setWidthFull();
    this.numero.setMaxLength(20);

    if (this.pi.getNumero() != null) {
      this.numero.setValue(this.pi.getNumero());
    }

    this.numeroProvisorio = new TextField(isTicket() ? "Dias" : "Nro Provisório");
    this.numeroProvisorio.setWidthFull();
    this.numeroProvisorio.setMaxLength(20);

    if (this.pi.getNumeroProvisorio() != null) {
      this.numeroProvisorio.setValue(this.pi.getNumeroProvisorio());
    }

    final Button btnMultNumbers = UIUtils.createSmallButton(VaadinIcon.ELLIPSIS_DOTS_V, "Lançar vários números");
    // Bulk entry is offered only for items not yet persisted (no id).
    btnMultNumbers.setVisible(pi.getId() == null);
    btnMultNumbers.addClickListener(e -> {
      addMultiple();
    });

    dataInstalacao = new DatePicker();
    dataInstalacao.setWidthFull();
    dataInstalacao.setLabel("Data Instalação");
    dataInstalacao.setLocale(UIUtils.getLocale());

    if (this.pi.getDataInstalacao() != null) {
      dataInstalacao.setValue(this.pi.getDataInstalacao());
    }

    cbPeriodo = new ComboBox<>("Período", PeriodoEnum.values());
    cbPeriodo.setWidthFull();
    cbPeriodo.setItemLabelGenerator(Enum::name);
    if (pi.getPeriodo() != null) {
      cbPeriodo.setValue(pi.getPeriodo());
    }

    dataPortabilidade = new DatePicker();
    dataPortabilidade.setWidthFull();
    dataPortabilidade.setLabel("Data Portabilidade");
    dataPortabilidade.setLocale(UIUtils.getLocale());

    if (this.pi.getDataPortabilidade() != null) {
      dataPortabilidade.setValue(this.pi.getDataPortabilidade());
    }

    rpon = new TextField("RPON");
    rpon.setWidthFull();
    if (pi.getRpon() != null) {
      rpon.setValue(pi.getRpon());
    }

    instancia = new TextField("Instancia");
    instancia.setWidthFull();
    if (pi.getInstancia() != null) {
      instancia.setValue(pi.getInstancia());
    }

    // Keeps dependent fields in step with the chosen product; clearing the product clears the
    // commitment flag, price and discount.
    cbProduto.addValueChangeListener(e -> {

      if (e.getValue() == null) {
        soma.clear();
        valor.clear();
        desconto.clear();
        return;
      }

      soma
          .setValue(e.getValue().getCompromissoMensal() != null && e.getValue().getCompromissoMensal() ? "SIM" : "NÃO");

      // A stored unit value wins over the product price, so on an existing item picking another
      // product keeps the old price.
      if (this.pi.getValorUnitario() == null) {
        valor.setValue(e.getValue().getValor() == null ? null : e.getValue().getValor().doubleValue());
      } else {
        valor.setValue(this.pi.getValorUnitario().doubleValue());
      }

      // The product's shelf discount is filled only when no positive discount is present. A stored
      // discount of 5 stays 5, while 0 or empty is replaced.
      if (desconto.getValue() == null || desconto.getValue() <= 0d) {
        desconto
            .setValue(
                e.getValue().getDescontoPrateleira() == null ? null : e.getValue().getDescontoPrateleira().doubleValue());
      }

    });

    if (this.pi.getProduto() != null) {
      // Set after the listener is registered, so editing an item fires it and fills the commitment
      // flag and price.
      cbProduto.setValue(this.pi.getProduto());
    }

    final VerticalContainer box1 = new VerticalContainer();
    box1.setWidth("57%");
    box1.setHeightFull();
    box1.setAlignItems(FlexComponent.Alignment.START);
    box1.add(cbSolicitacao, cbCategoriaProduto, cbProduto, infItem);
    // The address view exists only for telephony or provider structures, and
    // enderecoECedenteValidos reads it under the same condition.
    if (isTelefonia() || isProvedor()) {
      enderecoView = new EnderecoView(cepService, pi.getEndereco(), EnderecoTipoEnum.INSTALACAO, "Endereço de Instalação");
      box1.add(enderecoView);
    }

    final FlexBoxLayout box2 = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
    box2.setWidth("37%");
    box2.setHeightFull();
    box2.setAlignItems(FlexComponent.Alignment.CENTER);

    UIUtils.setShadow(Shadow.XS, box1, box2);

    // Layout, the button handlers and open() all sit inside this branch, so only telephony
    // structures get a visible dialog.
    if (isTelefonia()) {

      final HorizontalContainer hn = new HorizontalContainer(numero, btnMultNumbers);
      hn.setWidthFull();
      hn.setNoWrap();
      hn.setAlignItems(FlexComponent.Alignment.END);

      // Polo shows no quantity; Claro adds the base and added values with discount and variation
      // side by side at 49% each.
      if (isPolo()) {
        box2.add(soma, valor, desconto);
      } else if (isClaro()) {
        final HorizontalContainer descontoContainer = new HorizontalContainer(desconto, variacaoRenovacaoClaro)
            .setNoWrap();
        descontoContainer.setWidth("100%");
        desconto.setWidth("49%");
        variacaoRenovacaoClaro.setWidth("49%");
        box2.add(soma, quantidade, valor, valorAgregado, valorBaseAtual, descontoContainer);
      } else {
        box2.add(soma, quantidade, valor, desconto);
      }

      box2.add(hn, dataPortabilidade, numeroProvisorio, operadoraCedente, nomeCedente, cpfCnpjCedente, telefoneCedente,
          emailCedente, dataInstalacao, cbPeriodo);
      if (isVivo()) {
        box2.add(rpon, instancia);
      }

      btnConf.addClickListener(e -> {

        if (isTelefonia()) {
          // Strips non-digits and writes them back into the fields before validation, so the
          // CPF/CNPJ and phone checks see digits only and the user sees the cleaned value.
          cpfCnpjCedente.setValue(StringUtil.numbersOnly(cpfCnpjCedente.getValue()));
          telefoneCedente.setValue(StringUtil.numbersOnly(telefoneCedente.getValue()));
        }

        // Solicitation and product are required; quantity must be positive only when the product's
        // getSomaQuantidade is true.
        if (cbSolicitacao.getValue() == null || cbProduto.getValue() == null || (cbProduto.getValue().getSomaQuantidade()
            && (quantidade.getValue() == null || quantidade.getValue() <= 0d))) {
          UIUtils.showNotification(
              "Precisa informar pelo menos, solicitação, produto e quantidade");
          return;
        }

        if (quantidade.getValue() != null && quantidade.getValue() > 999999d) {
          UIUtils.showNotification("Quantidade não pode ser maior que 999.999");
          return;
        }

        // Reachable when the product doesn't sum quantity, since the earlier check then allows any
        // quantity.
        if (quantidade.getValue() != null && quantidade.getValue() < 0) {
          UIUtils.showNotification("Quantidade não pode ser menor a zero");
          return;
        }
        if (!enderecoECedenteValidos()) {
          return;
        }

        salvar();
        UIUtils.showNotification("Item Salvo com sucesso");
        close();

      });

      btnItemClose.addClickListener(e -> {
        close();
      });

      final HorizontalContainer boxContainer = new HorizontalContainer();
      boxContainer.add(box1, box2);
      boxContainer.setNoWrap();
      add(boxContainer, new FooterContainer(btnItemClose, btnConf));
      open();

    }
  }

  /**
   * Opens a nested dialog where several numbers can be entered, each becoming its own item with
   * the current form values. Solicitation, product and the quantity ceiling are checked before the
   * dialog opens.
   */
  private void addMultiple() {
    if (cbSolicitacao.getValue() == null || cbProduto.getValue() == null) {
      UIUtils.showNotification(
          "Precisa informar pelo menos, solicitação e produto ");
      return;
    }

    if (quantidade.getValue() != null && quantidade.getValue() > 999999d) {
      UIUtils.showNotification("Quantidade não pode ser maior que 999.999");
      return;
    }

    final Dialog d = new Dialog();

    final TextArea ta = new TextArea("Números");
    ta.setWidthFull();
    ta.setHeight("150px");

    final Button bc = UIUtils.createSmallButton("Fechar");
    bc.addClickListener(e -> {
      d.close();
    });

    final Button b = UIUtils.createSmallButton("Confirmar");
    b.addClickListener(bx -> {

      // A blank or whitespace-only text is refused before any confirmation is asked.
      if (ta.getValue() == null || ta.getValue().trim().isEmpty()) {
        UIUtils.showNotification("Informe números para criar os itens");
        return;
      }

      final ConfirmationDialog cd = new ConfirmationDialog("Criar multiplas linhas",
          "Confirma a criação de vários itens a partir desses números?");

      cd.getCancel().addClickListener(cancel -> {
        cd.close();
      });

      // On confirm, the cedente values are cleaned and validated exactly as in the single-item
      // confirm, then items are created and all three dialogs close.
      cd.getConfirm().addClickListener(conf -> {
        if (isTelefonia()) {
          cpfCnpjCedente.setValue(StringUtil.numbersOnly(cpfCnpjCedente.getValue()));
          telefoneCedente.setValue(StringUtil.numbersOnly(telefoneCedente.getValue()));
        }
        if (!enderecoECedenteValidos()) {
          return;
        }
        createMultiples(ta.getValue());
        cd.close();
        d.close();
        close();
      });

    });

    d.add(ta, new FooterContainer(bc, b));
    d.open();

  }

  /**
   * One line per number. Non-digits are removed and lines that fail phone validation are skipped
   * without notice.
   */
  // The address and cedente checks of the item's confirm, also run before creating multiple items.
  private boolean enderecoECedenteValidos() {
    // Address errors block saving only when a CEP was typed; an empty CEP skips the address check
    // entirely.
    if ((isTelefonia() || isProvedor()) && enderecoView.getValue().getCep() != null
        && !enderecoView.getValue().getCep().isEmpty() && !enderecoView.getErros().isEmpty()) {
      UIUtils.showNotification(enderecoView.getErros());
      return false;
    }

    // Each cedente field is optional; an empty value passes, and only a filled value must be
    // valid.
    if (isTelefonia() && cpfCnpjCedente.getValue() != null && !cpfCnpjCedente.getValue().isEmpty()
        && !ValidationUtil.isValidCnpjAndCpf(cpfCnpjCedente.getValue())) {
      UIUtils.showNotification("CPF-CNPJ Cedente inválido");
      return false;
    }

    if (isTelefonia() && telefoneCedente.getValue() != null && !telefoneCedente.getValue().isEmpty()
        && !TelefoneUtil.isValid(telefoneCedente.getValue())) {
      UIUtils.showNotification("Telefone Cedente inválido");
      return false;
    }

    if (isTelefonia() && emailCedente.getValue() != null && !emailCedente.getValue().isEmpty()
        && !ValidationUtil.isValidEmail(emailCedente.getValue())) {
      UIUtils.showNotification("E-mail Cedente inválido");
      return false;
    }
    return true;
  }

  /**
   * Each accepted line goes through salvar(String), which starts a new item, so three valid lines
   * create three items sharing every other form value.
   */
  private void createMultiples(final String numbers) {
    for (String s : numbers.split("\n")) {
      s = StringUtil.numbersOnly(s);
      if (TelefoneUtil.isValid(s)) {
        salvar(s);
      }
    }
  }

  /**
   * An empty number keeps pi as is, so this updates the edited item or saves the new one built by
   * create.
   */
  private void salvar() {
    salvar("");
  }

  private void salvar(final String number) {

    // A non-empty number starts a fresh item and fresh cedente data, so repeated calls from
    // createMultiples never overwrite the previous item.
    if (number != null && !number.isEmpty()) {
      this.pi = new PedidoItem();
      this.itemDados = new PedidoItemDados();
    }

    this.pi.setEstrutura(getEstrutura());
    this.pi.setPedido(this.pedido);
    this.pi.setComplementos(this.infItem.getValue());
    this.pi.setConsiderarProducao(Boolean.TRUE);
    // Each save, edits included, stamps today's date as the reference date, sets the item as
    // counting for production and sets the area code to 0.
    this.pi.setDataReferencia(LocalDate.now());
    this.pi.setDdd(0);

    if (this.desconto.getValue() != null) {
      this.pi.setDescontoPorItem(BigDecimal.valueOf(this.desconto.getValue()));
    } else {
      this.pi.setDescontoPorItem(BigDecimal.ZERO);
    }

    // The bulk number takes the place of the Numero field; otherwise the typed number is used.
    this.pi.setNumero(number != null && !number.isEmpty() ? number : this.numero.getValue());
    this.pi.setNumeroProvisorio(this.numeroProvisorio.getValue() == null ? null : this.numeroProvisorio.getValue());

    // Each save, edits included, sets the stage to the structure's initial stage for the order's
    // origin.
    this.pi.setPedidoItemEtapa(pedidoItemEtapaService.getEtapaInicial(getEstrutura(), pedido.getPedidoOrigem()));
    this.pi.setPedidoItemSolicitacao(this.cbSolicitacao.getValue());
    this.pi.setProduto(this.cbProduto.getValue());
    // An item with a number always has quantity 1; otherwise the form quantity is truncated, so
    // 2.7 becomes 2, and empty becomes 0.
    this.pi.setQuantidade(this.pi.getNumero() != null && !this.pi.getNumero().isEmpty() ? 1
        : this.quantidade.getValue() == null ? 0 : this.quantidade.getValue().intValue());
    this.pi.setValorUnitario(
        this.valor.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(this.valor.getValue()));

    this.pi.setDataInstalacao(dataInstalacao.getValue());
    this.pi.setDataPortabilidade(this.dataPortabilidade.getValue());
    this.pi.setValorBaseAtual(valorBaseAtual.getValue() == null ? BigDecimal.ZERO
        : BigDecimal.valueOf(valorBaseAtual.getValue()));
    this.pi.setValorAgregado(valorAgregado.getValue() == null ? BigDecimal.ZERO
        : BigDecimal.valueOf(valorAgregado.getValue()));

    // The address is saved only for telephony items with a CEP; in every other case the item's
    // address is set to null.
    if (isTelefonia() && enderecoView.getValue().getCep() != null && !enderecoView.getValue().getCep().isEmpty()) {
      pi.setEndereco(enderecoService.gravar(enderecoView.getValue()));
    } else {
      pi.setEndereco(null);
    }

    pi.setInstancia(instancia.getValue());
    pi.setRpon(rpon.getValue());
    pi.setPeriodo(cbPeriodo.getValue());

    // The returned instance replaces pi, so the cedente data below links to the persisted item.
    this.pi = pedidoItemService.salvar(this.pi, getEu());

    // Cedente data is saved after the item because it refers to it through setPedidoItem.
    if (isTelefonia()) {

      itemDados.setCpfCnpjCedente(cpfCnpjCedente.getValue());
      itemDados.setEmailCedente(emailCedente.getValue());
      itemDados.setNomeCedente(nomeCedente.getValue());
      itemDados.setOperadoraCedente(operadoraCedente.getValue());
      itemDados.setPedidoItem(pi);
      itemDados.setTelefoneCedente(telefoneCedente.getValue());

      dadosService.save(itemDados);
    }

  }

  /**
   * Delegates the formula to CalculoVariacaoRenovacao with the structure complements; a null
   * result, such as when inputs are missing, blanks the field, otherwise the value is shown in
   * currency format.
   */
  private void calculaVariacao(final Double valor, final Double valorbase, final Double valorAgregado) {
    final Double variacao = CalculoVariacaoRenovacao.calcular(valor, valorbase, valorAgregado, eComp);
    if (variacao == null) {
      variacaoRenovacaoClaro.setValue("");
    } else {
      variacaoRenovacaoClaro.setValue(CurrencyUtil.toCurrency(BigDecimal.valueOf(variacao)));
    }
  }

  private void showVariacaoClaro(final PedidoItemSolicitacao value) {
    // Matches on the upper-cased solicitation name, so a name such as "Renovação" or "migração"
    // shows the renewal fields.
    if (value != null && (value.getNome().toUpperCase().contains("RENOVA") || value.getNome().toUpperCase().contains("MIGRA"))) {
      variacaoRenovacaoClaro.setVisible(true);
      valorBaseAtual.setVisible(true);
      valorAgregado.setVisible(true);
    } else {
      // Hiding also zeroes the base and added values, so salvar stores 0 for them instead of stale
      // input; for Claro this change fires the listeners and recomputes the variation.
      variacaoRenovacaoClaro.setVisible(false);
      valorBaseAtual.setVisible(false);
      valorAgregado.setVisible(false);
      variacaoRenovacaoClaro.setValue("");
      valorBaseAtual.setValue(0d);
      valorAgregado.setValue(0d);
    }
  }

}
