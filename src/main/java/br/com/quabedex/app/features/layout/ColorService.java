/*
 * Produces a random number for a card off the calling thread. After a short delay it packs the
 * number and the card into a ColorDTO and hands it to the caller's listener.
 */
package br.com.quabedex.app.features.layout;

import br.com.quabedex.app.components.Card;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.util.function.Consumer;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ColorService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Runs on the executor named "asyncDefault", so the caller returns at once. The listener is
     * then invoked on that worker thread, not the caller's.
     */
    @Async("asyncDefault")
    public void getNumber(Card card, Consumer<ColorDTO> listener) {
        // Renames the current worker thread, which makes this task identifiable in thread dumps
        // and logs.
        Thread.currentThread().setName("asyncDefault-color-service");
        SleepUtil.inMiliseconds(500);
        ColorDTO d = new ColorDTO();
        d.setNumber(RandomUtil.getRandom(1, 60));
        d.setCard(card);
        listener.accept(d);
    }
}
