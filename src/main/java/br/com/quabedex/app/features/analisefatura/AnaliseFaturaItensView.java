/*
 * Dialog that lists the items of one AnaliseFatura in a grid, with a close button in the footer.
 * The constructor stores the fatura and service, then init builds the whole dialog once. Items are
 * fetched a single time through getFaturaItens, so the grid does not change if the data changes
 * while the dialog is open.
 */
package br.com.quabedex.app.features.analisefatura;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;

public class AnaliseFaturaItensView extends Dialog implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final AnaliseFaturaService analiseFaturaService;
    private Grid<AnaliseFaturaItem> grid;
    private final AnaliseFatura af;

    public AnaliseFaturaItensView(AnaliseFatura af, AnaliseFaturaService analiseFaturaService) {
        this.af = af;
        this.analiseFaturaService = analiseFaturaService;

        // init reads af and analiseFaturaService, so both must be assigned before this call.
        this.init();
    }

    private void init() {
        this.setWidth("900px");

        Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
        btnFechar.addClickListener((ComponentEventListener & Serializable) e -> this.close());

        grid = new Grid<>(AnaliseFaturaItem.class);
        // The fixed column widths below add up to 145 + 2×200 + 10×130 = 1845px, more than this
        // 890px grid. With flex-grow 0 the columns keep those widths instead of shrinking to fit.
        grid.setWidth("890px");
        // Removes the columns the bean-typed Grid generated, so only the columns added below
        // appear, in this order.
        grid.setColumns();
        // Property-name columns take their header from the property name unless setHeader
        // overrides it, as it does for "aparelhoValor" below.
        grid.addColumn("numero").setFlexGrow(0).setWidth("145px");
        // Wrapping spans let long plan and device names break across lines inside the 200px
        // columns instead of being cut off.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<AnaliseFaturaItem, Component>) item -> UIUtils.createBreakWrapSpan(item.getPlanoNome()))).setHeader("Plano").setFlexGrow(0).setWidth("200px");
        grid.addColumn("planoValor").setFlexGrow(0).setWidth("130px");
        grid.addColumn("valorDesconto").setFlexGrow(0).setWidth("130px");
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<AnaliseFaturaItem, Component>) item -> UIUtils.createBreakWrapSpan(item.getAparelhoNome()))).setHeader("Aparelho").setFlexGrow(0).setWidth("200px");
        grid.addColumn("aparelhoValor").setFlexGrow(0).setWidth("130px").setHeader("Valor");
        grid.addColumn("outrosValor").setFlexGrow(0).setWidth("130px");
        grid.addColumn("dadosLocal").setFlexGrow(0).setWidth("130px");
        grid.addColumn("dadosInter").setFlexGrow(0).setWidth("130px");
        grid.addColumn("vozLocal").setFlexGrow(0).setWidth("130px");
        grid.addColumn("vozLd").setFlexGrow(0).setWidth("130px");
        grid.addColumn("vozInter").setFlexGrow(0).setWidth("130px");
        grid.addColumn("valorTotal").setFlexGrow(0).setWidth("130px");

        // Loaded once when the dialog is built.
        grid.setItems(analiseFaturaService.getFaturaItens(af));

        this.add(UIUtils.createHeader("Itens da Fatura"));
        this.add(grid);
        this.add(new FooterContainer(btnFechar));
    }
}
