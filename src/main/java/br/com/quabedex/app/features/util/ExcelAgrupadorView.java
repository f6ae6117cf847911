/*
 * Lets a master user upload one .xlsx file, pick a grouping column, the columns to group and the
 * columns to concatenate with a separator, and download the result. The upload stores the file in
 * a temporary buffer and records its name. The Agrupar button passes the buffer's stream and the
 * chosen options to the service and opens the returned URL for download. It then discards the
 * file, so each run needs a new upload.
 */
package br.com.quabedex.app.features.util;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.util.service.ExcelAgrupadorService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.XLSUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;

@Route(value = "excel-agrupador", layout = MainLayout.class)
@PageTitle(value = "Agrupamento Excel")
@RolesAllowed("MASTER")
public class ExcelAgrupadorView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final ExcelAgrupadorService service;
	/**
	 * One download dialog, reused for every run in this view.
	 */
	private DownloadDialog dd = new DownloadDialog();
	private String nomeArquivo="";
	private TempFileMultiBuffer mBuffer;
	 
	 
	
	public ExcelAgrupadorView(ExcelAgrupadorService service) {
		this.service = service;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Besides authentication, the content is built only for a master user.
		if(autenticado() && isMaster())
			setViewContent(createContent());
	}
	
	
	
	private Component createContent() {
		VerticalLayout lay = new VerticalLayout();
		

		 
		
		XLSUtil xlsUtil = new XLSUtil();
		// The same column list from XLSUtil feeds all three pickers.
		ComboBox<String> cbAgrupador = new ComboBox<>("Agrupar por?",xlsUtil.getColuns());
		MultiComboBox<String> cbColsAgrupar = new MultiComboBox<>("Agrupar quais colunas?", xlsUtil.getColuns());
		MultiComboBox<String> cbColsConcatenar = new MultiComboBox<>("Concatenar quais colunas?", xlsUtil.getColuns());
		TextField separador = new TextField("Separador");
		// Default separator placed between concatenated values; it can be edited before each run.
		separador.setValue("<BR>");

		Button btn = UIUtils.createSmallButton("Agrupar");
		btn.addClickListener(event ->{
			// nomeArquivo is set by the succeeded listener and reset after each run, so an empty
			// value means no file is pending.
			if(nomeArquivo.isEmpty()) {
				showNotification("Selecione um arquivo");
				return;
			}
			List<String> l = new ArrayList<>();
			// Copies the concatenation selection into a List, in the order the selection yields
			// it, because the service takes a list for that argument.
			cbColsConcatenar.getValue().forEach(v -> l.add(v)); 
			String url = service.processar(mBuffer.getInputStream(), cbAgrupador.getValue(), cbColsAgrupar.getValue(), l, separador.getValue());
			dd.open(url, "Exportacao-agrupamento.xlsx", true);
			// Deletes the temporary file and forgets it; with the name also cleared, the next
			// click reports that no file is selected.
			mBuffer.clear();
			nomeArquivo="";
		});
		
        // Created after the click listener is registered but before the layout is returned, so it
        // is already set when the listener runs.
        mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		// Only one file at a time, and only .xlsx, reaches the buffer.
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".xlsx");
		upload.addSucceededListener(event -> {
			nomeArquivo = event.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});
		
		upload.addFileRejectedListener( event -> {
			UIUtils.showNotification("Formato inválido, apenas .xlxs");
		});
		
		 lay.add(upload, cbAgrupador, cbColsAgrupar, cbColsConcatenar, separador,new FooterContainer(btn));
		
		
		
		return lay;
	}
	
	
	
}
