/*
 * Shows the dashboard page: a filter bar for the month, and a board of cards, one per box
 * configured for the user's structure. Each search resets two counters, bumps a search number and
 * asks the summary service for every box. Answers come back through listener, which runs under the
 * UI session lock, stores each non-empty answer by box position and redraws all stored cards in
 * position order. When the number of answers reaches the number of requests, the progress bar
 * closes, and answers tagged with an older search number are dropped.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ProgressBar;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.dashboard.dto.DashBoardDTO;
import br.com.quabedex.app.features.dashboard.service.DashBoardExportacaoService;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelBoxService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Route(value = "dashboard", layout = MainLayout.class)
@PageTitle("Dashboard")
@RolesAllowed("DASHBOARD_VIEW")
public class DashBoardView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final ProducaoPainelResumoService pprs;

	private final ProducaoPainelBoxService ppbs;

	private final EstruturaComplementoService estruturaComplementoService;
	
	private final DashBoardExportacaoService dashBoardExportacaoService;
	
	private final DashBoardBoxForm form;
	
	private final HorizontalContainer board = new HorizontalContainer();

	private final ProgressBar progressBar = new ProgressBar(true);
	
	/**
	 * Keyed by box position, so two boxes with the same position overwrite each other and only the
	 * last answer is drawn.
	 */
	private final Map<Integer, DashBoardDTO> mapBox = new ConcurrentHashMap<>();
	
	private UI ui;

	private ComboBox<Equipe> cbEquipe;

	private ComboBox<String> cbMesAno;

	/**
	 * calls counts the requests of the current search and returns counts its answers. They are
	 * compared to decide when the progress bar closes.
	 */
	private int calls;

	private int returns;

	/**
	 * Search number of the latest board() run. It is volatile because the public listener overload
	 * may read it outside the UI lock.
	 */
	private volatile int searches;

	public DashBoardView(
			ProducaoPainelResumoService pprs,
			ProducaoPainelBoxService ppbs,
			DashBoardExportacaoService dashBoardExportacaoService,
			DashBoardBoxForm form,
			EstruturaComplementoService estruturaComplementoService
	) {
		this.pprs = pprs;
		this.estruturaComplementoService = estruturaComplementoService;
		this.ppbs = ppbs;
		this.dashBoardExportacaoService = dashBoardExportacaoService;
		this.form = form;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// The UI is kept so that service callbacks can later reach the session. filter() is
		// evaluated before board() in the argument list, so cbMesAno already exists when board()
		// reads it.
		if (autenticado()) {
			ui = attachEvent.getUI();
			setViewContent(new VerticalContainer(filter(), board()));
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		// A null UI makes any answer that arrives after detaching return early.
		ui = null;
		mapBox.clear();
		board.removeAll();
	}

	private Component board() {
		calls = 0;
		returns = 0;
		// Each request's callback captures this number, which is how answers from an earlier click
		// on Pesquisar are told apart.
		final int search = ++searches;

		mapBox.clear();
		setSizeFull();

		board.removeAll();
		board.setSizeFull();
		board.addClassNames(
			"gap-m",
			"m-m"
		);

		final List<ProducaoPainelBox> boxes = ppbs.getByEstrutura(getEstrutura());

		progressBar.setText("Carregando Dashboard, aguarde...").open();

		for (ProducaoPainelBox box : boxes) {
			calls++;
			// Each box gets a new card view, which is handed to the service and read back from the
			// answer in addBox.
			DashBoardBoxView boxView = new DashBoardBoxView();
			if (box.getTipo().equals(DashBoardBoxTipoEnum.DETALHAMENTO)) {
				pprs.getDetalhamento(getEu(), box, boxView, cbMesAno.getValue(), dto -> listener(dto, search));
			} else {
				pprs.getResumo(getEu(), box, boxView, cbMesAno.getValue(), dto -> listener(dto, search));
			}
		}

		// no box will report back, so nothing would close the progress bar
		if (calls == 0) {
			progressBar.close();
		}

		return board;
	}

	/**
	 * Treats the answer as part of the current search, whatever search it was requested in.
	 */
	public void listener(DashBoardDTO dto) {
		listener(dto, searches);
	}

	private void listener(DashBoardDTO dto, int search) {
		final UI currentUi = ui;
		if (currentUi == null || currentUi.getSession() == null) {
			return;
		}

		final Runnable uiWork = () -> {
			// Answers from an earlier search are ignored.
			if (search != searches) {
				return;
			}
			returns++;

			// A box is shown only when its summary or detail has rows, or when it is a header. Empty
			// boxes still count as returned.
			if (dto.getResumo() != null && !dto.getResumo().isEmpty() || dto.getDetalhamento() != null && !dto.getDetalhamento().isEmpty() || DashBoardBoxTipoEnum.CABECALHO.equals(dto.getBox().getTipo())) {
				mapBox.put(dto.getBox().getPosicao(), dto);
				addBox();

				// The bar closes on the answer that brings returns up to calls, whether that
				// answer is shown or empty.
				if (returns >= calls) {
					progressBar.close();
				}
			} else if (returns >= calls) {
				progressBar.close(); 
			}
		};

		// If the caller already holds the session lock, the work runs at once. Otherwise access
		// queues it to run under the lock.
		if (currentUi.getSession().hasLock()) {
			uiWork.run();
		} else {
			currentUi.access((Command & Serializable) () -> 
				uiWork.run()
			);
		}	
	}

	private HorizontalContainer filter() {

		cbEquipe = new ComboBox<>("Equipe");
		cbEquipe.setVisible(false);
		
		cbMesAno = new ComboBox<>("M\u00eas Ano");
		// Offers the current month and the eleven before it, and starts on the current month.
		cbMesAno.setItems(getMeses());
		cbMesAno.setValue(DateTimeUtil.getMesAno(LocalDate.now()));

		Button btnPesquisar = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
		btnPesquisar.addClickListener(e -> board());
		
		Button btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar Novo Card");
		btnAdd.setVisible(hasPermission("PAINEL_PRODUCAO_BOX_SAVE"));
		// A null box tells the form to create a new card rather than edit one.
		btnAdd.addClickListener(e -> form.create(getEstrutura(), null));
		
		var spanDataHora = new Span();
		var dataAtualizacao = estruturaComplementoService.getComplementos(getEstrutura()).getDataHoraAtualizacaoDashboard();
		if(dataAtualizacao != null) {			
			spanDataHora.setText("Ultima atualizacao " + dataAtualizacao.format(FormatDate.DATETIME_BR.toDTF()));
		}
		
		var hc = new HorizontalContainer();
		hc.add(
			cbEquipe,
			cbMesAno,
			btnPesquisar, 
			btnAdd,
			spanDataHora
		);
		
		return hc;
	}

	private List<String> getMeses() {
		List<String> meses = new ArrayList<>();

		for(int i = 0; i < 12; i++) {
			meses.add(DateTimeUtil.getMesAno(LocalDate.now().minusMonths(i)));
		}

		return meses;
	}

	/**
	 * Redraws every stored card on each answer, so with n answers the first card is built n times.
	 * Each rebuild goes through setDefault, which clears the card first, so content is not
	 * duplicated.
	 */
	private void addBox() {
		board.removeAll();

		mapBox.entrySet().stream()
			.sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
           		DashBoardDTO dto = entry.getValue();
           		DashBoardBoxView boxView = dto.getBoxView();
				// An answer with no card view stays in the map but is not drawn.
				if (boxView == null) {
					return;
				}
           		
				if (dto.getBox().getTipo().equals(DashBoardBoxTipoEnum.DETALHAMENTO)) {
					// Dashes are stripped from the selected month before it is passed to the card.
					board.add(boxView.createGrid(getEu(), form, dashBoardExportacaoService, dto.getBox(), dto.getDetalhamento(), cbMesAno.getValue().replace("-", "")));
				} else {
					board.add(boxView.createBox(getEu(), form, dashBoardExportacaoService, dto.getBox(), dto.getResumo(), cbMesAno.getValue().replace("-", "")));
				}					
            });
	}

}
