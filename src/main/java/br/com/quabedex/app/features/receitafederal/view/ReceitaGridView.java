/*
 * Shows rows of limited mailing records in a multi-select grid, with a bar of action and paging
 * buttons above it. Other code populates the grid and wires the buttons through the getters. The
 * constructor creates only the two paging buttons; create() must run before getView() or the other
 * getters, because it builds the grid, the count label and the remaining buttons. Every button
 * starts disabled, and some are shown only when hasPermission and the other SecurityContext checks
 * allow. Each row's "Ver" button loads the full record through MailingService, registers the view
 * for the current user, refreshes that row and opens a detail dialog.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serial;
import java.io.Serializable;

public class ReceitaGridView extends ViewFrame implements SecurityContext {

    private final MailingService     mailingService;

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * These components stay null until create() runs, so their getters return null before then.
     */
    private Grid<MailingLimited>     grid;
    private Span                     labelRowCont;
    private Button                   btnOportunidade;
    private Button                   btnProspectBi;
    private Button                   btnEnriquecimento;
    private Button                   btnAtividade;
    private Button                   btnSincronia;
    private Button                   btnContar;

    /**
     * These are final and built in the constructor, unlike the fields above, so they exist before
     * create() and are not replaced if create() runs again.
     */
    private final Button             btnNextPage;
    private final Button             btnPrevPage;

    public ReceitaGridView(MailingService mailingService) {
        this.mailingService = mailingService;
        btnNextPage = UIUtils.createSmallButton(VaadinIcon.STEP_FORWARD, "Proxima pagina");
        btnPrevPage = UIUtils.createSmallButton(VaadinIcon.STEP_BACKWARD, "Pagina Anterior");
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public Button getBtnNextPage() {
        return btnNextPage;
    }

    public Button getBtnPrevPage() {
        return btnPrevPage;
    }

    public Button getBtnContar() {
        return btnContar;
    }

    public Button getBtnOportunidade() {
        return btnOportunidade;
    }

    public Button getBtnProspectBi() {
        return btnProspectBi;
    }

    public Button getBtnEnriquecimento() {
        return btnEnriquecimento;
    }

    public Button getBtnAtividade() {
        return btnAtividade;
    }

    public Span getLabelRowCont() {
        return labelRowCont;
    }

    public Button getBtnSincronia() {
        return btnSincronia;
    }

    public Grid<MailingLimited> getGrid() {
        return grid;
    }

    /**
     * Call only after create(), or the HorizontalContainer receives null components. Each call
     * builds a new layout around the same components. Vaadin gives a component one parent at a
     * time, so a second call moves the buttons and grid out of any earlier layout.
     */
    public VerticalLayout getView() {
        VerticalLayout lay = new VerticalLayout();
        lay.setHeight("100%");
        lay.setWidth("100%");

        // The count label comes first and the paging buttons come last in the bar.
        HorizontalContainer h = new HorizontalContainer(labelRowCont, btnContar, btnSincronia, btnEnriquecimento, btnOportunidade, btnAtividade, btnProspectBi, btnPrevPage, btnNextPage);
        lay.add(h);
        lay.add(grid);

        return lay;
    }

    /**
     * Returns this so construction can be chained as new
     * ReceitaGridView(service).create().getView(). A second call replaces the grid, the label and
     * the action buttons, which drops any listeners or data attached to the old ones.
     */
    public ReceitaGridView create() {

        btnContar = UIUtils.createSmallButton("CONTAR REGISTROS", VaadinIcon.ABACUS, "Contar numero de registros");
        // The count button starts both hidden and disabled, so it appears only when outside code
        // turns on both flags.
        btnContar.setVisible(false);
        btnContar.setEnabled(false);

        // Paging starts disabled; the code that loads data decides when either direction becomes
        // available.
        btnPrevPage.setEnabled(false);
        btnNextPage.setEnabled(false);

        labelRowCont = new Span();

        btnSincronia = UIUtils.createSmallButton("RECEITA", VaadinIcon.REFRESH, "Sincronizar com a receita federal");
        btnSincronia.setEnabled(false);

        btnOportunidade = UIUtils.createSmallButton("OPORTUNIDADE", "Processar oportunidade");
        // Visible only with the OPORTUNIDADE_VIEW permission and at least one of the five checks
        // true; lacking the permission hides it whatever the checks return.
        btnOportunidade.setVisible(hasPermission("OPORTUNIDADE_VIEW") && (isVivo() || isClaro() || isTim() || isConsultoria() || isOi()));
        btnOportunidade.setEnabled(false);

        btnProspectBi = UIUtils.createSmallButton("PROSPECT BI", "Gerar arquivo para Prospect BI");
        btnProspectBi.setVisible(isVivo() && hasPermission("PROSPECT_BI_GENERATE"));
        btnProspectBi.setEnabled(false);

        btnEnriquecimento = UIUtils.createSmallButton("ENRIQUECIMENTO", "Criar campanha de Enriquecimento de base");
        // The sync and enrichment buttons have no visibility rule, so every user sees them, though
        // both start disabled.
        btnEnriquecimento.setEnabled(false);

        btnAtividade = UIUtils.createSmallButton("ATIVIDADE", "Criar nova atividade");
        btnAtividade.setVisible(hasPermission("IMPORTACAO_ATIVIDADE_VIEW"));
        btnAtividade.setEnabled(false);

        // The class-based constructor generates a column for each bean property. The no-argument
        // setColumns() call below removes them all, so only the columns added explicitly
        // afterwards appear, in the order they are added.
        grid = new Grid<>(MailingLimited.class);
        grid.setMinHeight("600px");
        grid.addThemeVariants(GridVariant.LUMO_ROW_STRIPES, GridVariant.LUMO_COLUMN_BORDERS, GridVariant.MATERIAL_COLUMN_DIVIDERS, GridVariant.LUMO_COMPACT);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setColumns();

        // The renderer builds a new button for each rendered row. The "& Serializable" casts make
        // the lambdas serializable along with the view.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<MailingLimited, Component> & Serializable) item -> {
            Button btn = UIUtils.createSmallButton("Ver", "Ver dados do cliente");
            btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                // The dialog receives the full Mailing fetched by id, not the grid row item.
                Mailing mailing = mailingService.buscarID(item.getId());
                mailingService.registerMailingView(mailing, getEu());
                // The row is re-rendered after the view has been registered, so the refresh
                // reflects that step.
                grid.getDataProvider().refreshItem(item);
                ReceitaDialogView dialog = new ReceitaDialogView();
                dialog.setContent(mailing);
                dialog.open();
            });
            return btn;
        })).setFlexGrow(0).setWidth("80px");

        // Columns added by property name (cnpj, estado, mei, porte) read bean properties
        // reflectively. If a getter is renamed, Grid throws when the column is added at runtime
        // rather than failing at compile time.
        grid.addColumn("cnpj").setSortable(false).setFlexGrow(0).setWidth("180px");

        // Name, city and neighbourhood use wrapping spans so long text breaks inside the fixed
        // column width instead of being cut off.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<MailingLimited, Component> & Serializable) item -> {
            return UIUtils.createBreakWrapSpan(item.getNome());
        })).setKey("nome").setHeader("Nome Cliente").setWidth("300px");

        grid.addColumn(new TextRenderer<>((ItemLabelGenerator<MailingLimited> & Serializable) item -> {
            return item.getSituacao();
        })).setHeader("Situação").setSortable(false).setFlexGrow(0).setWidth("150px");

        grid.addColumn(new ComponentRenderer<>((SerializableFunction<MailingLimited, Component> & Serializable) item -> {
            return UIUtils.createBreakWrapSpan(item.getCidade());
        })).setKey("cidade").setHeader("Cidade").setWidth("250px");

        grid.addColumn(new ComponentRenderer<>((SerializableFunction<MailingLimited, Component> & Serializable) item -> {
            return UIUtils.createBreakWrapSpan(item.getBairro());
        })).setKey("bairro").setHeader("Bairro").setWidth("150px");

        grid.addColumn("estado").setSortable(false).setHeader("UF").setFlexGrow(0).setWidth("40px");

        grid.addColumn("mei").setSortable(false).setHeader("MEI").setFlexGrow(0).setWidth("60px");

        grid.addColumn("porte").setSortable(false).setFlexGrow(0).setWidth("80px");

        grid.addColumn(new TextRenderer<>((ItemLabelGenerator<MailingLimited> & Serializable) item -> {
            return UIUtils.formatCurrency(item.getCapitalSocial());
        })).setHeader("Capital").setSortable(false).setFlexGrow(0).setWidth("150px");

        grid.addColumn(new TextRenderer<>((ItemLabelGenerator<MailingLimited> & Serializable) item -> {
            // A null opening date renders as an empty cell; any other date is formatted with the
            // FormatDate.DATE_BR pattern.
            return item.getDataAbertura() == null ? "" : item.getDataAbertura().format(FormatDate.DATE_BR.toDTF());
        })).setHeader("Abertura").setSortable(false).setFlexGrow(0).setWidth("150px");

        grid.setWidthFull();
        grid.setHeightFull();
        // The grid fetches items from its data provider in batches of 60 per request.
        grid.setPageSize(60);
        return this;
    }

}
