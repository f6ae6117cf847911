/*
 * Runs a long-lived background loop that sends campaign messages through a fixed list of WhatsApp
 * accounts. Each pass checks the weekday and hour window first. It then checks that the bot record
 * for processName still exists. Then it asks each account for one waiting item of a processing
 * campaign, hands that item to MarketingSendService and pauses for a random interval.
 */
package br.com.quabedex.app.features.marketing.service;

import br.com.quabedex.app.features.bots.service.BotService;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTimeService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MarketingBot implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private BotService botService;

	@Autowired
	private MarketingService marketingService;

	@Autowired
	private MarketingSendService marketingSendService;

	@Autowired
	private WhatsAppTimeService whatsAppTimeService;

	/**
	 * Runs on the asyncDefault executor and names its thread after processName. It returns only
	 * when the bot record for that process can no longer be found.
	 */
	@Async("asyncDefault")
	public void start(String processName, List<WhatsAppConta> listaContas) {
		Thread.currentThread().setName(processName);
		boolean proceed = true;
		while (proceed) {
			// Outside 8h-18h or on Sundays: wait an hour and check again
			if (LocalDateTime.now().getHour() < 8 || LocalDateTime.now().getHour() > 18
					|| LocalDateTime.now().getDayOfWeek().equals(DayOfWeek.SUNDAY)) {
				SleepUtil.inSeconds(3600);
				continue;
			}
			// Deleting the bot record is the only way out of the loop, and the thread is renamed
			// once it ends.
			if (this.botService.getByProcess(processName) == null) {
				Thread.currentThread().setName("asyncDefault-killed" + HashUtil.getUUI());
				break;
			} else {
				for (WhatsAppConta wc : listaContas) {
					try {
						// An account is skipped during its lunch break or outside its own hours,
						// and at most one item per account is sent per pass. An exception for one
						// account is only logged, so the remaining accounts still get their turn.
						if (!whatsAppTimeService.isAlmoco(wc) && whatsAppTimeService.noHorario(wc)) {
							MarketingItem item = this.marketingService.getByStatus(wc.getEstrutura(),
									MarketingStatus.PROCESSANDO, MarketingItemStatus.AGUARDANDO);
							if (item != null && this.marketingSendService.checkIntegration(wc)) {
								this.marketingSendService.enviar(item, wc);
								this.marketingService.checkFinish(item.getMarketing());
							}
						}
					} catch (Exception e) {
						LoggerFactory.getLogger(MarketingBot.class).error("MARKETING ERRO: " + e.getMessage());
					}

				}
				// Waits a random 60 to 150 seconds before the next pass over the accounts.
				SleepUtil.inMiliseconds(RandomUtil.getRandom(60000, 150000));
			}
		}
	}

}
