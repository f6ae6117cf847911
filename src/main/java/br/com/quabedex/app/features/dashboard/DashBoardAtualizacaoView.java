/*
 * Master-only screen that starts a rebuild of production panel summaries. The user picks an
 * optional date range and a structure. The button then passes these, with the current
 * EstruturaUsuario, to ProducaoPainelResumoService.atualizar.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Route(value = "dashboard-atualizacao", layout = MainLayout.class)
@PageTitle("Dashboard atualizacao")
@RolesAllowed({ "MASTER" })
public class DashBoardAtualizacaoView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ProducaoPainelResumoService pprs;
	private final EstruturaService estruturaService;

	public DashBoardAtualizacaoView(ProducaoPainelResumoService pprs, EstruturaService estruturaService) {
		this.pprs = pprs;
		this.estruturaService = estruturaService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Content is built only for an authenticated master user; anyone else gets an empty frame,
		// on top of the route's MASTER role restriction.
		if (autenticado() && isMaster()) {
			setViewContent(createContent());
		}
	}

	public HorizontalContainer createContent() {
		DatePicker dataIni = new DatePicker();
		dataIni.setLabel("Inicio Atualizacao");
		dataIni.setLocale(UIUtils.getLocale());
		dataIni.setEnabled(true);

		DatePicker dataFim = new DatePicker();
		dataFim.setLabel("Final Atualizacao");
		dataFim.setLocale(UIUtils.getLocale());
		dataFim.setEnabled(true);

		// Choices are the active structures of the same structure type as the logged-in user's
		// structure.
		ComboBox<Estrutura> cbEstrutura = new ComboBox<>("Estruturas",
				estruturaService.getAtivas(getEstrutura().getEstruturaTipo()));
		cbEstrutura.setItemLabelGenerator(Estrutura::getNome);

		Button btnAtualizar = UIUtils.createSmallButton("Atualizar Base");
		btnAtualizar.addClickListener(e -> {
			// The start date becomes midnight of its day, and the end date goes through
			// DateTimeUtil.getEndOfDay; an empty picker is passed as null, as is an empty
			// structure choice.
			pprs.atualizar(getEu(), dataIni.getValue() == null ? null : dataIni.getValue().atStartOfDay(),
					dataFim.getValue() == null ? null : DateTimeUtil.getEndOfDay(dataFim.getValue()),
					cbEstrutura.getValue());
			UIUtils.showNotification("Atualizando....");
		});

		return new HorizontalContainer(dataIni, dataFim, cbEstrutura, btnAtualizar);
	}

}
