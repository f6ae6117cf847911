/*
 * Builds a training page with one card per module name returned for the user's structure type.
 * Each card steps through that module's tips one at a time, showing the tip's video in an embedded
 * frame and its HTML text below it. hmPage holds the current position of every card, keyed by the
 * card's index. The step buttons read that index from their container's id, move the position by
 * one, and call showDica, which clamps the position and redraws. The page is rebuilt on each
 * attach, which resets every position to zero.
 */
package br.com.quabedex.app.features.dicasistema;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.features.dicasistema.model.DicaSistema;
import br.com.quabedex.app.features.dicasistema.service.DicaSistemaService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import java.util.HashMap;
import java.util.List;

import jakarta.annotation.security.PermitAll;

@Route(value = "dica-sistema-treino", layout = MainLayout.class)
@PageTitle("Treinamento")
@PermitAll
public class DicaTreinoView extends ViewFrame implements SecurityContext {
  private static final long serialVersionUID = 1L;
  private final DicaSistemaService dicaSistemaService;
  /**
   * Maps a card's index, which is also its id as text, to the zero-based position of the tip it
   * shows.
   */
  private HashMap<Integer, Integer> hmPage;

  public DicaTreinoView(DicaSistemaService dicaSistemaService) {
    this.dicaSistemaService = dicaSistemaService;
  }

  @Override
  protected void onAttach(AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    setViewContent(create());
  }

  private FlexBoxLayout create() {
    hmPage = new HashMap<>();
    FlexBoxLayout main = new FlexBoxLayout(FlexLayout.FlexDirection.ROW).setSpacingS();
    main.setAlignItems(FlexComponent.Alignment.BASELINE);
    main.setFlexWrap(FlexLayout.FlexWrap.WRAP);
    // Module names come from the type of the current user's structure; their order assigns the
    // card indices 0, 1, 2 and so on.
    List<String> modulos = dicaSistemaService.getModulesName(getEu().getEstrutura().getEstruturaTipo());
    int indCard = 0;
    for (String modulo : modulos) {
      // The entry must exist before createCards runs, because createCards calls showDica, which
      // reads it.
      hmPage.put(indCard, 0);
      main.add(createCards(modulo, indCard));
      indCard++;
    }
    return main;
  }

  private Card createCards(String module, Integer indCard) {
    Card card = new Card();
    card.setId(indCard.toString());
    FlexBoxLayout videoContent = new FlexBoxLayout();
    FlexBoxLayout textoContent = new FlexBoxLayout();

    // This list is captured by both click handlers and by showDica, so it stays fixed for the
    // card's lifetime.
    List<DicaSistema> dicas = dicaSistemaService.getByEstruturaTipo(getEstrutura().getEstruturaTipo(), module);
    FlexBoxLayout videoContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
    FlexBoxLayout btnContainer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW).setSpacingM();
    btnContainer.setAlignItems(FlexComponent.Alignment.BASELINE);
    Button btnProximo = UIUtils.createSmallButton(VaadinIcon.STEP_FORWARD, "Próximo vídeo");
    Button btnAnterior = UIUtils.createSmallButton(VaadinIcon.STEP_BACKWARD, "Vídeo anterior");
    TextField tf = new TextField();
    tf.setReadOnly(true);
    tf.setWidth("80px");
    UIUtils.setTextAlign(TextAlign.CENTER, tf);
    btnContainer.add(btnAnterior, tf, btnProximo);
    // the button container carries the card id so the click handlers can find the card's page
    btnContainer.setId(card.getId().get());
    btnProximo.addClickListener(e -> {
      // The button's parent is btnContainer, whose id holds the card index as text; for example,
      // "2" becomes 2.
      int idCard = StringUtil.toInt(e.getSource().getParent().get().getId().get());
      hmPage.get(idCard);
      // Stepping past the last tip is undone by showDica: with 3 tips, a press at position 2
      // stores 3, which is reset to 2, and the display is unchanged.
      hmPage.put(idCard, hmPage.get(idCard) + 1);
      showDica(videoContent, textoContent, tf, dicas, idCard);
    });
    btnAnterior.addClickListener(e -> {
      int idCard = StringUtil.toInt(e.getSource().getParent().get().getId().get());
      hmPage.get(idCard);
      // A position below zero is reset to 0 by showDica without redrawing.
      hmPage.put(idCard, hmPage.get(idCard) - 1);
      showDica(videoContent, textoContent, tf, dicas, idCard);
    });
    videoContainer.add(videoContent, btnContainer);
    // The first render uses position 0, which create put in hmPage before this call.
    showDica(videoContent, textoContent, tf, dicas, StringUtil.toInt(card.getId().get()));
    card.setMaxWidth("426px");
    card.getContentBox().setHeightFull();
    card.setHeader(module);
    card.setContent(videoContainer, textoContent);
    return card;
  }

  private void showDica(FlexBoxLayout videoContent, FlexBoxLayout textoContent, TextField tf, List<DicaSistema> dicas,
      Integer idCard) {
    int indVideo = hmPage.get(idCard);
    // Out-of-range positions are clamped and the method returns without touching the counter or
    // content; with an empty list, 0 >= 0 stores -1 and nothing is ever drawn.
    if (indVideo < 0) {
      hmPage.put(idCard, 0);
      return;
    }
    if (indVideo >= dicas.size()) {
      hmPage.put(idCard, dicas.size() - 1);
      return;
    }

    // The counter is one-based: position 0 of 4 shows "1 de 4".
    tf.setValue((indVideo + 1) + " de " + dicas.size());
    // The previous tip's frame and text are removed so only the current one is shown.
    videoContent.removeAll();
    textoContent.removeAll();
    Div htmlBlock = new Div();
    // The tip text goes in as inner HTML, so its markup renders rather than appearing as plain
    // text.
    htmlBlock.getElement().setProperty("innerHTML", dicas.get(indVideo).getTexto());
    textoContent.add(htmlBlock);
    // The frame's source is the stored URL exactly as saved.
    IFrame iFrame = new IFrame(dicas.get(indVideo).getUrlYoutube());
    iFrame.setHeight("240px");
    iFrame.setWidth("426px");
    iFrame.setAllow("accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture");
    iFrame.getElement().setAttribute("allowfullscreen", true);
    iFrame.getElement().setAttribute("frameborder", "2");
    videoContent.add(iFrame);
  }
}
