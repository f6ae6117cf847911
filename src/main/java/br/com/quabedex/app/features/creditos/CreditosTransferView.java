/*
 * Shows a dialog in which the user structure `eu` moves credits to another user in its hierarchy.
 * Call `create()` after the constructor: it builds the header, the close button and the form, then
 * opens the dialog. The transfer button checks the input in order and asks for confirmation. On
 * confirmation it calls `CreditosService.transacionar` twice: once to debit the sender and once to
 * credit the receiver.
 */
package br.com.quabedex.app.features.creditos;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.NumberField;

import java.math.BigDecimal;

public class CreditosTransferView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final CreditosService creditosService;
	private final EstruturaUsuarioService eus;
	private final EstruturaUsuario eu;
	private final UsuarioHierarquiaService hierarquiaService;
	/**
	 * Created in `create()`. It has no listener here, so closing the dialog is up to whoever calls
	 * `getCloseButton()`.
	 */
	private Button btnFechar;

	public CreditosTransferView(EstruturaUsuario eu, CreditosService creditosService, EstruturaUsuarioService eus,
			UsuarioHierarquiaService hierarquiaService) {
		this.creditosService = creditosService;
		this.hierarquiaService = hierarquiaService;
		this.eu = eu;
		this.eus = eus;
	}

	public void create() {
		setCloseOnOutsideClick(false);
		add(UIUtils.createHeader("Transferir créditos para outro usuário"));
		// This must run before `createContent()`, because that method places `btnFechar` in the
		// footer and would otherwise receive null.
		btnFechar = UIUtils.createSmallButton("Fechar");
		add(createContent());
		open();
	}

	/**
	 * Returns null until `create()` has run.
	 */
	public Button getCloseButton() {
		return btnFechar;
	}

	private VerticalContainer createContent() {
		VerticalContainer v = new VerticalContainer();

		ComboBox<HierarquiaDTO> cb = new ComboBox<>("Usuário");
		cb.setWidthFull();
		cb.setItemLabelGenerator(HierarquiaDTO::getLogin);
		// The choices are the users that `hierarquiaService` returns for `eu`, and each one is
		// labelled by its login.
		cb.setItems(hierarquiaService.getHierarquiaDto(eu));

		NumberField valor = new NumberField("Valor");

		Button btnTransferir = UIUtils.createSmallButton("Transferir");
		btnTransferir.addClickListener(e -> {
			// The checks run in order and only the first failure is shown. For example, an empty
			// or 0 amount gives "Informe um valor" even when a user is selected.
			if (cb.getValue() == null)
				UIUtils.showNotification("Selecione um usuário para transferir");
			else if (valor.getValue() == null || valor.getValue() <= 0)
				UIUtils.showNotification("Informe um valor para transferir");
			else if (eu.getUsuario().getId().equals(cb.getValue().getUsuarioId()))
				UIUtils.showNotification("Impossível tranferir para o mesmo usuário");
			else if (!creditosService.temCredito(eu, BigDecimal.valueOf(valor.getValue())))
				UIUtils.showNotification("Valor maior que seu saldo");
			else {
				// The amount is shown as the raw Double, so 50 appears as "R$ 50.0".
				ConfirmationDialog cd = new ConfirmationDialog("Transferir créditos",
						"Confirma a transferencia de R$ " + valor.getValue() + " para o usuário "
								+ cb.getValue().getLogin() + "?");
				cd.getCancel().addClickListener(cancel -> cd.close());
				cd.getConfirm().addClickListener(conf -> {
					// The receiving structure is loaded by the `estruturaUsuarioId` carried in the
					// selected DTO.
					EstruturaUsuario euCredito = eus.getById(cb.getValue().getEstruturaUsuarioId());
					// An input of 50.0 is posted as -50.0 on `eu` here, then as +50.0 on
					// `euCredito`.
					creditosService.transacionar(eu, "Créditos transferidos para " + cb.getValue().getLogin(),
							BigDecimal.valueOf(valor.getValue()).negate());
					creditosService.transacionar(euCredito,
							"Créditos transferidos de " + eu.getUsuario().getLogin(),
							BigDecimal.valueOf(valor.getValue()));
					UIUtils.showNotification("Transferido com sucesso");
					// The main dialog stays open, so the fields are cleared to make the next
					// transfer start empty.
					cb.clear();
					valor.clear();
					cd.close();
				});
			}
		});

		v.add(cb, valor, new FooterContainer(btnFechar, btnTransferir));
		return v;
	}
}
