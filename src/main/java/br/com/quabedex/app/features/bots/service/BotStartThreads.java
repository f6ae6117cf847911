/*
 * Starts bots of one type on the "asyncDefault" executor. It optionally resets the existing ones,
 * then registers and launches the requested number of bots one after another.
 */
package br.com.quabedex.app.features.bots.service;

import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaBot;
import br.com.quabedex.app.features.bots.model.BotProcess;
import br.com.quabedex.app.features.marketing.service.MarketingBot;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class BotStartThreads implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private MarketingBot marketingBot;

	@Autowired
	private AnaliseFaturaBot analiseFaturaBot;

	@Autowired
	private BotService botService;

	@Autowired
	private WhatsAppContaService whatsappContaService;

	@Async("asyncDefault")
	public void start(final BotTypeEnum type, final int qtos, final Long id) {
		Thread.currentThread().setName("asyncDefault-bot-start-threads");

		// Without a positive id, stored records of the type are deleted, and running threads are
		// waited for or interrupted. For BOTFAT the invoice bot is also told to break off, all
		// before new bots start.
		if (id == null || id <= 0) {
			botService.deleteByProcessType(type);

			botService.waitProcess(type);

			if (type.equals(BotTypeEnum.BOTFAT)) {
				analiseFaturaBot.breakProcess();
			}
		}

		for (int i = 0; i < qtos; i++) {
		LocalDateTime startTime = LocalDateTime.now();
		// Names carry the type name plus the unpadded hour, minute and second, so BOTFAT at
		// 9:05:07 gives "asyncDefault-BOTFAT957".
		final String processName = "asyncDefault-" + type.name() + startTime.getHour() + startTime.getMinute() + startTime.getSecond();
		botService.save(new BotProcess(type, processName));

		if (type.equals(BotTypeEnum.BOTFAT)) {
			// Only the first bot analyses the given id; the others take the queue.
			this.analiseFaturaBot.start(processName, i == 0 ? id : null);
		} else if (type.equals(BotTypeEnum.BOTMARKETING)) {
			marketingBot.start(processName, whatsappContaService.getContaMarketing(Boolean.FALSE));
		}

		// The 20-second pause separates the start times, and so the names, of consecutive bots.
		SleepUtil.inSeconds(20);

		startTime = null;
		}
	}

}
