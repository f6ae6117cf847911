/*
 * Reads and writes WhatsApp account records through the repository, adding a visibility rule and
 * an integration check. A user bound to one account who lacks the WHATSAPP_VER_TODAS_AS_CONTAS
 * permission sees only that account, and the paged list and the count apply the same rule so paged
 * views agree. The remaining finders pass fixed flags to derived repository queries to select
 * accounts by purpose, activity and API kind.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppContaRepository;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppContaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppContaRepository whatsAppContaRepository;
	@Autowired
	private WhatsAppMoorseApi whatsAppMoorseApi;

	@Autowired
	private EstruturaUsuarioService eus;

	public List<WhatsAppConta> getByEstrutura(EstruturaUsuario eu, Pageable pageable) {

		// In the restricted case the pageable is ignored and a one-element immutable list is
		// returned.
		if (eu.getUsuario().getWhatsappConta() != null && !this.eus.hasPermission(eu, "WHATSAPP_VER_TODAS_AS_CONTAS"))
			return Collections.singletonList(eu.getUsuario().getWhatsappConta());

		return this.whatsAppContaRepository.findByEstrutura(eu.getEstrutura(), pageable);
	}

	public List<WhatsAppConta> getByEstrutura(Estrutura e) {
		return this.whatsAppContaRepository.findByEstrutura(e);
	}

	public long contByEstrutura(EstruturaUsuario eu) {

		// Returns 1 to match the single-element list that getByEstrutura returns for the same
		// user.
		if (eu.getUsuario().getWhatsappConta() != null && !this.eus.hasPermission(eu, "WHATSAPP_VER_TODAS_AS_CONTAS"))
			return 1;

		return this.whatsAppContaRepository.countByEstrutura(eu.getEstrutura());
	}

	/**
	 * Asks the external API whether the account's integration is active and saves only when the
	 * answer differs from the stored flag. For example, stored ativo true and API false sets
	 * observacao to "Problemas integracao" and ativo to false, saves, and returns false. Any
	 * exception, from the API call or from the save, yields false.
	 */
	public boolean checkIntegration(WhatsAppConta wc) {
		try {
			boolean ativo = this.whatsAppMoorseApi.checkIntegration(wc.getMooseId());

			if (ativo != wc.isAtivo()) {
				wc.setObservacao(ativo ? null : "Problemas integracao");
				wc.setAtivo(ativo);
				this.save(wc);
			}
			return ativo;
		} catch (Exception e) {
			return false;
		}
	}

	public List<WhatsAppConta> getAtivos(Estrutura e) {
		return this.whatsAppContaRepository.findByEstruturaAndAtivo(e, true);
	}

	/**
	 * Optional.get() throws NoSuchElementException when no account has this id.
	 */
	public WhatsAppConta getById(Long id) {
		return this.whatsAppContaRepository.findById(id).get();
	}

	public List<WhatsAppConta> getContaByFornecedorAndAtivo(WhatsAppFornecedorEnum fornecedor, Boolean ativo) {
		return this.whatsAppContaRepository.findByFornecedorAndAtivo(fornecedor, ativo);
	}

	public WhatsAppConta getContaByMoorseId(String mi) {
		return this.whatsAppContaRepository.findByMooseId(mi);
	}

	public List<WhatsAppConta> getContaAtendimento(Boolean oficial) {

		return this.whatsAppContaRepository.findByAtendimentoAndAtivoAndApiOficial(true, Boolean.TRUE, oficial);
	}

	public List<WhatsAppConta> getContaNotificacao() {

		// Only accounts on the official API are returned; there is no parameter to change that.
		return this.whatsAppContaRepository.findByNotificacaoAndAtivoAndApiOficial(true, Boolean.TRUE, true);
	}

	public List<WhatsAppConta> getContaByEstruturaAtendimento(Estrutura e) {

		return this.whatsAppContaRepository.findByEstruturaAndAtendimentoAndAtivo(e, true, true);
	}
	
	public List<WhatsAppConta> getContaByEstruturaAndAtendimentoAndMarketing(Estrutura e, boolean atendimento, boolean marketing) {

		// Unlike the neighbouring finders, no ativo criterion is passed, so inactive accounts are
		// included.
		return this.whatsAppContaRepository.findByEstruturaAndAtendimentoAndMarketing(e, atendimento, marketing);
	}
	

	public List<WhatsAppConta> getContaMarketing(Boolean oficial) {

		return this.whatsAppContaRepository.findByMarketingAndAtivoAndApiOficial(true, Boolean.TRUE, oficial);
	}

	public List<WhatsAppConta> getContaByEstruturaMarketing(Estrutura e) {

		return this.whatsAppContaRepository.findByEstruturaAndMarketingAndAtivo(e, true, true);
	}

	public WhatsAppConta save(WhatsAppConta conta) {
		return this.whatsAppContaRepository.save(conta);
	}
	
	public void delete(WhatsAppConta conta) {
		this.whatsAppContaRepository.delete(conta);
	}
}
