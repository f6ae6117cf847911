package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsappBloqueio;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppBloqueioRepository;
import br.com.quabedex.commons.TelefoneUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhatsAppBloqueioService implements Serializable{
	private static final long serialVersionUID = 1L;
	@Autowired
	private WhatsAppBloqueioRepository whatsAppBloqueioRepository;
	
	
	/**
	 * Lista os números bloqueados
	 * @param e
	 * @param numeros
	 * @return
	 */
	public List<WhatsappBloqueio> getByEstrutura(Estrutura e, Set<String> numeros, Pageable pageable){
		// A null or empty set means no number filter: every block of the estrutura is listed.
		if (numeros!=null && numeros.size()>0) {
			return whatsAppBloqueioRepository.findByEstruturaUsuarioEstruturaAndNumeroIn(e, numeros, pageable);
		}else {
			return whatsAppBloqueioRepository.findByEstruturaUsuarioEstrutura(e, pageable);
		}
	}

	/**
	 * Pega a contagem de números bloqueados
	 * @param e
	 * @param numeros
	 * @return
	 */
	public long countByEstrutura(Estrutura e, Set<String> numeros){
		// A null or empty set counts every block of the estrutura.
		if (numeros!=null && numeros.size()>0) {
			return whatsAppBloqueioRepository.countByEstruturaUsuarioEstruturaAndNumeroIn(e, numeros);
		}else {
			return whatsAppBloqueioRepository.countByEstruturaUsuarioEstrutura(e);
		}
	}	
	
	/**
	 * Verifica se o número está bloqueado em uma determinada estrutura
	 * @param e
	 * @param numero
	 * @return
	 */
	public boolean isBloqueado(Estrutura e, String numero) {
		// The number is normalized before lookup, so formatting differences still match.
		return whatsAppBloqueioRepository.findFirstByEstruturaUsuarioEstruturaAndNumero(e, TelefoneUtil.normalize(numero)) != null;
	}
	
	/**
	 * Grava um número na lista de bloqueado
	 * @param wb
	 * @return
	 */
	public WhatsappBloqueio save(WhatsappBloqueio wb) {
		// Stored normalized, as isBloqueado looks it up (the form gives the number as typed).
		wb.setNumero(TelefoneUtil.normalize(wb.getNumero()));
		//Verifica se o número já foi bloqueado na mesma estrutura
		WhatsappBloqueio b =  whatsAppBloqueioRepository.findFirstByEstruturaUsuarioEstruturaAndNumero(wb.getEstruturaUsuario().getEstrutura(), wb.getNumero());
		if (b != null) return b;
		return whatsAppBloqueioRepository.save(wb);
	}
	
	/**
	 * Faz o bloqueio de uma lista de números
	 * @param eu
	 * @param numeros
	 */
	public void bloquear(EstruturaUsuario eu, Set<String> numeros) {
		// Invalid numbers are skipped, and numbers already blocked are left as they are.
		for (String numero: numeros) {
			bloquear(eu, numero);
		}
	}	
	
	/**
	 * Bloqueia um único número
	 * @param eu
	 * @param numero
	 * @return WhatsappBloqueio
	 */
	public WhatsappBloqueio bloquear(EstruturaUsuario eu, String numero) {
		numero = TelefoneUtil.normalize(numero);
		// Invalid numbers return null and nothing is stored.
		if (!TelefoneUtil.isValid(numero)) return null;
		WhatsappBloqueio b = whatsAppBloqueioRepository.findFirstByEstruturaUsuarioEstruturaAndNumero(eu.getEstrutura(), numero);
		// The block is per estrutura. A number already blocked by any user of it returns the
		// existing record.
		if (b != null) return b;
		b = new WhatsappBloqueio();
		b.setDataHora(LocalDateTime.now());
		b.setNumero(numero);
		b.setEstruturaUsuario(eu);
		return save(b);
	}
	
	/**
	 * Exclui um número da lista de bloqueados
	 * @param wo
	 */
	@Transactional @Modifying
	public void delete(WhatsappBloqueio wo) {
		whatsAppBloqueioRepository.delete(wo);
	}	
	
	/**
	 * Remove um número da lista de bloqueio
	 * @param eu
	 * @param numero
	 */
	@Transactional @Modifying
	public void remove(EstruturaUsuario eu, String numero) {
		// Matching is on the exact stored value, so numero is expected in normalized form.
		WhatsappBloqueio b = whatsAppBloqueioRepository.findFirstByEstruturaUsuarioEstruturaAndNumero(eu.getEstrutura(), numero);
		if (b != null) {
			whatsAppBloqueioRepository.delete(b);
		}
	}
	
	/**
	 * Exclui todos os bloqueios de acordo com a estrutura
	 * @param e
	 */
	public void deleteByEstrutura(Estrutura e){
		whatsAppBloqueioRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
