/*
 * Shows a paged picker of emoji buttons, 100 per page, with close, previous and next buttons in
 * the footer. show stores the caller's listener, resets to the first page and opens the view. Each
 * page rebuild creates new buttons that pass the clicked button to that listener. The page counter
 * is shared by both arrow handlers and by showEmojis.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.Container;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;

import java.util.function.Consumer;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class EmojiView extends Container {

    private static final long serialVersionUID = 1L;

    private final Button bPrev = UIUtils.createIconButton(LineAwesomeIcon.ARROW_CIRCLE_LEFT_SOLID, "Pagina Anterior");
    private final Button bNext = UIUtils.createIconButton(LineAwesomeIcon.ARROW_CIRCLE_RIGHT_SOLID, "Próxima pagina");
    private final Button bClose = UIUtils.createCloseButton();

    private final HorizontalContainer content = new HorizontalContainer();

    /**
     * The values are read once, and the page index points into this array.
     */
    private final EmojiEnum[] emojis = EmojiEnum.values();
    /**
     * Page index, starting at zero, where page n covers emojis n*100 through n*100+99.
     */
    private int page = 0;
    private Consumer<Button> listener;

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public EmojiView() {
        makeScreen();
    }

    private void makeScreen() {
        insert(content);

        getFooter().removeAll();
        getFooter().add(bClose, bPrev, bNext);

        setHeight("525px");
        setWidth("529px");
        setHeader("Emojis");
        content.getStyle().set("gap", "8px");
        bNext.addClickListener(e -> {
            // The last page index is (length-1)/100; with 250 emojis that is 249/100 = 2, so next
            // stops at page 2.
            if (page >= (emojis.length - 1) / 100) {
                page = (emojis.length - 1) / 100;
            } else {
                page++;
            }
            showEmojis();
        });

        bPrev.addClickListener(e -> {
            // Previous clamps at page 0 instead of going negative.
            if (page <= 0) {
                page = 0;
            } else {
                page--;
            }
            showEmojis();
        });

        bClose.addClickListener(e -> close());
    }

    /**
     * The listener is replaced on each call, so only the latest caller is told about clicks.
     */
    public void show(Consumer<Button> listener) {
        this.listener = listener;
        page = 0;
        showEmojis();
        open();
    }

    // Shows up to 100 emojis of the current page
    private void showEmojis() {
        content.removeAll();
        // The loop returns once i passes the last index; on page 2 of 250 emojis it shows indices
        // 200 to 249 and stops at 250.
        for (int i = page * 100; i <= page * 100 + 99; i++) {
            if (i > emojis.length - 1) {
                return;
            }
            // The button text comes from the enum's toString, while its tooltip and id use the
            // constant's name, which the listener can read back from the button.
            Button b = UIUtils.createButton(emojis[i].toString(), "", ButtonVariant.LUMO_ICON);
            b.getStyle().set("font-size", "23px");
            b.setTooltipText(emojis[i].name());
            b.setId(emojis[i].name());
            b.addClickListener(e -> {
                listener.accept(b);
            });
            content.add(b);
        }
    }

}
