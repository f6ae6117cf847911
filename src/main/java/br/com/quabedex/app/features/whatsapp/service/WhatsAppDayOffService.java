/*
 * Manages day-off entries for WhatsApp accounts and applies them to incoming attendances. Listing,
 * counting and date lookup go through the estrutura of the day-off's account, so a day-off on any
 * account of an estrutura applies to all attendances under it. validaDayOff is the gate: when
 * today is a day-off, it closes the attendance and replies with the day-off message.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppDayOff;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppDayOffRepository;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppDayOffService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppDayOffRepository repository;
	@Autowired
	private WhatsAppSendService send;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;

	public WhatsAppDayOff save(WhatsAppDayOff wdo) {
		return this.repository.save(wdo);
	}

	public void delete(WhatsAppDayOff wdo) {
		this.repository.delete(wdo);
	}

	public List<WhatsAppDayOff> getDayOff(Estrutura estrutura, Pageable pageable) {

		return this.repository.findByWhatsappContaEstrutura(estrutura, pageable);
	}

	public long countDayOff(Estrutura estrutura) {

		return this.repository.countByWhatsappContaEstrutura(estrutura);
	}

	/**
	 * The repository returns a single entity, so at most one day-off per estrutura and date is
	 * expected.
	 */
	public WhatsAppDayOff getDayOffByData(Estrutura estrutura, LocalDate data) {

		return this.repository.findByWhatsappContaEstruturaAndData(estrutura, data);
	}

	//@formatter:off
	public boolean validaDayOff(WhatsAppAtendimento wa, EstruturaUsuario master) {
		
		// Today comes from LocalDate.now(), in the server's default time zone.
		WhatsAppDayOff dOff = this.getDayOffByData(wa.getWhatsapp().getWhatsappConta().getEstrutura(), LocalDate.now());
		if(dOff != null) {
			WhatsApp w = wa.getWhatsapp();
			
			wa.setEtapa(WhatsAppEtapaEnum.FECHADO);
			wa.setDataHoraFim(LocalDateTime.now());
			wa.setFechado(true);
			w.setEtapa(WhatsAppEtapaEnum.FECHADO);
			// The day-off message is sent as master before both entities are saved with their
			// closed state.
			this.send.sendMessageText(wa, master, dOff.getMensagem());
			
			this.whatsAppAtendimentoService.save(wa);
			this.whatsAppService.save(w);
			// false tells the caller the attendance was closed and must not continue; true means
			// there is no day-off today.
			return false;
		}
		
		return true;
	}
	//@formatter:on

	public void deleteByWhatsappConta(WhatsAppConta conta) {
		this.repository.deleteByWhatsappConta(conta);
		
	}

}
