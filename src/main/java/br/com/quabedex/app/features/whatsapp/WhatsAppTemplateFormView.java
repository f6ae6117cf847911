/*
 * Edits one WhatsAppTemplate in a dialog: its name, its text, an obriga-imagem flag and a list of
 * campos, each with a position. create(t) throws away the previous content, rebuilds every
 * component and opens the dialog; a null t starts a new template for the current estrutura.
 * Inserir and Excluir change template.getCampos() in place and redraw the grid through povoa.
 * Salvar then copies the field values onto the template, saves it through the service and closes.
 * Prototype scope gives each injecting view its own instance, which it reuses across create calls.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplateCampos;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTemplateService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.TextRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype, so the view that injects it owns one dialog.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppTemplateFormView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private TextField name;
	private TextArea texto;
	private Button bClose;
	private Button bSave;
	private Button bInsert;
	private Button bDelete;
	private FooterContainer footer;
	private VerticalLayout mainLayout;
	private HorizontalContainer form;

	private TextField campo;
	private NumberField posicao;

	private Checkbox obrigaImagem;

	/**
	 * The template under edit, replaced on each create. Campos changes go straight into its
	 * collection, so for an existing template they reach the passed object before Salvar is
	 * pressed.
	 */
	private WhatsAppTemplate template;
	private Grid<WhatsAppTemplateCampos> grid;

	/**
	 * Field injection, so the service is available only after Spring has built the bean, not
	 * inside its constructor.
	 */
	@Autowired
	private WhatsAppTemplateService whatsAppTemplateService;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public void create(WhatsAppTemplate t) {
		// The dialog is reused across create calls, so components from the previous call are
		// removed before the new ones are added.
		removeAll();
		this.template = t;
		if (template == null) {
			this.template = new WhatsAppTemplate();
			this.template.setEstrutura(getEstrutura());
		}

		name = new TextField("Template Name");
		name.setWidthFull();
		// Guarded because a Vaadin TextField does not accept a null value; a template with no name
		// leaves the field empty.
		if (template.getTemplateName() != null) {
			name.setValue(template.getTemplateName());
		}

		texto = new TextArea("Template Text");
		texto.setWidth("250px");
		texto.setHeight("250px");
		if (template.getTemplateText() != null) {
			texto.setValue(template.getTemplateText());
		}

		obrigaImagem = new Checkbox("Obriga Imagem");
		// A null flag counts as false, so the checkbox always gets a definite value.
		if (template.getObrigaImagem() != null && template.getObrigaImagem()) {
			obrigaImagem.setValue(true);
		} else {
			obrigaImagem.setValue(false);
		}

		grid = new Grid<WhatsAppTemplateCampos>();
		grid.addColumn(new TextRenderer<WhatsAppTemplateCampos>(
				p -> p.getCampo())).setHeader("Campo").setSortable(true)
				.setFlexGrow(0).setWidth("120px");
		grid.addColumn(new TextRenderer<WhatsAppTemplateCampos>(
				p -> p.getPosicao().toString())).setHeader("Posicao")
				.setSortable(true).setFlexGrow(0).setWidth("120px");

		campo = new TextField("Campo(Inicia com #)");
		posicao = new NumberField("Posição");
		bInsert = UIUtils.createSmallButton("Inserir");
		bInsert.addClickListener(e -> {
			// Only emptiness is checked here; the value is stored as typed.
			if (campo.getValue() == null || campo.getValue().isEmpty()) {
				UIUtils.showNotification("Informe o campo para inserir");
				return;
			}
			// NumberField yields a Double, which intValue truncates below. For example, 2.7 is
			// stored as position 2, while 0.5 is rejected because it is below 1.
			if (posicao.getValue() == null || posicao.getValue() < 1) {
				UIUtils.showNotification(
						"Informe a posição do campo no template(Maior que zero)");
				return;
			}
			template.getCampos().add(new WhatsAppTemplateCampos(template,
					campo.getValue(), posicao.getValue().intValue()));
			// Clears both inputs so the next campo starts blank; NumberField accepts null here.
			posicao.setValue(null);
			campo.setValue("");
			povoa();
		});

		bDelete = UIUtils.createSmallButton("Excluir");
		bDelete.addClickListener(e -> {
			if (grid.getSelectedItems() == null
					|| grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione um campo para Excluir");
				return;
			}
			// Only the first selected item is removed; which element goes depends on the
			// collection's remove, which uses equals.
			WhatsAppTemplateCampos c = grid.getSelectedItems().iterator()
					.next();
			template.getCampos().remove(c);
			povoa();
		});

		bClose = UIUtils.createSmallButton("Fechar");
		bClose.addClickListener(e -> close());

		bSave = UIUtils.createSmallButton("Salvar");
		// Field values reach the template only on Salvar, so Fechar leaves the name, text and flag
		// unchanged. Closing afterwards fires the opened-changed event that host views can listen
		// to.
		bSave.addClickListener(e -> {
			this.template.setTemplateName(name.getValue());
			this.template.setTemplateText(texto.getValue());
			this.template.setObrigaImagem(obrigaImagem.getValue());
			whatsAppTemplateService.save(this.template);
			close();
		});

		footer = new FooterContainer(bClose, bSave);
		form = new HorizontalContainer(campo, posicao, bInsert, bDelete);
		mainLayout = new VerticalLayout();
		mainLayout.add(name, texto, obrigaImagem, grid, form, footer);
		add(mainLayout);
		// The dialog opens before povoa fills the grid with the current campos.
		open();
		povoa();
	}

	/**
	 * Sets the campos collection as the grid's items again, so each insert or delete is shown.
	 */
	private void povoa() {
		grid.setItems(template.getCampos());
	}

}
