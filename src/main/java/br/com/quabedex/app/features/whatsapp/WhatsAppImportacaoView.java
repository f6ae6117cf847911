/*
 * A master-only page for importing WhatsApp registration data from a spreadsheet. ImportacaoExcel
 * lets the user match sheet columns to five named fields, of which only NUMERO is required. After
 * the mapping is checked and a confirmation dialog is accepted, the mapped positions, content and
 * file name go to WhatsAppImportacaoThread.importar together with the current structure user.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppImportacaoThread;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "importacao-whatsapp", layout = MainLayout.class)
@PageTitle("Importacao Cadastro Whatsapp")
@RolesAllowed("MASTER")
public class WhatsAppImportacaoView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private ImportacaoExcel ie;
	private final WhatsAppImportacaoThread whatsImportacaoThread;
	private List<ImportacaoColunas> colunas;

	@Autowired
	public WhatsAppImportacaoView(WhatsAppImportacaoThread whatsImportacaoThread) {
		this.whatsImportacaoThread = whatsImportacaoThread;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Without a login and the master role, no content is set and no message is shown.
		if (autenticado() && isMaster()) {
			setViewContent(create());
		}
	}

	private Component create() {
		// Must run first, because it creates the ImportacaoExcel that the next line attaches a
		// listener to.
		setColunas();
		ie.getBtnConfirmar().addClickListener(e -> {
			// Stops when a required column, here NUMERO, has no sheet column matched to it.
			if (!ie.isValido()) {
				showNotification("Há colunas obrigatorias não vinculadas");
				return;
			}

			ConfirmationDialog cd = new ConfirmationDialog("Importar Cadastro Whatsapp", "Confirma importação?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(confirmar -> {
				try {
					
					// If the import throws, the dialog stays open and the loaded sheet is kept, so
					// the user can confirm again.
					whatsImportacaoThread.importar(ie.getPosicoes(), ie.getContent(), ie.getNomeArquivo(), getEu());
					
					UIUtils.showProcessNotification("Importação finalizada com sucesso");
					ie.clear();
					cd.close();
				}catch (Exception ex){
					showNotification("Erro ao importar, avise o suporte");					
				}
				
			});
		});
		return new VerticalContainer(ie);
	}

	private void setColunas() {
		colunas = new ArrayList<>();
		// The Boolean marks whether a column must be matched; NUMERO is the only one set to true.
		colunas.add(new ImportacaoColunas("NUMERO", Boolean.TRUE));
		colunas.add(new ImportacaoColunas("CPF-CNPJ", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("NOME", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("FUNCAO", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("EMAIL", Boolean.FALSE));
		ie = new ImportacaoExcel(colunas);
	}

}
