/*
 * Shows a dialog listing the call recordings tied to either one order or one client, with a play
 * button per row and a button that downloads every listed recording as a single zip. Each
 * constructor fills exactly one of pedido or cliente and then calls init. init checks the
 * permission, builds the grid (which loads lista through povoa) and opens the dialog. getZip reads
 * the same lista, so the download matches what the grid shows.
 */
package br.com.quabedex.app.features.trescx;

import br.com.quabedex.app.components.AudioPlayerView;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TrescxGravacaoView extends Dialog implements SecurityContext {
    
    private static final long serialVersionUID = 1L;
    private final TrescxChamadaService tcs;
    /**
     * exactly one of pedido and cliente is non-null, depending on which constructor was used;
     * povoa picks the query from that.
     */
    private final Pedido pedido;
    private final Cliente cliente;
    private Grid<TrescxChamada> grid;
    private final AudioPlayerView audioPlayerView;
    /**
     * filled by povoa and read again by getZip.
     */
    private List<TrescxChamada> lista;
    private DownloadDialog dd;
    
    public TrescxGravacaoView(Cliente cliente, TrescxChamadaService tcs, AudioPlayerView audioPlayerView) {
        this.tcs = tcs;
        this.audioPlayerView = audioPlayerView;
        this.cliente = cliente;
        this.pedido = null;
        init();        
    }
    
    public TrescxGravacaoView(Pedido pedido, TrescxChamadaService tcs, AudioPlayerView audioPlayerView) {
        this.tcs = tcs;
        this.audioPlayerView = audioPlayerView;
        this.pedido = pedido;
        this.cliente = null;
        init();        
    }
    
    // builds a zip of all recordings in a temp file, uploads it and returns the stored object key
    private String getZip() {
        try {
            // the zip is written to a file under /tmp, and the finally block removes it whether
            // the copy and upload succeed or fail.
            File zipFile = new File("/tmp/" + HashUtil.getUUI() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(zipFile)))) {
            // ind gives each entry a 1-based prefix. The third recording becomes "3-" followed by
            // its normalized hash, which keeps entries in list order and keeps their names apart.
            int ind = 0;
            for(TrescxChamada tc : lista) {
                ind++;
                try (InputStream is = StorageUtil.getObject(tc.getHashGravacao())) {
                zos.putNextEntry(new ZipEntry(ind + "-" + StringUtil.normalize(tc.getHashGravacao())));
                // recordings are copied in 1024-byte chunks; read returns -1 at the end of the
                // stream, which ends the loop.
                byte[] bytes = new byte[1024];
                int count = is.read(bytes);
                while (count > -1) {
                    zos.write(bytes, 0, count);
                    count = is.read(bytes);
                }
                }
                zos.closeEntry();                
            }
            zos.close();
            // the whole zip is read into memory before upload, so its size is bounded by available
            // heap.
            byte[] fileContent = Files.readAllBytes(zipFile.toPath());
            zipFile.delete();
            // the returned key is what the download dialog uses to offer the file.
            return StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".zip", fileContent);
            } finally {
                zipFile.delete();
            }
        } catch(Exception e) {
            // any failure while reading, writing or uploading is rethrown as a BusinessException
            // carrying the original message.
            throw new BusinessException(e.getMessage());
        }
    }
    
    private void init() {
        dd = new DownloadDialog();
        // without the permission the method returns before any layout is added, so the dialog is
        // never opened and only the notification is shown.
        if(!hasPermission("TRESCX_GRAVACOES_VIEW")) {
            UIUtils.showNotification("Você não tem Permissão para visualisar anexos");
            return;
        } 
        setWidth("910px");
        Button btnDown = UIUtils.createButton("Baixar Todos", "Baixar todos os arquivos em ZIP");
        btnDown.addClickListener((ComponentEventListener<ClickEvent<Button>>)(event) -> {
            // the zip is built and uploaded on each click, so a large list blocks the click
            // handler until the upload finishes.
            dd.open(getZip(), "Gravacoes-3cx.zip", true);
        });
        Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
        btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>>)(event) -> {
            close();
        });
        add(new VerticalContainer(
            createGrid(),
            new FooterContainer(
                btnFechar, 
                btnDown
            )
        ));
        open();
    }
    
    private void povoa() {
        // an order takes precedence; the client lookup goes by CPF/CNPJ and is limited by
        // getEstrutura().
        if(pedido != null) {
            lista = tcs.getByAtividade(pedido.getId());
        } else if(cliente != null) {
            lista = tcs.getByCpfCnpj(cliente.getCpfCnpj(), getEstrutura());
        }
        grid.setItems(lista);
    }
    
    private HorizontalContainer createGrid() {
        grid = new Grid<>(TrescxChamada.class);
        // removes the columns generated from the bean so only the columns added below appear.
        grid.setColumns();
        grid.addColumn(new ComponentRenderer<>(tl -> {
            Button b = UIUtils.createSmallButton("Ouvir");
            b.setVisible(tl.getHashGravacao() != null);
            b.addClickListener((ComponentEventListener<ClickEvent<Button>>)(click) -> audioPlayerView.create(tl.getHashGravacao()));
            return b;
        })).setFlexGrow(0).setWidth("100px").setHeader("Gravação");
        grid.addColumn(new ComponentRenderer<>(e -> {
            // this chain requires every row to have an EstruturaUsuario with a Usuario.
            return UIUtils.createBreakWrapSpan(e.getEstruturaUsuario().getUsuario().getNome());
        })).setHeader("Usuário").setFlexGrow(0).setWidth("160px");
        grid.addColumn(new TextRenderer<>(e -> {
            return e.getCpfCnpj() == null ? "" : e.getCpfCnpj();
        })).setFlexGrow(0).setWidth("160px").setHeader("CPF-CNPJ");
        grid.addColumn(new TextRenderer<>(e -> {
            return e.getPedidoId() == null ? "" : e.getPedidoId().toString();
        })).setFlexGrow(0).setWidth("120px").setHeader("Atividade");
        grid.addColumn(new TextRenderer<>(e -> {
            return e.getRamal();
        })).setFlexGrow(0).setWidth("100px").setHeader("Ramal");
        grid.addColumn(new TextRenderer<>(e -> {
            return e.getDestino();
        })).setFlexGrow(0).setWidth("120px").setHeader("Destino");
        grid.addColumn(new TextRenderer<>(e -> {
            // the date and time are shown in the DATETIME_BR format.
            return e.getDataHora().format(FormatDate.DATETIME_BR.toDTF());
        })).setFlexGrow(0).setWidth("180px").setHeader("Data/Hora");
        // povoa must come after the grid is created because it calls grid.setItems.
        povoa();
        grid.setWidth("860px");
        return new HorizontalContainer(grid);       
    }
    
}
