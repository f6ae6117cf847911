/*
 * Builds a screen for managing user tags within the signed-in user's structure. It has a tag
 * picker, an action choice and a multi-select hierarchy of users. Confirm applies the chosen
 * action to the selected users and tags. The trash button removes the selected tags from users and
 * then deletes them, and the plus button creates tags from typed text. The tags field is created
 * before povoaTag runs, and each change to the tag list calls povoaTag again to reload it.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Route(value = "usuario-tag", layout = MainLayout.class)
@PageTitle(value = "Tags Usuários")
@RolesAllowed("USUARIO_TAG_VIEW")
public class UsuarioTagView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	
    private final UsuarioService usuarioService;
    private final EstruturaUsuarioService eus;
    private final UsuarioHierarquiaService hierarquiaService;
	private final UsuarioTagService usuarioTagService;
	/**
	 * Created in createContent and used by povoaTag and the button listeners, so it stays null
	 * until the view is attached with an authenticated user.
	 */
	private MultiComboBox<UsuarioTag>  tags;
	
	
	public UsuarioTagView(UsuarioService usuarioService, EstruturaUsuarioService eus, UsuarioHierarquiaService hierarquiaService, UsuarioTagService usuarioTagService) {
		this.usuarioService = usuarioService;
		this.usuarioTagService = usuarioTagService;
		this.hierarquiaService = hierarquiaService;
		this.eus = eus;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Content is built only for an authenticated user; otherwise the frame gets no content.
		if(autenticado())
			setViewContent(createContent());
	}

	private Component createContent() {
		tags = new MultiComboBox<UsuarioTag>("Tags");
		tags.setItemLabelGenerator(UsuarioTag::getTag);
		
		// Must follow the creation of tags, since povoaTag fills that field.
		povoaTag();
  		
		// Hierarchy picker in multiple-selection mode; its own confirm and close buttons are
		// hidden so that this view's buttons drive the actions.
		HierarquiaView hierarquiaView = new HierarquiaView(getEu(), eus, hierarquiaService );
		hierarquiaView.setMultiple(true);
		hierarquiaView.getBtnConfirmar().setVisible(false);
		hierarquiaView.getBtnFechar().setVisible(false);
		
		RadioButtonGroup<Acao> rb = new RadioButtonGroup<>();
		rb.setItems(Acao.values());
		rb.setValue(Acao.INCLUIR);
		UIUtils.setFontSize(FontSize.XXS, rb);
		
		Button btnAtribuir = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK, "");
		btnAtribuir.addClickListener(event -> {
			// LIMPAR skips this check, so it can go ahead with no users or no tags selected;
			// INCLUIR and REMOVER need at least one of each.
			if(!rb.getValue().equals(Acao.LIMPAR) && (hierarquiaView.getValues().size()<=0 || tags.getValue().size()<=0)) {
				showNotification("Selecione pelo menos um usuário e uma tag para atribuir");
				return;
			}
			// The enum name appears in the message as is, for example "Confirma REMOVER tags?".
			ConfirmationDialog cd = new ConfirmationDialog("Atribuição Tags", "Confirma " + rb.getValue() + " tags?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(confirm -> {
				// The flags come from the action: INCLUIR gives (true, false), REMOVER gives
				// (false, false) and LIMPAR gives (true, true). The hierarchy is then refreshed to
				// show the new tags.
				usuarioService.saveTags(hierarquiaView.getValues(), tags.getValue(), !rb.getValue().equals(Acao.REMOVER), rb.getValue().equals(Acao.LIMPAR));
				hierarquiaView.refresh();
				cd.close();
			});
		});
		
		Button btnExcluir = UIUtils.createSmallButton("Excluir tags", VaadinIcon.TRASH, "");
		btnExcluir.addClickListener(event -> {
			if(tags.getValue().size()<=0 ) {
				showNotification("Selecione uma tag para excluilr");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Exclusão de TAG", "Confirma a EXCLUSÃO das tags e a remoção nos usuários?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(confirm -> {
				// Tags are first removed from the users and then deleted from the tag store, both
				// scoped by the current user. The picker is reloaded afterwards so that deleted
				// tags disappear from it.
				usuarioService.deleteTags(getEu(),tags.getValue());
				usuarioTagService.deleteTags(tags.getValue(), getEu());
				hierarquiaView.refresh();
				povoaTag();
				cd.close();
			});
			
		
		});
		
		Button btnAdd = UIUtils.createSmallButton("Nova tag", VaadinIcon.PLUS, "Insere nova tag");
		btnAdd.addClickListener(event -> {
			TextField tagName = UIUtils.createTextField("Tags ex: #recebeLead,#CTL,#MEI");
			tagName.setWidth("150px");
			Dialog dialog = new Dialog();
			dialog.add(tagName);
			Button conf = UIUtils.createSmallButton(VaadinIcon.CHECK, "Salvar tag");
			dialog.add(conf);
			conf.addClickListener(confirm -> {
				// isBlank rejects whitespace-only input as well as empty input; otherwise the
				// typed text goes to the service unchanged.
				if(tagName.getValue().isBlank()  ) { 
					showNotification("Informe um nome");
					return;
				}
				usuarioService.saveTags(getEu(), tagName.getValue());
				povoaTag();
				showNotification("Inserida(s) com sucesso");
				dialog.close();
			});
			dialog.open();
		});
		
		
		return new VerticalContainer( new HorizontalContainer(tags,rb,btnAtribuir, btnAdd, btnExcluir), hierarquiaView);
		
	}

	private void povoaTag() {
		// Lists only the tags of the current user's structure; setItems replaces the previous
		// items.
		tags.setItems(usuarioTagService.getTags(getEu().getEstrutura()));
	}
	
	/**
	 * Action chosen in the radio group; its constants are the options shown and set the flags
	 * given to saveTags.
	 */
	enum Acao {
		INCLUIR, REMOVER, LIMPAR
	}
	
}
