/*
 * Builds a routed dashboard page that lists call log records in a lazily loaded grid, with a row
 * of summary boxes above it and a filter bar for date range, talk time, hierarchy entry and
 * destination. Each attach rebuilds the whole layout and then loads the summaries. Pesquisar
 * re-runs both the grid query and the summary, and Exportar sends the same filter values to the
 * service to produce a spreadsheet. The filter fields are shared state: the grid's data provider,
 * the summary and the export all read their current values at call time, so create must run before
 * povoaResumo.
 */
package br.com.quabedex.app.features.trescx;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.AudioPlayerView;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.trescx.dto.TrescxLogDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogResumoDTO;
import br.com.quabedex.app.features.trescx.service.TrescxLogService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "trescx-dashboard", layout = MainLayout.class)
@PageTitle("Dashboard 3CX")
@RolesAllowed("TRESCX_DASH_VIEW")
public class TrescxDashView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final TrescxLogService tls;
    private final UsuarioHierarquiaService hierarquiaService;
    private final AudioPlayerView audioPlayerView;
    /**
     * crud and the filter components below are created in getGrid on every attach, so they are
     * null until the view is first attached.
     */
    private GridCrud<TrescxLogDTO> crud;
    /**
     * these two containers are final and reused across attaches; create empties them so a second
     * attach does not duplicate filters or summary boxes.
     */
    private final HorizontalContainer resumoContainer = new HorizontalContainer();
    private final HorizontalContainer filterContainer = new HorizontalContainer();
    private DatePicker di, df;
    private TimePicker tp;
    private ComboBox<HierarquiaDTO> cbHierarquia;
    private TextField txtDestino;
    private Button bFind, bExport;
    private Span lblTotal;
    private DownloadDialog dd;

    @Autowired
    public TrescxDashView(TrescxLogService tls, UsuarioHierarquiaService hierarquiaService, AudioPlayerView audioPlayerView) {
        this.tls = tls;
        this.audioPlayerView = audioPlayerView;
        this.hierarquiaService = hierarquiaService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // povoaResumo comes after setViewContent(create()) because it reads di and df, which only
        // exist once create has called getGrid.
        if (autenticado()) {
            setViewContent(create());
            povoaResumo();
        } else {
            showNotification("Sem permissão");
        }
    }

    private VerticalContainer create() {
        // the download dialog is replaced on every rebuild, so the export handler always uses the
        // one created with the current layout.
        dd = new DownloadDialog();
        removeAll();
        filterContainer.removeAll();
        resumoContainer.removeAll();
        VerticalContainer l = new VerticalContainer();
        l.add(filterContainer);
        l.add(resumoContainer);
        l.add(getGrid());
        return l;
    }

    private void povoaResumo() {
        // the old boxes are cleared first, so refreshing shows only the current result. One
        // TrescxBoxView is added per summary entry in list order, and an empty list leaves the row
        // blank. Only the date range is passed here, not the other filters.
        resumoContainer.removeAll();
        List<TrescxLogResumoDTO> lista = tls.resumo(getEu(), di.getValue(), df.getValue());
        for (TrescxLogResumoDTO d : lista) {
            resumoContainer.add(new TrescxBoxView(d));
        }
    }

    private Component getGrid() {
        // the hierarchy options are loaded once per attach from getEu() with an empty search text,
        // so new entries appear only after the view is attached again.
        cbHierarquia = new ComboBox<>("Hieraquia", hierarquiaService.getHierarquiaDto(getEu(), "", false));
        cbHierarquia.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
        cbHierarquia.setMinWidth("300px");
        txtDestino = new TextField("Destino");
        di = new DatePicker();
        di.setLabel("Inicio");
        // both dates default to today, so the first grid load and summary cover only today's
        // calls.
        di.setValue(LocalDate.now());
        di.setLocale(UIUtils.getLocale());
        df = new DatePicker();
        df.setLabel("Final");
        df.setValue(LocalDate.now());
        df.setLocale(UIUtils.getLocale());
        tp = new TimePicker();
        tp.setLabel("Minutos Falando");
        // talk time starts at 00:00:00 and is passed unchanged to the count, query and export
        // calls.
        tp.setValue(LocalTime.of(0, 0, 0));
        tp.setLocale(UIUtils.getLocale());
        bFind = UIUtils.createSmallButton("Pesquisar");
        // setDisableOnClick turns the button off as soon as it is clicked to block repeated
        // searches; each branch below turns it back on, otherwise it would stay disabled.
        bFind.setDisableOnClick(true);
        bFind.addClickListener((ComponentEventListener<ClickEvent<Button>>)(e) -> {
            if (di.getValue() != null && df.getValue() != null) {
                // refreshGrid makes the crud ask getDataProvider again, which recounts the rows
                // and updates lblTotal before the summary is rebuilt.
                crud.refreshGrid();
                povoaResumo();
                bFind.setEnabled(true);
            } else {
                bFind.setEnabled(true);
                showNotification("Data inicio e fim obrigatorio");
            }           
        });
        bExport = UIUtils.createSmallButton("Exportar");
        bExport.setDisableOnClick(true);
        bExport.addClickListener((ComponentEventListener<ClickEvent<Button>>)(e) -> {
            if (di.getValue() != null && df.getValue() != null) {
                // The export uses the same filters as the grid. The file is offered through the
                // download dialog.
                dd.open(tls.export(getEu(), di.getValue(), df.getValue(), cbHierarquia.getValue(), txtDestino.getValue(), tp.getValue()), "Exportacao-3cx.xlsx", true);
                bExport.setEnabled(true);
            } else {
                bExport.setEnabled(true);
                showNotification("Data inicio e fim obrigatorio");
            }           
        });
        lblTotal = new Span();
        filterContainer.add(lblTotal, di, df, tp, cbHierarquia, txtDestino, bFind, bExport);
        crud = new GridCrud<>(TrescxLogDTO.class);
        // setColumns() with no arguments drops the columns generated from the bean, so only the
        // columns added below appear, in the order they are added.
        crud.getGrid().setColumns();
        // each text column turns a null value into an empty string before wrapping it in a span.
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getDestino() == null ? "" : e.getDestino()))).setHeader("Destino").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getRamal() == null ? "" : e.getRamal()))).setHeader("Ramal").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getStatus() == null ? "" : e.getStatus()))).setHeader("Status").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getInicio() == null ? "" : e.getInicio().format(FormatDate.DATETIME_BR.toDTF())))).setHeader("Inicio").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getFim() == null ? "" : e.getFim().format(FormatDate.DATETIME_BR.toDTF())))).setHeader("Fim").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getTalking() == null ? "" : e.getTalking().toString()))).setHeader("Falando").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getRing() == null ? "" : e.getRing().toString()))).setHeader("Chamando").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getTotal() == null ? "" : e.getTotal().toString()))).setHeader("Total").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(tl -> {
            Button b = UIUtils.createSmallButton("Ouvir");
            // the play button is hidden when the row has no recording hash; otherwise a click
            // opens the player with that hash.
            b.setVisible(tl.getHashGravacao() != null);
            b.addClickListener((ComponentEventListener<ClickEvent<Button>>)(click) -> audioPlayerView.create(tl.getHashGravacao()));
            return b;
        })).setFlexGrow(0).setWidth("150px").setHeader("Gravação");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getCpfCnpj() == null ? "" : e.getCpfCnpj()))).setHeader("CPF-CNPJ").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getPedidoId() == null ? "" : e.getPedidoId().toString()))).setHeader("Atividade").setFlexGrow(0).setWidth("150px");
        // the form and every CRUD button are hidden, so the grid only displays records.
        crud.getCrudFormFactory().setVisibleProperties("");
        crud.getFindAllButton().setVisible(false);
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(false);
        crud.setCrudListener(new LazyCrudListener<TrescxLogDTO>() {
            private static final long serialVersionUID = 1L;
            @Override
            public DataProvider<TrescxLogDTO, Void> getDataProvider() {
                // the count is fetched once per refresh and reused by the count callback
                Integer total = (int)tls.countByHierarquia(getEu(), di.getValue(), df.getValue(), cbHierarquia.getValue(), txtDestino.getValue(), tp.getValue());
                lblTotal.setText("Total ligações: " + total.toString());
                return DataProvider.fromCallbacks(q -> {                  
                    // OffsetBasedPageRequest turns the grid's offset and limit into a page
                    // request, so only the rows being shown are fetched.
                    return tls.getByHierarquia(getEu(), di.getValue(), df.getValue(), cbHierarquia.getValue(), txtDestino.getValue(), tp.getValue(), new OffsetBasedPageRequest(q)).stream();
                }, q -> total);
            }

            @Override
            public TrescxLogDTO add(TrescxLogDTO item) {
                return null;
            }

            @Override
            public TrescxLogDTO update(TrescxLogDTO item) {
                return null;
            }

            @Override
            public void delete(TrescxLogDTO item) {

            }

        });
        return crud;
    }

}
