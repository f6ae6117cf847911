/*
 * Starts the Spring Boot application after choosing the active profile from the environment, and
 * registers two named thread pools for asynchronous work plus a JVM-wide default time zone. Async
 * execution and scheduling are enabled at class level, so methods elsewhere can select a pool by
 * its bean name.
 */
package br.com.quabedex.app;

import com.vaadin.flow.router.PageTitle;

import jakarta.annotation.PostConstruct;

import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The entry point of the Spring Boot application.
 */
@SpringBootApplication
@PageTitle("NEO SALES - Venda Mais")
@EnableAsync
@EnableScheduling
public class Application {
	public static void main(String[] args) {
		// The profile has to be a system property before SpringApplication.run, because Spring
		// reads it during startup; only the presence of the variable matters, not its value.
		if (System.getenv().containsKey("DEVELOPMENT")) {
			System.setProperty("spring.profiles.active", "cloud");
		} else {
			System.setProperty("spring.profiles.active", "google");
		}
		System.out.println("Profile ativo " + System.getProperty("spring.profiles.active"));
		SpringApplication.run(Application.class, args);
	}
	
	/**
	 * The bean is registered as "asyncKanban", not under the method name, so callers must refer to
	 * that exact name.
	 */
	@Bean(name = "asyncKanban")
    public Executor asyncJanban() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // On shutdown the pool waits up to 3 seconds for running and queued tasks before it stops.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(3);
        executor.setAllowCoreThreadTimeOut(true);
        executor.setKeepAliveSeconds(3);
        // Because core threads may time out after 3 idle seconds, the 1000 core threads are
        // created on demand and released when idle; once 1000 threads are busy, further tasks wait
        // in a queue of 1000.
        executor.setCorePoolSize(1000);
        executor.setQueueCapacity(1000);
        executor.initialize();
        return executor;
    }
	
	/**
	 * Configured like asyncKanban except that its queue holds 500 tasks.
	 */
	@Bean(name = "asyncDefault")
    public Executor asyncDefault() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(3);
        executor.setAllowCoreThreadTimeOut(true);
        executor.setKeepAliveSeconds(3);
        executor.setCorePoolSize(1000);
        executor.setQueueCapacity(500);
        executor.initialize();
        return executor;
    }
	
	/**
	 * Runs once after the bean is created and changes the default zone for the whole JVM, so every
	 * date formatted or parsed without an explicit zone uses São Paulo time.
	 */
	@PostConstruct
	public void setTimeZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
	}
}
