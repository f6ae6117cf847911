/*
 * Coordinates bots by type. Stored BotProcess records go through the repository, while liveness is
 * judged from running JVM threads whose names contain the type's enum name.
 */
package br.com.quabedex.app.features.bots.service;

import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.bots.model.BotProcess;
import br.com.quabedex.app.features.bots.repository.BotProcessRepository;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BotService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private BotProcessRepository repository;

	public BotService() {

	}

	/**
	 * Polls up to 61 times, 5 seconds apart (about 5 minutes), and returns as soon as no matching
	 * thread remains. After the last poll it interrupts the matching threads and returns without
	 * waiting again.
	 */
	public void waitProcess(BotTypeEnum type) {
		int retry = 0;
		while (retry <= 60) {
			if (!haveProcess(type))
				return;
			SleepUtil.inSeconds(5);
			retry++;
		}
		stopProcess(type);
	}

	public void stopProcess(BotTypeEnum type) {
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread thread : threadSet) {
			// Interruption only requests a stop; each thread decides when it ends.
			if (thread.getName().contains(type.name())) {
				thread.interrupt();
			}
		}

	}

	public boolean haveProcess(BotTypeEnum type) {
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread thread : threadSet) {
			if (thread.getName().contains(type.name()))
				return true;
		}
		return false;
	}

	public void deleteByProcessType(BotTypeEnum type) {
		repository.deleteByProcessType(type);
	}

	public BotProcess save(BotProcess process) {
		return repository.save(process);
	}
	
	public BotProcess getByProcess(String processName) {
		return repository.findByProcessName(processName);
	}

}
