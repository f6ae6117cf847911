/*
 * Builds a filter bar for an activity panel and turns what the user picks into a
 * ProducaoPedidoFilter. The constructor stores its services and then calls create, which loads the
 * options, wires the listeners and adds one horizontal row of widgets. Those listeners tie the
 * widgets together: type to stages and tags, origin to stages, stage group to stage selection, and
 * checkboxes to date pickers. getFilter checks one rule, reduces entity selections to id sets and
 * copies every widget value, plus the externally set sla, into the filter. clear puts the widgets
 * back to the defaults that create gives them, except for the type radio group.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.pedido.dto.PedidoSlaENUM;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupo;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupoItem;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaGrupoService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoSubCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoFilterEtapaEnum;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.shared.model.CnpjCpfEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The unqualified calls below, such as getEstrutura, getUsuario, isWhatsapp, isTelefonia, isVivo,
 * hasPermission and isMaster, come from the supertypes.
 */
public class PainelAtividadeFilter extends VerticalContainer implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final PedidoOrigemService pos;
	private final PedidoEtapaService pedidoEtapaService;
	private final PedidoTagsService pedidoTagsService;
	private final EstruturaSenhasService ess;
	private final EstruturaUsuario eu;
	/**
	 * Fallback id set used by getHierarquia when no single user is picked in cbHierarquia.
	 */
	private final Set<Long> hierarquia;
	private final EquipeService equipeService;
	private final UsuarioTagService usuarioTagService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final UsuarioService usuarioService;
	private final PedidoEtapaGrupoService pegs;
	private final PedidoCategoriaService pedidoCategoriaService;
	private final PedidoSubCategoriaService pedidoSubCategoriaService;
	private final EstruturaComplementoService estruturaComplementoService;

	private ComboBox<PedidoOrigem> cbOrigem;
	private ComboBox<PedidoCategoria> cbCategoria;
	private ComboBox<PedidoSubCategoria> cbSubCategoria;

	private TextField filterCliente;
	private ListField filterNumero;
	private ListField filterNumeroVinculado;
	private ListField filterNumeroSimulacao;
	private ListField filterNumeroCotacao;
	private ListField filterCnpj;

	private MultiComboBox<PedidoEtapa> cbPedidoEtapa;
	private MultiComboBox<PedidoTags> cbTags;
	private MultiComboBox<UsuarioTag> cbUsuarioTags;
	private MultiComboBox<EstruturaSenhas> cbSenhas;
	private DatePicker dataInicialCadastro;
	private DatePicker dataFinalCadastro;
	private DatePicker dataInicialAtualizacao;
	private DatePicker dataFinalAtualizacao;

	private Checkbox cbNaoVinculado;

	private Button btnPesquisar;
	private Button btnInserir;
	private ComboBox<HierarquiaDTO> cbHierarquia;
	private Checkbox cbConsideraData;
	private RadioButtonGroup<PedidoTipoEnum> rbTipo;
	private MultiComboBox<Equipe> cbEquipe;
	private DatePicker dataNotificacao;
	private Checkbox cbNotificacao;
	private Button fireGreenFilter;
	private Button fireRedFilter;
	private ComboBox<ProducaoFilterEtapaEnum> cbEtapaFilter;
	private ComboBox<TagOptionEnum> cbTagOption;
	/**
	 * No widget sets this; it changes only through setSla and stays null until then.
	 */
	private PedidoSlaENUM sla;
	/**
	 * Read during create to caption the category and subcategory combos, so it must be loaded
	 * before they are built.
	 */
	private EstruturaComplemento compl;
	private ComboBox<PedidoEtapaGrupo> cbGrupoEtapa;
	private ComboBox<CnpjCpfEnum> cbCpfCnpj;

	public RadioButtonGroup<PedidoTipoEnum> getRbTipo() {
		return rbTipo;
	}

	public ComboBox<HierarquiaDTO> getCbHierarquia() {
		return cbHierarquia;
	}

	public PainelAtividadeFilter(Set<Long> hierarquia, PedidoOrigemService pos, PedidoEtapaService pedidoEtapaService,
			PedidoTagsService pedidoTagsService, EstruturaUsuario eu, EstruturaSenhasService ess,
			EquipeService equipeService, UsuarioTagService usuariotagService,
			UsuarioHierarquiaService hierarquiaService, UsuarioService usuarioService, PedidoEtapaGrupoService pegs,
			PedidoCategoriaService pedidoCategoriaService, PedidoSubCategoriaService pedidoSubCategoriaService,
			EstruturaComplementoService estruturaComplementoService) {
		super();
		this.pos = pos;
		this.estruturaComplementoService = estruturaComplementoService;
		this.pedidoCategoriaService = pedidoCategoriaService;
		this.pedidoSubCategoriaService = pedidoSubCategoriaService;
		this.pegs = pegs;
		this.usuarioService = usuarioService;
		this.hierarquiaService = hierarquiaService;
		this.equipeService = equipeService;
		this.pedidoEtapaService = pedidoEtapaService;
		this.pedidoTagsService = pedidoTagsService;
		this.eu = eu;
		this.hierarquia = hierarquia;
		this.ess = ess;
		this.usuarioTagService = usuariotagService;
		// Runs last, because create reads every service field assigned above.
		create();
	}

	private void povoaEtapa(PedidoTipoEnum pte, PedidoOrigem origem) {
		// Replaces the whole stage list. The origin may be null, for example after the origin
		// combo is cleared or "Não vinculados" is unchecked.
		cbPedidoEtapa.setItems(pedidoEtapaService.getAtivos(eu.getEstrutura(), pte, origem));
	}

	private void povoaTags(PedidoTipoEnum pte) {
		cbTags.setItems(pedidoTagsService.getTags(eu.getEstrutura(), pte));
	}

	public Button getFireGreen() {
		return fireGreenFilter;

	}

	public Button getFireRed() {
		return fireRedFilter;

	}

	private void create() {

		// Loaded first because the captions at cbCategoria and cbSubCategoria come from it.
		compl = estruturaComplementoService.getComplementos(getEstrutura());

		Icon greenIcon = new Icon(VaadinIcon.FIRE);
		greenIcon.setColor(Color.GREEN.getValue());
		Icon redIcon = new Icon(VaadinIcon.FIRE);
		redIcon.setColor(Color.RED.getValue());
		this.setSpacing(true);
		fireGreenFilter = UIUtils.createButton(greenIcon, "Filtrar atividades NO PRAZO", ButtonVariant.LUMO_SMALL);
		fireGreenFilter.setId("btnFiltrarNoPrazo");
		fireRedFilter = UIUtils.createButton(redIcon, "Filtrar atividades FORA DO PRAZO", ButtonVariant.LUMO_SMALL);
		fireRedFilter.setId("btnFiltrarForaPrazo");
		// The button disables itself on each click and stays disabled until code enables it again.
		// The same holds for the green, search and insert buttons.
		fireRedFilter.setDisableOnClick(true);
		fireGreenFilter.setVisible(true);
		fireGreenFilter.setDisableOnClick(true);
		fireRedFilter.setVisible(true);

		cbCpfCnpj = new ComboBox<CnpjCpfEnum>("CNPJ-CPF");
		cbCpfCnpj.setItems(CnpjCpfEnum.values());
		cbCpfCnpj.setItemLabelGenerator(CnpjCpfEnum::name);
		cbCpfCnpj.setClearButtonVisible(true);
		cbCpfCnpj.setValue(null);

		rbTipo = new RadioButtonGroup<>();
		rbTipo.setId("rbTipo");
		if (isWhatsapp())
			rbTipo.setItems(PedidoTipoEnum.WHATSAPP);
		else
			rbTipo.setItems(PedidoTipoEnum.values());
		// Falls back to COMERCIAL when the user has no stored default. The value is set before the
		// listener below is attached, so it does not reload stages or tags; that happens later, at
		// povoaTags and at cbOrigem.setValue.
		rbTipo.setValue(
				getUsuario().getTipoPedidoDefault() == null ? PedidoTipoEnum.COMERCIAL : getUsuario().getTipoPedidoDefault());
		UIUtils.setFontSize(FontSize.XXS, rbTipo);
		// Changing the type reloads stages and tags and stores it as the user's default
		rbTipo.addValueChangeListener(e -> {
			// cbOrigem is built further down, but this listener only runs on changes made after
			// create finishes, so the field exists by then.
			povoaEtapa(e.getValue(), cbOrigem.getValue());
			povoaTags(e.getValue());
			// Saves the choice through the service and also updates the in-memory user. Later
			// reads of getTipoPedidoDefault in this session then see the new value without a
			// reload.
			usuarioService.setTipoPedidoDefault(getUsuario(), e.getValue());
			getUsuario().setTipoPedidoDefault(e.getValue());

		});

		cbPedidoEtapa = new MultiComboBox<>("Etapa");
		cbPedidoEtapa.setId("cbPedidoEtapa");
		cbPedidoEtapa.setMinWidth("200px");
		cbPedidoEtapa.setItemLabelGenerator(PedidoEtapa::getNomeAndOrigem);
		// The list stays empty until povoaEtapa runs with an origin, which is why the placeholder
		// asks for one.
		cbPedidoEtapa.setPlaceholder("Escolha uma Origem");
		cbGrupoEtapa = new ComboBox<>("Grupo Etapa", pegs.getByEstrutura(getEstrutura()));
		cbGrupoEtapa.setItemLabelGenerator(PedidoEtapaGrupo::getNome);
		// Selecting a stage group selects all of its stages
		cbGrupoEtapa.addValueChangeListener(e -> {
			// Clearing the group also clears the stage selection, even stages the user picked by
			// hand.
			if (e.getValue() == null)
				cbPedidoEtapa.clear();
			else {
				// A group with no items only shows a notification and leaves the current stage
				// selection as it is.
				if (e.getValue().getItens().size() <= 0)
					UIUtils.showNotification("Erro no cadastro desse grupo");
				else {
					// A fresh set replaces the selection instead of adding to it. For example,
					// picking a group with stages A and B after stage C leaves only {A, B}.
					Set<PedidoEtapa> etapas = new HashSet<>();
					for (PedidoEtapaGrupoItem pi : e.getValue().getItens())
						etapas.add(pi.getPedidoEtapa());
					cbPedidoEtapa.setValue(etapas);
				}

			}
		});

		cbEtapaFilter = new ComboBox<>("Entrou/Saiu", ProducaoFilterEtapaEnum.values());
		cbEtapaFilter.setId("cbEtapaFilter");
		cbEtapaFilter.setItemLabelGenerator(ProducaoFilterEtapaEnum::name);
		cbEtapaFilter.addValueChangeListener(e -> {
			// Relabels the update-date pickers built later in create, so getFilter's check on
			// those dates matches what the user sees. A value that is neither ENTROU nor SAIU
			// leaves the labels as they were.
			if (cbEtapaFilter.getValue() == null) {
				dataInicialAtualizacao.setLabel("Inicial Atualizacao");
				dataFinalAtualizacao.setLabel("Final Atualizacao");
			} else if (cbEtapaFilter.getValue().equals(ProducaoFilterEtapaEnum.ENTROU)) {
				dataInicialAtualizacao.setLabel("Entrou Inicio");
				dataFinalAtualizacao.setLabel("Entrou Final");
			} else if (cbEtapaFilter.getValue().equals(ProducaoFilterEtapaEnum.SAIU)) {
				dataInicialAtualizacao.setLabel("Saiu Inicio");
				dataFinalAtualizacao.setLabel("Saiu Final");
			}
		});

		cbOrigem = new ComboBox<>("Origem");
		cbOrigem.setId("cbOrigem");
		cbOrigem.setClearButtonVisible(true);
		cbOrigem.setItems(pos.getByEstruturaTipo(eu.getEstrutura().getEstruturaTipo()));
		cbOrigem.setItemLabelGenerator(PedidoOrigem::getNome);
		// The listener is attached before the setValue below, so that setValue fires it. That
		// fills the stage list for the initial type and origin; swapping the two lines would leave
		// the stages empty.
		cbOrigem.addValueChangeListener(e -> povoaEtapa(rbTipo.getValue(), e.getValue()));
		cbOrigem.setValue(pos.getOrigemAtividade(getEstrutura()));
		cbCategoria = new ComboBox<>(compl.getNomeCampoCategoria());
		cbCategoria.setItemLabelGenerator(PedidoCategoria::getNome);
		// Only active categories are listed. Subcategories are loaded on their own list and do not
		// depend on the chosen category.
		cbCategoria.setItems(pedidoCategoriaService.getByEstruturaAndAtivo(getEstrutura(), true));
		cbSubCategoria = new ComboBox<>(compl.getNomeCampoSubCategoria());
		cbSubCategoria.setItemLabelGenerator(PedidoSubCategoria::getNome);
		cbSubCategoria.setItems(pedidoSubCategoriaService.getByEstruturaAndAtivo(getEstrutura(), true));
		filterCliente = new TextField("Nome Cliente(Inicio)");
		filterCliente.setId("filterCliente");
		filterNumero = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Lista Atividade");
		filterNumero.setId("filterNumero");
		filterNumeroVinculado = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Lista Pedido Vinculado");
		filterNumeroVinculado.setId("filterNumeroVinculado");

		filterNumeroCotacao = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Lista Cotação Vinculada");
		filterNumeroCotacao.setId("filterNumeroCotacao");
		filterNumeroSimulacao = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Lista Simulação Vinculada");
		filterNumeroSimulacao.setId("filterNumeroSimulacao");

		filterCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "Lista Cnpj");
		filterCnpj.setId("filterCnpj");
		cbSenhas = new MultiComboBox<>("Login Operadora", ess.getAtivosByEstrutura(getEstrutura()));
		cbSenhas.setId("cbSenhas");
		cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeLoginSistema);
		// Hidden unless isTelefonia. getFilter still reads its selection in every layout.
		cbSenhas.setVisible(isTelefonia());
		cbTags = new MultiComboBox<>("Tags Atividade");
		cbTags.setId("cbTags");
		cbTags.setItemLabelGenerator(PedidoTags::getTagAndCategoria);
		cbTagOption = new ComboBox<>("Opção");
		cbTagOption.setId("cbTagOption");
		cbTagOption.setWidth("80px");
		cbTagOption.setItemLabelGenerator(TagOptionEnum::name);
		cbTagOption.setItems(TagOptionEnum.values());
		// OU is the default, and clear restores it.
		cbTagOption.setValue(TagOptionEnum.OU);

		cbUsuarioTags = new MultiComboBox<>("Tags Usuario", usuarioTagService.getTags(eu.getEstrutura()));
		cbUsuarioTags.setId("cbUsuarioTags");
		cbUsuarioTags.setItemLabelGenerator(UsuarioTag::getTag);
		// Needed because the initial rbTipo value was set before its listener existed.
		povoaTags(rbTipo.getValue());
		dataInicialCadastro = new DatePicker();
		dataInicialCadastro.setId("dataInicioCadastro");
		dataInicialCadastro.setLabel("Inicial Cadastro");
		dataInicialCadastro.setLocale(UIUtils.getLocale());
		// The cadastro pickers start disabled. cbConsideraData.setValue(true) below enables them
		// through its listener.
		dataInicialCadastro.setEnabled(false);
		dataFinalCadastro = new DatePicker();
		dataFinalCadastro.setId("dataFinalCadastro");
		dataFinalCadastro.setLabel("Final Cadastro");
		dataFinalCadastro.setLocale(UIUtils.getLocale());
		dataFinalCadastro.setEnabled(false);
		dataInicialAtualizacao = new DatePicker();
		dataInicialAtualizacao.setId("dataInicialAtualizacao");
		dataInicialAtualizacao.setLabel("Inicial Atualizacao");
		// The default update window is the last seven days. For example, on the 20th it runs from
		// the 13th to the 20th; clear restores the same window.
		dataInicialAtualizacao.setValue(LocalDate.now().minusDays(7));
		dataInicialAtualizacao.setLocale(UIUtils.getLocale());
		dataFinalAtualizacao = new DatePicker();
		dataFinalAtualizacao.setId("dataFinalAtualizacao");
		dataFinalAtualizacao.setLabel("Final Atualizacao");
		dataFinalAtualizacao.setValue(LocalDate.now());
		dataFinalAtualizacao.setLocale(UIUtils.getLocale());
		cbNaoVinculado = new Checkbox("Não vinculados");
		cbNaoVinculado.setId("cbNaoVinculado");
		cbNaoVinculado.addValueChangeListener(e -> {
			// Checking the box locks the origin to getOrigemAtividade. Unchecking unlocks it and
			// sets it to null, which through cbOrigem's listener reloads stages with a null
			// origin.
			if (e.getValue()) {
				cbOrigem.setEnabled(false);
				cbOrigem.setValue(pos.getOrigemAtividade(eu.getEstrutura()));
			} else {
				cbOrigem.setEnabled(true);
				cbOrigem.setValue(null);
			}
		});
		cbConsideraData = new Checkbox("Considerar Data");
		cbConsideraData.setId("cbConsiderarData");
		cbConsideraData.addValueChangeListener(e -> {
			if (e.getValue()) {
				dataInicialCadastro.setEnabled(true);
				dataFinalCadastro.setEnabled(true);
				dataInicialAtualizacao.setEnabled(true);
				dataFinalAtualizacao.setEnabled(true);
			} else {
				dataInicialCadastro.setEnabled(false);
				dataFinalCadastro.setEnabled(false);
				dataInicialAtualizacao.setEnabled(false);
				dataFinalAtualizacao.setEnabled(false);
			}
		});
		// The checkbox starts unchecked, so this change fires the listener above and enables all
		// four date pickers.
		cbConsideraData.setValue(true);
		dataNotificacao = new DatePicker();
		dataNotificacao.setId("dataNotificacao");
		// The date is prefilled but disabled. getFilter ignores it unless cbNotificacao is
		// checked.
		dataNotificacao.setEnabled(false);
		dataNotificacao.setLabel("Notificação");
		dataNotificacao.setValue(LocalDate.now());
		dataNotificacao.setLocale(UIUtils.getLocale());
		dataNotificacao.setWidth("130px");
		cbNotificacao = new Checkbox();
		cbNotificacao.setId("cbNotificacao");
		cbNotificacao.getElement().setProperty("title", "Seleciona apenas atividades marcadas com a data selecionada");
		cbNotificacao.addValueChangeListener(e -> {
			if (e.getValue()) {
				dataNotificacao.setEnabled(true);
				dataNotificacao.setValue(LocalDate.now());
			} else {
				// The value is cleared before disabling, so an unchecked box never leaves a stale
				// date behind.
				dataNotificacao.setValue(null);
				dataNotificacao.setEnabled(false);
			}
		});

		cbHierarquia = new ComboBox<>("Hieraquia(Proprietário e/ou Adm)",
				hierarquiaService.getHierarquiaDto(eu, "", false));
		cbHierarquia.setId("cbHierarquia");
		cbHierarquia.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
		cbHierarquia.setMinWidth("300px");

		cbEquipe = new MultiComboBox<>("Equipe");
		cbEquipe.setId("cbEquipe");
		// Restricted users only see their own team
		if (hasPermission("EQUIPE_VISUALIZACAO_RESTRITA") && !isMaster()) {
			if (getEu().getEquipe() != null)
				cbEquipe.setItems(getEu().getEquipe());
		} else
			cbEquipe.setItems(equipeService.getEquipes(getEstrutura()));
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		btnPesquisar = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH);
		btnPesquisar.setId("btnPesquisar");
		btnPesquisar.setDisableOnClick(true);
		btnInserir = UIUtils.createSmallButton("Novo", VaadinIcon.PLUS);
		btnInserir.setId("btnInserir");
		btnInserir.setDisableOnClick(true);
		Button btnClear = UIUtils.createSmallButton("Limpar", VaadinIcon.RECYCLE);
		btnClear.addClickListener(e -> clear());
		HorizontalContainer cvTag = new HorizontalContainer();
		cvTag.setNoWrap();
		cvTag.add(cbTags, cbTagOption);
		UIUtils.setBorder(BorderStyle.SOLID, "1px", cvTag);

		// Picks one of three layouts. The vivo row has every field. The telefonia row drops the
		// cotação and simulação lists. Any other row also drops cbGrupoEtapa, cbSenhas,
		// filterNumeroVinculado and cbNaoVinculado. Widgets left out still exist, and getFilter
		// reads their default values.
		if (isVivo())
			add(new HorizontalContainer(rbTipo, cbCpfCnpj, filterCliente, filterNumero, filterCnpj, cbOrigem,
					cbCategoria, cbSubCategoria, cbGrupoEtapa, cbPedidoEtapa, cbEtapaFilter, cvTag, cbUsuarioTags,
					cbEquipe, cbHierarquia, cbSenhas, filterNumeroVinculado, filterNumeroCotacao, filterNumeroSimulacao,
					dataInicialCadastro, dataFinalCadastro, dataInicialAtualizacao, dataFinalAtualizacao, cbConsideraData,
					cbNaoVinculado, dataNotificacao, cbNotificacao, btnPesquisar, btnInserir, fireGreenFilter, fireRedFilter, btnClear)
							.setSpacingOn());
		else if (isTelefonia())
			add(new HorizontalContainer(rbTipo, cbCpfCnpj, filterCliente, filterNumero, filterCnpj, cbOrigem,
					cbCategoria, cbSubCategoria, cbGrupoEtapa, cbPedidoEtapa, cbEtapaFilter, cvTag, cbUsuarioTags,
					cbEquipe, cbHierarquia, cbSenhas, filterNumeroVinculado, dataInicialCadastro, dataFinalCadastro,
					dataInicialAtualizacao, dataFinalAtualizacao, cbConsideraData, cbNaoVinculado, dataNotificacao,
					cbNotificacao, btnPesquisar, btnInserir, fireGreenFilter, fireRedFilter, btnClear).setSpacingOn());
		else
			add(new HorizontalContainer(rbTipo, cbCpfCnpj, filterCliente, filterNumero, filterCnpj, cbOrigem,
					cbCategoria, cbSubCategoria, cbPedidoEtapa, cbEtapaFilter, cvTag, cbUsuarioTags, cbEquipe,
					cbHierarquia, dataInicialCadastro, dataFinalCadastro, dataInicialAtualizacao, dataFinalAtualizacao,
					cbConsideraData, dataNotificacao, cbNotificacao, btnPesquisar, btnInserir, fireGreenFilter, fireRedFilter, btnClear).setSpacingOn());

	}

	// The selected user when one is chosen, otherwise the whole hierarchy
	private Set<Long> getHierarquia() {

		if (cbHierarquia.getValue() != null)
			return new HashSet<Long>((Arrays.asList(cbHierarquia.getValue().getEstruturaUsuarioId())));
		// The constructor's set is returned itself, not a copy.
		return hierarquia;

	}

	public ProducaoPedidoFilter getFilter() throws Exception {

		// Entrou/Saiu needs Considerar Data checked and both update dates filled. For example,
		// ENTROU with the final date cleared throws here, so no filter is built; callers must
		// handle the checked Exception.
		if (cbEtapaFilter.getValue() != null && (!cbConsideraData.getValue() || dataInicialAtualizacao.getValue() == null
				|| dataFinalAtualizacao.getValue() == null)) {
			throw new Exception("Para filtrar Entrou/Saiu precisa informar uma data");
		}

		// Selected stages, logins and teams are reduced to their ids; the sets drop duplicate ids.
		Set<Long> sl = new HashSet<>();
		for (PedidoEtapa pe : cbPedidoEtapa.getValue())
			sl.add(pe.getId());
		Set<Long> senhas = new HashSet<>();
		for (EstruturaSenhas es : cbSenhas.getValue())
			senhas.add(es.getId());
		Set<Long> el = new HashSet<>();
		for (Equipe e : cbEquipe.getValue())
			el.add(e.getId());
		// The arguments are positional, so their order must match ProducaoPedidoFilter's
		// constructor. The dates are passed even when Considerar Data is unchecked, with that flag
		// passed alongside. The notification date goes in only when its checkbox is checked and a
		// date is set; otherwise it is null.
		ProducaoPedidoFilter ppf = new ProducaoPedidoFilter(eu.getEstrutura(), el,
				getHierarquia(), filterCliente.getValue(), filterNumero.getValue(), filterNumeroVinculado.getValue(),
				filterCnpj.getValue(), sl, senhas, cbOrigem.getValue(), dataInicialCadastro.getValue(),
				dataFinalCadastro.getValue(), dataInicialAtualizacao.getValue(), dataFinalAtualizacao.getValue(),
				cbTags.getValue(), cbNaoVinculado.getValue(), cbConsideraData.getValue(), rbTipo.getValue(),
				cbUsuarioTags.getValue(),
				cbNotificacao.getValue() && dataNotificacao.getValue() != null ? dataNotificacao.getValue() : null);
		// Criteria without a constructor parameter are applied through setters after construction.
		ppf.setProducaoFilterEtapaEnum(cbEtapaFilter.getValue());
		// null unless setSla was called before this filter was built.
		ppf.setPedidoSlaENUM(sla);
		ppf.setTagOptionEnum(cbTagOption.getValue());
		ppf.setPedidoCategoria(cbCategoria.getValue());
		ppf.setPedidoSubCategoria(cbSubCategoria.getValue());
		ppf.setFilterCotacao(this.filterNumeroCotacao.getValue());
		ppf.setFilterSimulacao(this.filterNumeroSimulacao.getValue());
		ppf.setCpfCnpjEnum(cbCpfCnpj.getValue());
		return ppf;

	}

	public void setSla(PedidoSlaENUM sla) {
		// Only stored; it takes effect at the next getFilter call, and clear does not reset it.
		this.sla = sla;
	}

	public Button getBtnPesquisar() {
		return btnPesquisar;
	}

	public Button getBtnInserir() {
		return btnInserir;
	}

	private void clear() {
		filterCliente.clear();
		filterNumero.clear();
		filterCnpj.clear();
		cbCpfCnpj.clear();
		// The origin is set here and again further down. The second call is the one that counts,
		// because clearing cbNaoVinculado may set the origin to null through its listener.
		cbOrigem.setValue(pos.getOrigemAtividade(getEstrutura()));
		cbCategoria.clear();
		cbSubCategoria.clear();
		// If a group was selected, its listener also clears the stage selection;
		// cbPedidoEtapa.clear below covers the case without a group.
		cbGrupoEtapa.clear();
		cbPedidoEtapa.clear();
		cbEtapaFilter.clear();
		cbUsuarioTags.clear();
		cbEquipe.clear();
		cbHierarquia.clear();
		cbSenhas.clear();
		filterNumeroVinculado.clear();
		filterNumeroCotacao.clear();
		filterNumeroSimulacao.clear();
		dataInicialCadastro.clear();
		dataFinalCadastro.clear();
		// Restores the same seven-day window that create sets.
		dataInicialAtualizacao.setValue(LocalDate.now().minusDays(7));
		dataFinalAtualizacao.setValue(LocalDate.now());

		// If the box had been unchecked, its listener re-enables the four date pickers.
		cbConsideraData.setValue(true);
		cbNaoVinculado.clear();
		// Runs after cbNaoVinculado.clear so that a null origin set by that listener is replaced
		// by the default, and the origin combo is enabled again.
		cbOrigem.setValue(pos.getOrigemAtividade(getEstrutura()));
		dataNotificacao.clear();
		// If the box was checked, its listener clears and disables the notification date; the
		// clear above has already emptied it.
		cbNotificacao.clear();
		cbTags.clear();
		// rbTipo is not reset, so the type and the stages and tags loaded for it stay as they are.
		cbTagOption.setValue(TagOptionEnum.OU);

	}

}
