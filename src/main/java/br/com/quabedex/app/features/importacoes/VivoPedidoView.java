/*
 * Lets a user upload one .csv or .zip file, pick an ImportacoesTipoEnum and optionally force
 * overwriting, then passes the buffered file to importacoesService.importarArquivos. A successful
 * upload stores the file name. The Processar button checks that a file and a type are chosen, asks
 * for confirmation when Forçar is checked, and then calls processar. processar calls the service
 * and then resets the upload list, the stored name and the buffer, whether the call threw or not.
 * The route needs the VIVO_PEDIDO_VIEW role, and onAttach also requires an authenticated user.
 */
package br.com.quabedex.app.features.importacoes;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.importacoes.service.ImportacoesService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "vivo-pedido-view", layout = MainLayout.class)
@PageTitle("Vivo Pedido Atualização")
@RolesAllowed("VIVO_PEDIDO_VIEW")
public class VivoPedidoView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ImportacoesService importacoesService;
	/**
	 * Empty means no upload has succeeded. The Processar click refuses to run until the succeeded
	 * listener sets it.
	 */
	private String nomeArquivo = "";
	private TempFileMultiBuffer mBuffer;
	private Upload upload;
	private RadioButtonGroup<ImportacoesTipoEnum> rbTipo;
	private Checkbox cbForcar;

	
	@Autowired
	public VivoPedidoView(ImportacoesService importacoesService) {
		this.importacoesService = importacoesService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		
		rbTipo = new RadioButtonGroup<>();
		rbTipo.setItems(ImportacoesTipoEnum.values());
		cbForcar  = new Checkbox("Forçar");
		
		mBuffer = new TempFileMultiBuffer();
		upload = new Upload(mBuffer);
		// Only one file is allowed, so the client list must be cleared after processing before
		// another upload can be made.
		upload.setMaxFiles(1);
		upload.setDropLabel(new Span("Arraste arquivos pra cá"));
		// Files with other extensions fire the rejected listener below instead of the succeeded
		// one.
		upload.setAcceptedFileTypes(".csv", ".zip");
		upload.addSucceededListener(e -> {
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});
		upload.addFileRejectedListener(event -> {
			UIUtils.showNotification("Formato inválido, apenas .zip e .csv");
		});
		
		Button processar = UIUtils.createSmallButton("Processar Arquivo");
		processar.addClickListener(e -> {
			// The file check comes first, so with nothing uploaded the type message is never
			// shown.
			if(nomeArquivo.isEmpty()) {
				showNotification("Selecione o arquivo.");
				return;
			}
			if(rbTipo.getValue() == null) {
				showNotification("Selecione o tipo de arquivo.");
				return;
			}
			// When Forçar is unchecked, processing starts right away with no confirmation.
			if(cbForcar.getValue()) {
				ConfirmationDialog cd = new ConfirmationDialog(
						"FORÇAR",
						"Deseja realmente forçar a atualização? Todos os pedidos/cotações serão sobrepostos. Confirma?");
				cd.getCancel().addClickListener(cancel -> cd.close());
				// The dialog is closed before processing starts. Cancel only closes it, so the
				// uploaded file stays ready for another try.
				cd.getConfirm().addClickListener(conf -> {
					cd.close();
					processar();
				});
			}else {
				processar();
			}

		});
		
		
		VerticalContainer card = new VerticalContainer();
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Atualizar Pedidos"));
		card.add(new HorizontalContainer(upload, cbForcar), rbTipo, new FooterContainer(processar));
		return card;
	}

	private void processar() {
		try {
			// The service receives the current user, the buffered stream with its MIME type, the
			// selected type and the force flag.
			importacoesService.importarArquivos(getEu(), mBuffer.getInputStream(), mBuffer.getMimeType(), rbTipo.getValue(), cbForcar.getValue());
			showNotification("Atualização iniciada com sucesso. Ao final você será notificado");
		}catch(Exception ex) {
			// Any exception is shown as its message, and execution continues to the reset below.
			showNotification(ex.getMessage());
		}
		//reset upload
	    upload.getElement().setPropertyJson("files", Json.createArray());
		// Clearing the name makes Processar refuse to run again until a new upload succeeds.
		nomeArquivo = "";
		mBuffer.clear();
	}

}
