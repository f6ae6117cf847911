/*
 * Builds the client search form and turns its inputs into a ClienteFilter. The constructor stores
 * the services and the user's structure context, then getFilterView creates every field, loads its
 * choices from those services and places them in one HorizontalContainer that callers take from
 * getContent. Which fields show, their labels and which ones join the container depend on the
 * structure type of euContext and on SecurityContext permission checks. Callers wire the search
 * button themselves and call getFilter to copy the current inputs into a single filter object
 * reused on each call; the Limpar button resets the inputs.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.cliente.model.ClienteFilter;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.math.BigDecimal;

public class ClienteFilterView implements SecurityContext, Serializable {
	private static final long serialVersionUID = 1L;
	private ComboBox<CepUf> cbUf;
	private MultiComboBox<CepLocalidade> cbLocalidade;
	private ListField listaCpfCnpj;
	private ListField listaCep;
	private ListField listaBairro;
	private TextField txtNome;
	/**
	 * Created on the first getFilter call and returned by every later one, so a caller holding it
	 * sees it overwritten by each new call.
	 */
	private ClienteFilter filter;
	private MultiSelectComboBox<ClienteTag> cbTags;
	private MultiComboBox<String> cbDdd;
	private MultiComboBox<HierarquiaDTO> cbResponsaveis;
	private MultiComboBox<Equipe> cbEquipe;
	private MultiComboBox<ClienteFornecedor> cbFornecedor;
	private MultiComboBox<ClienteProdutoCadastro> cbProduto;
	private NumberField qtdeInicial;
	private NumberField qtdeFinal;
	private NumberField valorInicial;
	private NumberField valorFinal;
	private DatePicker ativacaoInicial;
	private DatePicker ativacaoFinal;
	private DatePicker fidelidadeInicial;
	private DatePicker fidelidadeFinal;
	private MultiComboBox<ClienteClassificacao> cbClassificacao;
	private NumberField tempoMedioInicial;
	private NumberField tempoMedioFinal;
	private RadioButtonGroup<String> temWhats;
	private ComboBox<TagOptionEnum> cbTagOption;
	private final CepService cepService;
	private final EstruturaUsuario euContext;
	private final ClienteTagService clienteTagService;
	private final EstruturaUsuarioService eus;
	private final ClienteService clienteService;
	private final ClienteProdutoService clienteProdutoService;
	private final UsuarioHierarquiaService hierarquiaService;
	private Button btnPesquisar;
	/**
	 * Filled once in the constructor; clear and getFilter only touch the fields it holds and never
	 * rebuild it.
	 */
	private final HorizontalContainer container;

	public ClienteFilterView(CepService cepService, ClienteTagService clienteTagService, EstruturaUsuario euContext,
			EstruturaUsuarioService eus, ClienteService clienteService, ClienteProdutoService clienteProdutoService,
			UsuarioHierarquiaService hierarquiaService) {
		this.cepService = cepService;
		this.hierarquiaService = hierarquiaService;
		this.clienteProdutoService = clienteProdutoService;
		this.eus = eus;
		this.clienteService = clienteService;
		this.clienteTagService = clienteTagService;
		this.euContext = euContext;
		this.container = new HorizontalContainer();
		// Must run last, after the services and euContext are set, because it reads them to load
		// every field's choices.
		getFilterView();
	}

	public HorizontalContainer getContent() {
		return container;
	}

	/**
	 * Resets each input to the state getFilterView gave it: temWhats goes back to Ignorar rather
	 * than empty, since it started with that value. The tag option combo is not touched, so its
	 * current choice stays.
	 */
	private void clear() {
		container.setSpacingOn();
		cbDdd.clear();
		temWhats.setValue("Ignorar");
		cbFornecedor.clear();
		cbProduto.clear();
		qtdeInicial.clear();
		qtdeFinal.clear();
		valorInicial.clear();
		valorFinal.clear();
		ativacaoInicial.clear();
		ativacaoFinal.clear();
		fidelidadeInicial.clear();
		fidelidadeFinal.clear();
		listaCpfCnpj.clear();
		listaCep.clear();
		txtNome.clear();
		cbUf.clear();
		cbLocalidade.clear();
		cbTags.clear();
		cbResponsaveis.clear();
		cbEquipe.clear();
		listaBairro.clear();
		cbClassificacao.clear();
		tempoMedioInicial.clear();
		tempoMedioFinal.clear();
	}

	private void getFilterView() {
		// Every field is created here even when the container below leaves it out, because
		// getFilter and clear read all of them.
		cbDdd = new MultiComboBox<>("DDD", cepService.getDdd());
		temWhats = new RadioButtonGroup<>();
		temWhats.setVisible(true);
		temWhats.setLabel("Cadastro Whatsapp");
		// getFilter passes the chosen label text itself to the filter, so these three strings are
		// the values the search receives.
		temWhats.setItems("Ignorar", "Com cadastro", "Sem cadastro");
		temWhats.setValue("Ignorar");
		// Suppliers, products and classifications are loaded for the user's structure type, so
		// each structure sees its own lists.
		cbFornecedor = new MultiComboBox<>("Fornecedores",
				clienteProdutoService.getFornecedores(euContext.getEstrutura().getEstruturaTipo()));
		cbFornecedor.setItemLabelGenerator(ClienteFornecedor::getNome);
		cbProduto = new MultiComboBox<>("Produtos",
				clienteProdutoService.getProdutos(euContext.getEstrutura().getEstruturaTipo()));
		cbProduto.setItemLabelGenerator(ClienteProdutoCadastro::getNome);
		// When isTicket holds, these four fields take other labels; getFilter reads them the same
		// way either way.
		qtdeInicial = new NumberField(isTicket() ? "Colab Inicial" : "Qtde Inicial");
		qtdeFinal = new NumberField(isTicket() ? "Colab Final" : "Qtde Final");
		valorInicial = new NumberField(isTicket() ? "Vl Dia Inicial" : "Valor Inicial");
		valorFinal = new NumberField(isTicket() ? "Vl Dia Final" : "Valor Final");
		ativacaoInicial = new DatePicker("Ativação Inicial");
		// Hidden only when the structure type maps to TICKET; visible for every other type.
		ativacaoInicial.setVisible(
				!EstruturaTipoEnum.getById(euContext.getEstrutura().getEstruturaTipo().getId())
						.equals(EstruturaTipoEnum.TICKET));
		ativacaoInicial.setLocale(UIUtils.getLocale());
		ativacaoFinal = new DatePicker("Ativação Final");
		ativacaoFinal.setVisible(
				!EstruturaTipoEnum.getById(euContext.getEstrutura().getEstruturaTipo().getId())
						.equals(EstruturaTipoEnum.TICKET));
		ativacaoFinal.setLocale(UIUtils.getLocale());
		fidelidadeInicial = new DatePicker("Fidelidade Inicial");
		fidelidadeInicial.setLocale(UIUtils.getLocale());
		// Compares the raw structure type id with NEOCRM's id rather than going through EstruturaTipoEnum.getById.
		fidelidadeInicial.setVisible(!euContext.getEstrutura().getEstruturaTipo().getId().equals(EstruturaTipoEnum.NEOCRM.getValue()));
		fidelidadeFinal = new DatePicker("Fidelidade Final");
		fidelidadeFinal.setLocale(UIUtils.getLocale());
		fidelidadeFinal.setVisible(!euContext.getEstrutura().getEstruturaTipo().getId().equals(EstruturaTipoEnum.NEOCRM.getValue()));
		cbClassificacao = new MultiComboBox<>("Classificação",
				clienteService.getClassificacao(euContext.getEstrutura().getEstruturaTipo()));
		cbClassificacao.setItemLabelGenerator(ClienteClassificacao::getNome);
		tempoMedioInicial = new NumberField("Tempo Médio Inicial");
		// Shown only for the CLARO structure type and hidden for all others.
		tempoMedioInicial.setVisible(
				EstruturaTipoEnum.getById(euContext.getEstrutura().getEstruturaTipo().getId()).equals(EstruturaTipoEnum.CLARO));
		tempoMedioFinal = new NumberField("Tempo Médio Final");
		tempoMedioFinal.setVisible(
				EstruturaTipoEnum.getById(euContext.getEstrutura().getEstruturaTipo().getId()).equals(EstruturaTipoEnum.CLARO));
		listaCpfCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "Cpf/Cnpj");
		listaCep = new ListField(ListFieldTypeEnum.CEP, "Cep");
		txtNome = new TextField("Razão Social(Inicio)");
		cbLocalidade = new MultiComboBox<>("Cidade");
		cbLocalidade.setItemLabelGenerator(CepLocalidade::getNome);
		cbTags = new MultiSelectComboBox<>("Tags", clienteTagService.getTags(euContext.getEstrutura()));
		cbTags.setItemLabelGenerator(ClienteTag::getTag);
		cbTags.setWidth("250px");
		cbTagOption = new ComboBox<>("Opção");
		cbTagOption.setId("cbTagOption");
		cbTagOption.setWidth("80px");
		cbTagOption.setItemLabelGenerator(Enum::name);
		cbTagOption.setItems(TagOptionEnum.values());
		// Defaults to OU, which getFilter passes along with the selected tags.
		cbTagOption.setValue(TagOptionEnum.OU);
		cbResponsaveis = new MultiComboBox<>("Responsáveis", hierarquiaService.getHierarquiaDto(euContext));
		cbResponsaveis.setItemLabelGenerator(HierarquiaDTO::getLoginAndEquipeName);
		cbEquipe = new MultiComboBox<>("Equipe");
		// A user with restricted team view who is not master sees only their own team, or an empty
		// list when they have none; everyone else sees all teams of the structure.
		if (hasPermission("EQUIPE_VISUALIZACAO_RESTRITA") && !isMaster()) {
			if (getEu().getEquipe() != null)
				cbEquipe.setItems(getEu().getEquipe());
		} else
			cbEquipe.setItems(eus.getEquipe(euContext.getEstrutura()));
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		// All states are loaded up front, while the city combo starts with no choices until a
		// state is picked.
		cbUf = new ComboBox<>("Estado", cepService.getUf());
		cbUf.setItemLabelGenerator(CepUf::getSigla);
		cbUf.setMaxWidth("80px");
		// Each state change replaces the city choices with the localities the service returns for
		// the new value.
		cbUf.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<CepUf>, CepUf>> & Serializable) e -> cbLocalidade
				.setItems(cepService.getLocalidadeByUf(e.getValue())));
		listaBairro = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Bairro");
		btnPesquisar = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH);
		// The button disables itself on click; the code that handles the search must enable it
		// again before another search.
		btnPesquisar.setDisableOnClick(true);
		Button btnClear = UIUtils.createSmallButton("Limpar", VaadinIcon.RECYCLE);
		btnClear.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> clear());
		HorizontalContainer cvTag = new HorizontalContainer();
		cvTag.setNoWrap();
		cvTag.add(cbTags, cbTagOption);

		// Generic, Polo and Ticket structures get the form without the activation dates and the
		// DDD picker; the others get every field. Left-out fields still exist and are still read
		// by getFilter.
		if (isGeneric() || isPolo() || isTicket()) {
			container.add(cbUf, cbLocalidade, listaBairro, listaCpfCnpj, listaCep, txtNome, cvTag, cbResponsaveis,
					cbEquipe, cbFornecedor, cbProduto, qtdeInicial, qtdeFinal, valorInicial, valorFinal,
					fidelidadeInicial, fidelidadeFinal, cbClassificacao, tempoMedioInicial, tempoMedioFinal, temWhats,
					btnPesquisar, btnClear);
		} else
			container.add(cbUf, cbLocalidade, listaBairro, listaCpfCnpj, listaCep, txtNome, cvTag, cbResponsaveis,
					cbEquipe, cbFornecedor, cbProduto, qtdeInicial, qtdeFinal, valorInicial, valorFinal, ativacaoInicial,
					ativacaoFinal, fidelidadeInicial, fidelidadeFinal, cbClassificacao, cbDdd, tempoMedioInicial,
					tempoMedioFinal, temWhats, btnPesquisar, btnClear);
	}

	public ClienteFilter getFilter() {
		if (filter == null)
			filter = new ClienteFilter();
		filter.setCepFilters(listaCep.getValue());
		filter.setDocsFilters(listaCpfCnpj.getValue());
		filter.setBairroFilters(listaBairro.getValue());
		filter.setNome(txtNome.getValue());
		filter.setEquipes(cbEquipe.getValue());
		filter.setResponsaveis(cbResponsaveis.getValue());
		filter.setTags(cbTags.getValue());
		filter.setTagOptionEnum(cbTagOption.getValue());
		filter.setCidadeFilters(cbLocalidade.getValue());
		filter.setFornecedor(cbFornecedor.getValue());
		filter.setProdutos(cbProduto.getValue());
		// Number fields hold doubles, and intValue drops the fraction: 12.7 becomes 12, and an
		// empty field stays null.
		filter.setQtdInicial(qtdeInicial.getValue() == null ? null : qtdeInicial.getValue().intValue());
		filter.setQtdFinal(qtdeFinal.getValue() == null ? null : qtdeFinal.getValue().intValue());
		// BigDecimal.valueOf goes through the double's shortest text form, so an entered 10.5
		// becomes exactly 10.5.
		filter.setValorInicial(valorInicial.getValue() == null ? null : BigDecimal.valueOf(valorInicial.getValue()));
		filter.setValorFinal(valorFinal.getValue() == null ? null : BigDecimal.valueOf(valorFinal.getValue()));
		filter.setAtivacaoInicial(ativacaoInicial.getValue());
		filter.setAtivacaoFinal(ativacaoFinal.getValue());
		filter.setFidelidadeInicial(fidelidadeInicial.getValue());
		filter.setFidelidadeFinal(fidelidadeFinal.getValue());
		filter.setClassificacao(cbClassificacao.getValue());
		filter.setTempoMedioInicio(tempoMedioInicial.getValue() == null ? null : tempoMedioInicial.getValue().intValue());
		filter.setTempoMedioFinal(tempoMedioFinal.getValue() == null ? null : tempoMedioFinal.getValue().intValue());
		filter.setTemWhats(temWhats.getValue());
		// Read even when the DDD picker is not in the container, so it then passes whatever value
		// that hidden field holds.
		filter.setDdds(cbDdd.getValue());
		// No selected state gives an empty string rather than null; otherwise the state's sigla is
		// passed.
		if (cbUf.getValue() == null)
			filter.setEstado("");
		else
			filter.setEstado(cbUf.getValue().getSigla());
		return filter;
	}

	public ComboBox<CepUf> getCbUf() {
		return cbUf;
	}

	public MultiComboBox<CepLocalidade> getCbLocalidade() {
		return cbLocalidade;
	}

	public ListField getListaCpfCnpj() {
		return listaCpfCnpj;
	}

	public ListField getListaCep() {
		return listaCep;
	}

	public ListField getListaBairro() {
		return listaBairro;
	}

	/**
	 * Only swaps the reference that getFilter and clear use; the ListField already placed in the
	 * container stays there.
	 */
	public void setListaBairro(ListField listaBairro) {
		this.listaBairro = listaBairro;
	}

	public TextField getTxtNome() {
		return txtNome;
	}

	public CepService getCepService() {
		return cepService;
	}

	/**
	 * Exposed so the caller can attach the search handler and enable the button again afterwards.
	 */
	public Button getBtnPesquisar() {
		return btnPesquisar;
	}
}
