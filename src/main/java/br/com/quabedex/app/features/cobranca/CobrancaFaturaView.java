/*
 * Maps the route "cobranca" to a page that fills its content with the screen built by
 * CobrancaFaturaScreen for the current user. The screen gets the CobrancaAssinatura found in the
 * complementos of the user's estrutura, and the screen's close button is hidden on this page.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "cobranca", layout = MainLayout.class)
@PageTitle("Cobrança")

@RolesAllowed("COBRANCA_VIEW")
public class CobrancaFaturaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final CobrancaFaturaScreen cobrancaFaturaDialog;
	private final EstruturaComplementoService estruturaComplementoService;

	@Autowired
	public CobrancaFaturaView(CobrancaFaturaScreen cobrancaFaturaDialog, EstruturaComplementoService estruturaComplementoService) {
		this.cobrancaFaturaDialog = cobrancaFaturaDialog;
		this.estruturaComplementoService = estruturaComplementoService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Content is built in onAttach rather than in the constructor, so it is rebuilt each time
		// the view is attached. Unauthenticated users only get a notification.
		if (autenticado()) {
			setViewContent(cobrancaFaturaDialog.create(estruturaComplementoService.getComplementos(getEstrutura()).getCobrancaAssinatura(), getEu()));
			cobrancaFaturaDialog.getBtnClose().setVisible(false);
		} else {
			UIUtils.showNotification("Sem permissão");
		}
	}

}
