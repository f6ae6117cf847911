/*
 * Shows the production panel page: a filter card, a button that hides or shows it, and a results
 * area filled on each search. A search click runs povoa, which checks the date range and the panel
 * choice, then either requests an export or loads the panel data through ProducaoPainelService
 * with a callback. The matching listener closes the progress bar and updates the page. Panel rows
 * are grouped by product line into a heading followed by a wrapping row of status cards.
 */
package br.com.quabedex.app.features.producaopainel.views.painel;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ProgressBar;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.producaopainel.views.ProducaoPainelFilter;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@PageTitle("Painel de Produção")
@Route(value = "painel-producao", layout = MainLayout.class)
@RolesAllowed("PAINEL_PRODUCAO_VIEW")
public class ProducaoPainelView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final ProducaoPainelService pps;
	private final ProducaoPainelFilter filterModule;
	private final EquipeService es;
	/**
	 * Shared by both request paths: it is opened before a service call and closed by the matching
	 * listener or by the error handler.
	 */
	private final ProgressBar progressBar;
	private VerticalContainer containerDados;
	private HorizontalContainer filterCard;
	private DownloadDialog dd;

	@Autowired
	public ProducaoPainelView(ProducaoPainelService pps, EquipeService es, EstruturaSenhasService ess,
			UsuarioHierarquiaService hierarquiaService) {
		this.pps = pps;
		this.es = es;
		// The filter is built once per view instance with the current user from getEu(), while its
		// components are created later in createContent.
		this.filterModule = new ProducaoPainelFilter(pps, this.es, ess, getEu(), hierarquiaService);
		progressBar = new ProgressBar(Boolean.TRUE);
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Content is built only for an authenticated user, and is rebuilt with a new dialog and
		// filter card on every attach.
		if (autenticado())
			setViewContent(this.createContent());
	}

	private Component createContent() {
		this.dd = new DownloadDialog();

		final Button btn = UIUtils.createSmallButton("Esconder Filtro", "");
		btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			// The toggle state is kept in the button text, so the two labels here must match the
			// one the button is created with.
			if (btn.getText().equals("Esconder Filtro")) {
				btn.setText("Mostrar Filtro");
				this.filterCard.setVisible(false);
			} else {
				btn.setText("Esconder Filtro");
				this.filterCard.setVisible(true);
			}
		});
		this.filterCard = this.filterModule.createContent();
		final FlexBoxLayout mainConteiner = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
		mainConteiner.setSpacingS();
		mainConteiner.add(this.filterCard);
		mainConteiner.add(btn);

		this.containerDados = new VerticalContainer();
		this.containerDados.setSpacingOn().setPaddingOn();
		this.filterModule.getBtnPesquisar()
				.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> povoa());
		mainConteiner.add(this.containerDados);
		return mainConteiner;
	}

	private void povoa() {
		this.filterModule.getBtnPesquisar().setEnabled(true);
		// MONTHS.between counts whole months: Jan 1 to Apr 30 gives 3 and passes, while Jan 1 to
		// May 1 gives 4 and is rejected.
		final long diff = ChronoUnit.MONTHS.between(this.filterModule.getDataInicial().getValue(),
				this.filterModule.getDataFinal().getValue());
		if (diff > 3) {
			showNotification("Máximo de 3 Mêses");
			return;
		}
		if (this.filterModule.getCbPainel().getValue() == null) {
			UIUtils.showNotification("Selecione um painel.");
			return;
		}

		// Any return type other than EXPORTACAO draws the panel on screen, and exporting needs an
		// extra permission on top of the page role.
		if (this.filterModule.getRbg().getValue().equals(ProducaoReturnType.EXPORTACAO)) {
			if (hasPermission("PAINEL_PRODUCAO_EXPORTACAO"))
				montarExportacao();
			else
				showNotification("Você não tem permissão para exportar o painel");
		} else
			montarPainel();
	}

	private void montarExportacao() {
		this.progressBar.setText("Buscando dados, por favor aguarde...").open();
		// The result arrives later through listenerExportacao as a hash, which the download dialog
		// uses to offer the spreadsheet.
		this.pps.getDadosExportacao(this.filterModule.getCbPainel().getValue(),
				this.filterModule.getDataInicial().getValue().format(DateTimeFormatter.ISO_DATE),
				this.filterModule.getDataFinal().getValue().format(DateTimeFormatter.ISO_DATE),
				this.filterModule.getRbg().getValue(), this.filterModule.getCbUsuarioFilter().getValue(),
				this.filterModule.getCbEquipe().getValue(), this.filterModule.getCbSenhas().getValue(), getEu(),
				hasPermission("IGNORAR_HIERARQUIA"), this::listenerExportacao);
	}

	public void listenerExportacao(String hash) {
		// The callback may run outside a request, so UI changes are made inside ui.access under
		// the session lock; if the view is no longer attached to a UI, nothing is done.
		getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
			this.dd.open(hash, "ExportacaoProducao.xlsx", true);
			this.progressBar.close();
		}));
	}

	private void montarPainel() {
		// Only exceptions thrown while starting the request are caught here; failures inside the
		// callback are handled in listenerPainel.
		try {
			this.progressBar.setText("Buscando dados, por favor aguarde...").open();
			// Old results are cleared before the request, so cards from two searches never mix.
			this.containerDados.removeAll();

			this.pps.getDados(this.filterModule.getCbPainel().getValue(),
					this.filterModule.getDataInicial().getValue().format(DateTimeFormatter.ISO_DATE),
					this.filterModule.getDataFinal().getValue().format(DateTimeFormatter.ISO_DATE),
					this.filterModule.getRbg().getValue(), this.filterModule.getCbUsuarioFilter().getValue(),
					this.filterModule.getCbEquipe().getValue(), this.filterModule.getCbSenhas().getValue(), getEu(),
					hasPermission("IGNORAR_HIERARQUIA"), this::listenerPainel);
		} catch (final Exception e) {
			this.progressBar.close();
			UIUtils.showNotification("Erro: " + e.getMessage());
		}
	}

	public void listenerPainel(List<ProducaoDTO> lista) {
		getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
			this.progressBar.close();
			try {
				String produtoAnterior = "";
				FlexBoxLayout layoutProduto = null;
				// a new product header and row start whenever nomeLinha changes
				for (final ProducaoDTO prod : lista) {
					// Null product names are grouped together under one placeholder heading.
					if (prod.getNomeLinha() == null)
						prod.setNomeLinha("NÃO DEFINIDO");
					// Grouping follows list order only: names A, A, B, A give three headings (A,
					// B, then A again), so the list must arrive sorted by product line for each
					// line to get one group.
					if (produtoAnterior.isEmpty() || !produtoAnterior.equals(prod.getNomeLinha())) {
						layoutProduto = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
						layoutProduto.setFlexWrap(FlexLayout.FlexWrap.WRAP);
						produtoAnterior = prod.getNomeLinha();
						this.containerDados.add(new ProducaoPainelBoxProduto().getBoxProduto(prod));
						this.containerDados.add(layoutProduto);
					}
					// Each row's card goes into the row of the most recent heading.
					if (layoutProduto != null)
						layoutProduto.add(new ProducaoPainelBoxStatus().boxStatus(prod));
				}
			} catch (final Exception e) {
				// An error stops the loop and leaves the cards built so far on screen.
				UIUtils.showNotification("Erro: " + e.getMessage());
			}
		}));
	}
}
