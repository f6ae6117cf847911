/*
 * Renders one dashboard card, either as a grid of detail rows or as a summary whose layout depends
 * on the box type. setDefault runs first on every build: it clears the card, rebuilds the header
 * with the edit and export icons, and creates a fresh empty mainContainer. createGrid and
 * createBox then fill that container and return the card itself, so the caller can add it to the
 * board. The same instance can be built several times, so the icons are reused and their click
 * listeners are swapped on each build instead of piling up.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.dashboard.service.DashBoardExportacaoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelDetalhamentoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelResumoDTO;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.CurrencyUtil;

import com.storedobject.chart.BarChart;
import com.storedobject.chart.CategoryData;
import com.storedobject.chart.Data;
import com.storedobject.chart.DataType;
import com.storedobject.chart.NightingaleRoseChart;
import com.storedobject.chart.Position;
import com.storedobject.chart.RectangularCoordinate;
import com.storedobject.chart.SOChart;
import com.storedobject.chart.Size;
import com.storedobject.chart.Toolbox;
import com.storedobject.chart.XAxis;
import com.storedobject.chart.YAxis;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.H6;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DashBoardBoxView extends VerticalContainer implements SecurityContext {

	private static final long serialVersionUID = 1L;

	/**
	 * One download dialog per card, reused by every export from the table icon.
	 */
	private final DownloadDialog dd;

	/**
	 * Both icons live as long as the card and are put back into each new header, which is why
	 * their listener registrations are kept below.
	 */
	Icon pencil = VaadinIcon.PENCIL.create();

	Icon table = VaadinIcon.TABLE.create();

	/**
	 * Replaced by setDefault on every build, so createGrid and createBox can only add to it after
	 * calling setDefault.
	 */
	HorizontalContainer mainContainer;

	private Registration pencilRegistration;

	private Registration tableRegistration;

	public DashBoardBoxView() {
		super();
		this.dd = new DownloadDialog();
	}

	/**
	 * removeAll drops whatever an earlier build left on the card. The header and mainContainer are
	 * created again from scratch each time.
	 */
	public void setDefault(EstruturaUsuario eu, String mesAno, DashBoardBoxForm form,
			ProducaoPainelBox box, DashBoardExportacaoService des) {
		setId("box");
		removeAll();
		setAlignItems(Alignment.CENTER);

		pencil.setVisible(hasPermission("PAINEL_PRODUCAO_BOX_SAVE"));
		// the box is rebuilt several times; drop the listeners of the previous build
		if (pencilRegistration != null) {
			pencilRegistration.remove();
		}
		if (tableRegistration != null) {
			tableRegistration.remove();
		}
		// The lambdas capture the form, box, service and month passed to this call, so a rebuild
		// points the icons at the newest arguments.
		pencilRegistration = pencil.addClickListener(e -> form.create(box.getEstrutura(), box));
		tableRegistration = table.addClickListener(e -> {
			// The export service returns a URL, and the dialog offers it as a file named after the
			// box, for example "Vendas.xlsx".
			String url = des.exportar(eu, box, mesAno);
			dd.open(url, box.getNome()+ ".xlsx", true);
		});

		H5 label = UIUtils.createHeader(box.getNome());
		label.setWidth("98%");

		HorizontalContainer header = new HorizontalContainer()
				.setNoWrap();

		header.add(label, pencil);

		// Header boxes get no export icon; every other type shows both icons.
		if (!box.getTipo().equals(DashBoardBoxTipoEnum.CABECALHO)) {
			header.add(table);
		}

		header.setWidth("99%");
		add(header);

		mainContainer = new HorizontalContainer().setNoWrap().setPaddingOff().setSpacingOff();
		mainContainer.setId("mainContainer");
		mainContainer.setAlignItems(Alignment.CENTER);
		mainContainer.setWidthFull();
		
		// The colour goes on the card itself rather than on mainContainer. Boxes without their own
		// colour fall back to a light Lumo shade.
		if (box.getBackgroundColor() != null) {
			this.getStyle().set("background-color", box.getBackgroundColor());
		} else {
			this.getStyle().set("background-color", "var(--lumo-shade-5pct)");
		} 

		add(mainContainer);
	}

	/** Montando Grid com a lista de detalhamento **/
	public VerticalContainer createGrid(EstruturaUsuario eu, DashBoardBoxForm form, DashBoardExportacaoService des, ProducaoPainelBox box, List<ProducaoPainelDetalhamentoDTO> dto, String mesAno) {
		// A fixed 400px card with a 350px grid leaves room for the header. setDefault does not
		// touch these sizes, so setting them first is fine.
		setMaxWidth("100%");
		setHeight("400px");
		setAlignItems(Alignment.CENTER);
		setDefault(eu, mesAno, form, box, des);

		Grid<ProducaoPainelDetalhamentoDTO> grid = new Grid<>(ProducaoPainelDetalhamentoDTO.class);
		// Calling setColumns with no names clears the columns the Grid built from the bean
		// properties, so only the rendered columns below are shown.
		grid.setColumns();
		grid.setWidth("100%");
		grid.setHeight("350px");

		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getNumero()))).setHeader("N\u00famero")
			.setFlexGrow(0).setWidth("150px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getCpfCnpj()))).setHeader("CPF-CNPJ")
			.setFlexGrow(0).setWidth("160px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getNomeCliente()))).setHeader("Cliente")
			.setFlexGrow(0).setWidth("250px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getFila()))).setHeader("Fila")
			.setFlexGrow(0).setWidth("200px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getLoginUsuario()))).setHeader("Usu\u00e1rio")
			.setFlexGrow(0).setWidth("250px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getQuantidade().toString()))).setHeader("Quantidade")
			.setFlexGrow(0).setWidth("120px");
		grid.addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(CurrencyUtil.toCurrencyWithR$(item.getValor())))).setHeader("Valor")
			.setFlexGrow(0).setWidth("120px");	
		
		grid.setItems(dto);	
		mainContainer.add(grid);
		
		return this;
	}

	/**
	 * Fills mainContainer according to the box type. A type matched by none of the branches gets
	 * only the header.
	 */
	public VerticalContainer createBox(EstruturaUsuario eu, DashBoardBoxForm form, DashBoardExportacaoService des, ProducaoPainelBox box,
			List<ProducaoPainelResumoDTO> dto, String mesAno) {
		setDefault(eu, mesAno, form, box, des);
		
		// NORMAL shows one column per summary row, in list order, with a trend arrow between
		// neighbours.
		if (box.getTipo().equals(DashBoardBoxTipoEnum.NORMAL)) {
			setMaxWidth("390px");

			BigDecimal valorAnterior = null;
			for (ProducaoPainelResumoDTO d : dto) {
				VerticalContainer content = new VerticalContainer();
				content.setAlignItems(Alignment.CENTER);

				// The month key is read as year then month, e.g. "202403" becomes "03-2024", so it
				// needs at least six characters.
				content.add(new H4(d.getMesAno().substring(4, 6) + "-" + d.getMesAno().substring(0, 4)));
				if (box.getMostrarValor()) {
					// Arrows appear only when values are shown, and only from the second row on.
					// An equal value counts as down: 100 then 100 gives a red arrow.
					if (valorAnterior != null && valorAnterior.compareTo(d.getValor()) >= 0 ) {
						mainContainer.add(getIconDown());
					} else if (valorAnterior != null && valorAnterior.compareTo(d.getValor()) < 0 ) {
						mainContainer.add(getIconUp());
					}
				}
				content.add(new H6(CurrencyUtil.toCurrencyWithR$(d.getValor())));
				if (box.getMostrarQuantidade()) {
					content.add(new H6(d.getQuantidade().toString()));
				}
				mainContainer.add(content);

				valorAnterior = d.getValor();
			}
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.CONTAGEM_CONSULTOR) || box.getTipo().equals(DashBoardBoxTipoEnum.CONTAGEM_CNPJ)) {
			setMaxWidth("390px");

			Map<String, Integer> mesano = new LinkedHashMap<String, Integer>();
			for (ProducaoPainelResumoDTO d : dto) {
				if (mesano.containsKey(d.getMesAno())) {
					mesano.put(d.getMesAno(), mesano.get(d.getMesAno()) + 1);
				} else {
					mesano.put(d.getMesAno(), 1);
				}
			}

			Integer qtdeAntes = null;
			for (Map.Entry<String, Integer> pair : mesano.entrySet()) {
				// Here a tie counts as up: 2 then 2 gives a green arrow, while 2 then 1 gives a
				// red one.
				if (qtdeAntes != null && qtdeAntes > pair.getValue()) {
					mainContainer.add(getIconDown());
				} else if (qtdeAntes != null && qtdeAntes <= pair.getValue()) {
					mainContainer.add(getIconUp());
				}

				VerticalContainer content = new VerticalContainer();
				content.setAlignItems(Alignment.CENTER);
				content.add(new H4(pair.getKey().substring(4, 6) + "-" + pair.getKey().substring(0, 4)));
				content.add(new H6(pair.getValue().toString()));
				mainContainer.add(content);

				qtdeAntes = pair.getValue();
			}
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.RANKING)) {
			setMaxWidth("100%");
			setAlignItems(Alignment.CENTER);

			VerticalContainer content1 = new VerticalContainer();
			content1.setWidth("50%");
			content1.add(new H4("Melhor Resultado"));
			for (int i = 0; i < 10; i++) {
				// With fewer than ten rows, the out-of-range get throws and the empty catch skips
				// that slot, so the column just shows fewer lines.
				try {
					String login = dto.get(i).getLoginUsuario();

					content1.add(
						new FooterContainer(
							new HorizontalContainer(
								new Span((i + 1) + "\u00ba"),
								new Span(login)
							),
							new Span(CurrencyUtil.toCurrency(dto.get(i).getValor()))
						)						
					);
				} catch (Exception e) {}
			}

			VerticalContainer content2 = new VerticalContainer();
			content2.add(new H4("Ranking Invertido"));
			content2.setWidth("50%");
			// Positions come from the row index, so with 25 rows the right column lists 25º down
			// to 16º. With 4 rows it starts at index 3 and the negative indexes are skipped by the
			// catch.
			for (int i = dto.size() - 1; i > dto.size() - 11; i--) {
				try {
					String login = dto.get(i).getLoginUsuario();

					content2.add(
						new FooterContainer(
							new HorizontalContainer(
								new Span((i + 1) + "\u00ba"),
								new Span(login)
							),
							new Span(CurrencyUtil.toCurrencyWithR$(dto.get(i).getValor()))
						)						
					);
				} catch (Exception e) {}
			}

			var footerContainer = new FooterContainer(content1, content2);
			footerContainer.setWidth("100%");
			mainContainer.add(footerContainer);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.CABECALHO)) {
			setMaxWidth("100%");		
			setHeight("35px");
			setAlignItems(Alignment.CENTER);
			setPaddingOff();
			setSpacingOff();
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_GRUPO) ||
				   box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_ANUAL) || 
				   box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_FILA)) {
			setMaxWidth("100%");
			setAlignItems(Alignment.CENTER);
			
			// Each row gives a category label from its name, and the plotted value is its quantity
			// or its amount, depending on the box setting. Both charts share the same series.
			final CategoryData labels = new CategoryData();
			final Data data = new Data();
			
			for (ProducaoPainelResumoDTO d : dto) {
				labels.add(d.getNome());
				if(box.getMostrarQuantidade()) {
					data.add(d.getQuantidade());
				} else {
					data.add(d.getValor());
				}
			}
			
			mainContainer.add(getChart(labels, data,box.getNome()));
			
		}

		return this;
	}

	/**
	 * A new icon is made for every call, since one component instance can sit in only one place in
	 * the layout.
	 */
	private Icon getIconDown() {
		Icon icon = VaadinIcon.ARROW_DOWN.create();
		icon.getElement().getStyle().set("width", "50px");
		icon.setColor(Color.RED.name());

		return icon;
	}

	private Icon getIconUp() {
		Icon icon = VaadinIcon.ARROW_UP.create();
		icon.getElement().getStyle().set("width", "50px");
		icon.setColor(Color.GREEN.name());

		return icon;
	}	
	
	/**
	 * Draws the same labels and data twice in one 500px chart. The rose chart starts at 50% from
	 * the top, and the bar chart's axes end 55% above the bottom, so the bars take the upper part
	 * and the rose the lower half. The toolbox adds download and zoom buttons.
	 */
	private SOChart getChart(CategoryData labels, Data data, String nomeGrafico) {
		// Rose chart
		SOChart soChart = new SOChart();
		soChart.setSize("95%", "500px");

		NightingaleRoseChart nc = new NightingaleRoseChart(labels, data);
		Position p = new Position();
		p.setTop(Size.percentage(50));
		nc.setPosition(p);

		BarChart bc = new BarChart(labels, data);
		RectangularCoordinate rc = new RectangularCoordinate(new XAxis(DataType.CATEGORY), new YAxis(DataType.NUMBER));
		p = new Position();
		p.setBottom(Size.percentage(55));		
		rc.setPosition(p);
		bc.plotOn(rc);

		Toolbox toolbox = new Toolbox();
		toolbox.addButton(new Toolbox.Download(), new Toolbox.Zoom());
				
		soChart.add(nc, bc, toolbox);

		return soChart;
	}

}
