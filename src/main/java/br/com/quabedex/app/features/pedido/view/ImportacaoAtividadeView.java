/*
 * Screen for creating activities in bulk from an uploaded spreadsheet, open to users with the
 * IMPORTACAO_ATIVIDADE_VIEW role. On attach, and only for an authenticated user, create() builds
 * an ImportacaoExcel panel for mapping sheet columns, radio groups for the activity type and for
 * whether inactive companies are opened, and a multi-select HierarquiaView for picking the users
 * who receive the activities. Confirming checks that an assignee source was chosen and that
 * required columns are mapped, then asks again. After that second confirmation, it passes the
 * mapping, file content and choices to ImportacaoAtividadeThread.processarArquivo and clears the
 * panel.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.ImportacaoAtividadeThread;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.views.HierarquiaView;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;

@Route(value = "importacao-atividade", layout = MainLayout.class)
@PageTitle("Importacao atividade")
@RolesAllowed("IMPORTACAO_ATIVIDADE_VIEW")
public class ImportacaoAtividadeView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private ImportacaoExcel importacaoExcel;
	private final EstruturaUsuarioService eus;
	private final ImportacaoAtividadeThread iat;
	private final UsuarioHierarquiaService hierarquiaService;
	private HierarquiaView hierarquiaView;
	/**
	 * cbEu and cbUsuarioPlanilha stand in for picking users in hierarquiaView: checking either one
	 * clears the tree's selection and disables it.
	 */
	private Checkbox cbEu;
	private Checkbox cbUsuarioPlanilha;
	private RadioButtonGroup<AbrirInativasEnum> rbAbrirInativas;
	private RadioButtonGroup<PedidoTipoEnum> rbTipo;
	
	public ImportacaoAtividadeView(EstruturaUsuarioService eus, ImportacaoAtividadeThread iat, UsuarioHierarquiaService hierarquiaService){
		this.eus = eus;
		this.hierarquiaService = hierarquiaService;
		this.iat = iat;
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Content is rebuilt on every attach, so fields and selections start fresh each time the
		// route is entered; an unauthenticated user gets an empty frame.
		if(autenticado()){
			this.setViewContent(create());
		}
	}
	
	private Component create(){
		
		this.rbTipo = new RadioButtonGroup<>();
		this.rbTipo.setItems(PedidoTipoEnum.values());
		// Preselected so that getValue() is not null when the confirmation message calls name() on
		// it.
		this.rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
		
		this.rbAbrirInativas = new RadioButtonGroup<>();
		this.rbAbrirInativas.setItems(AbrirInativasEnum.values());
		this.rbAbrirInativas.setValue(AbrirInativasEnum.NAO_ABRIR_EMPRESAS_INATIVAS);
		
		UIUtils.setFontSize(FontSize.XXS, rbTipo, rbAbrirInativas);
		
		this.hierarquiaView = new HierarquiaView(this.getEu(), this.eus, this.hierarquiaService);
		// Multiple selection with the view's own buttons hidden; the selection is read straight
		// through getValues() when the import is confirmed.
		this.hierarquiaView.setMultiple(Boolean.TRUE);
		this.hierarquiaView.getBtnFechar().setVisible(false);
		this.hierarquiaView.getBtnConfirmar().setVisible(false);
		this.hierarquiaView.setWidth("500px");
		
		this.importacaoExcel = this.createImportacao();
		this.importacaoExcel.setHeight(this.hierarquiaView.getWidth());
		this.importacaoExcel.getBtnConfirmar().addClickListener(e->{
			
			// An assignee source is needed: at least one user selected in the hierarchy, or the
			// "assign to me" box, or the "assign via spreadsheet" box.
			if(hierarquiaView.getValues().size() <= 0 && !cbEu.getValue() && !cbUsuarioPlanilha.getValue()){
				showNotification("Selecione um usuário para atribuir");
				return;
			}
			
			// This runs after the assignee test, so a sheet that lacks both an assignee and its
			// required columns reports only the missing assignee.
			if(!importacaoExcel.isValido()){
				showNotification("Há colunas obrigatorias não vinculadas");
				return;
			}
			
			ConfirmationDialog cd = new ConfirmationDialog("Criar Atividades", "Confirma criação de atividade " + this.rbTipo.getValue().name() + " ?");
			cd.getCancel().addClickListener(cancel->cd.close());
			cd.getConfirm().addClickListener(confirmar->{
				
				// The hierarchy selection is passed even when a checkbox is set, in which case it
				// was cleared and is empty; the inactive-company choice is reduced to a boolean.
				this.iat.processarArquivo(
						importacaoExcel.getPosicoes(), 
						importacaoExcel.getContent(), 
						importacaoExcel.getNomeArquivo(),
						this.getEu(),
						hierarquiaView.getValues(),
						this.rbTipo.getValue(),
						this.rbAbrirInativas.getValue().equals(AbrirInativasEnum.ABRIR_EMPRESAS_INATIVAS)
						);
				// The panel is cleared right after the hand-off, so the same file cannot be
				// submitted again by another click.
				UIUtils.showProcessNotification();
				importacaoExcel.clear();
				cd.close();
			});
			
		});
		
		Button btnEmail = UIUtils.createSmallButton("Email", VaadinIcon.PLUS, "Inserir Coluna de Email");
		btnEmail.addClickListener(e->{
			// Numbering continues after the existing email columns: with the default E-MAIL 1 and
			// E-MAIL 2, ind reaches 3 and an optional "E-MAIL 3" is added. refreshGrid is needed
			// for the grid to show it.
			int ind = 1;
			for(ImportacaoColunas ic : importacaoExcel.getColunas()){
				if(ic.getNome().contains("E-MAIL")){
					ind++;
				}
			}
			this.importacaoExcel.getColunas().add(new ImportacaoColunas("E-MAIL " + ind, Boolean.FALSE));
			this.importacaoExcel.refreshGrid();
		});
		
		Button btnTel = UIUtils.createSmallButton("Telefone", VaadinIcon.PLUS, "Inserir Coluna de Telefone");
		btnTel.addClickListener(e->{
			// Same numbering as the email button, counted over names that contain TELEFONE.
			int ind = 1;
			for(ImportacaoColunas ic : importacaoExcel.getColunas()){
				if(ic.getNome().contains("TELEFONE")){
					ind++;
				}
			}
			this.importacaoExcel.getColunas().add(new ImportacaoColunas("TELEFONE " + ind, Boolean.FALSE));
			this.importacaoExcel.refreshGrid();
		});
		
		UIUtils.setShadow(Shadow.M, this.hierarquiaView);
		
		this.cbEu = new Checkbox("Atribuir pra mim", false);
		this.cbEu.addValueChangeListener(c->{
			// Checking clears users already picked so they are not sent along with this choice;
			// unchecking re-enables the tree without restoring the earlier selection.
			if(c.getValue()){
				this.hierarquiaView.clearSelection();
			}
			this.hierarquiaView.setEnabled(!c.getValue());
		});
		
		this.cbUsuarioPlanilha = new Checkbox("Atribuir via Planilha", false);
		// Same behaviour as cbEu, for assigning users from the spreadsheet.
		this.cbUsuarioPlanilha.addValueChangeListener(c->{
			if(c.getValue()){
				this.hierarquiaView.clearSelection();
			}
			this.hierarquiaView.setEnabled(!c.getValue());
		});
		
		HorizontalContainer main = new HorizontalContainer();
		
		VerticalContainer direita = new VerticalContainer();
		VerticalContainer esquerda = new VerticalContainer();
		
		// direita, added first, holds the type options, the import panel and the column buttons;
		// esquerda holds the assignee checkboxes and the hierarchy.
		main.add(direita, esquerda);
		
		direita.add(new HorizontalContainer(this.rbTipo, this.rbAbrirInativas), importacaoExcel);
		direita.add(new HorizontalContainer(btnTel, btnEmail));
		esquerda.add(new HorizontalContainer(this.cbEu, this.cbUsuarioPlanilha), hierarquiaView);
		
		return main;
	}
	
	private ImportacaoExcel createImportacao(){ 
		// Only CPF_CNPJ and INFORMAÇÕES ATIVIDADE are created with TRUE; columns added later by
		// the email and telephone buttons are created with FALSE.
		List<ImportacaoColunas> colunas = new ArrayList<>();
		colunas.add(new ImportacaoColunas("CPF_CNPJ", Boolean.TRUE));
		colunas.add(new ImportacaoColunas("NOME", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("INFORMAÇÕES ATIVIDADE", Boolean.TRUE));
		colunas.add(new ImportacaoColunas("TAGS", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("E-MAIL 1", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("E-MAIL 2", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("TELEFONE 1", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("TELEFONE 2", Boolean.FALSE));
		colunas.add(new ImportacaoColunas("LOGIN_USUARIO", Boolean.FALSE));
		return new ImportacaoExcel(colunas);
	}
	
	/**
	 * Choices for the inactive-companies radio group; only ABRIR_EMPRESAS_INATIVAS becomes true in
	 * the call to processarArquivo.
	 */
	enum AbrirInativasEnum{
		NAO_ABRIR_EMPRESAS_INATIVAS,
		ABRIR_EMPRESAS_INATIVAS
	}
}
