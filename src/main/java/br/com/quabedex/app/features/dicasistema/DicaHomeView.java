/*
 * Builds the home-page panel for the logged-in membership: a greeting with the user's name, then
 * one card per tip that DicaSistemaService returns for the membership's estrutura type. The
 * constructor does all the work, so the panel is fixed once it is created. createCard turns each
 * DicaSistema into a Card, adding the image, the HTML text and the embedded video only when the
 * matching fields hold a value.
 */
package br.com.quabedex.app.features.dicasistema;

import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.dicasistema.model.DicaSistema;
import br.com.quabedex.app.features.dicasistema.service.DicaSistemaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.List;

/**
 * Content of the home page: a welcome line and the tips of the user's estrutura type, the default
 * tip first (each with its image, text and video).
 */
public class DicaHomeView extends VerticalContainer {

	private static final long serialVersionUID = 1L;

	public DicaHomeView(DicaSistemaService dicaSistemaService, EstruturaUsuario eu) {
		setWidthFull();
		// With no membership the panel stays empty, without even the greeting.
		if (eu == null) {
			return;
		}
		add(new H3("Seja bem vindo, " + eu.getUsuario().getNome()));
		EstruturaTipo tipo = eu.getEstrutura().getEstruturaTipo();
		// Without a type no tips are looked up, so only the greeting shows.
		if (tipo == null) {
			return;
		}
		// Ordered by padrao descending, so the default tip comes first.
		List<DicaSistema> dicas = dicaSistemaService.getByEstruturaTipo(tipo);
		// Cards sit in a wrapping row, aligned to the top so cards of different heights keep their
		// own size.
		FlexBoxLayout cards = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
		cards.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		cards.setAlignItems(FlexComponent.Alignment.START);
		cards.getStyle().set("gap", "var(--lumo-space-m)");
		for (DicaSistema dica : dicas) {
			cards.add(createCard(dica));
		}
		add(cards);
	}

	private Card createCard(DicaSistema dica) {
		Card card = new Card();
		card.setMaxWidth("460px");
		card.setHeader(dica.getTitulo() == null ? "" : dica.getTitulo());
		// The image needs both a non-empty file name and a stored hash. The hash locates the file
		// in the storage bucket and a signed URL is built from it, while the name becomes the alt
		// text.
		if (dica.getNomeImagem() != null && !dica.getNomeImagem().isEmpty() && dica.getHashImagem() != null) {
			Image img = new Image(StorageUtil.getUrlSign(dica.getHashImagem(), StorageUtil.BUCKET).getUrl(), dica.getNomeImagem());
			img.setMaxWidth("426px");
			card.addContent(img);
		}
		if (dica.getTexto() != null && !dica.getTexto().isEmpty()) {
			Div texto = new Div();
			// The text is stored as HTML, so it is set as markup and not as plain text.
			texto.getElement().setProperty("innerHTML", dica.getTexto());
			card.addContent(texto);
		}
		if (dica.getUrlYoutube() != null && !dica.getUrlYoutube().isEmpty()) {
			// The stored URL is used directly as the frame source, so it must already be a link
			// that can be embedded.
			IFrame iFrame = new IFrame(dica.getUrlYoutube());
			iFrame.setHeight("240px");
			iFrame.setWidth("426px");
			iFrame.setAllow("accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture");
			iFrame.getElement().setAttribute("allowfullscreen", true);
			iFrame.getElement().setAttribute("frameborder", "0");
			card.addContent(iFrame);
		}
		return card;
	}

}
