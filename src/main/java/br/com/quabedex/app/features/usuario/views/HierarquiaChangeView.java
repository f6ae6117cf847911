/*
 * Lets an authorised user edit whose data another user of the same structure can see. After a user
 * is picked, the left pane ("Hierarquia Atual") and the right pane ("Usuários disponíveis") both
 * receive that selection. Incluir and Excluir each log an HTML message first and then send the
 * whole new id set to setHierarquia, after which both panes reload. The selected user is kept in
 * euSelect, which is shared between the combo box listener and the two buttons. A second combo box
 * exports, as an XLSX built from a stored template, the list getUsuarioNaHierarquia returns for
 * the picked user, and offers it for download.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.HierarquiaLogService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Route(value = "hierarquia-change", layout = MainLayout.class)
@PageTitle(value = "Alterações na hierarquia")
@RolesAllowed({"HIERARQUIA_CHANGE_VIEW"})
public class HierarquiaChangeView extends ViewFrame implements SecurityContext{

    private static final long serialVersionUID = 1L;

    private final EstruturaUsuarioService estruturaUsuarioService;
    private final UsuarioHierarquiaService usuarioHierarquiaService;
    private final HierarquiaLogService hierarquiaLogService;
    private final HierarquiaLogView hierarquiaLogView;
    // Both panes are null until createContent assigns them, which happens before any listener on
    // this page can fire.
    private HierarquiaView hierarquiaIn;
    private HierarquiaView hierarquiaOut;
    // Null until a user is picked, and null again when the combo box is cleared.
    private EstruturaUsuario euSelect;
    // One download dialog, reused for every export.
    private final DownloadDialog dd = new DownloadDialog();

    public HierarquiaChangeView(EstruturaUsuarioService estruturaUsuarioService, UsuarioHierarquiaService usuarioHierarquiaService, HierarquiaLogService hierarquiaLogService, HierarquiaLogView hierarquiaLogView) {
        this.estruturaUsuarioService = estruturaUsuarioService;
        this.hierarquiaLogView = hierarquiaLogView;
        this.hierarquiaLogService = hierarquiaLogService;
        this.usuarioHierarquiaService = usuarioHierarquiaService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        if(autenticado()) {
            setViewContent(createContent());
        }
    }

    private Component createContent() {
        // Loaded once per attach; both combo boxes share this list.
        List<HierarquiaDTO> usuariosAtivos = estruturaUsuarioService.getAtivosByEstrutura(getEstrutura());
        Button btnLog = UIUtils.createSmallButton("Ver Logs");
        // Without the VER_LOG_HIERARQUIA permission the log button is shown but disabled.
        btnLog.setEnabled(hasPermission("VER_LOG_HIERARQUIA"));
        btnLog.addClickListener(e -> hierarquiaLogView.create(getEstrutura()));

        ComboBox<HierarquiaDTO> cbEstaNaHierarquia = new ComboBox<>("Quem tem visão deste usuario?");
        cbEstaNaHierarquia.setItems(usuariosAtivos);
        cbEstaNaHierarquia.setWidth("500px");
        cbEstaNaHierarquia.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
        // A cleared value is ignored; every non-null pick at once builds and offers a spreadsheet.
        cbEstaNaHierarquia.addValueChangeListener(e -> {
            if(cbEstaNaHierarquia.getValue() == null)
                return;
            mostraHierarquia(cbEstaNaHierarquia.getValue());
        });

        ComboBox<HierarquiaDTO> cb = new ComboBox<>("Usuário");
        cb.setItems(usuariosAtivos);
        cb.setWidth("500px");
        cb.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
        // The full EstruturaUsuario is fetched by id from the selected DTO, because the panes and
        // setHierarquia work with that entity.
        cb.addValueChangeListener(e -> {
            if(cb.getValue() == null)
                euSelect = null;
            else
                euSelect = estruturaUsuarioService.getById(cb.getValue().getEstruturaUsuarioId());

            // Both panes get the same selection, and their search buttons, disabled at creation,
            // are enabled after any change.
            hierarquiaIn.setEuSelect(euSelect);
            hierarquiaIn.getPesquisaBtn().setEnabled(true);

            hierarquiaOut.setEuSelect(euSelect);
            hierarquiaOut.getPesquisaBtn().setEnabled(true);
        });

        // Close and confirm are hidden and multiple selection is on, so the pane works here as an
        // embedded multi-select list rather than a dialog.
        this.hierarquiaIn = new HierarquiaView(null, estruturaUsuarioService, usuarioHierarquiaService, false, true, false);
        this.hierarquiaIn.setWidth("500px");
        this.hierarquiaIn.getPesquisaBtn().setEnabled(false);
        this.hierarquiaIn.getBtnFechar().setVisible(false);
        this.hierarquiaIn.getBtnConfirmar().setVisible(false);
        this.hierarquiaIn.getHeader().setText("Hierarquia Atual");
        this.hierarquiaIn.setMultiple(true);

        this.hierarquiaOut = new HierarquiaView(null, estruturaUsuarioService, usuarioHierarquiaService, true, true, false);
        this.hierarquiaOut.setWidth("500px");
        this.hierarquiaOut.getPesquisaBtn().setEnabled(false);
        this.hierarquiaOut.getBtnFechar().setVisible(false);
        this.hierarquiaOut.getBtnConfirmar().setVisible(false);
        this.hierarquiaOut.getHeader().setText("Usuários disponíveis");
        this.hierarquiaOut.setMultiple(true);

        Button btnIncluir = UIUtils.createSmallButton("Incluir", VaadinIcon.PLUS);
        btnIncluir.addClickListener(e -> {
            if(euSelect == null) {
                showNotification("Selecione o usuário para alterar a hierarquia");
                return;
            }
            // Needs at least one user selected in the right pane to add.
            if(hierarquiaOut.getValues().size() <= 0) {
                showNotification("Selecione um usuário para incluir");
                return;
            }
            if(cb.getValue() == null) {
                showNotification("Selecione o usuario da hierarquia");
                return;
            }

            // Builds the log text; for example, if A adds C and D to B it reads "<b>Usuário A
            // incluiu no usuário B</b><BR><BR>C<BR>D<BR><BR>".
            StringBuilder s = new StringBuilder();
            s.append("<b>Usuário ").append(getUsuario().getNome()).append(" incluiu no usuário ").append(cb.getValue().getUsuarioNome()).append("</b><BR><BR>");
            Set<HierarquiaDTO> dto = hierarquiaOut.getValues();
            for (HierarquiaDTO d : dto)
                s.append(d.getUsuarioNome()).append("<BR>");
            s.append("<BR>");
            // The log entry is saved before the hierarchy is changed.
            this.hierarquiaLogService.save(getEu(), s.toString());

            // The filter is cleared before the pane's ids are read, so the set is not limited to
            // filtered rows. The union is sent whole; for example current {1,2} plus selected {3}
            // gives {1,2,3}.
            hierarquiaIn.clearFilter();
            Set<Long> h = hierarquiaIn.getDataProviderIds();
            h.addAll(hierarquiaOut.getEstruturaUsuarioId());
            usuarioHierarquiaService.setHierarquia(euSelect, h);
            // Both panes reload so the added users leave the right pane and show in the left one.
            hierarquiaIn.loadData();
            hierarquiaOut.loadData();
        });

        Button btnExcluir = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH);
        btnExcluir.addClickListener(e -> {
            // Checks the combo box; euSelect is set from it by the same listener, so both are null
            // or non-null together.
            if(cb.getValue() == null) {
                showNotification("Selecione o usuário para alterar a hierarquia");
                return;
            }
            if(hierarquiaIn.getValues().size() <= 0) {
                showNotification("Selecione um usuário para incluir");
                return;
            }
            StringBuilder s = new StringBuilder();
            s.append("<b>Usuário ").append(getUsuario().getNome()).append(" excluiu do usuário ").append(cb.getValue().getUsuarioNome()).append("</b><BR><BR>");
            Set<HierarquiaDTO> dto = hierarquiaIn.getValues();
            for (HierarquiaDTO d : dto)
                s.append(d.getUsuarioNome()).append("<BR>");
            s.append("<BR>");
            this.hierarquiaLogService.save(getEu(), s.toString());

            // The selected ids are read before clearFilter, so they come from the selection made
            // under the current filter. For example current {1,2,3} minus selected {2} sends
            // {1,3}.
            Set<Long> excluir = hierarquiaIn.getEstruturaUsuarioId();
            hierarquiaIn.clearFilter();
            Set<Long> h = hierarquiaIn.getDataProviderIds();
            h.removeAll(excluir);
            usuarioHierarquiaService.setHierarquia(euSelect, h);

            hierarquiaIn.loadData();
            hierarquiaOut.loadData();
        });

        // Layout: a top row with the user picker, the log button and the export picker, and below
        // it the left pane, a 100px column with the two buttons, and the right pane.
        VerticalContainer main = new VerticalContainer();
        main.setId("main");
        VerticalContainer middle = new VerticalContainer(btnIncluir, btnExcluir).setVerticalAlign(FlexComponent.Alignment.CENTER);
        middle.setWidth("100px");
        HorizontalContainer cont = new HorizontalContainer();
        cont.setId("cont");
        cont.add(hierarquiaIn,middle,hierarquiaOut);
        cont.setHeightFull();

        main.add(new HorizontalContainer(cb, btnLog, cbEstaNaHierarquia).setNoWrap(), cont);
        return main;
    }

    private void mostraHierarquia(HierarquiaDTO usuarioPesquisa) {
        // Looks up the list for the picked user and writes it into a copy of the template loaded
        // from storage.
        List<HierarquiaDTO> usuarioNaHierarquia = usuarioHierarquiaService.getUsuarioNaHierarquia(usuarioPesquisa.getEstruturaUsuarioId());
        InputStream is = null;
        Workbook xls = null;
        try {
            is = StorageUtil.getObjectModelo("ExportacaoVisaoHierarquia-v1.xlsx");
            xls = new XSSFWorkbook(is);
            // The rows go into the sheet named "Exportacao" of the template.
            Sheet aba = xls.getSheet("Exportacao");

            // Rows start at 1, so row 0 of the template is left as it is; the third user in the
            // list lands on row 3. Columns 0 to 4 hold name, login, team, active flag and profile.
            int i = 1;
            for(HierarquiaDTO dto : usuarioNaHierarquia) {
                aba.createRow(i);
                int col = 0;
                aba.getRow(i).createCell(col).setCellValue(dto.getUsuarioNome());
                aba.getRow(i).createCell(++col).setCellValue(dto.getLogin());
                aba.getRow(i).createCell(++col).setCellValue(dto.getEquipeNome());
                aba.getRow(i).createCell(++col).setCellValue(dto.isAtivo());
                aba.getRow(i).createCell(++col).setCellValue(dto.getPerfil());
                i++;
            }

            // The file is stored under a generated name ending in .xlsx, while the user downloads
            // it as ExportacaoUsuariosNaHierarquia.xlsx.
            String nomeArquivo = HashUtil.getUUI() + ".xlsx";
            InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
            // The upload returns a hash, which the download dialog uses to find the stored file.
            String hash = StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);

            dd.open(hash, "ExportacaoUsuariosNaHierarquia.xlsx");
        }catch (Exception e) {
            e.printStackTrace();
            throw new BusinessException("Erro ao buscar hierarquia");
        }finally {
            // The workbook and template stream are closed, and errors while closing are ignored.
            try {
                if (xls != null) xls.close();
                is.close();
                xls = null;
                is.close();
            }catch (Exception e) {}
        }
    }
}
