/*
 * A Vaadin dialog that turns an invoice analysis into an editable proposal of phone lines and
 * other items, then saves it or creates or updates an activity from it. create loads the product
 * catalogs and solicitations and sets up the proposal set through setPropostaItens. It then builds
 * one editable row per non-excluded proposal through setItem. The listeners on each row write
 * straight into that row's AnaliseFaturaProposta, so salvar and createAtividade only hand the
 * shared itemsProposta set to AnaliseFaturaService. Deleting a row only flags its proposal as
 * excluded, so excluded proposals are still saved and can be restored.
 */
package br.com.quabedex.app.features.analisefatura;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaProposta;
import br.com.quabedex.app.features.analisefatura.model.ProdutoValorDTO;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaItemRepository;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaPropostaRepository;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoItemTipoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoItemSolicitacaoService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.repository.ProdutoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static br.com.quabedex.app.features.layout.UIUtils.createBreakWrapSpan;
import static br.com.quabedex.app.features.layout.UIUtils.createSmallButton;
import static br.com.quabedex.app.features.layout.UIUtils.setFontSize;
import static br.com.quabedex.app.features.layout.UIUtils.showNotification;

/**
 * This is a prototype dialog bean, one per view that injects it. Its state is rebuilt on every
 * call to create.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AnaliseFaturaAtividadeView extends Dialog {
    private static final long serialVersionUID = 1L;

    @Autowired
    private ProdutoRepository produtoRepository;
    @Autowired
    private AnaliseFaturaItemRepository analiseFaturaItemRepository;
    @Autowired
    private AnaliseFaturaPropostaRepository analiseFaturaPropostaRepository;
    @Autowired
    private AnaliseFaturaService analiseFaturaService;
    @Autowired
    private PedidoItemSolicitacaoService pedidoItemSolicitacaoService;

    /**
     * The invoice being edited. It is assigned in create before setPropostaItens, which reads it
     * to load or build the proposals.
     */
    private AnaliseFatura af;
    /**
     * Default solicitation for invoice lines whose operator matches the user's structure; portado
     * is used when the operators differ. Both are fetched per structure on each create.
     */
    private PedidoItemSolicitacao renovacao;
    private PedidoItemSolicitacao portado;
    /**
     * Proposals being edited, including excluded ones. Row listeners mutate these objects in
     * place, and the same set is saved and passed to the activity service.
     */
    private Set<AnaliseFaturaProposta> itemsProposta;
    private EstruturaUsuario eu;
    private VerticalContainer containerLinhas;
    private VerticalContainer containerOutros;
    /**
     * Active NEOCRM products without monthly commitment, ordered by name; the catalog for the
     * other-items rows and dialog.
     */
    private List<Produto> outros;
    /**
     * Active NEOCRM products with quantosMegas of at least zero, ordered by megas; offered when
     * adding lines and as the batch PARA choice.
     */
    private List<Produto> produtosViaveis;
    /**
     * One entry per line row, pairing its product combo with its value field, so the batch change
     * can find rows by their current product.
     */
    private List<ProdutoValorDTO> arrComboProdutos;
    /**
     * Number fields of line rows in build order, scanned from the start by the line search.
     */
    private List<TextField> numeros;
    /**
     * Products picked or matched while line rows were built, plus batch PARA choices; offered as
     * the batch DE options.
     */
    private Set <Produto> arrProdutosSelecionados;
    private List<PedidoItemSolicitacao> solicitacoes;

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public void create(AnaliseFatura af, EstruturaUsuario eu) {
        // Only eu is read by these catalog queries; af is checked further down.
        outros = produtoRepository.findByEstruturaTipoAndOrigemAndCompromissoMensalAndAtivoOrderByNome(
                eu.getEstrutura().getEstruturaTipo(), ProdutoOrigem.NEOCRM, false, true
        );
        produtosViaveis = produtoRepository.findByEstruturaTipoAndOrigemAndQuantosMegasGreaterThanEqualAndAtivoOrderByQuantosMegas(
                eu.getEstrutura().getEstruturaTipo(), ProdutoOrigem.NEOCRM, BigDecimal.ZERO, true
        );

        solicitacoes = pedidoItemSolicitacaoService.getAtivos(eu.getEstrutura().getEstruturaTipo());
        // These collections are reset because create runs again when the proposal is restarted,
        // and rows from the previous build would otherwise stay in the batch and search lists.
        arrComboProdutos = new ArrayList<>();
        arrProdutosSelecionados = new HashSet<>();
        numeros = new ArrayList<>();
        // limpar ao criar
        removeAll();
        // A missing invoice aborts before any field is assigned or any row is built.
        if(af==null){
             throw new BusinessException("Fatura é obrigatoria.");
        }
        // The default solicitations, af and eu must be set before setPropostaItens, which reads
        // all four when it builds proposals from invoice items.
        this.renovacao = analiseFaturaService.getRenovacao(eu.getEstrutura());
        this.portado = analiseFaturaService.getPortado(eu.getEstrutura());
        this.af = af;
        this.eu = eu;
        setPropostaItens();
        // The containers must exist before povoaLinhas and povoaOutros, because setItem appends
        // rows to them.
        containerLinhas = new VerticalContainer();
        containerOutros = new VerticalContainer();
        povoaLinhas();
        povoaOutros();
        Button btnAddLinha = createSmallButton("Inserir", VaadinIcon.PLUS, "Adicionar novo registro");
        // Lines are added through a dialog that asks for quantity, DDD, product and solicitation.
        btnAddLinha.addClickListener(e->addItem(PedidoItemTipoEnum.LINHAS));
        Button btnExcluidosLinha = createSmallButton("Voltar Excluidos", VaadinIcon.RECYCLE, "Voltar excluidos");
        btnExcluidosLinha.setVisible(false);
        btnExcluidosLinha.addClickListener(e->voltarExcluidos(PedidoItemTipoEnum.LINHAS));

        NumberField valor =new NumberField("Valor");
        ComboBox<Produto> cbProdutoDe = new ComboBox<>("DE");
        cbProdutoDe.setItemLabelGenerator(Produto::getNome);
        cbProdutoDe.setItems(arrProdutosSelecionados);
        ComboBox<Produto> cbProdutoPara = new ComboBox<>("Para");
        cbProdutoPara.setItemLabelGenerator(Produto::getNome);
        cbProdutoPara.setItems(produtosViaveis);
        // Picking a PARA product fills the batch value with that product's price; clearing it
        // empties the value.
        cbProdutoPara.addValueChangeListener(e->{
            if(e.getValue()!=null && e.getValue().getValor()!=null){
                valor.setValue(e.getValue().getValor().doubleValue());
            } else {
                valor.setValue(null);
            }
        });
        Button btnAll = createSmallButton("Alterar", "Atribuir a todos");
        btnAll.addClickListener(e->{
            try {
                // The batch change needs a DE product and at least one of PARA or a value. Either
                // one alone is enough.
                if(cbProdutoDe.getValue()==null || (cbProdutoPara.getValue()==null && valor.getValue()==null)){
                    showNotification("Selecione um produto DE e um produto PARA e/ou Valor");
                } else {
                    for (ProdutoValorDTO dto : arrComboProdutos){
                        // Only line rows are in arrComboProdutos, so other items are never touched
                        // by the batch change.
                        if(dto.getComboProduto().getValue()!=null && dto.getComboProduto().getValue().equals(cbProdutoDe.getValue())){
                            // The product is set before the value on purpose. The combo's listener
                            // in setItem resets the row value to the new product's catalog price,
                            // and the batch value then overrides it through the value field, whose
                            // listener writes it into the proposal.
                            if(cbProdutoPara.getValue()!=null)
                                dto.getComboProduto().setValue(cbProdutoPara.getValue());
                            if(valor.getValue()!=null)
                                dto.getFieldValor().setValue(valor.getValue());
                        }
                    }
                    // The DE list only changes when a PARA product was applied. A value-only
                    // change leaves the same product in place.
                    if(cbProdutoPara.getValue()!=null){
                        arrProdutosSelecionados.remove(cbProdutoDe.getValue());
                        arrProdutosSelecionados.add(cbProdutoPara.getValue());
                        cbProdutoDe.setItems(arrProdutosSelecionados);
                    }
                    // Clearing PARA also clears the batch value through the listener above.
                    cbProdutoPara.setValue(null);
                }
            } catch (Exception ex){
                showNotification("Não foi possível concluir a alteração em lote");
            }

        });

        Button btnAddOthers = createSmallButton("Inserir", VaadinIcon.PLUS, "Adicionar novo registro");
        // Other items get a blank row with quantity 1 and no product or solicitation. getErros
        // blocks saving until both are filled in.
        btnAddOthers.addClickListener(e->addItem(PedidoItemTipoEnum.OUTROS, null, null, null, null, 1));
        Button btnExcluidosOutros = createSmallButton("Voltar Excluidos", VaadinIcon.RECYCLE, "Voltar excluidos");
        btnExcluidosOutros.setVisible(false);
        btnExcluidosOutros.addClickListener(e->voltarExcluidos(PedidoItemTipoEnum.OUTROS));

        Button btnClose = createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
        btnClose.addClickListener(e->close());

        Button btnSave = createSmallButton("Salvar", VaadinIcon.INBOX, "Salvar");
        btnSave.addClickListener(e-> {
            // Saving is refused with the first validation message, and the dialog stays open so
            // the rows can be fixed.
            String erros = getErros();
            if (!erros.isEmpty()) {
                showNotification(erros);
            } else {
                salvar();
                close();
            }
        });

        Button btnBack = createSmallButton("Reiniciar Proposta");
        btnBack.addClickListener(e->{
            ConfirmationDialog cd = new ConfirmationDialog("Reiniciar proposta", "A proposta irá voltar ao estado original baseado na fatura, confirma?");
            cd.getCancel().addClickListener(cancel-> cd.close());
            cd.getConfirm().addClickListener(conf->{
                // Stored proposals are deleted first so that create finds none and rebuilds the
                // items from the invoice lines. The activity is then created or updated from the
                // rebuilt items, and saved with them so the invoice keeps the activity id.
                analiseFaturaPropostaRepository.deleteByAnaliseFatura(af);
                create(af, eu);
                createAtividade();
                salvar();
                cd.close();
            });
        });

        // A positive atividadeId means an activity already exists, so the same button updates it
        // instead of creating one.
        Button btnAtividade = createSmallButton(((af.getAtividadeId()!=null && af.getAtividadeId()>0)?"Atualizar Atividade":"Criar Atividade"), VaadinIcon.TASKS, "Cria/Atualiza atividade");
        btnAtividade.addClickListener(e->{

            String erros = getErros();
            if(!erros.isEmpty()){
                showNotification(erros);
            } else {
                // When an activity exists, the confirmation warns that its items will be
                // overwritten.
                ConfirmationDialog cd = new ConfirmationDialog("Atividade",
                        (af.getAtividadeId()!=null && af.getAtividadeId()>0?
                                "Atividade #"+af.getAtividadeId()+" os itens serão sobrepostos, confirma?":
                                "Confirma criação de atividade com base nessa fatura?")
                );
                cd.getCancel().addClickListener(cancel-> cd.close());
                cd.getConfirm().addClickListener(conf->{
                    // The activity is created first so that salvar persists the returned activity
                    // id on the invoice.
                    createAtividade();
                    salvar();
                    cd.close();
                    close();
                });
            }
        });

        FlexBoxLayout btnContainer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
        btnContainer.setWidthFull();
        UIUtils.setShadow(Shadow.XS, btnContainer);
        btnContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        btnContainer.add(btnClose, btnBack, btnSave, btnAtividade);

        VerticalContainer mainContainer = new VerticalContainer();
        mainContainer.add(af.getAtividadeId()!=null && af.getAtividadeId()>0?
                UIUtils.createHeader("Fatura #"+af.getId()+" Atividade #"+af.getAtividadeId()):
                UIUtils.createHeader("Fatura #"+af.getId()+" Atividade não criada"));
        mainContainer.add(btnContainer);
        TextField txtSearch = new TextField("Localizar Linha");
        Button btnSearch = createSmallButton(VaadinIcon.SEARCH, "Localizar linha");
        btnSearch.addClickListener(e->{
            // The first number field whose digits contain the typed digits gets focus and
            // selection. Later matches are ignored.
            for (TextField n : numeros){
                if(StringUtil.numbersOnly(n.getValue()).contains(StringUtil.numbersOnly(txtSearch.getValue()))){
                    n.focus();
                    n.setAutoselect(true);
                    break;
                }
            }
        });

        HorizontalContainer h = new HorizontalContainer(
                new HorizontalContainer(
                    btnAddLinha, btnExcluidosLinha, txtSearch, btnSearch)
                ,new VerticalContainer(
                        UIUtils.createHeader("Alteração em lote"),
                    new HorizontalContainer(
                            cbProdutoDe, cbProdutoPara, valor, btnAll)
                )
        );
        h.setWidthFull();
        h.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        mainContainer.add(h);
        mainContainer.add(UIUtils.createHeader("Linhas"));
        mainContainer.add(containerLinhas);
        mainContainer.add(UIUtils.createHeader("Aparelhos e Outros"));
        mainContainer.add(new HorizontalContainer(btnAddOthers, btnExcluidosOutros));
        mainContainer.add(containerOutros);
        add(mainContainer);
    }

    /**
     * Each call rebuilds every non-excluded line row from itemsProposta, so edits survive because
     * they live in the proposals, not in the rows.
     */
    private void povoaLinhas(){
        containerLinhas.removeAll();
        for(AnaliseFaturaProposta p : this.itemsProposta){
            if(p.getTipo().equals(PedidoItemTipoEnum.LINHAS) && !p.getExcluido()){
                setItem(p, false, false);
            }
        }
    }
    private void povoaOutros(){
        containerOutros.removeAll();
        for(AnaliseFaturaProposta p : this.itemsProposta){
            if(p.getTipo().equals(PedidoItemTipoEnum.OUTROS) && !p.getExcluido()){
                setItem(p, true, false);
            }
        }
    }

    /**
     * Opens a small dialog to add items of one type. Quantity, product and solicitation are
     * required, and the value is prefilled from the chosen product's price.
     */
    private void addItem(PedidoItemTipoEnum tipo){
        Dialog d = new Dialog();
        NumberField qt = new NumberField("Quantos Itens?");
        qt.setStep(1);
        qt.setMin(1);
        qt.setValue(1d);
        NumberField vl = new NumberField("Valor");
        ComboBox<Produto> cb = new ComboBox<>("Produto");
        if(tipo.equals(PedidoItemTipoEnum.LINHAS)){
            cb.setItems(produtosViaveis);
        } else {
            cb.setItems(outros);
        }
        cb.setItemLabelGenerator(Produto::getNome);
        cb.addValueChangeListener(e->{
            if(e.getValue()!=null && e.getValue().getValor()!=null){
                vl.setValue(e.getValue().getValor().doubleValue());
            } else {
                vl.setValue(null);
            }
        });
        // The dialog's combo boxes draw on the lists that create loaded.
        ComboBox<PedidoItemSolicitacao> cbs = new ComboBox<>("Solicitação", solicitacoes);
        cbs.setItemLabelGenerator(PedidoItemSolicitacao::getNome);
        TextField ddd = new TextField("DDD");
        Button btnConfirmar = createSmallButton("Confirmar", "Confirmar inclusão de itens");
        btnConfirmar.addClickListener(e->{
            if(qt.getValue()==null || qt.getValue().intValue()<=0 || cb.getValue()==null || cbs.getValue()==null){
                showNotification("Obrigatório quantidade, produto e solicitação");
            } else {
                // Lines become one proposal each. For example, quantity 3 gives three rows of
                // quantity 1, each starting with the DDD as its number. Other items become a
                // single proposal carrying the quantity.
                if(tipo.equals(PedidoItemTipoEnum.LINHAS)) {
                    for(int i=0; i<qt.getValue(); i++)
                        addItem(tipo, ddd.getValue(), cbs.getValue(), cb.getValue(), vl.getValue(), 1);
                } else {
                    addItem(tipo, ddd.getValue(), cbs.getValue(), cb.getValue(), vl.getValue(), qt.getValue().intValue());
                }
                d.close();
            }
        });
        Button btnCancelar = createSmallButton("Cancelar", "Cancelar inclusão de itens");
        btnCancelar.addClickListener(e->d.close());
        VerticalContainer v = new VerticalContainer();
        v.add(qt);
        // Only lines have a number, so the DDD field is shown for lines alone. Other items keep an
        // empty number, which leaves their quantity editable.
        if(tipo.equals(PedidoItemTipoEnum.LINHAS)) {
            v.add(ddd);
        }
        v.add(cb, cbs, vl, new FooterContainer(btnCancelar, btnConfirmar));
        d.add(v);
        d.open();
    }
    /**
     * Builds a new proposal from explicit values, renders its row with focus, then adds it to
     * itemsProposta so it is saved and validated with the rest.
     */
    private void addItem(PedidoItemTipoEnum tipo, String ddd, PedidoItemSolicitacao solicitacao,
                         Produto produto, Double valor, Integer quantidade) {
        AnaliseFaturaProposta p = new AnaliseFaturaProposta();
        p.setAnaliseFatura(this.af);
        // The number starts as the DDD, or empty, for the user to complete in the row.
        p.setNumero(ddd==null?"":ddd);
        p.setTipo(tipo);
        p.setExcluido(false);
        p.setPosicao(0);
        p.setValor(valor==null?null:BigDecimal.valueOf(valor));
        p.setProduto(produto);
        p.setPedidoItemSolicitacao(solicitacao);
        p.setQuantidade(quantidade);
        // Zero consumption marks a manually added item, since it has no invoice usage.
        p.setConsumoDados(BigDecimal.ZERO);
        setItem(p, tipo.equals(PedidoItemTipoEnum.OUTROS), true);
        this.itemsProposta.add(p);
    }

    /**
     * Stored proposals take precedence. Only when none exist are proposals built from the invoice
     * items, one line each with quantity 1.
     */
    private void setPropostaItens(){
        itemsProposta = analiseFaturaPropostaRepository.findByAnaliseFatura(this.af);
        if(itemsProposta!=null && itemsProposta.size()>0) return;
        for(AnaliseFaturaItem i : analiseFaturaItemRepository.findByAnaliseFatura(this.af)){
            AnaliseFaturaProposta p = new AnaliseFaturaProposta();
            p.setAnaliseFatura(this.af);
            p.setConsumoDados(i.getDadosLocal());
            p.setNumero(i.getNumero());
            p.setPosicao(0);
            p.setQuantidade(1);
            p.setTipo(PedidoItemTipoEnum.LINHAS);
            p.setNomePlano(i.getPlanoNome());
            p.setValorTotal(i.getValorTotal());
            p.setExcluido(false);
            // When the invoice's operator differs from the operator of the user's structure type,
            // the line is treated as ported. Otherwise it is a renewal.
            if(!eu.getEstrutura().getEstruturaTipo().getOperadora().equals(this.af.getOperadora())){
                p.setPedidoItemSolicitacao(portado);
            } else {
                p.setPedidoItemSolicitacao(renovacao);
            }
            itemsProposta.add(p);
        }
    }

    /**
     * Builds one editable row for a proposal and wires each field to write back into it. For lines
     * it also picks an initial product by data consumption. other chooses the container and
     * layout, and setFocus focuses the first field to fill.
     */
    private void setItem(AnaliseFaturaProposta item, boolean other, boolean setFocus){
        ComboBox<Produto> cbProduto =  new ComboBox<>("Produtos");
        NumberField valor = new NumberField("Valor");
        valor.setWidth("100px");
        // The value field is the path by which any value change, including the batch change,
        // reaches the proposal.
        valor.addValueChangeListener(e-> item.setValor(valor.getValue()==null?null:BigDecimal.valueOf(valor.getValue())));

        List<Produto> produtos;
        ComboBox<Produto> produto = new ComboBox<>("Produto");
        setFontSize(FontSize.XXS, produto);
        produto.setItemLabelGenerator(Produto::getNome);
        // Choosing a product resets the row value to that product's catalog price. Callers that
        // must keep a custom value save it before setting the combo and restore it after.
        produto.addValueChangeListener(e->{
            item.setProduto(e.getValue());
            if(e.getValue()!=null){
                item.setValor(produto.getValue().getValor());
                valor.setValue(item.getValor().doubleValue());
            }
        });
        produto.setWidth("250px");
        produto.getStyle().set("word-wrap", "break-word");
        if(item.getTipo().equals(PedidoItemTipoEnum.LINHAS)) {
            // Runs the same query as produtosViaveis. The result is kept per row because posicao
            // and the arrow buttons index into it.
            produtos = produtoRepository.findByEstruturaTipoAndOrigemAndQuantosMegasGreaterThanEqualAndAtivoOrderByQuantosMegas(
                    eu.getEstrutura().getEstruturaTipo(), ProdutoOrigem.NEOCRM, BigDecimal.ZERO, true
            );
            produto.setItems(produtos);

            if (!produtos.isEmpty()) {
                BigDecimal valorOriginal = item.getValor();
                // A line without a value starts at the first catalog product's price, until a
                // product is matched below.
                item.setValor(item.getValor() == null ? produtos.get(0).getValor() : item.getValor());
                int posicao = 0;
                for (Produto p : produtos) {
                    if (p.getApareceProposta() != null && p.getApareceProposta()) {
                        // Auto-selection takes the first listed product that is flagged for
                        // proposals, has more than zero megas, and covers the consumption. For
                        // example, with megas 0, 2000, 5000 and 10000 and consumption 3500, the
                        // choice is 5000 at posicao 2.
                        if (item.getProduto() == null) {
                            if (p.getQuantosMegas().compareTo(item.getConsumoDados()) >= 0 && p.getQuantosMegas().compareTo(BigDecimal.ZERO)>0) {
                                item.setProduto(item.getProduto() == null ? p : item.getProduto());
                                item.setValor(item.getValor() == null ? p.getValor() : item.getValor());
                                item.setPosicao(posicao);
                                // setValue fires the listener above, so the item's value becomes
                                // this product's price.
                                produto.setValue(p);
                                arrProdutosSelecionados.add(p);
                                break;
                            }
                        } else if (p.getId().equals(item.getProduto().getId())) {
                            produto.setValue(p);
                            if (valorOriginal != null) {
                                item.setValor(valorOriginal);
                            }
                            arrProdutosSelecionados.add(p);
                            break;
                        }
                    }
                    // posicao counts every product, including ones not flagged for proposals, so
                    // it stays a valid index into produtos. If nothing matches, the item keeps no
                    // product and getErros reports it.
                    posicao++;
                }
            }
        } else {
            // Other items use their own combo over the outros list. The line combo and the arrow
            // buttons are not shown in these rows.
            produtos = outros;
            cbProduto.setItems(outros);
            cbProduto.setItemLabelGenerator(Produto::getNomeAndCategoriaAndOrigem);
            cbProduto.setWidth("300px");
            cbProduto.addValueChangeListener(e->{
                item.setProduto(e.getValue());
                if(e.getValue()!=null){
                    item.setValor(cbProduto.getValue().getValor());
                    valor.setValue(item.getValor().doubleValue());
                }
            });
            if(item.getProduto()!=null){
                // The stored value is saved before setting the combo because the listener would
                // replace it with the catalog price.
                BigDecimal valorOriginal = item.getValor();
                cbProduto.setValue(item.getProduto());
                if (valorOriginal != null) {
                    item.setValor(valorOriginal);
                }
            }
        }

        // An item without a value shows 0, and the value listener writes that zero back into the
        // proposal.
        valor.setValue(item.getValor()!=null?item.getValor().doubleValue(): Double.valueOf("0"));
        ComboBox<PedidoItemSolicitacao> cbSolicitacao = new ComboBox<>("Solicitação", solicitacoes);
        cbSolicitacao.setItemLabelGenerator(PedidoItemSolicitacao::getNome);
        cbSolicitacao.addValueChangeListener(e->item.setPedidoItemSolicitacao(e.getValue()));
        cbSolicitacao.setWidth("130px");
        if(item.getPedidoItemSolicitacao()!=null){
            cbSolicitacao.setValue(item.getPedidoItemSolicitacao());
        }

        HorizontalContainer row = new HorizontalContainer();
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        UIUtils.setShadow(Shadow.XS, row);
        Button btnDel = createSmallButton(VaadinIcon.TRASH, "Excluir registro");
        // Removing the row only flags the proposal as excluded. It stays in itemsProposta, is
        // saved with the flag, and can be brought back by voltarExcluidos.
        btnDel.addClickListener(e->{
            if(other){
                containerOutros.remove(row);
            } else {
                containerLinhas.remove(row);
            }
            item.setExcluido(true);
        });
        TextField numero = new TextField("Número");
        // Numbers longer than 10 characters cannot be edited in the row.
        numero.setReadOnly(item.getNumero().length()>10);
        numero.setValue(item.getNumero()==null?"":item.getNumero());
        numero.setWidth("135px");
        numero.addValueChangeListener(e->item.setNumero(e.getValue()));
        numeros.add(numero);
        TextField consumo = new TextField( "Consumo");
        consumo.setWidth("100px");
        consumo.setReadOnly(true);
        if(item.getConsumoDados()!=null){
            // Consumption is in MB. Values from 1000 up are divided by 1000 and shown as GB with
            // two decimals, so 2500 displays as 2.5 GB. The integer check truncates, so 999.9
            // still shows as MB.
            if(item.getConsumoDados().intValue()<1000){
                consumo.setValue(item.getConsumoDados().toString()+" MB");
            } else {
                consumo.setValue(UIUtils.formatDecimal(item.getConsumoDados().divide(BigDecimal.valueOf(1000)).doubleValue(),2)+" GB");
            }
        }
        Span plano = createBreakWrapSpan(item.getNomePlano()==null?"":item.getNomePlano());
        plano.setWidth("200px");
        Span valorTotal = createBreakWrapSpan(UIUtils.formatCurrency(item.getValorTotal()));
        valorTotal.setWidth("80px");


        NumberField quantidade = new NumberField("Quantidade");
        quantidade.setWidth("100px");
        quantidade.addValueChangeListener(e->{
            if(e.getValue()!=null)
                item.setQuantidade(e.getValue().intValue());
        });
        // A row with a number stands for a single line, so its quantity is locked; getErros also
        // rejects a number with quantity above 1.
        if(!item.getNumero().isBlank()){
            quantidade.setReadOnly(true);
        }
        quantidade.setValue(item.getQuantidade()==null?Double.valueOf("1"):item.getQuantidade().doubleValue());

        Button btnUp = createSmallButton(VaadinIcon.ARROW_UP, "Próximo produto");
        // Moves to the next product in the megas-ordered list and applies its price. It stops at
        // the last index.
        btnUp.addClickListener(e->{
            if(item.getPosicao()<(produtos.size()-1)){
                item.setPosicao(item.getPosicao()+1);
                produto.setValue(produtos.get(item.getPosicao()));
                valor.setValue(produtos.get(item.getPosicao()).getValor().doubleValue());
                item.setProduto(produtos.get(item.getPosicao()));
            }
        });
        Button btnDown = createSmallButton(VaadinIcon.ARROW_DOWN, "Produto anterior");
        // Moves to the previous product in the list and applies its price. It stops at index 0.
        btnDown.addClickListener(e->{
            if(item.getPosicao()>0){
                item.setPosicao(item.getPosicao()-1);
                produto.setValue(produtos.get(item.getPosicao()));
                valor.setValue(produtos.get(item.getPosicao()).getValor().doubleValue());
                item.setProduto(produtos.get(item.getPosicao()));
            }
        });
        if(other) {
            row.add(btnDel, cbSolicitacao, cbProduto, quantidade, valor);
            containerOutros.add(row);
            if(setFocus)
                cbSolicitacao.focus();
        } else {
            // Only line rows are registered for the batch change.
            ProdutoValorDTO dto = new ProdutoValorDTO();
            dto.setComboProduto(produto);
            dto.setFieldValor(valor);
            arrComboProdutos.add(dto);
            row.add(btnDel, cbSolicitacao, numero, plano, valorTotal, consumo, btnUp, btnDown, produto, quantidade, valor);
            containerLinhas.add(row);
            if(setFocus)
                numero.focus();
        }
    }

    private Pedido createAtividade(){
        // The service builds the activity from the current proposals. Its id is recorded on the
        // invoice, which persists it only when salvar runs afterwards.
        Pedido pedido = analiseFaturaService.createTask(this.eu, this.af, this.itemsProposta);
        this.af.setAtividadeId(pedido.getId());
        return pedido;
    }

    private void salvar(){
        // The full set, including excluded proposals, is attached to the invoice before saving.
        this.af.setItensProposta(this.itemsProposta);
        analiseFaturaService.save(this.af);
    }

    /**
     * Returns the first problem found among non-excluded items, or an empty string when all pass.
     * Checks run in this order: missing product or solicitation, then an invalid non-empty number,
     * then a number with quantity above 1.
     */
    private String getErros(){
        String erros = "";
        for(AnaliseFaturaProposta item : this.itemsProposta) {
            if(item.getExcluido()) continue;
            if(item.getProduto()==null || item.getPedidoItemSolicitacao()==null){
                erros = "Há itens sem produto ou solicitação definido(s)";
                break;
            }
            if(!item.getNumero().isEmpty() && !TelefoneUtil.isValid(item.getNumero())){
                erros = "Há itens com número inválido";
                break;
            }
            if(!item.getNumero().isEmpty() && item.getQuantidade()>1){
                erros = "Há itens com número e quantidade >1";
                break;
            }
        }
        return erros;
    }

    /**
     * Clears the excluded flag on every proposal of the given type, then rebuilds that section's
     * rows from itemsProposta.
     */
    private void voltarExcluidos(PedidoItemTipoEnum tipo){
        for (AnaliseFaturaProposta p:itemsProposta){
            if(p.getExcluido() && p.getTipo().equals(tipo))
                p.setExcluido(false);
        }
        if(tipo.equals(PedidoItemTipoEnum.LINHAS)){
            povoaLinhas();
        } else {
            povoaOutros();
        }

    }

}
