package br.com.quabedex.app.features.broadcast.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;

import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/**
 * Static hub for WhatsApp service events, built without explicit locking. Each broadcast queues
 * one task per listener on a single background thread, and each task catches and logs its own
 * listener's failure.
 */
public class BroadcasterWhats implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final Executor executor = Executors.newSingleThreadExecutor();
	
    /**
     * Copy-on-write lets register, remove and broadcast run concurrently; broadcast iterates a
     * snapshot, so listeners added or removed mid-loop don't change that pass.
     */
    private static final CopyOnWriteArrayList<Consumer<WhatsAppAtendimento>> listeners = new CopyOnWriteArrayList<>();

    public static Registration register(Consumer<WhatsAppAtendimento> listener) {
        listeners.add(listener);
        // remove drops only the first equal entry, so a listener registered twice needs both
        // Registrations removed.
        return (Registration & Serializable) () -> listeners.remove(listener);
    }
    
    public static void broadcast(WhatsAppAtendimento atendimento) {
        for (Consumer<WhatsAppAtendimento> listener : listeners) {
            executor.execute(() -> {
            	try {
					listener.accept(atendimento);
				} catch (Exception e) {
					  // Only the message is logged, without the stack trace, and the exception
					  // does not escape the task.
					  LoggerFactory.getLogger(BroadcasterWhats.class).error(e.getMessage());
				}
            });
        }
    }
    
}
