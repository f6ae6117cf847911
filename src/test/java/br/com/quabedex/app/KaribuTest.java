package br.com.quabedex.app;

import br.com.quabedex.app.features.login.LoginView;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinResponse;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.internal.CurrentInstance;

import de.taimos.totp.TOTP;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestFilter;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;

/**
 * Base of the tests that run the program's screens: the whole Spring context against the test
 * database (profile "cloud" as with DEVELOPMENT set, plus "test"), Vaadin mocked by Karibu, and a
 * login through the login page as the seeded master (master@acme) with its authenticator code.
 */
@SpringBootTest
@ActiveProfiles({ "cloud", "test" })
@ContextConfiguration(initializers = KaribuTest.BancoDeTesteNovo.class)
public abstract class KaribuTest {

	public static final String MASTER_LOGIN = "master@acme";
	public static final String MASTER_SENHA = "Neo#Sales2026";
	public static final String MASTER_SECRET = "NEOSALESMASTER2FA";

	private static Routes routes;

	@Autowired
	protected ApplicationContext ctx;

	@Autowired
	private AuthenticationConfiguration authenticationConfiguration;

	/** Vaadin's CurrentInstance holds the mocked request and response weakly: the test holds them while it runs. */
	private VaadinRequest pedido;
	private VaadinResponse resposta;

	@BeforeAll
	public static void discoverRoutes() {
		routes = new Routes().autoDiscoverViews("br.com.quabedex");
	}

	@BeforeEach
	public void setupVaadin() {
		MockVaadin.setup(UI::new, new MockSpringServlet(routes, ctx, UI::new));
		pedido = VaadinRequest.getCurrent();
		resposta = VaadinResponse.getCurrent();
	}

	@AfterEach
	public void tearDownVaadin() {
		MockVaadin.tearDown();
		SecurityContextHolder.clearContext();
	}

	/** The authenticator code of a secret, as an authenticator app shows it. */
	public static String totp(String secret) {
		return TOTP.getOTP(Hex.encodeHexString(secret.getBytes()));
	}

	/** Logs in through the login page, as a person does, with the authenticator code. */
	protected void login(String login, String senha, String codigo) {
		UI.getCurrent().navigate(LoginView.class);
		_setValue(_get(TextField.class, spec -> spec.withId("txtLogin")), login);
		_setValue(_get(PasswordField.class, spec -> spec.withId("txtSenha")), senha);
		_get(TextField.class, spec -> spec.withId("txtCodigo")).setValue(codigo);
		Button logar = _get(Button.class, spec -> spec.withId("btnLogar"));
		useSpringSecurityRequest();
		if (logar.isEnabled()) {
			_click(logar);
		}
	}

	/** An authenticator code is valid for its 30-second window: a login that meets its end tries once more. */
	protected void loginMaster() {
		login(MASTER_LOGIN, MASTER_SENHA, totp(MASTER_SECRET));
		if (!_find(LoginView.class).isEmpty()) {
			login(MASTER_LOGIN, MASTER_SENHA, totp(MASTER_SECRET));
		}
	}

	/**
	 * In the servlet container, Spring Security's filter wraps each request so that
	 * HttpServletRequest.login authenticates through the program's AuthenticationManager; the
	 * mocked request has no such wrapper, so the same filter is applied to it here.
	 */
	private void useSpringSecurityRequest() {
		try {
			VaadinServletRequest current = VaadinServletRequest.getCurrent();
			SecurityContextHolderAwareRequestFilter filter = new SecurityContextHolderAwareRequestFilter();
			filter.setAuthenticationManager(authenticationConfiguration.getAuthenticationManager());
			filter.afterPropertiesSet();
			AtomicReference<HttpServletRequest> wrapped = new AtomicReference<>();
			filter.doFilter(current.getHttpServletRequest(), new MockHttpServletResponse(),
					(req, res) -> wrapped.set((HttpServletRequest) req));
			pedido = new VaadinServletRequest(wrapped.get(), current.getService());
			CurrentInstance.set(VaadinRequest.class, pedido);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A test run starts from an empty test database, which the program then builds and seeds as at
	 * its first start: rows of an earlier run do not reach this one.
	 */
	public static class BancoDeTesteNovo implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext context) {
			Environment env = context.getEnvironment();
			// jdbc:mariadb://host:port/database?options: the server, then the database the tests use
			String url = env.getProperty("spring.datasource.url");
			int barra = url.lastIndexOf('/');
			try (Connection c = DriverManager.getConnection(url.substring(0, barra + 1), env.getProperty("spring.datasource.username"),
					env.getProperty("spring.datasource.password")); Statement st = c.createStatement()) {
				st.execute("DROP DATABASE IF EXISTS `" + url.substring(barra + 1).split("\\?")[0] + "`");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
