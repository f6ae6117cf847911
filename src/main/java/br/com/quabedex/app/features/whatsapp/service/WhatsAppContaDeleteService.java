/*
 * Clears the data tied to a WhatsApp account by calling the feature's services in a fixed
 * sequence. Most steps receive the account's estrutura rather than the account itself, so they act
 * on what is registered under that estrutura. Day-offs are removed by account, and attendances are
 * removed for each WhatsApp number found for the account. Any exception from a step propagates and
 * stops the remaining steps.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppSessaoRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppContaDeleteService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppAtendenteService whatsAppAtendenteService;
	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;
	@Autowired
	private WhatsAppBloqueioService whatsAppBloqueioService;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppDayOffService whatsAppDayOffService;
	@Autowired
	private WhatsAppHaveExportService whatsAppHaveExportService;
	@Autowired
	private WhatsAppRespostaService whatsAppRespostaService;
	@Autowired
	private WhatsAppSessaoRepository whatsAppSessaoRepository;
	@Autowired
	private WhatsAppSetoresService whatsAppSetoresService;
	@Autowired
	private WhatsAppTemplateService whatsAppTemplateService;

	public void delete(WhatsAppConta conta) throws Exception {
		this.whatsAppAtendenteService.deleteByEstrutura(conta.getEstrutura());
		this.whatsAppBloqueioService.deleteByEstrutura(conta.getEstrutura());
		this.whatsAppHaveExportService.deleteFileByEstrutura(conta.getEstrutura());
		this.whatsAppRespostaService.deleteByEstrutura(conta.getEstrutura());
		this.whatsAppSessaoRepository.deleteByEstruturaUsuarioEstrutura(conta.getEstrutura());
		this.whatsAppSetoresService.deleteByEstrutura(conta.getEstrutura());
		this.whatsAppTemplateService.deleteByEstrutura(conta.getEstrutura());
		this.whatsAppDayOffService.deleteByWhatsappConta(conta);
		
		// The numbers are looked up only after the estrutura-wide deletions, and each one's
		// attendances are deleted by its id; an empty list deletes nothing.
		List<WhatsApp> whatsapps = this.whatsAppService.getByWhatsAppConta(conta);
		
		for (WhatsApp whatsapp : whatsapps) {
			this.whatsAppAtendimentoService.deleteByWhatsApp(whatsapp.getId());
		}
	}
	
}
