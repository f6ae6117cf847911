/*
 * Edits a DicaSistema in a dialog. create(dica) rebuilds every field from the entity. The Salvar
 * click validates the input, copies the values back into that same instance and hands it to
 * DicaSistemaService.salvar, together with the uploaded image stream and the chosen estrutura
 * types. Because create starts with removeAll and replaces the footer, one dialog can be reused
 * for one tip after another without stacking old fields or buttons.
 */
package br.com.quabedex.app.features.dicasistema;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.dicasistema.model.DicaSistema;
import br.com.quabedex.app.features.dicasistema.service.DicaSistemaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.spring.annotation.SpringComponent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;

/**
 * Dialog to add or edit a DicaSistema: title, HTML text, YouTube link, module, image, default flag
 * and the estrutura types that see it. A new instance per view (prototype), so the view's close
 * listener stays bound to its own grid.
 */
@SpringComponent
@Scope("prototype")
public class DicaSistemaForm extends Dialog {

	private static final long serialVersionUID = 1L;

	private final DicaSistemaService dicaSistemaService;

	public DicaSistemaForm(DicaSistemaService dicaSistemaService) {
		this.dicaSistemaService = dicaSistemaService;
		setWidth("700px");
		// Clicking outside does not close the dialog, so unsaved edits are dropped only through
		// Cancelar.
		setCloseOnOutsideClick(false);
	}

	/**
	 * Rebuilds the content for the given tip and opens the dialog; Salvar stores it and closes.
	 */
	public void create(DicaSistema dica) {
		// Clears the previous tip's fields, whose listeners still point to that tip.
		removeAll();
		setHeaderTitle(dica.getId() == null ? "Nova dica" : "Editar dica");

		TextField titulo = new TextField("Título");
		titulo.setValue(dica.getTitulo() == null ? "" : dica.getTitulo());
		TextField urlYoutube = new TextField("URL do vídeo (embed)");
		urlYoutube.setValue(dica.getUrlYoutube() == null ? "" : dica.getUrlYoutube());
		TextField modulo = new TextField("Módulo");
		modulo.setValue(dica.getModulo() == null ? "" : dica.getModulo());
		TextArea texto = new TextArea("Texto (HTML)");
		texto.setValue(dica.getTexto() == null ? "" : dica.getTexto());
		texto.setMinHeight("150px");
		// A null padrao is shown as unchecked.
		Checkbox padrao = new Checkbox("Padrão", dica.getPadrao() != null && dica.getPadrao());
		MultiSelectComboBox<EstruturaTipoEnum> tipos = new MultiSelectComboBox<>("Tipos de estrutura");
		tipos.setItems(EstruturaTipoEnum.values());
		Set<EstruturaTipoEnum> selecionados = new HashSet<>();
		// Turns listaTipoEstrutura back into enum values. For a value such as "A, B", each piece
		// is trimmed and matched by its exact constant name. Pieces that match no constant are
		// dropped without notice.
		if (dica.getListaTipoEstrutura() != null && !dica.getListaTipoEstrutura().isEmpty()) {
			Arrays.stream(dica.getListaTipoEstrutura().split(",")).forEach(s -> {
				for (EstruturaTipoEnum e : EstruturaTipoEnum.values()) {
					if (e.name().equals(s.trim())) {
						selecionados.add(e);
					}
				}
			});
		}
		tipos.setValue(selecionados);

		// The upload is held in memory and read only when Salvar is clicked; at most one image is
		// accepted.
		MemoryBuffer buffer = new MemoryBuffer();
		Upload upload = new Upload(buffer);
		upload.setAcceptedFileTypes("image/*");
		upload.setMaxFiles(1);
		Span imagem = new Span(dica.getNomeImagem() == null ? "" : dica.getNomeImagem());

		FormLayout form = new FormLayout(titulo, urlYoutube, modulo, padrao, tipos, texto, upload, imagem);
		form.setColspan(texto, 2);
		form.setColspan(tipos, 2);
		add(form);

		var btnSalvar = UIUtils.createSmallButton("Salvar");
		btnSalvar.addClickListener(e -> {
			// Title and at least one type are required. When either is missing, a notification
			// shows and the entity is left unchanged.
			if (titulo.getValue().isBlank()) {
				Notification.show("Informe o título");
				return;
			}
			if (tipos.getValue().isEmpty()) {
				Notification.show("Selecione ao menos um tipo de estrutura");
				return;
			}
			// The passed entity itself is modified, so the caller's object holds the new values.
			dica.setTitulo(titulo.getValue().trim());
			dica.setUrlYoutube(urlYoutube.getValue().trim());
			dica.setModulo(modulo.getValue().trim());
			dica.setTexto(texto.getValue());
			dica.setPadrao(padrao.getValue());
			// An empty stream means no new image. It is replaced only when a file was uploaded.
			// Otherwise an existing image name is kept, and a tip that never had one gets an empty
			// name.
			InputStream is = new ByteArrayInputStream(new byte[0]);
			if (buffer.getFileName() != null && !buffer.getFileName().isEmpty()) {
				dica.setNomeImagem(buffer.getFileName());
				is = buffer.getInputStream();
			} else if (dica.getNomeImagem() == null) {
				dica.setNomeImagem("");
			}
			dicaSistemaService.salvar(dica, is, tipos.getValue());
			close();
		});
		var btnCancelar = UIUtils.createSmallButton("Cancelar");
		btnCancelar.addClickListener(e -> close());
		// The footer is outside the content that removeAll clears, so it is emptied here to keep
		// the buttons from appearing twice.
		getFooter().removeAll();
		getFooter().add(new FooterContainer(btnSalvar, btnCancelar));
		open();
	}

}
