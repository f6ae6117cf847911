/*
 * Probes the database on each call of response and writes a small JSON status body. It borrows one
 * connection and closes it before the reply is written.
 */
package br.com.quabedex.app.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * Answers the health URI for FilterMain: 200 {"status":"UP"} when the database answers, else 503
 * {"status":"DOWN"}.
 */
@Component
public class HealthCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	private final transient DataSource dataSource;

	public HealthCheck(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void response(HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean up;
		try (Connection c = dataSource.getConnection()) {
			// isValid waits at most five seconds for the driver's check; a false result also
			// reports DOWN.
			up = c.isValid(5);
		} catch (Exception e) {
			up = false;
		}
		response.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(up ? "{\"status\":\"UP\"}" : "{\"status\":\"DOWN\"}");
		// Flushing sends the buffered body and commits the status and headers.
		response.getWriter().flush();
	}

}
