/*
 * Builds and opens a modal form for editing one EstruturaSenhas record of a given Estrutura, then
 * writes the edited values back into that same object and saves it through EstruturaSenhasService.
 * The constructor only stores its four collaborators. Nothing is shown until create() is called,
 * which fills the fields from the entity's current values, wires the buttons and opens the dialog.
 * The Sistema choices come from SistemasExternosRepository, limited to the tipo of the given
 * Estrutura.
 */
package br.com.quabedex.app.features.estrutura.views;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.sistemasexternos.model.SistemasExternos;
import br.com.quabedex.app.features.sistemasexternos.repository.SistemasExternosRepository;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

public class EstruturaSenhasFormView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final EstruturaSenhas es;
	private final SistemasExternosRepository ser;
	private final Estrutura estrutura;
	private final EstruturaSenhasService ess;

	public EstruturaSenhasFormView(Estrutura estrutura,EstruturaSenhas es, SistemasExternosRepository ser, EstruturaSenhasService ess) {
		this.es = es;
		this.ser = ser;
		this.ess = ess;
		this.estrutura = estrutura;
	}

	/**
	 * With no entity, the only effect is a notification, and the dialog is never opened.
	 */
	public void create() {
		if (es == null) {
			UIUtils.showNotification("ES null");
			return;
		}

		TextField nome = new TextField("Nome");
		if (es.getNome() != null)
			nome.setValue(es.getNome());

		ComboBox<SistemasExternos> cbSistemas = new ComboBox<SistemasExternos>("Sistema",
				ser.findByEstruturaTipo(estrutura.getEstruturaTipo()));
		if (es.getSistemasExternos() != null)
			cbSistemas.setValue(es.getSistemasExternos());

		RadioButtonGroup<String> rbAtivo = new RadioButtonGroup<String>();
		rbAtivo.setItems("Ativo", "Inativo");
		// A record without an id is new, so it starts as Inativo whatever getAtivo() holds; only
		// saved records show their stored flag.
		if (es.getId() != null && es.getAtivo())
			rbAtivo.setValue("Ativo");
		else
			rbAtivo.setValue("Inativo");

		TextField login = new TextField("Login");
		if (es.getLogin() != null)
			login.setValue(es.getLogin());

		RadioButtonGroup<String> rbSc = new RadioButtonGroup<String>("Senha correta");
		rbSc.setItems("Sim", "Não");
		// Follows the same rule as the Ativo group: new records start with Não.
		if (es.getId() != null && es.getSenhaCorreta())
			rbSc.setValue("Sim");
		else
			rbSc.setValue("Não");

		VerticalContainer v = new VerticalContainer();
		v.add(nome, cbSistemas, rbAtivo, login, rbSc);
		this.add(v);

		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar tela");
		btnFechar.addClickListener(e -> {
			this.close();
		});

		Button btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX, "Salvar");
		// Without ESTRUTURA_SENHAS_SAVE the button stays visible but disabled, so the dialog can
		// only be viewed and closed.
		btnSalvar.setEnabled(this.hasPermission("ESTRUTURA_SENHAS_SAVE"));
		btnSalvar.addClickListener(e -> {
			// All checks run before any setter, so a failed check leaves the entity untouched and
			// the dialog open for correction.
			if (nome.getValue() == null || nome.getValue().isBlank()) {
				UIUtils.showNotification("Nome é obrigatorio");
				return;
			}

			if (this.estrutura == null) {
				UIUtils.showNotification("Estrutura é obrigatorio");
				return;
			}

			if (login.getValue() == null || login.getValue().isBlank()) {
				UIUtils.showNotification("Login é obrigatorio");
				return;
			}

			es.setAtivo(rbAtivo.getValue().equals("Ativo"));
			es.setEstrutura(this.estrutura);
			// Only space characters are removed, so " ab c " becomes "abc"; the name is stored
			// exactly as typed.
			es.setLogin(login.getValue().replace(" ", ""));
			es.setSistemasExternos(cbSistemas.getValue());
			es.setNome(nome.getValue());
			// The dialog has no password field, so the stored password is kept as it is.
			es.setSenhaCorreta(rbSc.getValue().equals("Sim"));
			ess.save(es);
			// The dialog closes only after save returns.
			this.close();
		});

		// Cria o footer
		v.add(new FooterContainer(btnFechar, btnSalvar));
		// The dialog is opened last, once the footer is in place.
		this.open();
	}

}
