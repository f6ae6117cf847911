/*
 * Routed page that lists the login credentials of the current Estrutura in a crudui GridCrud and
 * lets users add, edit and delete them. The grid loads lazily: its data provider asks
 * EstruturaSenhasRepository for one page and a total count. Both are filtered by the Estrutura,
 * the Ativos/Inativos toggle and the name filter, and changing either control refreshes the grid.
 * Columns and form fields depend on the tipo of the Estrutura: for VIVO the password is editable
 * and a Senha Correta column appears. Button visibility and the listener methods are tied to the
 * SAVE and DELETE permissions, and add and update strip spaces from login and password before
 * saving.
 */
package br.com.quabedex.app.features.estrutura.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.repository.EstruturaSenhasRepository;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.Horizontal;
import br.com.quabedex.app.features.layout.size.Top;
import br.com.quabedex.app.features.layout.util.BoxSizing;
import br.com.quabedex.app.features.sistemasexternos.model.SistemasExternos;
import br.com.quabedex.app.features.sistemasexternos.repository.SistemasExternosRepository;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "logins-operadora", layout = MainLayout.class)
@PageTitle("Cadastro de logins da operadora")
@RolesAllowed("ESTRUTURA_SENHAS_VIEW")
public class EstruturaSenhasView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final EstruturaSenhasRepository esr;
	private final SistemasExternosRepository ser;

	@Autowired
	public EstruturaSenhasView(EstruturaSenhasRepository esr, SistemasExternosRepository ser) {

		this.esr = esr;
		this.ser = ser;
	}

	/**
	 * Content is built on attach rather than in the constructor, and only when autenticado() is
	 * true; otherwise the frame is left without content. Each attach builds a new GridCrud.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (autenticado()) {
			setViewContent(createContent());
		}
	}

	private Component createContent() {
		FlexBoxLayout content = new FlexBoxLayout(createCrud());
		content.setBoxSizing(BoxSizing.BORDER_BOX);
		content.setHeightFull();
		content.setPadding(Horizontal.RESPONSIVE_X, Top.RESPONSIVE_X);
		return content;
	}

	private Component createCrud() {
		GridCrud<EstruturaSenhas> crud = new GridCrud<>(EstruturaSenhas.class);

		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);

		RadioButtonGroup<String> rbAtivo = new RadioButtonGroup<String>();
		rbAtivo.setItems("Ativos", "Inativos");
		rbAtivo.setValue("Ativos");
		// Changing the toggle reruns the data callbacks, which read its current value.
		rbAtivo.addValueChangeListener(e -> crud.refreshGrid());

		crud.getCrudLayout().addToolbarComponent(rbAtivo);
		crud.getCrudLayout().addFilterComponent(filter);

		crud.getAddButton().setText("Adicionar");

		crud.getGrid().setColumns("nome");
		crud.getGrid().addColumn(new TextRenderer<EstruturaSenhas>(p -> p.getSistemasExternos().getSistemaExterno().toString())).setHeader("sistemasExternos");
		crud.getGrid().addColumn(new TextRenderer<EstruturaSenhas>(p -> p.getAtivo() ? "Ativo" : "Inativo")).setHeader("Ativo");

		// Both branches add the login column; VIVO also shows whether the stored password is
		// marked correct.
		if (getTipoEstrutura().equals(EstruturaTipoEnum.VIVO)) {
			crud.getGrid().addColumns("login");
			crud.getGrid().addColumn(new TextRenderer<EstruturaSenhas>(p -> p.getSenhaCorreta() ? "SIM" : "NÃO")).setHeader("Senha Correta");

		}
		else {
			crud.getGrid().addColumns("login");
		}

		crud.getCrudFormFactory().setUseBeanValidation(true);
		// On VIVO the password is a form field only for add and update, rendered as a
		// PasswordField; READ and DELETE forms list the other fields without it. Other tipos never
		// show senha or senhaCorreta.
		if (getTipoEstrutura().equals(EstruturaTipoEnum.VIVO)) {
			crud.getCrudFormFactory().setVisibleProperties("nome", "sistemasExternos", "ativo", "login", "senha", "senhaCorreta");
			crud.getCrudFormFactory().setVisibleProperties(CrudOperation.READ, "nome", "sistemasExternos", "ativo", "login", "senhaCorreta");
			crud.getCrudFormFactory().setVisibleProperties(CrudOperation.DELETE, "nome", "sistemasExternos", "ativo", "login", "senhaCorreta");
			crud.getCrudFormFactory().setFieldType("senha", PasswordField.class);
		}
		else {
			crud.getCrudFormFactory().setVisibleProperties("nome", "sistemasExternos", "ativo", "login");
		}

		// Replaces the default editor for sistemasExternos with a combo of the systems of the same
		// tipo as getEu().getEstrutura(), labelled by getSistemaExternoName.
		crud.getCrudFormFactory().setFieldProvider("sistemasExternos", () -> {
			ComboBox<SistemasExternos> cb = new ComboBox<>("Sistema Externo",
					ser.findByEstruturaTipo(getEu().getEstrutura().getEstruturaTipo()));
			cb.setItemLabelGenerator(SistemasExternos::getSistemaExternoName);
			return cb;
		});

		// Add and edit share ESTRUTURA_SENHAS_SAVE, and the matching listener methods carry the
		// same permission annotations.
		crud.getAddButton().setVisible(hasPermission("ESTRUTURA_SENHAS_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("ESTRUTURA_SENHAS_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("ESTRUTURA_SENHAS_DELETE"));

		crud.setCrudListener(new LazyCrudListener<EstruturaSenhas>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<EstruturaSenhas, Void> getDataProvider() {
				// The fetch and count callbacks use the same three criteria, so the total matches
				// the rows paged in. OffsetBasedPageRequest turns the query's offset and limit
				// into a Spring page request. "Ativos" maps to true and "Inativos" to false.
				return DataProvider.<EstruturaSenhas>fromCallbacks(
						q -> {
							return esr.findByEstruturaAndAtivoAndNomeContains(getEstrutura(), rbAtivo.getValue().equals("Ativos"), filter.getValue(),
									new OffsetBasedPageRequest(q)).stream();
						}, q -> (int) esr.countByEstruturaAndAtivoAndNomeContains(getEstrutura(), rbAtivo.getValue().equals("Ativos"), filter.getValue())
						);
			}

			@Override
			@HasPermissionMethod("ESTRUTURA_SENHAS_SAVE")
			public EstruturaSenhas add(EstruturaSenhas es) {
				// New records always belong to the current Estrutura and start marked as having a
				// correct password, whatever the form held.
				es.setEstrutura(getEstrutura());
				es.setSenhaCorreta(true);
				// Every space is removed, so "ab cd" is saved as "abcd"; a null senha is left
				// null.
				es.setLogin(es.getLogin().replaceAll(" ", ""));
				if (es.getSenha() != null)
					es.setSenha(es.getSenha().replaceAll(" ", ""));

				return esr.save(es);
			}

			@Override
			@HasPermissionMethod("ESTRUTURA_SENHAS_SAVE")
			public EstruturaSenhas update(EstruturaSenhas es) {
				// Any edit resets senhaCorreta to true, and the Estrutura already on the record is
				// not reassigned.
				es.setSenha(es.getSenha() == null ? null : es.getSenha().replaceAll(" ", ""));
				es.setSenhaCorreta(true);
				es.setLogin(es.getLogin().replaceAll(" ", ""));
				return esr.save(es);
			}

			@Override
			@HasPermissionMethod("ESTRUTURA_SENHAS_DELETE")
			public void delete(EstruturaSenhas es) {
				esr.delete(es);
			}
		});

		// Changing the filter text reruns both data callbacks with the new value.
		filter.addValueChangeListener(e -> crud.refreshGrid());

		return crud;
	}

}
