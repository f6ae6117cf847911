/*
 * Static publish-subscribe hub for notification payloads. register adds a Consumer to a shared
 * list and returns a Registration that removes it again. broadcast queues one task per listener on
 * a single background thread, so listeners run one after another, in registration order, off the
 * caller's thread. register, broadcast and the returned removal all lock on the class, which keeps
 * the list consistent across threads.
 */
package br.com.quabedex.app.features.broadcast.service;

import br.com.quabedex.app.features.broadcast.model.BroadcastNotificationDTO;

import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class BroadcastNotification implements Serializable {
	
	private static final long serialVersionUID = 1L;

	static Executor executor = Executors.newSingleThreadExecutor();

    static LinkedList<Consumer<BroadcastNotificationDTO>> listeners =
            new LinkedList<>();

    public static synchronized Registration register(
            Consumer<BroadcastNotificationDTO> listener) {
        listeners.add(listener);

        // The intersection cast makes the lambda serializable, so the Registration can live in a
        // serialized session; removal takes the same class lock as register and broadcast.
        return (Registration & Serializable) () -> {
            synchronized (BroadcastNotification.class) {
                listeners.remove(listener);
            }
        };
    }

    public static synchronized void broadcast(BroadcastNotificationDTO dto) {
        for (Consumer<BroadcastNotificationDTO> listener : listeners) {
            try {
                executor.execute(() -> listener.accept(dto));
            }catch (Exception e){

            }
        }
    }
}
