/*
 * Shows a filterable grid of the users in a hierarchy, built around euSelect, and lets a caller
 * read the selected rows as DTOs or as id sets. The constructors store the settings and then call
 * create, which builds the filter bar (tags, profile, team, name, status), the grid and a footer,
 * and loads data once. The caller wires actions to the exposed confirm, close and search buttons.
 * Each loadData call queries the hierarchy service with the current filter values, caches the
 * result in dataProvider and replaces the grid items. After construction, the selection mode
 * changes only through setMultiple.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class HierarquiaView extends VerticalContainer implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private final EstruturaUsuarioService eus;

	private final UsuarioHierarquiaService hierarquiaService;

	private Button btnConfirmar;
	private Button btnFechar;

	private Grid<HierarquiaDTO> grid;

	/**
	 * Starts false and create runs inside the constructor, so the grid begins in single selection.
	 * Later changes go through setMultiple.
	 */
	private Boolean multiple = false;

	/**
	 * Passed unchanged to the service on every load. The short constructor fixes it to false.
	 */
	private final Boolean outHierarchy;
	private TextField nome;
	private MultiComboBox<UsuarioTag> tags;

	private MultiComboBox<UsuarioPerfilEnum> perfil;

	private MultiComboBox<Equipe> cbEquipe;

	private EstruturaUsuario euSelect;

	/**
	 * Last list returned by the service. It stays null until loadData runs with a non-null
	 * euSelect.
	 */
	private List<HierarquiaDTO> dataProvider;

	private H5 header;

	private RadioButtonGroup<String> rbStatus;

	private final Boolean habilitaFiltroAtivos;

	private final Boolean defaultAtivo;

	private Button btnPesquisa;

	/**
	 * Defaults: status filter visible, "Ativos" preselected and outHierarchy false. Data loads
	 * before the constructor returns.
	 */
	public HierarquiaView(final EstruturaUsuario euSelect, final EstruturaUsuarioService eus,
			final UsuarioHierarquiaService hierarquiaService) {
		super();
		this.eus = eus;
		this.hierarquiaService = hierarquiaService;
		this.habilitaFiltroAtivos = true;
		this.euSelect = euSelect;
		this.outHierarchy = false;
		this.defaultAtivo = true;
		create();
	}

	public HierarquiaView(final EstruturaUsuario euSelect, final EstruturaUsuarioService eus,
			final UsuarioHierarquiaService hierarquiaService, final Boolean outHierarchy,
			final Boolean habilitaFiltroAtivos, final Boolean defaultAtivo) {
		super();
		this.eus = eus;
		this.defaultAtivo = defaultAtivo;
		this.habilitaFiltroAtivos = habilitaFiltroAtivos;
		this.euSelect = euSelect;
		this.outHierarchy = outHierarchy;
		this.hierarquiaService = hierarquiaService;
		create();
	}

	public Button getPesquisaBtn() {
		return btnPesquisa;
	}

	private void create() {
		setId("mainHierarquia");
		setHeightFull();
		header = UIUtils.createHeader("Hierarquia");
		grid = new Grid<>();
		btnConfirmar = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
		btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		setWidthFull();
		add(header);
		nome = new TextField("Nome Usuário");
		tags = new MultiComboBox<>("Tags", eus.getUsuarioTags(getEu()));
		tags.setItemLabelGenerator(UsuarioTag::getTag);
		perfil = new MultiComboBox<>("Perfil", UsuarioPerfilEnum.values());
		perfil.setItemLabelGenerator(Enum::name);
		cbEquipe = new MultiComboBox<>("Equipe");
		// Users with restricted team visibility who are not master see only their own team, or an
		// empty list if they have none. Everyone else sees every team of the Estrutura.
		if (hasPermission("EQUIPE_VISUALIZACAO_RESTRITA") && !this.isMaster()) {
			if (getEu().getEquipe() != null) {
				cbEquipe.setItems(getEu().getEquipe());
			}
		} else {
			cbEquipe.setItems(eus.getEquipe(getEstrutura()));
		}
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		rbStatus = new RadioButtonGroup<>();
		rbStatus.setItems("Ativos", "Todos");
		rbStatus.setValue(defaultAtivo ? "Ativos" : "Todos");
		rbStatus.setVisible(habilitaFiltroAtivos);
		btnPesquisa = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH);
		// The button disables itself on click so that repeated clicks don't start overlapping
		// searches. The listener turns it back on after loadData finishes.
		btnPesquisa.setDisableOnClick(true);
		btnPesquisa.addClickListener(e -> {
			loadData();
			btnPesquisa.setEnabled(true);
		});
		if (multiple) {
			this.grid.setSelectionMode(Grid.SelectionMode.MULTI);
		}
		this.grid.setWidthFull();
		this.grid.addColumn(new ComponentRenderer<>(eg -> {
			return UIUtils.createBreakWrapSpan(eg.getUsuarioNome());
		})).setKey("usuario").setHeader("Usuário").setWidth("250px");
		this.grid.addColumn(new TextRenderer<>(p -> {
			// A null profile renders as an empty cell instead of the text "null".
			return p.getPerfil() == null ? "" : p.getPerfil();
		})).setHeader("Perfil").setWidth("200px");
		this.grid.addColumn(new ComponentRenderer<>(eg -> {
			return UIUtils.createBreakWrapSpan(eg.getEquipeNome());
		})).setKey("equipe").setHeader("Equipe").setWidth("200px");
		this.grid.addColumn(new TextRenderer<>(p -> {
			return p.getLogin();
		})).setHeader("Login").setWidth("200px");
		this.grid.addColumn(new TextRenderer<>(p -> {
			return p.isAtivo() ? "Ativo" : "Inativo";
		})).setFlexGrow(0).setWidth("100px").setHeader("Status");
		this.grid.addColumn(new ComponentRenderer<>(eg -> {
			return UIUtils.createBreakWrapSpan(eg.getTags());
		})).setKey("tags").setHeader("Tags").setWidth("180px");
		final HorizontalContainer footer = new HorizontalContainer(btnFechar, btnConfirmar);
		footer.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		add(new VerticalContainer(new HorizontalContainer(tags, perfil, cbEquipe, nome, rbStatus, btnPesquisa),
				new HorizontalContainer(grid).setHorizontalFull(), footer));
		loadData();
	}

	/**
	 * Resets the text and combo filters but keeps the status radio as it is, then reloads.
	 */
	public void clearFilter() {
		nome.clear();
		tags.clear();
		cbEquipe.clear();
		perfil.clear();
		loadData();
	}

	public void loadData() {
		// With no selected EstruturaUsuario nothing is queried, and the grid and dataProvider keep
		// their previous contents.
		if (euSelect == null) {
			return;
		}
		if (this.rbStatus.getValue().equals("Ativos")) {
			this.dataProvider = this.hierarquiaService.getHierarquiaDto(this.euSelect, this.nome.getValue(),
					this.tags.getValue(), this.perfil.getValue(), this.cbEquipe.getValue(), true,
					this.outHierarchy);
		} else {
			this.dataProvider = this.hierarquiaService.getHierarquiaDto(this.euSelect, this.nome.getValue(),
					this.tags.getValue(), this.perfil.getValue(), this.cbEquipe.getValue(), false,
					this.outHierarchy);
		}

		this.grid.setItems(dataProvider);
	}

	public Button getBtnConfirmar() {
		return btnConfirmar;
	}

	public Button getBtnFechar() {
		return btnFechar;
	}

	public void refresh() {
		loadData();
	}

	/**
	 * Switching the mode replaces the grid's selection model, so rows picked before the switch are
	 * no longer selected.
	 */
	public void setMultiple(final Boolean multiple) {
		this.multiple = multiple;
		if (multiple) {
			this.grid.setSelectionMode(Grid.SelectionMode.MULTI);
		} else {
			this.grid.setSelectionMode(Grid.SelectionMode.SINGLE);
		}
	}

	public void clearSelection() {
		this.grid.deselectAll();
	}

	/**
	 * Set of EstruturaUsuario ids of the selected rows. It is empty when nothing is selected.
	 */
	public Set<Long> getEstruturaUsuarioId() {
		final Set<Long> ids = new HashSet<>();
		for (final HierarquiaDTO h : getValues()) {
			ids.add(h.getEstruturaUsuarioId());
		}
		return ids;
	}

	public Set<Long> getUsuarioId() {
		final Set<Long> ids = new HashSet<>();
		for (final HierarquiaDTO h : getValues()) {
			ids.add(h.getUsuarioId());
		}
		return ids;
	}

	/**
	 * Works in both modes. In single mode the set holds at most one row.
	 */
	public Set<HierarquiaDTO> getValues() {
		return this.grid.getSelectedItems();
	}

	/**
	 * Only meant for single mode. It returns the one selected row, or null when none is selected.
	 */
	public HierarquiaDTO getValue() {
		if (multiple) {
			throw new BusinessException("Multipla selecao nao permite retorno unico");
		} else {
			if (!this.grid.getSelectedItems().isEmpty()) {
				return this.grid.getSelectedItems().iterator().next();
			} else {
				return null;
			}
		}
	}

	public EstruturaUsuario getEuSelect() {
		return euSelect;
	}

	/**
	 * Reloads straight away with the current filters. Passing null leaves the grid showing its old
	 * rows.
	 */
	public void setEuSelect(EstruturaUsuario euSelect) {
		this.euSelect = euSelect;
		loadData();
	}

	public List<HierarquiaDTO> getDataProvider() {
		return dataProvider;
	}

	/**
	 * Covers every loaded row whatever the selection, so it needs a prior successful loadData,
	 * because dataProvider starts as null.
	 */
	public Set<Long> getDataProviderIds() {
		final Set<Long> ids = new HashSet<>();
		for (final HierarquiaDTO h : getDataProvider()) {
			ids.add(h.getEstruturaUsuarioId());
		}
		return ids;
	}

	public H5 getHeader() {
		return header;
	}

}
