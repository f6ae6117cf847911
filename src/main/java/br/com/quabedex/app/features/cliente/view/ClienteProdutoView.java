/*
 * Shows a client's products in a dialog, with a grid of the client's ClienteProduto rows above a
 * form that edits the selected row or a new one. Selecting a grid row rebuilds the form around
 * that same entity. Gravar copies the field values back into that object, hands it to the service
 * and reloads the grid. The shared formContainer is emptied and refilled on every setForm call, so
 * only one form exists at a time. isTicket, isGeneric and isPolo decide which grid columns and
 * form fields appear.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteProduto;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.data.selection.SelectionListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

@SuppressWarnings({ "serial" })
public class ClienteProdutoView extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final ClienteProdutoService clienteProdutoService;
	private final Cliente cliente;
	private Grid<ClienteProduto> grid;
	private final EstruturaUsuario eu;
	private final HorizontalContainer formContainer;

	// Services and the user are stored before the permission check. Without CLIENTE_PRODUTO_VIEW,
	// init is skipped, so the dialog is never built or opened and only a notification is shown.
	public ClienteProdutoView(Cliente cliente, EstruturaUsuario eu, ClienteProdutoService clienteProdutoService) {
		this.clienteProdutoService = clienteProdutoService;
		this.cliente = cliente;
		this.eu = eu;
		this.formContainer = new HorizontalContainer();
		if (hasPermission("CLIENTE_PRODUTO_VIEW")) {
			init();
		} else {
			UIUtils.showNotification("Você não tem Permissão para visualisar esta tela");
		}

	}

	// Builds the header, grid and form container, shows an empty form for a new record, then opens
	// the dialog itself, so callers only construct it.
	private void init() {
		setWidth("1000px");
		add(new VerticalContainer(UIUtils.createHeader("Produtos do Cliente"), createGrid(), formContainer));
		setForm(new ClienteProduto());
		open();
	}

	// Replaces all grid items with a fresh list for this client. It runs after each save and
	// delete so the grid reflects what is stored.
	private void povoa() {
		grid.setItems(clienteProdutoService.getByCliente(cliente));
	}

	private HorizontalContainer createGrid() {
		grid = new Grid<>(ClienteProduto.class);
		// Selecting a row puts that very entity into the form. Deselecting gives a new empty
		// ClienteProduto, so Gravar then inserts instead of editing.
		grid.addSelectionListener((SelectionListener<Grid<ClienteProduto>, ClienteProduto> & Serializable) e -> {
			Optional<ClienteProduto> firstSelectedItem = e.getFirstSelectedItem();
			if (firstSelectedItem.isPresent())
				setForm(firstSelectedItem.get());
			else
				setForm(new ClienteProduto());
		});

		// Removes the columns the Grid generated from the bean class, so only the columns added
		// below appear, in this order.
		grid.setColumns();
		grid.setWidth("955px");
		// Fornecedor and Produto are read through the nested objects, so each listed row is
		// expected to have both set.
		grid.addColumn(new TextRenderer<>(p -> p.getClienteFornecedor().getNome())).setFlexGrow(0).setWidth("150px")
				.setHeader("Fornecedor");
		grid.addColumn(new TextRenderer<>(p -> p.getClienteProdutoCadastro().getNome())).setHeader("Produto")
				.setFlexGrow(0).setWidth("250px");

		// String columns name bean properties of ClienteProduto. The ticket layout adds days and
		// discount and relabels quantity and value, the generic and polo layout keeps default
		// headers, and only the last branch shows the activation date.
		if (isTicket()) {
			grid.addColumn("quantidade").setFlexGrow(0).setWidth("150px").setHeader("Colaboradores");
			grid.addColumn("valor").setFlexGrow(0).setWidth("120px").setHeader("Valor Dia");
			grid.addColumn("quantidadeDias").setFlexGrow(0).setWidth("130px").setHeader("Dias");
			grid.addColumn("desconto").setFlexGrow(0).setWidth("120px").setHeader("Desagio%");
		} else if (isGeneric() || isPolo()) {
			grid.addColumn("quantidade").setFlexGrow(0).setWidth("130px");
			grid.addColumn("valor").setFlexGrow(0).setWidth("120px");
		} else {
			grid.addColumn("quantidade").setFlexGrow(0).setWidth("130px");
			grid.addColumn("valor").setFlexGrow(0).setWidth("120px");
			// Dates are formatted with the DATE_BR pattern, and a null date shows as an empty
			// cell.
			grid.addColumn(new TextRenderer<>(p -> p.getDataAtivacao() == null ? ""
					: p.getDataAtivacao().format(FormatDate.DATE_BR.toDTF()))).setHeader("Ativação").setFlexGrow(0)
					.setWidth("150px");
		}
		grid.addColumn(new TextRenderer<>(
				p -> p.getDataFidelidade() == null ? "" : p.getDataFidelidade().format(FormatDate.DATE_BR.toDTF())))
				.setHeader("Fidelidade").setFlexGrow(0).setWidth("150px");

		// Rows are loaded only after every column exists.
		povoa();
		return new HorizontalContainer(grid);
	}

	// Rebuilds every field from scratch for the given entity: old components are removed and new
	// ones are filled by hand. Listeners close over cp, so Gravar and Excluir always act on the
	// entity passed here.
	private void setForm(ClienteProduto cp) {
		formContainer.removeAll();

		// Option lists are fetched from the service on every call, filtered by the current
		// estrutura type, so each selection re-queries them.
		ComboBox<ClienteFornecedor> cbFornecedor = new ComboBox<>("Fornecedor",
				clienteProdutoService.getFornecedores(getEstrutura().getEstruturaTipo()));
		cbFornecedor.setItemLabelGenerator(ClienteFornecedor::getNome);
		if (cp.getClienteFornecedor() != null)
			cbFornecedor.setValue(cp.getClienteFornecedor());

		ComboBox<ClienteProdutoCadastro> cbProduto = new ComboBox<>("Produto",
				clienteProdutoService.getProdutos(getEstrutura().getEstruturaTipo()));
		cbProduto.setItemLabelGenerator(ClienteProdutoCadastro::getNome);
		cbProduto.setWidth("250px");
		if (cp.getClienteProdutoCadastro() != null)
			cbProduto.setValue(cp.getClienteProdutoCadastro());

		// Numbers go into NumberField as doubles and are converted back on save, which truncates
		// quantity and days; for example, 2.7 becomes 2.
		NumberField quantidade = new NumberField(isTicket() ? "Colaboradores" : "Quantidade");
		if (cp.getQuantidade() != null)
			quantidade.setValue(cp.getQuantidade().doubleValue());

		NumberField valor = new NumberField(isTicket() ? "Valor Dia" : "Valor");
		if (cp.getValor() != null)
			valor.setValue(cp.getValor().doubleValue());

		NumberField dias = new NumberField("Quantos Dias");
		if (cp.getQuantidadeDias() != null)
			dias.setValue(cp.getQuantidadeDias().doubleValue());

		NumberField desagio = new NumberField("Desagio%");
		if (cp.getDesconto() != null)
			desagio.setValue(cp.getDesconto().doubleValue());

		// The pickers are filled from cp even when the layout chosen at the end does not add them,
		// so their values still reach cp on save.
		DatePicker dataAtivacao = new DatePicker();
		dataAtivacao.setLabel("Ativação");
		// hidden for estrutura tipo 13
		dataAtivacao.setVisible(!eu.getEstrutura().getEstruturaTipo().getId().equals(EstruturaTipoEnum.NEOCRM.getValue()));
		dataAtivacao.setLocale(UIUtils.getLocale());
		if (cp.getDataAtivacao() != null)
			dataAtivacao.setValue(cp.getDataAtivacao());
		else
			dataAtivacao.setValue(null);

		DatePicker dataFidelidade = new DatePicker();
		dataFidelidade.setLabel("Fidelidade");
		// hidden for estrutura tipo 13
		dataFidelidade.setVisible(!eu.getEstrutura().getEstruturaTipo().getId().equals(EstruturaTipoEnum.NEOCRM.getValue()));
		dataFidelidade.setLocale(UIUtils.getLocale());
		if (cp.getDataFidelidade() != null)
			dataFidelidade.setValue(cp.getDataFidelidade());
		else
			dataFidelidade.setValue(null);

		Button btnGravar = UIUtils.createSmallButton("Gravar", VaadinIcon.INBOX);
		// The button is disabled without save permission, and the listener checks the permission
		// again before writing.
		btnGravar.setEnabled(hasPermission("CLIENTE_PRODUTO_SAVE"));
		btnGravar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			if (!hasPermission("CLIENTE_PRODUTO_SAVE")) {
				UIUtils.showNotification("Sem permissão para salvar produtos.");
				return;
			}

			if (cbFornecedor.getValue() == null || cbProduto.getValue() == null) {
				UIUtils.showNotification("Fornecedor e Produto são campos obrigatórios.");
				return;
			}

			// At least one of value, a nonzero quantity or either date is required. Quantity 0
			// with everything else empty is rejected, while a value of 0.0 alone passes, because
			// only null counts as empty for value.
			if (valor.getValue() == null && (quantidade.getValue() == null || quantidade.getValue() == 0)
					&& dataAtivacao.getValue() == null && dataFidelidade.getValue() == null) {
				UIUtils.showNotification("Informe pelo menos 1 dos dados (valor, quantidade, ativacao, fidelidade");
				return;
			}

			// Fields are copied into the same cp object that the grid row shows, so the grid item
			// changes before salvar runs. Empty numbers are stored as 0 or BigDecimal.ZERO, not
			// null.
			cp.setCliente(cliente);
			cp.setDataAtivacao(dataAtivacao.getValue());
			cp.setDataFidelidade(dataFidelidade.getValue());
			cp.setClienteFornecedor(cbFornecedor.getValue());
			cp.setQuantidade(quantidade.getValue() == null ? 0 : quantidade.getValue().intValue());
			cp.setValor(valor.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(valor.getValue()));
			cp.setClienteProdutoCadastro(cbProduto.getValue());
			cp.setQuantidadeDias(dias.getValue() == null ? 0 : dias.getValue().intValue());
			cp.setDesconto((desagio.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(desagio.getValue())));
			// After saving, a new empty form replaces this one and the grid is reloaded. The clear
			// calls below act on the components of the replaced form.
			clienteProdutoService.salvar(cp, eu);
			setForm(new ClienteProduto());
			povoa();
			valor.clear();
			quantidade.clear();
			dataAtivacao.clear();
			dataFidelidade.clear();
			cbFornecedor.clear();
			cbProduto.clear();
			dias.clear();
			desagio.clear();
		});

		Button btnExcluir = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH);
		// Deleting needs an id, meaning a stored record, plus delete permission. The listener
		// repeats the id check and also refuses ids of zero or less.
		btnExcluir.setEnabled(cp.getId() != null && hasPermission("CLIENTE_PRODUTO_DELETE"));

		Button btnNovo = UIUtils.createSmallButton("Novo", VaadinIcon.PLUS);
		btnNovo.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			setForm(new ClienteProduto());
		});

		btnExcluir.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			if ((cp.getId() == null || cp.getId() <= 0)) {
				UIUtils.showNotification("Impossivel deletar");
				return;
			}
			// Deletion happens only from the confirm button, and cancel just closes the dialog.
			// After deleting, the grid is reloaded while the form is left as it is.
			ConfirmationDialog cd = new ConfirmationDialog("Excluir Produto",
					"Confirma exclusão do produto do cliente?");
			cd.getCancel()
					.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> cd.close());
			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
				clienteProdutoService.delete(cp, eu);
				cd.close();
				povoa();
			});
		});

		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());

		// The layout mirrors the grid branches: ticket shows days and discount but no activation
		// date, generic and polo show neither, and the rest show activation. Fields left out still
		// hold cp's values and are written back on save.
		if (isTicket()) {
			formContainer.add(cbFornecedor, cbProduto, quantidade, valor, dias, desagio, dataFidelidade,
					new FooterContainer(btnFechar, btnExcluir, btnNovo, btnGravar));
		} else if (isGeneric() || isPolo()) {
			formContainer.add(cbFornecedor, cbProduto, quantidade, valor, dataFidelidade,
					new FooterContainer(btnFechar, btnExcluir, btnNovo, btnGravar));
		} else {
			formContainer.add(cbFornecedor, cbProduto, quantidade, valor, dataAtivacao, dataFidelidade,
					new FooterContainer(btnFechar, btnExcluir, btnNovo, btnGravar));
		}

	}

}
