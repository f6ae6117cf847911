package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.security.SecurityContext;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Shared helpers of the client-area tests: valid test documents, buttons found by their tooltip,
 * the logged-in user, and a wait that lets background work reach the UI as in the servlet
 * container (the session lock is released while waiting, so UI.access runs on the worker thread).
 */
public final class ClienteTests {

	private static final Random RANDOM = new Random();
	/** The logged-in user's view of the program, as screens and services see it. */
	public static final SecurityContext CTX = new SecurityContext() {
		private static final long serialVersionUID = 1L;
	};

	private ClienteTests() {
	}

	public static String cpf() {
		int[] d = new int[11];
		for (int i = 0; i < 9; i++) {
			d[i] = RANDOM.nextInt(10);
		}
		d[0] = 1 + RANDOM.nextInt(9);
		d[9] = dv(d, 9, 10);
		d[10] = dv(d, 10, 11);
		return join(d);
	}

	/** A mobile number of DDD 11 that no other test uses. */
	public static String celular() {
		return "1199" + String.format("%07d", RANDOM.nextInt(10_000_000));
	}

	public static String cnpj() {
		int[] d = new int[14];
		for (int i = 0; i < 8; i++) {
			d[i] = RANDOM.nextInt(10);
		}
		d[0] = 1 + RANDOM.nextInt(9);
		d[11] = 1;
		int[] w1 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int[] w2 = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		d[12] = mod(d, w1);
		d[13] = mod(d, w2);
		return join(d);
	}

	private static int dv(int[] d, int n, int peso) {
		int s = 0;
		for (int i = 0; i < n; i++) {
			s += d[i] * (peso - i);
		}
		int r = s % 11;
		return r < 2 ? 0 : 11 - r;
	}

	private static int mod(int[] d, int[] w) {
		int s = 0;
		for (int i = 0; i < w.length; i++) {
			s += d[i] * w[i];
		}
		int r = s % 11;
		return r < 2 ? 0 : 11 - r;
	}

	private static String join(int[] d) {
		StringBuilder sb = new StringBuilder();
		for (int i : d) {
			sb.append(i);
		}
		return sb.toString();
	}

	/** The visible button with this tooltip (icon buttons carry only a tooltip). */
	public static Button button(String tooltip) {
		List<Button> l = _find(Button.class).stream()
				.filter(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()) && isShown(b))
				.toList();
		if (l.isEmpty()) {
			fail("no button " + tooltip);
		}
		return l.get(l.size() - 1);
	}

	/** The visible button with this tooltip inside a component (e.g. a grid row's cell). */
	public static Button button(Component parent, String tooltip) {
		return _find(parent, Button.class).stream()
				.filter(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()))
				.findFirst().orElseThrow(() -> new AssertionError("no button " + tooltip));
	}

	private static boolean isShown(Component c) {
		return c.isVisible() && c.getParent().map(ClienteTests::isShown).orElse(true);
	}

	/**
	 * Waits up to 30 s for a condition that background work fulfils, releasing the session lock
	 * meanwhile so the worker's UI.access commands run on its own thread, as in the container.
	 */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30_000;
		// the end of the request that started the work: dialogs opened by it get attached
		MockVaadin.clientRoundtrip();
		while (true) {
			VaadinSession s = VaadinSession.getCurrent();
			int holds = 0;
			while (s.hasLock()) {
				s.getLockInstance().unlock();
				holds++;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				for (int i = 0; i < holds; i++) {
					s.getLockInstance().lock();
				}
			}
			MockVaadin.clientRoundtrip();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
		}
	}
}
