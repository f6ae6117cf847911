/*
 * Static hub for WhatsApp account updates. register stores a Consumer and returns a Registration
 * that removes it under the class lock. broadcast runs on that same lock and hands the account to
 * each listener through a single-thread executor, so deliveries happen in order on one background
 * thread, never on the caller's.
 */
package br.com.quabedex.app.features.broadcast.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class BroadcastWhatsQrcode implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	static Executor executor = Executors.newSingleThreadExecutor();

    static LinkedList<Consumer<WhatsAppConta>> listeners =	new LinkedList<>();

    public static synchronized Registration register(
            Consumer<WhatsAppConta> listener) {
        listeners.add(listener);

        return (Registration & Serializable) () -> {
            synchronized (BroadcastWhatsQrcode.class) {
                listeners.remove(listener);
            }
        };
    }

    /**
     * Holding the class lock while queuing means a concurrent register or removal waits until
     * every task for this account is queued.
     */
    public static synchronized void broadcast(WhatsAppConta conta) {
        for (Consumer<WhatsAppConta> listener : listeners) {
            try {
                executor.execute(() -> listener.accept(conta));
            }catch (Exception e){}
        }
    }
}
