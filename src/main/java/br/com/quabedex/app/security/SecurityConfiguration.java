/*
 * Enables Spring Security for the Vaadin app by extending the framework's base configuration. It
 * forces HTTPS unless the active profile is "cloud" and skips CSRF checks for the /api/v1
 * endpoints. It opens a few static, password-reset, API and GC paths to anonymous access, then
 * hands over to the Vaadin defaults and sets the login view.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.features.login.LoginView;

import com.vaadin.flow.spring.security.VaadinWebSecurity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@EnableWebSecurity
@Configuration
public class SecurityConfiguration extends VaadinWebSecurity {

	/**
	 * The empty default means an unset profile reads as "", which is not "cloud", so HTTPS is
	 * required.
	 */
	@Value("${spring.profiles.active:}")
	private String activeProfile;

	/**
	 * The BCrypt encoder must match how stored passwords were hashed, because Spring uses this
	 * bean to check the passwords that UserDetailsServiceImpl loads.
	 */
	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
	    System.out.println(activeProfile);
	    // The comparison ignores case, so "Cloud" also skips the HTTPS requirement.
	    if (!"cloud".equalsIgnoreCase(activeProfile)) {
	        http.requiresChannel(channel -> channel.anyRequest().requiresSecure());
	    }

	    // These rules are registered before super.configure, which adds the framework's own
	    // request rules; Spring Security matches request rules in the order they were added, so
	    // these permits take effect first.
	    http
	            .csrf(csrf -> csrf.ignoringRequestMatchers(
	                    new AntPathRequestMatcher("/api/v1/**")
	            ))
	            .authorizeHttpRequests(authorize -> authorize
	                    .requestMatchers(
	                            new AntPathRequestMatcher("/images/*.png"),
	                            new AntPathRequestMatcher("/line-awesome/**/*.svg"),
	                            new AntPathRequestMatcher("/reset-password/**"),
	                            new AntPathRequestMatcher("/api/v1/**"),
	                            new AntPathRequestMatcher("/force-gc")
	                    ).permitAll()
	            );

	    super.configure(http);
	    // Runs after super.configure so the login view is set up on top of the base Vaadin setup.
	    setLoginView(http, LoginView.class);
	}
}
