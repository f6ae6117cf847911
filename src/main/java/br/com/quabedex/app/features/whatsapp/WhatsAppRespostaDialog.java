/*
 * Dialog that lets the user pick a ready-made reply, filtered by category and text, and exposes
 * the chosen text through getMensagem. There is one bean per UI, so show clears the previous
 * choice and rebuilds every component before opening. povoar fills the grid when the dialog opens
 * and on each search. getMensagem stays null until Selecionar closes the dialog with a row
 * selected.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppResposta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRespostaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vdurmont.emoji.EmojiParser;

import java.io.Serializable;

@SpringComponent
@UIScope
public class WhatsAppRespostaDialog extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final WhatsAppRespostaService respostaService;

	/**
	 * Reply chosen by Selecionar; it is null after show and stays null if the dialog is closed
	 * with Fechar.
	 */
	private String mensagem;

	private ComboBox<WhatsAppRespostaCategoria> cbCategoria;

	private Grid<WhatsAppResposta> grid;

	private TextField txtResp;

	public WhatsAppRespostaDialog(final WhatsAppRespostaService respostaService) {
		this.respostaService = respostaService;
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public String getMensagem() {
		return mensagem;
	}

	public void show() {
		mensagem = null;
		removeAll();
		setWidth("600px");

		VerticalContainer main = new VerticalContainer();
		main.setWidthFull();
		main.setHeightFull();
		main.add(UIUtils.createHeader("RESPOSTAS PRONTAS"));

		grid = new Grid<>(WhatsAppResposta.class);

		// Categories for the current structure are loaded once per show.
		cbCategoria = new ComboBox<>("Categoria", respostaService.getCategoria(getEstrutura()));
		cbCategoria.setItemLabelGenerator(WhatsAppRespostaCategoria::getNome);
		cbCategoria.setWidth("200px");
		txtResp = new TextField("Resposta");

		Button bPesq = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
		bPesq.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			povoar();
		});

		grid.setColumns();
		// Reply text goes through EmojiParser for display only; getMensagem returns the stored
		// text as is.
		grid.addColumn(new ComponentRenderer<Span, WhatsAppResposta>(item -> UIUtils
				.createBreakWrapSpan(EmojiParser.parseToUnicode(item.getResposta()))))
				.setHeader("Repostas Prontas").setFlexGrow(0).setWidth("500px");

		Button bResp = UIUtils.createSmallButton("Selecionar");
		// Disable-on-click blocks double clicks, and the listener enables the button again at once
		// so it stays usable after the empty-selection notice.
		bResp.setDisableOnClick(true);
		bResp.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			bResp.setEnabled(true);
			if (grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione uma resposta para enviar");
				return;
			}
			// Takes the first selected item; with the grid's default single selection, that is the
			// only one.
			mensagem = grid.getSelectedItems().iterator().next().getResposta();
			close();
		});

		final Button bClose = UIUtils.createSmallButton("Fechar");
		bClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());

		main.add(new HorizontalContainer(cbCategoria, txtResp, bPesq), grid, new FooterContainer(bClose, bResp));
		add(main);
		open();

		// Fills the grid with no filters set yet, after the dialog has opened.
		povoar();
	}

	private void povoar() {
		// The category is null when none is chosen; the service decides how a null category and
		// empty text filter the results.
		grid.setItems(respostaService.getRespostas(getEstrutura(), cbCategoria.getValue(), txtResp.getValue()));
	}
}
