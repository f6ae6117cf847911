/*
 * Decides from the account's configured hours and the server clock whether a conversation is open,
 * and sends the automated lunch and off-hours replies. isAlmoco tests the gap between the two
 * weekday windows, noHorario tests the day window and the Saturday rules, and a contact at stage
 * ATENDENTE bypasses the check. sendOffTime also closes both the contact and the atendimento after
 * its reply.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppTimeService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppSendService send;

	@Autowired
	private WhatsAppService whatsAppService;

	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;

	/**
	 * Each bound is pushed one minute into the gap and compared strictly: with horaFinal1 12:00
	 * and horaInicial2 13:30, lunch is only the time strictly between 12:01 and 13:29. If either
	 * bound is missing, there is no lunch.
	 */
	public boolean isAlmoco(WhatsAppConta conta) {
		if (conta.getHoraFinal1() == null || conta.getHoraInicial2() == null) {
			return false;
		}
		LocalTime fim1 = conta.getHoraFinal1().plusMinutes(1);
		LocalTime ini2 = conta.getHoraInicial2().minusMinutes(1);
		if (LocalTime.now().isAfter(fim1) && LocalTime.now().isBefore(ini2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When the contact's etapa is ATENDENTE it returns true whatever the time; otherwise it falls
	 * back to the account check.
	 */
	public boolean noHorario(WhatsAppAtendimento wa) {
		WhatsApp w = wa.getWhatsapp();
		if (w.getEtapa().equals(WhatsAppEtapaEnum.ATENDENTE)) {
			return true;
		}
		return noHorario(w.getWhatsappConta());
	}

	/**
	 * Sunday is always closed, and Saturday only opens when horaInicialSabado is set. An open
	 * Saturday is then checked against the Saturday window when horaFinalSabado is set, otherwise
	 * against the weekday window.
	 */
	public boolean noHorario(WhatsAppConta conta) {
		DayOfWeek dow = LocalDate.now().getDayOfWeek();
		if (dow == DayOfWeek.SUNDAY) {
			return false;
		}
		if (dow == DayOfWeek.SATURDAY && conta.getHoraInicialSabado() == null) {
			return false;
		}
		if (dow == DayOfWeek.SATURDAY && conta.getHoraFinalSabado() != null) {
			LocalTime iniSab = conta.getHoraInicialSabado().minusMinutes(1);
			LocalTime fimSab = conta.getHoraFinalSabado().plusMinutes(1);
			return LocalTime.now().isAfter(iniSab) && LocalTime.now().isBefore(fimSab);
		}
		// A weekday, or a Saturday with a start but no end, is treated as open all day when either
		// outer bound is missing.
		if (conta.getHoraInicial1() == null || conta.getHoraFinal2() == null) {
			return true;
		}
		// The window is widened by a minute and compared strictly, so 08:00 to 18:00 accepts
		// anything strictly between 07:59 and 18:01; the lunch gap is not excluded here, since
		// isAlmoco checks that separately.
		LocalTime ini1 = conta.getHoraInicial1().minusMinutes(1);
		LocalTime fim2 = conta.getHoraFinal2().plusMinutes(1);
		if (LocalTime.now().isAfter(ini1) && LocalTime.now().isBefore(fim2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs horaInicial2 set, because it is formatted with no null check; isAlmoco returning true
	 * guarantees that. The reply is sent in the name of the contact's last attendant.
	 */
	public WhatsAppMensagem sendAlmoco(WhatsAppAtendimento wa) {
		WhatsApp w = wa.getWhatsapp();
		LocalTime ini2 = w.getWhatsappConta().getHoraInicial2();
		String msg = "";
		msg += "Nosso atendimento est\u00e1 em hor\u00e1rio de almo\u00e7o e retorna \u00e0s "
				+ ini2.format(FormatDate.TIME_BR_NO_SEC.toDTF()) + ".";
		msg += "\n";
		msg += "Mas n\u00e3o se preocupe, assim que voltarmos trataremos sua solicita\u00e7\u00e3o!";
		return send.sendMessageText(wa, wa.getWhatsapp().getUltimoAtendente(), msg);
	}

	public WhatsAppMensagem sendOffTime(WhatsAppAtendimento wa) {
		WhatsApp w = wa.getWhatsapp();
		LocalTime ini1 = w.getWhatsappConta().getHoraInicial1();
		LocalTime fim1 = w.getWhatsappConta().getHoraFinal1();
		LocalTime ini2 = w.getWhatsappConta().getHoraInicial2();
		LocalTime fim2 = w.getWhatsappConta().getHoraFinal2();
		LocalTime sabadoIni = w.getWhatsappConta().getHoraInicialSabado();
		LocalTime sabadoFim = w.getWhatsappConta().getHoraFinalSabado();
		String msg = "";
		// The weekday range ends at horaFinal1 when set, else at horaFinal2; without horaInicial1,
		// or with no end at all, the reply only asks to try later.
		if (ini1 != null && fim1 != null) {
			msg += "Neste momento n\u00e3o estamos online.";
			msg += "\n";
			msg += "Nosso hor\u00e1rio de atendimento \u00e9 de:";
			msg += "\n";
			msg += "Segunda \u00e0 sexta das " + ini1.format(FormatDate.TIME_BR_NO_SEC.toDTF()) + " \u00e0s "
					+ fim1.format(FormatDate.TIME_BR_NO_SEC.toDTF());
		} else if (ini1 != null && fim2 != null) {
			msg += "Neste momento n\u00e3o estamos online.";
			msg += "\n";
			msg += "Nosso hor\u00e1rio de atendimento \u00e9 de:";
			msg += "\n";
			msg += "Segunda \u00e0 sexta das " + ini1.format(FormatDate.TIME_BR_NO_SEC.toDTF()) + " \u00e0s "
					+ fim2.format(FormatDate.TIME_BR_NO_SEC.toDTF());
		} else {
			msg += "Neste momento n\u00e3o estamos online, por favor tente mais tarde.";
		}
		// When the second window is complete, its range is appended to the same line after " e ",
		// so a split day reads as two ranges.
		if (ini2 != null && fim2 != null) {
			msg += " e " + ini2.format(FormatDate.TIME_BR_NO_SEC.toDTF()) + " \u00e0s "
					+ fim2.format(FormatDate.TIME_BR_NO_SEC.toDTF());
		}
		if (sabadoIni != null && sabadoFim != null) {
			msg += "\n";
			msg += "S\u00e1bado das " + sabadoIni.format(FormatDate.TIME_BR_NO_SEC.toDTF()) + " \u00e0s "
					+ sabadoFim.format(FormatDate.TIME_BR_NO_SEC.toDTF());
		}
		// The reply is sent first; then the contact and the atendimento are both set to FECHADO
		// and saved, and the atendimento is also flagged fechado.
		WhatsAppMensagem m = send.sendMessageText(wa, wa.getWhatsapp().getUltimoAtendente(), msg);
		w.setEtapa(WhatsAppEtapaEnum.FECHADO);
		whatsAppService.save(w);
		wa.setEtapa(WhatsAppEtapaEnum.FECHADO);
		wa.setFechado(true);
		whatsAppAtendimentoService.save(wa);
		return m;
	}
}
