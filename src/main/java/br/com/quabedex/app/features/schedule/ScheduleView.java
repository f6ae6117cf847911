/*
 * Shows activity notifications on a calendar for one chosen member of the user's hierarchy, and
 * lets the user open, create or export those activities. onAttach builds the screen only for
 * authenticated users, and createContent wires the buttons, a hidden date picker and a hierarchy
 * combo box to the FullCalendar. povoaCalendario reloads the entries when the combo box value
 * changes, when Today is pressed and when the activity view changes its opened state. Each entry
 * stores its order id as a custom property, so the click dialog can load and open that order.
 * exportar fills a spreadsheet template with one month of notifications and passes a storage URL
 * to the download dialog.
 */
package br.com.quabedex.app.features.schedule;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.dto.PedidoNotificacaoDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.stefan.fullcalendar.Entry;
import org.vaadin.stefan.fullcalendar.FullCalendar;
import org.vaadin.stefan.fullcalendar.FullCalendarBuilder;

@Route(value = "schedule", layout = MainLayout.class)
@PageTitle("Agenda")
@RolesAllowed("AGENDA_VIEW")
public class ScheduleView extends ViewFrame implements SecurityContext {
  private static final long serialVersionUID = 1L;
  
  private final PedidoService pedidoService;
  /**
   * Activity editor shared with this view; its open-state changes trigger a calendar reload.
   */
  private final AtividadeView atividadeView;
  private final UsuarioHierarquiaService hierarquiaService;
  private final PedidoNotificacaoService pedidoNotificacaoService;

  /**
   * Created in createContent and used by exportar to offer the generated file.
   */
  private DownloadDialog dd;
  
  private FullCalendar calendar;
  private ComboBox<HierarquiaDTO> cbHierarquia;
  private List<HierarquiaDTO> hierarquia;
  /**
   * Hidden picker that moves the calendar and holds the current month that exportar reads; the
   * previous and next buttons keep it in step with the calendar.
   */
  private DatePicker gotoDate;
  
  @Autowired
  public ScheduleView(PedidoService pedidoService, 
                      AtividadeView atividadeView, 
                      UsuarioHierarquiaService hierarquiaService,
                      PedidoNotificacaoService pedidoNotificacaoService) {
    
    this.hierarquiaService = hierarquiaService;
    this.pedidoNotificacaoService = pedidoNotificacaoService;
    this.atividadeView = atividadeView;
    this.pedidoService = pedidoService;
    // Reloads entries when the activity view opens or closes so edits show up; this needs
    // createContent to have run, since povoaCalendario uses cbHierarquia and calendar.
    atividadeView.addOpenedChangeListener(s -> povoaCalendario());
  }
  
  @Override
  protected void onAttach(AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    // Content is rebuilt on every attach, so re-attaching creates new components and reloads the
    // hierarchy.
    if (autenticado()) {
      setViewContent(createContent());
    } else {
      showNotification("Sem permissão");
    }
  }

  private Component createContent() {
    dd = new DownloadDialog();
    
    hierarquia = hierarquiaService.getHierarquiaDto(getEu());
    
    VerticalContainer main = new VerticalContainer();
    main.setId("main");
    main.setHeightFull();
    main.setWidthFull();
    
    Button btnExportacao = UIUtils.createSmallButton("Exportar", VaadinIcon.TABLE, "Exportar agenda do Mês selecionado");
    btnExportacao.addClickListener(e -> exportar());
    
    gotoDate = new DatePicker();
    
    calendar = FullCalendarBuilder.create().build();
    calendar.setWidth("100%");
    calendar.setHeight("100%");
    calendar.setWeekends(true);
    calendar.setLocale(UIUtils.getLocale());

    calendar.addEntryClickedListener(e -> {
        Dialog d = new Dialog();
        
        Button btnFechar = UIUtils.createSmallButton("Fechar");
        btnFechar.addClickListener(event -> d.close());

        Button btnOpen = UIUtils.createSmallButton("Abrir Atividade");
        btnOpen.addClickListener(event -> {
          Long id = null;
          // Looks up the pedidoId set by povoaCalendario and parses it through toString, so a
          // stored 42 becomes "42" and then 42L whatever numeric type was stored.
          for(Map.Entry<String, Object> entry : e.getEntry().getCustomProperties().entrySet()) {
            if(entry.getKey().equals("pedidoId")) {
                id = Long.valueOf(entry.getValue().toString());
            }
          }
          
          // Without an id the dialog stays open and only a notification is shown.
          if(id != null) {
            abrePedido(pedidoService.getById(id));
            d.close();
          } else {
            showNotification("Erro ao abrir a atividade");
          }
        });
        
        Div div = new Div();
        // The description is HTML built in povoaCalendario, set as markup so its BR and B tags
        // render.
        div.getElement().setProperty("innerHTML", "<span>" + e.getEntry().getDescription() + "</span>");
        d.add(UIUtils.createHeader(e.getEntry().getTitle()));
        d.add(div);
        d.add(new FooterContainer(btnFechar, btnOpen));
        d.open();
    });
    
    calendar.setWeekNumbersVisible(false);

    // Today resets the picker and reloads explicitly, because the picker's own listener only moves
    // the calendar.
    Button buttonToday = new Button("Hoje", VaadinIcon.HOME.create(), e -> {
        calendar.today();
        gotoDate.setValue(LocalDate.now());
        povoaCalendario();
    });
    
    Button buttonCreateTask = UIUtils.createSmallButton(VaadinIcon.TASKS, "Criar Atividade");
    buttonCreateTask.addClickListener(e -> abrePedido(null));
    
    // Moves the calendar one step and shifts the picker by one month, for example from day 15 of
    // March to day 15 of February; the picker change then calls gotoDate with that date.
    Button buttonPrevious = new Button("", VaadinIcon.ANGLE_LEFT.create(), e -> {
        calendar.previous();
        gotoDate.setValue(gotoDate.getValue().minusMonths(1));
    });

    Button buttonNext = new Button("", VaadinIcon.ANGLE_RIGHT.create(), e -> {
        calendar.next();
        gotoDate.setValue(gotoDate.getValue().plusMonths(1));
    });

    Button buttonDatePicker = UIUtils.createSmallButton(VaadinIcon.CALENDAR, "Ir para data");

    buttonNext.setIconAfterText(true);
    
    // Moves the calendar to the picked date and labels the button with the full month name in the
    // UI locale.
    gotoDate.addValueChangeListener(event2 -> {
        calendar.gotoDate(event2.getValue());
        buttonDatePicker.setText(gotoDate.getValue().getMonth().getDisplayName(TextStyle.FULL, UIUtils.getLocale()));
    });
    

    gotoDate.setLocale(UIUtils.getLocale());
    // The picker is hidden with zero size and its element is appended inside the button below, so
    // clicking the button opens the picker's popup there.
    gotoDate.getElement().getStyle().set("visibility", "hidden");
    gotoDate.getElement().getStyle().set("position", "fixed");
    gotoDate.setWidth("0px");
    gotoDate.setHeight("0px");
    gotoDate.setWeekNumbersVisible(true);
    gotoDate.setValue(LocalDate.now());
    
    buttonDatePicker.getElement().appendChild(gotoDate.getElement());
    buttonDatePicker.addClickListener(e -> gotoDate.open());
    
    cbHierarquia = new ComboBox<>("Hierarquia", hierarquia);
    cbHierarquia.setItemLabelGenerator(HierarquiaDTO::getLoginAndEquipeName);
    cbHierarquia.setWidth("300px");
    cbHierarquia.addValueChangeListener(e -> povoaCalendario());
    // Setting the value fires the listener above, which performs the first povoaCalendario; this
    // must come after calendar is built.
    cbHierarquia.setValue(new HierarquiaDTO(getEu()));
    
    HorizontalContainer cabecalho = new HorizontalContainer(buttonToday, buttonPrevious, buttonDatePicker, buttonNext, buttonCreateTask,
                                                            cbHierarquia, gotoDate, btnExportacao);
    cabecalho.setId("cabecalho");
    
    main.add(cabecalho);
    main.add(calendar);
    
    return main;
  }
  
  private void povoaCalendario() {
    // A cleared selection falls back to the current user; that setValue fires the listener once,
    // and this call then clears and loads again.
    if(cbHierarquia.getValue() == null) cbHierarquia.setValue(new HierarquiaDTO(getEu()));
    
    // Clearing first keeps repeated reloads from duplicating entries.
    calendar.removeAllEntries();
    List<PedidoNotificacaoDTO> lpn = pedidoNotificacaoService.getNotificacaoByEstruturaUsuarioId(cbHierarquia.getValue().getEstruturaUsuarioId(), false);
    // Results for both flag values are merged, so addAll needs the first returned list to be
    // mutable.
    lpn.addAll(pedidoNotificacaoService.getNotificacaoByEstruturaUsuarioId(cbHierarquia.getValue().getEstruturaUsuarioId(), true));

    for(PedidoNotificacaoDTO pn : lpn) {
      // Free-text fields pass through escapeHtml; a null observation becomes empty text, while
      // other null fields print as "null".
      String description = "<BR>Data/Hora: <B>" + pn.getDataNotificacao().format(FormatDate.DATE_BR.toDTF()) + " " + pn.getHoraNotificacao() + "</B>" + 
                           "<BR>Notificação da Atividade <B>#" + pn.getNumeroAtividade() + "</B>" +
                           "<BR>Cliente: <B>" + escapeHtml(pn.getCpfCnpjCliente()) + " - " + escapeHtml(pn.getNomeCliente()) + "</B>" +
                           "<BR>Observação: " + (pn.getObservacao() == null ? "" : escapeHtml(pn.getObservacao())) +
                           "<BR>Complementos: <B>" + escapeHtml(pn.getInformacoes()) + "</B>";
      
      Entry entry = new Entry();  
      entry.setCustomProperty("pedidoId", pn.getPedidoId());
      entry.setTitle("Atividade #" + pn.getNumeroAtividade() + " " + pn.getNomeCliente());
      entry.setDescription(description);
      // Each entry lasts one hour from the notification date and time in the calendar's timezone,
      // for example 10:00 to 11:00.
      entry.setStartWithOffset(pn.getDataNotificacao().atTime(pn.getHoraNotificacao()), calendar.getTimezone());
      entry.setEndWithOffset(pn.getDataNotificacao().atTime(pn.getHoraNotificacao()).plusHours(1), calendar.getTimezone());
      entry.setColor("#ff3333");
      calendar.addEntries(entry);
    }
  }
  
  /**
   * Escapa texto livre antes de inseri-lo no HTML da descrição.
   */
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text "null" before escaping.
    return Entities.escape(String.valueOf(value));
  }
  
  private void abrePedido(Pedido pedido) {
     // A null order means creating a new activity of type COMERCIAL; otherwise the order's own
     // type is used.
     atividadeView.create(pedido, getEu(), pedido == null ? PedidoTipoEnum.COMERCIAL : pedido.getPedidoTipo());
  }
  
  
  /**
   * Exportar a agenda do usuario
   */
  public void exportar() {
    // Declared outside the try so the finally block can close them.
    InputStream is = null;
    Workbook xls = null;
    try {
      is = StorageUtil.getObjectModelo("ExportacaoAgenda-v1.xlsx");
      xls = new XSSFWorkbook(is);
      // The template must contain a sheet with this name for rows to be written.
      Sheet aba = xls.getSheet("Exportacao");
      
      CellStyle styleCellDouble = xls.createCellStyle();
      styleCellDouble.setDataFormat((short) 2);
      
      // Starts at row 1, leaving the template's row 0 untouched.
      int linha = 1;

      // Covers the whole hierarchy of the current user, not the combo box selection, for the
      // picker's month: a picker on day 15 of a 30-day month gives day 1 to day 30.
      List<PedidoNotificacaoDTO> lpn = pedidoNotificacaoService.getNotificacaoForExportation(
          hierarquiaService.getHierarquia(getEu()), 
          gotoDate.getValue().withDayOfMonth(1), 
          gotoDate.getValue().withDayOfMonth(gotoDate.getValue().lengthOfMonth()));
      
      for(PedidoNotificacaoDTO pn : lpn) {
        Row row = aba.createRow(linha);
        
        // Column order: activity number, user, date, time, client document, client name,
        // information, observation.
        row.createCell(0).setCellValue(pn.getNumeroAtividade());
        row.createCell(1).setCellValue(pn.getNomeUsuario());
        row.createCell(2).setCellValue(pn.getDataNotificacao().format(FormatDate.DATE_BR.toDTF()));
        row.createCell(3).setCellValue(pn.getHoraNotificacao().format(DateTimeFormatter.ISO_TIME));
        row.createCell(4).setCellValue(pn.getCpfCnpjCliente());
        row.createCell(5).setCellValue(pn.getNomeCliente());
        row.createCell(6).setCellValue(pn.getInformacoes());
        row.createCell(7).setCellValue(pn.getObservacao());
        
        linha++;
        row = null;
      }
      
      lpn = null;
      
      // A random name per upload keeps exports from overwriting each other in storage.
      String nomeArquivo = HashUtil.getUUI() + ".xlsx";
      
      InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
      String url = StorageUtil.uploadObjectInputStream(nomeArquivo, 
                ContentType.MULTIPART_FORM_DATA.toString(), isOutput); 
                
      // The stored file is offered under a fixed download name.
      dd.open(url, "Exportacao-agenda.xlsx", true);
      
      aba = null;
      
    } catch(Exception e) {
      // Any failure is rethrown as a BusinessException that carries only the message.
      throw new BusinessException(e.getMessage());
    } finally {
      // Close errors are ignored so they neither hide the exported result nor replace an exception
      // thrown by the try block.
      try {
        if (xls != null) xls.close();
        if (is != null) is.close();
        xls = null;
        is = null;
      } catch(Exception e) {}      
    }
  }
}
