/*
 * Builds one Kanban column for a single order stage: a grey header row holding the stage name and
 * four small buttons (automatic handling, previous page, next page, count), and, after create()
 * runs, a placeholder text followed by a fixed-size card container. The buttons are exposed
 * through getters so the caller attaches their behaviour, while the column itself only lays out,
 * adds and removes cards. create() must run before any card method, because kpContainer stays null
 * until then.
 */
package br.com.quabedex.app.features.kanbanpedidos;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanListenerDTO;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H6;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;

public class KanbanColunaView extends VerticalContainer{
	
	private static final long serialVersionUID = 1L;
	
	private final H6 label;
	/**
	 * Placeholder shown above the cards; create() adds it, and the setTextoInicial overloads reset
	 * it to "carregando..." or replace it with other text.
	 */
	private final Span textoInicial = new Span("carregando...");
	private final Button btnAuto, btnNext, btnPrev, btnCount;
	private final KanbanPedidos kp;
	private VerticalContainer kpContainer;
	private KanbanListenerDTO dto;
	private PedidoEtapa pedidoEtapa;
	
	public Button getBtnCount() {
		return btnCount;
	}
	public Button getBtnNext() {
		return btnNext;
	}
	public Button getBtnPrev() {
		return btnPrev;
	}
	
	public Span getTextoInicial() {
		return textoInicial;
	}
	public KanbanListenerDTO getDto() {
		return dto;
	}
	public void setDto(KanbanListenerDTO dto) {
		this.dto = dto;
	}
	public KanbanPedidos getKp() {
		return kp;
	}
	
	public PedidoEtapa getPedidoEtapa() {
		return pedidoEtapa;
	}
	public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
		this.pedidoEtapa = pedidoEtapa;
	}
	/**
	 * kp must carry a non-null PedidoEtapa, since its name is read here for the label and again in
	 * setLabel.
	 */
	public KanbanColunaView(KanbanPedidos kp) {
    	super();
    	setWidth("335px");
    	this.kp = kp;
    	this.label = new H6(kp.getPedidoEtapa().getNome());
     	label.setWidthFull();
    	btnAuto = UIUtils.createSmallButton(VaadinIcon.AUTOMATION, "Tratar a lista na sequencia");
    	btnPrev = UIUtils.createSmallButton(VaadinIcon.ARROW_LEFT, "Página Anterior");
    	// With setDisableOnClick each click disables the paging button at once, so repeated clicks
    	// can't fire while a page loads; the click handler must re-enable it or it stays disabled.
    	btnPrev.setDisableOnClick(true);
    	btnNext = UIUtils.createSmallButton(VaadinIcon.ARROW_RIGHT, "Próxima pagina");
    	btnNext.setDisableOnClick(true);
    	btnCount = UIUtils.createSmallButton(VaadinIcon.ABACUS, "Contar atividades");
    	UIUtils.setTextAlign(TextAlign.CENTER, label);
    	HorizontalContainer cabecalho = new HorizontalContainer(label, btnAuto, btnPrev, btnNext, btnCount)
    			.setSpacingOff()
    			.setPaddingOff()
    			.setNoWrap()
    			.setHorizontalFull();
    	cabecalho.getElement().getStyle().set("background-color", Color.GAINSBORO.getValue());
    	add(cabecalho);
    	
	}

	public Button getBtnAuto() {
		return btnAuto;
	}

	public VerticalContainer getContainer() {
		return kpContainer;
	}

	/**
	 * Each call builds a new container and adds the placeholder and container to the column again,
	 * so it is meant to run once per column; the container keeps kp as its data object and is
	 * returned to the caller.
	 */
	public VerticalContainer create() {
		this.kpContainer = new VerticalContainer().setSpacingOn();
		kpContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
		kpContainer.setAlignItems(FlexComponent.Alignment.CENTER);
		kpContainer.setWidth("320px");
		kpContainer.setHeight("600px");
		// The color is applied only when it is non-null and non-empty; rows created by
		// KanbanConfigView.addDialog store "" and keep the default background.
		if(kp.getBackgroundColor() != null && !kp.getBackgroundColor().isEmpty()) {
			kpContainer.getStyle().set("background-color",kp.getBackgroundColor());
		}
		kpContainer.setDataObject(kp);
		kpContainer.setId("kpContainer");
		kpContainer.getStyle().set("overflow-x", "hidden");
		add(textoInicial);
		add(kpContainer);
		return kpContainer;
	}

	public void removeCard(VerticalContainer card) {
		kpContainer.remove(card);
	}
	
	public void setTextoInicial() {
		setTextoInicial("carregando...");
	}
	public void setTextoInicial(String texto) {
		this.textoInicial.setText(texto);
	}
	
	/**
	 * Unlike addCard, asFist inserts before the current last child rather than at the top: with 5
	 * children the card goes to index 4, and with 0 children Math.max keeps the index at 0.
	 */
	public void addCardPosition(VerticalContainer card, boolean asFist) {
		Long count = kpContainer.getChildren().count();
		if(asFist) {
			kpContainer.addComponentAtIndex(Math.max(0, count.intValue()-1), card);
		}else {
			kpContainer.add(card);
		}
	}
	
	public void addCard(VerticalContainer card, boolean asFirst) {
		if(asFirst) {
			kpContainer.addComponentAsFirst(card);
		}else {
			kpContainer.add(card);
		}
	}
	
	public void clearColumn() {
		kpContainer.removeAll();
	}

	/**
	 * Rewrites the header as stage name plus count, e.g. name "Aprovação" and qt 12 give
	 * "Aprovação (12)"; a null qt is printed as "(null)".
	 */
	public void setLabel(Integer qt) {
		this.label.setText(kp.getPedidoEtapa().getNome()+ " (" + qt + ")");
	}

}
