/*
 * Edits one EmailAtividade record in a Vaadin dialog: its subject, type, target stages, days in
 * stage, active flag, HTML body and a set of image object keys kept in the "files-neosales"
 * bucket. create() builds every widget from the record, opens the dialog and calls controler(),
 * which unlocks uploads, preview, test sending and the image area only once the record has an id.
 * A new record gets that id when "Criar" passes validation and saves it. From then on, uploading,
 * deleting an image and sending a test each call save(), which copies all widget values back into
 * the record and persists it through the repository. Image keys live in hashImages, loaded from
 * and written back to a comma-joined string.
 */
package br.com.quabedex.app.features.email;

import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.email.model.EmailAtividade;
import br.com.quabedex.app.features.email.model.EmailAtividadeTipoEnum;
import br.com.quabedex.app.features.email.repository.EmailAtividadeRepository;
import br.com.quabedex.app.features.email.service.EmailAtividadeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.SleepUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;

import elemental.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EmailAtividadeForm extends Dialog implements SecurityContext {

    private static final long serialVersionUID = 1L;

    /**
     * Record being edited. It is reassigned to the repository's returned entity when Criar or an
     * image upload saves it, so later saves work on the persisted instance.
     */
    private EmailAtividade emailAtividade;

    private final PedidoEtapaService pedidoEtapaService;

    private final EstruturaUsuario eu;

    private final EmailAtividadeService emailAtividadeService;

    private final EmailAtividadeRepository repository;
    
    /**
     * Shows the placeholder tags available for the chosen type. Its text is set only by the rbTipo
     * listener.
     */
    private final Span tags = new Span();

    // Pedido Etapa
    private TextField assunto;
    private MultiComboBox<PedidoEtapa> cbEtapa;
    private Checkbox cbAtivo;
    private NumberField dias;

    private Button btnSalvar;
    private Button btnFechar;

    /**
     * Name of the last accepted upload, or empty when no file is waiting. setImages also uses it
     * as the alt text and file name for every thumbnail stream.
     */
    private String nomeArquivo = "";

    private TempFileMultiBuffer mBuffer;

    /**
     * Storage keys of the record's images. Being a set, duplicate keys collapse, and the order
     * written by save() is not fixed.
     */
    private Set<String> hashImages;

    private HorizontalContainer div;

    private TextArea conteudoHtml;

    /**
     * Key of the thumbnail last clicked. The delete button acts on it.
     */
    private String hashSelecionado;

    private TextField linkImage;

    private Button btnVisualizar;

    private Button btnCriar;

    private Upload upload;

    private Button processar;

    private Button btnSend;

    private RadioButtonGroup<EmailAtividadeTipoEnum> rbTipo;


    private DownloadDialog dd;
    
    public EmailAtividadeForm(EstruturaUsuario eu, EmailAtividade emailAtividade, PedidoEtapaService pedidoEtapaService, EmailAtividadeService emailAtividadeService,
                              EmailAtividadeRepository repository) {
        this.emailAtividade = emailAtividade;
        this.repository = repository;
        this.emailAtividadeService = emailAtividadeService;
        this.eu = eu;
        this.pedidoEtapaService = pedidoEtapaService;
        create();
    }

    /**
     * Every control here depends on whether the record has an id. Save additionally needs
     * isMaster() from SecurityContext. It dereferences each widget, so it can only run after
     * create() has built them all.
     */
    private void controler() {
        div.setVisible(this.emailAtividade.getId() != null);
        btnCriar.setVisible(this.emailAtividade.getId() == null);

        upload.setVisible(this.emailAtividade.getId() != null);
        processar.setVisible(this.emailAtividade.getId() != null);
        btnVisualizar.setEnabled(this.emailAtividade.getId() != null);
        btnSend.setEnabled(this.emailAtividade.getId() != null);
        btnSalvar.setEnabled(isMaster() && this.emailAtividade.getId() != null);
        conteudoHtml.setEnabled(this.emailAtividade.getId() != null);

    }

    private void create() {
        removeAll();
        dd = new DownloadDialog();
        div = new HorizontalContainer();
        div.setWidth("80%");
        div.setAlignItems(FlexComponent.Alignment.CENTER);
        div.setHeight("200px");
        div.setWidthFull();
        UIUtils.setShadow(Shadow.S, div);
        setCloseOnOutsideClick(false);
        setWidth("800px");
        setHeightFull();
        tags.setText("");

        // Rebuilt from the stored comma-separated string, e.g. "a.png,b.jpg" gives two keys. A
        // null or blank string leaves the set empty. Pieces are not trimmed here; setImages trims
        // them when loading.
        this.hashImages = new HashSet<>();
        if (this.emailAtividade == null) {
            this.emailAtividade = new EmailAtividade();
        } else {
            if (this.emailAtividade.getHashImages() != null && !this.emailAtividade.getHashImages().isBlank())
                this.hashImages.addAll(Arrays.asList(this.emailAtividade.getHashImages().split(",")));
        }

        // Holds the test identifier, a CNPJ or an activity depending on the type. Its value is
        // passed to the service's send methods.
        var testeField = new TextField();
        dias = new NumberField("Dias na Etapa");
        dias.setWidth("100px");
        dias.setMin(1d);

        cbEtapa = new MultiComboBox<>("Etapa", pedidoEtapaService.getAllAtivos(eu.getEstrutura()));
        rbTipo = new RadioButtonGroup<>("Tipo");
        rbTipo.setItems(EmailAtividadeTipoEnum.values());
        // CLIENTES hides stage and days and shows customer tags. Any other type shows them again
        // with order tags. The listener is registered before the value is set below, so that first
        // setValue already applies the matching labels.
        rbTipo.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<?>>) e -> {
           if (rbTipo.getValue().equals(EmailAtividadeTipoEnum.CLIENTES)) {
        	   cbEtapa.setVisible(false);
               dias.setVisible(false);
               testeField.setLabel("CNPJ Teste");
        	   tags.setText("#cpf-cnpj,#nomeCliente,#identificador,#dia-vencimento");
           }else {
        	   cbEtapa.setVisible(true);
               dias.setVisible(true);
               tags.setText("#nomeCliente, #numeroPedido");
               testeField.setLabel("Atividade Teste");
           }
        });
        
        // Records without a type default to ATIVIDADE. Setting the value fires the listener above,
        // which initializes tags and the test field label.
        if (this.emailAtividade.getTipo() != null)
        	rbTipo.setValue(this.emailAtividade.getTipo());
        else
        	rbTipo.setValue(EmailAtividadeTipoEnum.ATIVIDADE);
        
        assunto = new TextField("Assunto E-mail");
        assunto.setValue(this.emailAtividade.getAssunto() == null ? "" : this.emailAtividade.getAssunto());

        linkImage = new TextField("Link da Imagem");
        linkImage.setWidth("300px");
        var btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir imagem");
        // Deletes the stored object first. If that fails, an error is shown, but the key is still
        // removed from the set and the record saved, so it stops referring to the image either
        // way.
        btnExcluir.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            if (hashSelecionado != null && !hashSelecionado.isBlank()) {
                try {
                    StorageUtil.deleteObject(hashSelecionado, "files-neosales");
                } catch (Exception e1) {
                    UIUtils.showError("Erro ao excluir anexo " + e1.getMessage());
                }

                hashImages.remove(hashSelecionado);
                setImages();
                save();
            } else
                UIUtils.showNotification("Selecione uma imagem para excluir");
        });
        setImages();

        this.conteudoHtml = new TextArea("Conteudo HTML");
       
        if (this.emailAtividade.getMensagemHtml() != null)
        	conteudoHtml.setValue(this.emailAtividade.getMensagemHtml());
        
        this.conteudoHtml.setWidthFull();
        this.conteudoHtml.setMinHeight("300px");

        cbEtapa.setItemLabelGenerator(PedidoEtapa::getNome);
        // Stored ids are split on commas, with blank pieces skipped and ids that the service
        // cannot find dropped. For example, "3,,7" looks up 3 and 7 only. A non-numeric piece
        // makes Long.valueOf throw.
        if (this.emailAtividade.getPedidoEtapaIds() != null) {
            Set<PedidoEtapa> pes = new HashSet<>();
            for (String id : this.emailAtividade.getPedidoEtapaIds().split(","))
                if (!id.isBlank()) {
                    var pe = pedidoEtapaService.getById(Long.valueOf(id));
                    if (pe != null)
                        pes.add(pe);
                }

            cbEtapa.setValue(pes);
        }
        cbAtivo = new Checkbox("Ativo");
        cbAtivo.setValue(this.emailAtividade.getAtivo());

        this.btnCriar = UIUtils.createSmallButton("Criar");
        // ATIVIDADE requires a subject, at least one stage and at least 1 day. Other types require
        // only a subject. On success, save() returns the persisted record with its id, and
        // controler() then unlocks the rest of the form.
        this.btnCriar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
        	if (rbTipo.getValue().equals(EmailAtividadeTipoEnum.ATIVIDADE)){
               if (assunto.getValue().isEmpty() || cbEtapa.getValue().size() <= 0 || dias.getValue() == null || dias.getValue().intValue() < 1) {
            	   UIUtils.showNotification("Informe o assunto, selecione a etapa e informe os dias.");
            	   return;
               }
        	}else {
        		 if (assunto.getValue().isEmpty()) {
                	   UIUtils.showNotification("Informe o assunto.");
                	   return;
                 }
        	}

            emailAtividade = save();
            controler();
        });

        // Defaults to 1 day, matching the field's minimum of 1.
        if (emailAtividade.getDiasNaEtapa() != null)
            dias.setValue(Double.valueOf(emailAtividade.getDiasNaEtapa()));
        else
            dias.setValue(1d);

        btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
        btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            close();
        });

        btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX, "Salvar registro");

        var emailTest = new TextField("Email Teste");

        btnSend = UIUtils.createSmallButton("Salvar e Testar", VaadinIcon.MAILBOX, "Salva o registro e envia um email de teste");
        // Checks the email and test fields first, then the full getErros() validation. save() runs
        // as the argument of the send call, so the record is persisted even if sending then
        // throws; that exception's message is shown as a notification.
        btnSend.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            if (emailTest.getValue().isEmpty() || testeField.getValue().isEmpty()) {
                UIUtils.showNotification("Email e atividade são obrigatorios");
                return;
            }

            if (!getErros().isEmpty()) {
                UIUtils.showNotification(getErros());
                return;
            }

            try {
            	// Customer-type records go through sendVencimento; every other type uses send.
            	if (rbTipo.getValue().equals(EmailAtividadeTipoEnum.CLIENTES))
            		emailAtividadeService.sendVencimento(eu, save(), testeField.getValue(), emailTest.getValue());
            	else 
            		emailAtividadeService.send(eu, save(), testeField.getValue(), emailTest.getValue());
                UIUtils.showNotification("Teste enviado com sucesso. Verifique seu e-mail.");
            } catch (Exception ex) {
                UIUtils.showNotification(ex.getMessage());
            }
        });

        btnVisualizar = UIUtils.createSmallButton("Visualizar", "");
        // Uploads the current, unsaved HTML under a random ".html" name and opens the returned
        // link in the download dialog. The record itself is not saved.
        btnVisualizar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            try {
                String link = StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".html", conteudoHtml.getValue().getBytes(StandardCharsets.UTF_8));
                dd.open(link, "Modelo-email.html");
            } catch (Exception ex) {
                UIUtils.showNotification(ex.getMessage());
            }
        });

        var c2 = new HorizontalContainer(linkImage);
        c2.add(btnExcluir);
        c2.setNoWrap();

        add(UIUtils.createHeader("Disparo de Email"));

        // Thumbnails on the left, upload panel on the right, kept on one row.
        var c = new HorizontalContainer(this.div, createUpload());
        c.setAlignItems(FlexComponent.Alignment.START);
        c.setNoWrap();

        add(new VerticalContainer(rbTipo, new HorizontalContainer(assunto, cbEtapa, dias, cbAtivo, this.btnCriar), tags, c, c2, btnVisualizar, this.conteudoHtml, new HorizontalContainer(emailTest, testeField, btnSend)), new FooterContainer(btnFechar, btnSalvar));
        open();

        controler();
    }


    /**
     * Uploads are received into a temporary buffer. Nothing reaches storage until the "Enviar
     * Imagem" button pushes the buffered file.
     */
    private VerticalContainer createUpload() {
        this.mBuffer = new TempFileMultiBuffer();
        this.upload = new Upload(this.mBuffer);
        // Only one file at a time. The succeeded and rejected listeners keep nomeArquivo in step
        // with the last upload attempt.
        this.upload.setMaxFiles(1);
        this.upload.setAcceptedFileTypes(".png", ".jpg", ".jpeg", ".gif");
        this.upload.addSucceededListener((ComponentEventListener<SucceededEvent>) e -> {
            this.nomeArquivo = e.getFileName();
            UIUtils.showNotification("Arquivo carregado, clique em ENVIAR");
        });
        // Clearing the name makes processar refuse to send a rejected file.
        this.upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent>) e -> {
            this.nomeArquivo = "";
            UIUtils.showNotification("Formato inválido, apenas imagens");
        });

        this.processar = UIUtils.createSmallButton("Enviar Imagem", VaadinIcon.COGS);
        this.processar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {

            // An empty name means no accepted file is waiting in the buffer.
            if (this.nomeArquivo.isEmpty())
                UIUtils.showNotification("Selecione o arquivo.");
            else {
                try {
                                        
                    String extensao = FileUtil.getExtension(this.nomeArquivo);
                    // The object key is a random id plus the original extension, for example
                    // "<uuid>.png". The hash is added to the set only after the upload succeeds.
                    String hashArquivo = HashUtil.getUUI() +extensao;

                    StorageUtil.uploadObjectInputStream("files-neosales", hashArquivo, FileUtil.getContentType(this.nomeArquivo), this.mBuffer.getInputStream());
                    this.hashImages.add(hashArquivo);

                    // Empties the client-side file list, so with the one-file limit a new image
                    // can be picked.
                    this.upload.getElement().setPropertyJson("files", Json.createArray());

                    // Waits three seconds before the record is saved and thumbnails are reloaded.
                    SleepUtil.inSeconds(3);

                    this.emailAtividade = save();

                    // Resetting the name and buffer makes a second click ask for a new file
                    // instead of sending the same one again.
                    this.nomeArquivo = "";
                    this.mBuffer.clear();

                    setImages();
                } catch (Exception ex) {
                    UIUtils.showNotification(ex.getMessage());
                }
            }
        });

        var v = new VerticalContainer();
        v.setWidth("10%");
        v.add(this.upload);
        v.add(this.processar);

        return v;
    }

    /**
     * Rebuilds all thumbnails from hashImages, trimming keys and skipping blank ones. A key whose
     * stream comes back null gets no thumbnail. Clicking a thumbnail selects its key, moves the
     * strong shadow to it and puts its signed URL in linkImage.
     */
    private void setImages() {
        div.removeAll();

        for (String hash : this.hashImages) {
            if (hash.isBlank()) continue;

            var stream = StorageUtil.getStreamResource(hash.trim(), this.nomeArquivo, "files-neosales");

            if (stream != null) {
                Image img = new Image(stream, this.nomeArquivo);
                UIUtils.setShadow(Shadow.XS, img);
                img.setMaxWidth("120px");
                img.setMaxHeight("120px");
                img.addClickListener((ComponentEventListener<ClickEvent<Image>>) e -> {
                    this.hashSelecionado = hash.trim();
                    // All thumbnails go back to the small shadow first, so only the clicked one
                    // stays highlighted.
                    removeShadow();
                    UIUtils.setShadow(Shadow.M, img);

                    var urlSign = StorageUtil.getUrlSign(hash.trim(), "files-neosales");
                    linkImage.setValue(urlSign.getUrl());
                });

                div.add(img);
            }
        }
    }

    public Button getBtnSalvar() {
        return btnSalvar;
    }

    /**
     * Returns newline-separated messages; an empty string means valid. For example, an ATIVIDADE
     * record with no stage and 0 days yields "Selecione uma etapa para enviar o email.\nDia(s) no
     * minimo 1\n" when subject and body are filled.
     */
    public String getErros() {
        String erros = "";

        if (assunto.isEmpty())
            erros += "Informe um Assunto\n";

        if (this.conteudoHtml.getValue().isEmpty())
            erros += "Informe a mensagem do e-mail\n";

        if (rbTipo.getValue() == null)
            erros += "Selecione um tipo\n";
        
        // For CLIENTES, stage and days are hidden and not required, so the checks stop here.
        if (rbTipo.getValue().equals(EmailAtividadeTipoEnum.CLIENTES))
        	return erros;
        
        if (cbEtapa.getValue() == null || cbEtapa.getValue().size() <= 0) 
            erros += "Selecione uma etapa para enviar o email.\n";

        if (dias.getValue() == null || dias.getValue() <= 0)
            erros += "Dia(s) no minimo 1\n";

        return erros;
    }

    /**
     * Copies every widget into the record and persists it. The caller gets the repository's
     * returned entity and must keep it to stay in step, as Criar and processar do.
     */
    public EmailAtividade save() {
    	this.emailAtividade.setTipo(rbTipo.getValue());
        this.emailAtividade.setAtivo(cbAtivo.getValue());
        // A null day count is stored as 0. Fractions are truncated, so 2.9 becomes 2.
        this.emailAtividade.setDiasNaEtapa(dias.getValue() == null ? 0 : dias.getValue().intValue());
        this.emailAtividade.setEstruturaUsuario(eu);
        this.emailAtividade.setMensagemHtml(this.conteudoHtml.getValue());
        this.emailAtividade.setAssunto(assunto.getValue());

        // Stage ids go into a set, then are comma-joined. Stages 3 and 7 give "3,7" in either
        // order, which create() later splits back.
        Set<Long> ids = new HashSet<>();

        for (PedidoEtapa pe : cbEtapa.getValue()) {
            ids.add(pe.getId());
        }

        this.emailAtividade.setPedidoEtapaIds(StringUtils.join(ids, ","));
        this.emailAtividade.setMensagemHtml(this.conteudoHtml.getValue());
        this.emailAtividade.setHashImages(StringUtils.join(this.hashImages, ","));

        return this.repository.save(this.emailAtividade);
    }

    /**
     * Resets every child of the thumbnail row to the extra-small shadow.
     */
    private void removeShadow() {
        div.getChildren().forEach(e -> UIUtils.setShadow(Shadow.XS, e));
    }

}
