/*
 * Route screen for managing the teams of the current Estrutura: picking, creating, renaming and
 * deleting a team, and adding users to it or removing them, one at a time or in bulk. A ComboBox
 * sets the shared field equipeSelected. A change to it, to the filter radio group or a click on
 * the search button reloads the user grid through povoaUsuarios, which also keeps the loaded rows
 * in lista. Checkbox changes go to changeEquipe and the bulk buttons go to all. Both pass a set of
 * EstruturaUsuario ids to EstruturaUsuarioService.updateEquipe and record a text entry through
 * EquipeLogService, which EquipeLogView later displays.
 */
package br.com.quabedex.app.features.equipe;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.model.EquipeFilterEnum;
import br.com.quabedex.app.features.equipe.service.EquipeLogService;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioEquipeDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.Right;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Route(value = "equipe", layout = MainLayout.class)
@PageTitle("Cadastro Equipes")
@RolesAllowed("EQUIPE_VIEW")
public class EquipeView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final EstruturaUsuarioService euService;

	private final EquipeService equipeService;

	private final EquipeLogService equipeLogService;

	private final EquipeLogView equipeLogView;

	private Grid<EstruturaUsuarioEquipeDTO> gridEu;

	private RadioButtonGroup<EquipeFilterEnum> rb;

	/**
	 * Rows from the last reload that got past the guard in povoaUsuarios; the bulk buttons act on
	 * every id in it. It is not cleared when the grid is emptied because no team is picked.
	 */
	private List<EstruturaUsuarioEquipeDTO> lista;

	private TextField filterName;

	/**
	 * Team currently picked in the ComboBox, or null. Only its value listener assigns it, and
	 * every action that changes membership or names reads it.
	 */
	private Equipe equipeSelected;

	public EquipeView(EstruturaUsuarioService euService, EquipeService equipeService,
			EquipeLogService equipeLogService, EquipeLogView equipeLogView) {
		this.euService = euService;
		this.equipeLogView = equipeLogView;
		this.equipeLogService = equipeLogService;
		this.equipeService = equipeService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The content is built on every attach, so returning to the route rebuilds it with fresh
		// data; without authentication no content is set.
		if (autenticado()) {
			setViewContent(create());
		}
	}

	@SuppressWarnings("unchecked")
	public FlexBoxLayout create() {
		FlexBoxLayout mainContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingS();
		mainContainer.setAlignItems(FlexComponent.Alignment.START);
		mainContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
		mainContainer.setWidthFull();
		// AREA DA EQUIPE
		gridEu = new Grid<>(EstruturaUsuarioEquipeDTO.class);

		// The team list is fetched here for the current Estrutura and fetched again after each
		// create, rename or delete so it matches the saved state.
		ComboBox<Equipe> cbEquipe = new ComboBox<>("Equipe", equipeService.getEquipes(getEstrutura()));
		cbEquipe.setWidth("400px");
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		cbEquipe.setPlaceholder("Selecione uma equipe");

		Button btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir equipe");
		btnExcluir.addClickListener(e -> {
			if (equipeSelected == null) {
				showNotification("Escolha uma equipe");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Excluir Equipe", "Confirma a exclusão da Equipe?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(confirm -> {
				// Deletes the team that is selected when confirm is pressed, because the lambda
				// reads the field at that moment, then reloads the ComboBox items.
				equipeService.deletarEquipe(equipeSelected, getEstrutura());
				cbEquipe.setItems(equipeService.getEquipes(getEstrutura()));
				cd.close();
			});
		});
		Button btnLog = UIUtils.createSmallButton("Ver Logs");
		// Only users holding VER_LOG_EQUIPE get an enabled button; each click builds the log
		// dialog for the current Estrutura.
		btnLog.setEnabled(hasPermission("VER_LOG_EQUIPE"));
		btnLog.addClickListener(e -> equipeLogView.create(getEstrutura()));
		FlexBoxLayout equipeContainer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW).setSpacing(Right.S);
		equipeContainer.setAlignItems(FlexComponent.Alignment.BASELINE);
		equipeContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
		equipeContainer.add(cbEquipe, btnExcluir, btnLog);
		TextField txtNome = new TextField("Nome da Equipe");
		txtNome.setWidth("400px");
		Button btnNova = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar equipe");

		Button btnUpdate = UIUtils.createSmallButton(VaadinIcon.INBOX, "Salvar equipe");

		HorizontalContainer novoContainer = new HorizontalContainer();
		novoContainer.add(txtNome, btnNova, btnUpdate);
		Card card = new Card();
		card.setHeader("Equipe");
		card.setContent(equipeContainer, novoContainer);

		Button btnFilter = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
		btnFilter.addClickListener(e -> povoaUsuarios());
		filterName = new TextField();
		filterName.setPlaceholder("Nome Usuário");
		filterName.setSuffixComponent(btnFilter);
		filterName.setWidth("400px");
		filterName.setClearButtonVisible(true);

		// Metodo de criar equipe
		btnNova.addClickListener(e -> {
			ConfirmationDialog cd = new ConfirmationDialog("Criar nova Equipe", "Confirma a criação de nova equipe?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf -> {
				// The name check runs after confirmation and returns without closing the dialog,
				// so the dialog stays open behind the notification.
				if (txtNome.isEmpty()) {
					showNotification("Informe um nome");
					return;
				}
				Equipe newEquipe = new Equipe();
				// A new team gets the current time as its creation time and belongs to the current
				// Estrutura; after saving, the name field is cleared.
				newEquipe.setDataHoraCriacao(LocalDateTime.now());
				newEquipe.setEstrutura(getEstrutura());
				newEquipe.setNome(txtNome.getValue());
				equipeService.salvar(newEquipe, getEstrutura());
				txtNome.setValue("");
				cbEquipe.setItems(equipeService.getEquipes(getEstrutura()));
				cd.close();
			});
		});

		// TROCAR O NOME DA EQUIPE
		btnUpdate.addClickListener(e -> {
			if (equipeSelected == null) {
				showNotification("Selecione uma equipe para alterar o nome");
				return;
			}

			ConfirmationDialog cd = new ConfirmationDialog("Alterar nome Equipe",
					"Confirma alteração do nome da equipe?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf -> {
				if (txtNome.isEmpty()) {
					showNotification("Informe um nome");
					return;
				}
				// Renames the loaded Equipe object in place before saving, so equipeSelected
				// carries the new name even before the ComboBox reloads.
				equipeSelected.setNome(txtNome.getValue());
				equipeService.salvar(equipeSelected, getEstrutura());
				txtNome.setValue("");
				cbEquipe.setItems(equipeService.getEquipes(getEstrutura()));
				cd.close();
			});
		});

		rb = new RadioButtonGroup<>();
		rb.setItems(EquipeFilterEnum.values());
		rb.addValueChangeListener(e -> povoaUsuarios());
		rb.setValue(EquipeFilterEnum.TODOS);
		UIUtils.setFontSize(FontSize.S, rb);

		Button btnAtribuirTodos = UIUtils.createSmallButton("Incluir Todos", VaadinIcon.FILE_ADD);
		btnAtribuirTodos.addClickListener(e -> {
			// Bulk actions need a loaded list; all then also checks that a team is selected.
			if (lista == null || lista.size() <= 0) {
				showNotification("Nao há nada selecionado");
				return;
			}
			ConfirmationDialog confirm = new ConfirmationDialog("Alteração nas Permissão", "Confirma inclusão de todos os usuários?");
			confirm.getCancel().addClickListener(bc -> confirm.close());
			confirm.getConfirm().addClickListener(c -> {
				// The dialog closes first, then the whole of lista is updated in one call.
				confirm.close();
				all(true);
			});
		});

		Button btnRevogarTodos = UIUtils.createSmallButton("Excluir Todos", VaadinIcon.FILE_REMOVE);
		btnRevogarTodos.addClickListener(e -> {
			if (lista == null || lista.size() <= 0) {
				showNotification("Nao há nada selecionado");
				return;
			}
			ConfirmationDialog confirm = new ConfirmationDialog("Alteração nas Permissão", "Confirma exclusão de todos os usuários?");
			confirm.getCancel().addClickListener(bc -> confirm.close());
			confirm.getConfirm().addClickListener(c -> {
				confirm.close();
				all(false);
			});
		});

		gridEu.setColumns();
		gridEu.addColumn(new ComponentRenderer<>(eg -> {
			// Each rendered row starts checked when it already belongs to the selected team, and
			// toggling it writes the change at once through changeEquipe. The grid is not reloaded
			// afterwards, so the Equipe column keeps the value it had when loaded.
			Checkbox cb = new Checkbox(checkEquipe(eg));
			cb.addValueChangeListener(e -> {
				changeEquipe(eg.getEstruturaUsuarioId(), eg.getNomeUsuario(), e.getValue());
			});
			return cb;
		})).setWidth("80px").setFlexGrow(0);
		// These are bean property names of EstruturaUsuarioEquipeDTO, resolved by the Grid created
		// for that class.
		gridEu.addColumn("nomeUsuario");
		gridEu.addColumn("login");
		gridEu.addColumn("perfil");
		gridEu.addColumn(new TextRenderer<>(item -> item.isAtivo() ? "Ativo" : "Inativo")).setFlexGrow(0)
				.setWidth("160px").setHeader("Status");
		gridEu.addColumn("nomeEquipe").setHeader("Equipe");

		cbEquipe.addValueChangeListener(e -> {
			equipeSelected = e.getValue();
			// Picking a team copies its name into the name field for renaming, and clearing the
			// ComboBox empties that field. In both cases the grid reloads for the new selection.
			txtNome.setValue(equipeSelected != null ? equipeSelected.getNome() : "");
			povoaUsuarios();
		});

		FlexBoxLayout footer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW).setSpacingM();
		footer.add(btnAtribuirTodos, btnRevogarTodos);
		footer.setAlignItems(FlexComponent.Alignment.BASELINE);
		mainContainer.add(card, rb, filterName, gridEu, footer);
		return mainContainer;
	}

	private void all(Boolean incluir) {
		if (equipeSelected == null) {
			showNotification("Escolha uma equipe");
			return;
		}
		// Ids go into a set, so repeated rows collapse: rows with ids 5, 7 and 7 give {5, 7}.
		Set<Long> op = new HashSet<>();
		StringBuilder s = new StringBuilder();

		// The text ends in br, which EquipeLogView keeps when it cleans the entry and renders it
		// as HTML.
		if (incluir) {
			s.append("Usuário ").append(getUsuario().getNome()).append(" incluiu TODOS os usuários na equipe ")
					.append(equipeSelected.getNome()).append("<br>");
		} else {
			s.append("Usuário ").append(getUsuario().getNome()).append(" excluiu TODOS os usuários ma equipe ")
					.append(equipeSelected.getNome()).append("<br>");
		}

		lista.forEach(e -> {
			op.add(e.getEstruturaUsuarioId());
		});
		// The whole list changes in one service call and is logged as one entry, and then the grid
		// reloads so the checkboxes show the new state.
		euService.updateEquipe(op, equipeSelected, incluir);
		equipeLogService.save(getEu(), s.toString());
		povoaUsuarios();
	}

	/*
	 * Metodo onde coloca um usuario em uma equipe e tira o ususrio de uma equipe
	 */
	private void changeEquipe(Long id, String nomeUsuario, boolean incluir) {
		if (equipeSelected == null) {
			showNotification("Escolha uma equipe");
			return;
		}
		Set<Long> op = new HashSet<>();
		op.add(id);

		// One log entry is written per checkbox change, before the membership update runs.
		if (incluir) {
			equipeLogService.save(getEu(), "Usuário " + getUsuario().getNome() + " inseriu usuario " + nomeUsuario
					+ " na equipe " + equipeSelected.getNome());
		} else {
			equipeLogService.save(getEu(), "Usuário " + getUsuario().getNome() + " excluiu usuario " + nomeUsuario
					+ " na equipe " + equipeSelected.getNome());
		}

		euService.updateEquipe(op, equipeSelected, incluir);
	}

	/**
	 * Metodo que verifica manualmente se uma equipe está vinculada a um usuario X
	 */
	private boolean checkEquipe(EstruturaUsuarioEquipeDTO eu) {
		// Compares the boxed ids with equals, so ids 12 and 12 match even as separate Long
		// objects. A row without a team, or no team picked at all, gives false.
		return equipeSelected != null && eu.getEquipeId() != null && eu.getEquipeId().equals(equipeSelected.getId());
	}

	/*
	 * Metodo para popular o grid de usuarios; sem equipe selecionada o grid fica
	 * vazio, exceto no filtro SEM_EQUIPE
	 */
	private void povoaUsuarios() {
		if (equipeSelected == null && !rb.getValue().equals(EquipeFilterEnum.SEM_EQUIPE)) {
			gridEu.setItems(new ArrayList<>());
			return;
		}
		lista = euService.getEstruturaUsuarioEquipe(getEstrutura(), equipeSelected, rb.getValue(),
				filterName.getValue(), rb.getValue().equals(EquipeFilterEnum.TODOS));
		gridEu.setItems(lista);
	}

}
