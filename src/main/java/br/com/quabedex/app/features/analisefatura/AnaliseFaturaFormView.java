/*
 * Builds the invoice-analysis screen: an upload area that sends a PDF or TXT invoice to
 * AnaliseFaturaService, filter fields, and a lazily paged GridCrud that lists the analyses with
 * download, reprocess, item and proposal actions. create() is the entry point. It fills the filter
 * fields before createCrud() builds the grid, whose data provider reads those fields on every
 * fetch and count. Both import paths, the Upload component with its temporary buffer and the
 * master-only URL import, end in upload(String, InputStream), which stores the file, refreshes the
 * grid and shows a summary dialog. The pedido field, when set before create(), locks the CPF-CNPJ
 * filter to the order's client and changes which toolbar buttons appear.
 */
package br.com.quabedex.app.features.analisefatura;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaDTO;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;

import elemental.json.Json;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

/**
 * Prototype scope gives each injection point its own instance, so the per-screen state in the
 * fields below (buffer, chosen file name, grid, filters) is not shared between screens.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AnaliseFaturaFormView extends VerticalContainer implements SecurityContext, Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private AnaliseFaturaService service;
    @Autowired
    private AnaliseFaturaAtividadeView analiseFaturaAtividadeView;

    /**
     * Name of the last successfully received upload; the Processar button refuses to run while it
     * is null or empty.
     */
    private String nomeArquivo;
    /**
     * Assigned by createCrud(); click handlers built earlier in create() only read it when
     * clicked, after it exists.
     */
    private GridCrud<AnaliseFaturaDTO> crud;
    /**
     * Temporary-file receiver behind the Upload component; it holds at most one file because the
     * upload is limited to one.
     */
    private TempFileMultiBuffer mBuffer;
    private ListField listCnpj;
    private NumberField txtFaturaId;
    /**
     * Optional order context; it must be set before create(), because create() and getOptions()
     * read it once while building the layout.
     */
    private Pedido pedido;

    public AnaliseFaturaFormView() {
        super();
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    /**
     * Builds and returns a fresh layout on each call. The steps run in order: the upload area,
     * then the filter fields, then the grid, because the grid's data provider reads txtFaturaId
     * and listCnpj and would fail on null fields if they were created afterwards.
     */
    public VerticalContainer create() {
        VerticalContainer lay = new VerticalContainer();
        lay.removeAll();

        lay.add(UIUtils.createSmallSpan("* Devido a problemas no PDF da CLARO, sugerimos importar o arquivo TXT"));

        HorizontalContainer ch = new HorizontalContainer();
        ch.add(createUpload());

        // Filters are not bound to the grid; pressing Pesquisar refreshes it so the data provider
        // re-reads the current filter values.
        Button btnPesquisar = UIUtils.createSmallButton("Pesquisar");
        btnPesquisar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            crud.refreshGrid();
        });

        txtFaturaId = new NumberField("Id Fatura");
        listCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CPF-CNPJ");

        // With an order, the CPF-CNPJ filter is preset to the order client's document and neither
        // the filter fields nor the search button is added, so the list stays restricted to that
        // client; without an order, the user filters freely.
        if (pedido != null) {
            listCnpj.setValue(pedido.getCliente().getCpfCnpj());
        } else {
            ch.add(txtFaturaId, new HorizontalContainer(listCnpj, btnPesquisar));
        }

        // The URL import box is only offered to master users.
        if (isMaster()) {
            ch.add(getGreatThen32());
        }
        lay.add(ch, createCrud());
        lay.setHeightFull();
        lay.setWidthFull();
        return lay;
    }

    /**
     * Creates the grid with explicit columns only, hides add and update, and wires a lazy listener
     * that pages through service.getAnalises using the current filters.
     */
    private com.vaadin.flow.component.Component createCrud() {
        crud = new GridCrud<>(AnaliseFaturaDTO.class);
        crud.setHeightFull();
        crud.setWidthFull();
        crud.getCrudLayout().addToolbarComponent(getOptions());
        crud.getGrid().setColumns();
        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, Span> & Serializable) dto -> UIUtils.createBreakWrapSpan(dto.getNomeCliente() == null ? "" : dto.getNomeCliente())
        )).setHeader("Nome Cliente").setFlexGrow(0).setWidth("250px");
        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, Span> & Serializable) dto -> UIUtils.createBreakWrapSpan(dto.getNomeArquivo())
        )).setHeader("Arquivo").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn("id").setHeader("#").setFlexGrow(0).setWidth("120px");

        crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<AnaliseFaturaDTO> & Serializable)
                        dto -> dto.getOperadora() == null ? "" : dto.getOperadora().name()))
                .setHeader("Operadora").setFlexGrow(0).setWidth("180px");

        crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<AnaliseFaturaDTO> & Serializable)
                        dto -> dto.getStatusAnalise().name()))
                .setHeader("Status").setFlexGrow(0).setWidth("180px");

        // The original file can always be downloaded; the button for the analysed spreadsheet is
        // shown only once the analysis reaches FINALIZADA.
        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, com.vaadin.flow.component.Component> & Serializable) dto -> botaoDownload(dto.getHashArquivoOriginal(), false, dto.getNomeArquivo(), true)
        )).setFlexGrow(0).setHeader("Original").setWidth("160px");

        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, com.vaadin.flow.component.Component> & Serializable) dto -> {
                    return botaoDownload(dto.getHashArquivoAnalisado(), true, dto.getNomeArquivo(), dto.getStatusAnalise().equals(StatusAnalise.FINALIZADA));
                }
        )).setFlexGrow(0).setHeader("Analisado").setWidth("160px");

        crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<AnaliseFaturaDTO> & Serializable) dto -> {
            return dto.getCpfCnpj() == null ? "" : dto.getCpfCnpj();
        })).setHeader("CPF-CNPJ").setFlexGrow(0).setWidth("180px");

        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, Span> & Serializable) dto -> {
                    return UIUtils.createBreakWrapSpan(dto.getNomeUsuario());
                }
        )).setHeader("Usuário Importação").setFlexGrow(0).setWidth("200px");

        crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<AnaliseFaturaDTO> & Serializable) dto -> {
            return dto.getDataHoraImportacao().format(FormatDate.DATETIME_BR.toDTF());
        }))
                .setHeader("Importação").setFlexGrow(0).setWidth("180px");

        crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<AnaliseFaturaDTO> & Serializable) dto -> {
            return (dto.getDataVencimento() == null) ? "" : dto.getDataVencimento().format(FormatDate.DATE_BR.toDTF());
        })).setHeader("Vencimento").setFlexGrow(0).setWidth("180px");
        crud.getGrid().addColumn("valorTotal").setHeader("Valor").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn("mesAno").setHeader("Mês/Ano").setFlexGrow(0).setWidth("150px");
        crud.getGrid().addColumn(new ComponentRenderer<>(
                (SerializableFunction<AnaliseFaturaDTO, Span> & Serializable) dto -> UIUtils.createBreakWrapSpan(dto.getObservacao() == null ? "" : dto.getObservacao())
        )).setHeader("Observação").setFlexGrow(0).setWidth("150px");
        crud.getGrid().setColumnReorderingAllowed(true);
        // No properties are shown in the CRUD form. Together with the hidden add and update
        // buttons, this leaves the grid read-only except for delete, which appears only with the
        // ANALISE_FATURA_DELETE permission.
        crud.getCrudFormFactory().setVisibleProperties();
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(hasPermission("ANALISE_FATURA_DELETE"));

        crud.setCrudListener(new LazyCrudListener<AnaliseFaturaDTO>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<AnaliseFaturaDTO, Void> getDataProvider() {
                // Fetch and count both read the filters at query time and pass the same arguments,
                // so paging and the total agree. The fatura id comes from a Double, so 15.9
                // becomes 15 through longValue(); the count is narrowed to int for the provider.
                // OffsetBasedPageRequest turns Vaadin's offset and limit into a Spring page
                // request.
                return (DataProvider<AnaliseFaturaDTO, Void>) DataProvider
                        .fromCallbacks(
                                (CallbackDataProvider.FetchCallback<AnaliseFaturaDTO, Void> & Serializable)
                                        query -> service.getAnalises((txtFaturaId.getValue() == null) ? null : txtFaturaId.getValue().longValue(), getEu(), listCnpj.getValue(), false, new OffsetBasedPageRequest(query)).stream(),
                                (CallbackDataProvider.CountCallback<AnaliseFaturaDTO, Void> & Serializable)
                                        query -> (int) service.countAnalises((txtFaturaId.getValue() == null) ? null : txtFaturaId.getValue().longValue(), getEu(), listCnpj.getValue(), false)
                        );
            }

            // Adding and updating are not reached from the UI because their buttons are hidden;
            // both return null.
            @Override
            public AnaliseFaturaDTO add(AnaliseFaturaDTO o) {
                return null;
            }

            @Override
            public AnaliseFaturaDTO update(AnaliseFaturaDTO o) {
                return null;
            }

            @Override
            @HasPermissionMethod("ANALISE_FATURA_DELETE")
            public void delete(AnaliseFaturaDTO o) {
                // Failures from the service are reported as an error message instead of
                // propagating, so the grid stays usable.
                try {
                    service.delete(o.getId());
                } catch (Exception e) {
                    UIUtils.showError("Erro ao deletar arquivo " + e.getMessage());
                }
            }
        });
        return crud;
    }

    /**
     * Builds the toolbar actions, each working on the first selected grid row. Rows are DTOs, so
     * actions that need the full record reload it by id through service.getById.
     */
    private FlexBoxLayout getOptions() {
        Button bRefresh = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Reprocessar fatura");
        // Reprocessing is limited to master users, and it is also left out of the toolbar when an
        // order is set.
        bRefresh.setVisible(isMaster());
        bRefresh.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            if (crud.getGrid().getSelectedItems().size() <= 0) {
                UIUtils.showNotification("Selecione uma fatura");
                return;
            }
            ConfirmationDialog cd = new ConfirmationDialog("Reprocessar", "Confirma Reprocessamento?");
            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
                cd.close();
            });
            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
                // Selection is checked again on confirm because the user may clear it while the
                // dialog is open.
                if (crud.getGrid().getSelectedItems().size() <= 0) {
                    UIUtils.showNotification("Selecione uma fatura");
                    return;
                }
                AnaliseFatura af = service.getById(crud.getGrid().getSelectedItems().iterator().next().getId());
                service.reprocessar(af);
                // The grid is refreshed so the row's status is re-read, and the notice tells the
                // user to wait for completion.
                crud.refreshGrid();
                UIUtils.showNotification("Reprocessamento solicitado, aguarde conclusao");
                cd.close();
            });

        });

        Button bItens = UIUtils.createSmallButton(VaadinIcon.BULLETS, "Visualizar itens da fatura(Linhas)");
        bItens.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            if (crud.getGrid().getSelectedItems().size() <= 0) {
                UIUtils.showNotification("Selecione uma fatura");
                return;
            }
            AnaliseFatura af = service.getById(crud.getGrid().getSelectedItems().iterator().next().getId());
            AnaliseFaturaItensView itemView = new AnaliseFaturaItensView(af, service);
            itemView.open();
        });

        Button bProposta = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Criar proposta com base na fatura");
        bProposta.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            if (crud.getGrid().getSelectedItems().size() <= 0) {
                UIUtils.showNotification("Selecione uma fatura");
                return;
            }

            // A proposal can only be built from an analysis whose status is FINALIZADA; the status
            // is read from the grid row, not reloaded.
            if (!crud.getGrid().getSelectedItems().iterator().next().getStatusAnalise().equals(StatusAnalise.FINALIZADA)) {
                UIUtils.showNotification("Fatura não esta processada");
                return;
            }

            AnaliseFatura af = service.getById(crud.getGrid().getSelectedItems().iterator().next().getId());

            // Inside an order, the order id is stored as the entity's atividade id before the
            // injected activity view is filled; create() must run before open().
            if (pedido != null) {
                af.setAtividadeId(pedido.getId());
            }

            analiseFaturaAtividadeView.create(af, getEu());
            analiseFaturaAtividadeView.open();
        });

        FlexBoxLayout container = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
        container.setFlexWrap(FlexLayout.FlexWrap.WRAP);

        // Outside an order all three actions are offered; with an order the reprocess button is
        // left out.
        if (pedido == null) {
            container.add(bRefresh, bItens, bProposta);
        } else {
            container.add(bItens, bProposta);
        }

        return container;
    }

    /**
     * Receiving a file only buffers it and records its name; nothing is sent to the service until
     * Processar is clicked.
     */
    private com.vaadin.flow.component.Component createUpload() {
        mBuffer = new TempFileMultiBuffer();
        Upload upload = new Upload(mBuffer);
        upload.setMaxFiles(1);
        upload.setAcceptedFileTypes(".pdf", ".txt");
        // 1024 * 1024 * 32 = 33,554,432 bytes, the 32MB named in the rejection message.
        upload.setMaxFileSize(1024 * 1024 * 32);
        upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) e -> {
            nomeArquivo = e.getFileName();
            UIUtils.showNotification("Arquivo carregado, clique em processar");
        });

        upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event -> {
            // Rejections are told apart by message text: too many files gets its own notice, and
            // anything else, such as type or size, gets the generic one.
            if (event.getErrorMessage().contains("Too Many Files")) {
                UIUtils.showNotification("Importe apenas 1 arquivo por vez.");
            } else {
                UIUtils.showNotification("Apenas pdf, no maximo 32MB. Faturas maiores acione o suporte.");
            }
        });

        Button processar = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento da Fatura");
        processar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            if (nomeArquivo == null || nomeArquivo.isEmpty()) {
                UIUtils.showNotification("Selecione o arquivo.");
            } else {
                try {
                    // After a successful import, the client-side file list is emptied by setting
                    // its files property to an empty JSON array, and the buffer is cleared, so the
                    // next upload starts empty. If upload throws, both steps are skipped and the
                    // error message is shown.
                    upload(nomeArquivo, mBuffer);
                    upload.getElement().setPropertyJson("files", Json.createArray());
                    mBuffer.clear();
                } catch (Exception ex) {
                    UIUtils.showNotification("Erro: " + ex.getMessage());
                }
            }
        });

        return new VerticalContainer(upload, processar);
    }

    /**
     * Imports a file from a typed address instead of the upload widget. Only http and https URLs
     * are opened; a file: URL, for example, is rejected with an IllegalArgumentException whose
     * message is shown as a notification.
     */
    private HorizontalContainer getGreatThen32() {
        HorizontalContainer h = new HorizontalContainer();
        TextField link = new TextField("NOME ARQUIVO GOOGLE STORAGE");
        Button b = UIUtils.createSmallButton(VaadinIcon.CHECK, "Processar fatura");
        b.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            InputStream is = null;
            try {
                URL url = new URL(link.getValue());
                String protocolo = url.getProtocol();
                if (!"https".equalsIgnoreCase(protocolo) && !"http".equalsIgnoreCase(protocolo)) {
                    throw new IllegalArgumentException("Protocolo não suportado: " + protocolo);
                }
                is = url.openStream();
                String extensao = FileUtil.getExtension(link.getValue().trim());
                // The stored name is a new value from HashUtil.getUUI() plus the extension taken
                // from the trimmed link, so the remote file name is not kept.
                upload(HashUtil.getUUI() + extensao, is);
            } catch (Exception ex) {
                UIUtils.showNotification(ex.getMessage());
            } finally {
                // Any error while closing is ignored, including the case where no stream was
                // opened because the URL was rejected first.
                try {
                    is.close();
                } catch (Exception ee) {
                }
            }
        });
        h.add(link, b);
        return h;
    }

    /**
     * Reads only the first buffered file; with setMaxFiles(1) there is at most one.
     */
    private void upload(String nomeArquivo, TempFileMultiBuffer buffer) {
        upload(nomeArquivo, buffer.getInputStream(buffer.getFiles().iterator().next()));
    }

    /**
     * Shared end of both import paths. The service stores and analyses the stream for the current
     * user; after a three-second pause the grid is refreshed so the new row can appear, and a
     * dialog summarises the returned entity.
     */
    private void upload(String nomeArquivo, InputStream is) {
        AnaliseFatura af = service.upload(getEu(), is, nomeArquivo);

        SleepUtil.inSeconds(3);

        crud.refreshGrid();
        StringBuilder dadosFatura = new StringBuilder();
        // The summary is HTML joined with <BR>. The client name and month-year pass through
        // Entities.escape so any markup in them shows as text, and String.valueOf renders a null
        // as the word null. A non-empty observation is shown first, as a warning.
        if (af.getObservacao() != null && !af.getObservacao().isEmpty()) {
            dadosFatura.append("Atenção: ").append(af.getObservacao()).append("<BR>");
        }
        dadosFatura.append("CODIGO: #").append(af.getId()).append("<BR>");
        dadosFatura.append("OPERADORA: ").append(af.getOperadora() == null ? "" : af.getOperadora().name()).append("<BR>");
        dadosFatura.append("CPF-CNPJ: ").append(af.getCpfCnpj()).append("<BR>");
        dadosFatura.append("CLIENTE: ").append(Entities.escape(String.valueOf(af.getNomeCliente()))).append("<BR>");
        dadosFatura.append("CONTA: ").append(af.getCodigoConta()).append("<BR>");
        dadosFatura.append("MES-ANO: ").append(Entities.escape(String.valueOf(af.getMesAno()))).append("<BR>");
        dadosFatura.append("VENCIMENTO: ").append(af.getDataVencimento()).append("<BR>");
        dadosFatura.append("VALOR: ").append("R$ ").append(af.getValorTotal()).append("<BR>");

        InformationDialog.show("Importação de Fatura", dadosFatura.toString());
        dadosFatura = null;
        return;
    }

    /**
     * Returns a Download button that, when clicked, opens a dialog holding a link to the stored
     * file and a close button; visible decides whether the button shows at all.
     */
    private com.vaadin.flow.component.Component botaoDownload(String hash, boolean analisado, String fileName, boolean visible) {
        Button button = new Button("Download", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            Button b = UIUtils.createSmallButton("Fechar");
            Anchor anchor = getLink(hash, analisado, fileName);
            VerticalContainer v = new VerticalContainer();
            v.setWidthFull();
            v.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
            v.add(UIUtils.createHeader("Arquivo Gerado com sucesso"), anchor, b);

            Dialog d = new Dialog();

            b.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                d.close();
            });

            d.add(v);
            d.open();
        });
        button.setVisible(visible);
        return button;
    }

    /**
     * Builds a link that streams the file stored under hash. For the analysed output, the shown
     * and downloaded name has its extension swapped for .xlsx; if the extension text returned is
     * .txt, conta.txt becomes conta.xlsx.
     */
    private Anchor getLink(String hash, boolean analisado, String filename) {
        String extFilename = FileUtil.getExtension(filename, false);
        if (analisado) {
            filename = filename.replace(extFilename, ".xlsx");
        }

        Anchor anchor = new Anchor(StorageUtil.getStreamResource(hash, filename), filename);
        // The download attribute asks the browser to save the file rather than display it.
        anchor.getElement().setAttribute("download", true);
        anchor.setTarget("_blank");
        anchor.setText(filename);
        anchor.setVisible(true);

        return anchor;
    }
}
