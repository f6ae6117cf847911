/*
 * A dialog that shows one confirmation card per value of UsuarioConfirmacaoTipoEnum, side by side.
 * create rebuilds the content, wires each card's Confirmar button to check the code and save the
 * change, then opens the dialog. The services are injected by Spring and handed to every card.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioConfirmacaoService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Request scope with a class-based proxy gives each HTTP request its own instance, reached through
 * a proxy wherever it is injected.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UsuarioConfirmacaoView extends Dialog  {

	

	private static final long serialVersionUID = 1L;

	@Autowired
	private UsuarioConfirmacaoService usuarioConfirmacaoService;
	@Autowired
	private UsuarioService usuarioService;

	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}


	public void create(EstruturaUsuario eu, String thema) {
		addThemeVariants(DialogVariant.LUMO_NO_PADDING);
		// Clears earlier content so that calling create again does not stack a second set of
		// cards.
		removeAll();
		
		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> {
			this.close();
		});
		HorizontalContainer h = new HorizontalContainer();
		for (UsuarioConfirmacaoTipoEnum uce: UsuarioConfirmacaoTipoEnum.values()) {
			UsuarioConfirmacaoItemView ucv = new UsuarioConfirmacaoItemView(usuarioConfirmacaoService,usuarioService);
			// Types whose name contains "TELEFONE" (for example TELEFONE_ALTERNATIVO) send by SMS.
			// The others pass null, which autenticar reads only for phone types.
			VerticalContainer card = ucv.createCard(eu, uce, true, (uce.toString().contains("TELEFONE") ? UsuarioConfirmacaoTipoEnvioEnum.SMS:null),thema);
			// The listener is attached only to non-null cards, because a null card has no
			// Confirmar button.
			if (card!=null) {
			h.add(card);
			ucv.getBtnConfirmar().addClickListener(e->{
				// If the code is accepted, the value is saved and the code row is hidden.
				// Otherwise only a notification is shown and the row stays open for another try.
				if (ucv.isValido(eu, uce)) {
					ucv.change(eu, uce);
					UIUtils.showNotification("Alterado com sucesso!");
					ucv.ocultarConfirmacao();
				} else {
					UIUtils.showNotification("Código de verificação inválido");
				}
			});
			}
		}
		add(new VerticalContainer(h,new FooterContainer( btnFechar)));
		
		open();
	}

	


}
