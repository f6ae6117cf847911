/*
 * Keeps a catalogue of client tags for each Estrutura. It turns a comma-separated tag string into
 * stored tags, adding only tags not yet recorded for that structure. It also validates single
 * saves and reads, pages, counts and deletes tags scoped to a structure. The list and count
 * methods use tag-filtered repository queries only when a non-empty set of tag names is given.
 * Otherwise they fall back to every tag of the structure.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.repository.ClienteTagRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClienteTagService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ClienteTagRepository clienteTagRepository;

	@Transactional
	@Modifying
	public void delete(ClienteTag ct) {
		clienteTagRepository.delete(ct);
	}

	/**
	 * Each comma-separated piece is trimmed, and empty pieces are skipped. A tag already stored
	 * for the structure is not saved again. The normalized string is returned even when nothing
	 * new was saved, so callers get the cleaned form back.
	 */
	public String saveTags(String tags, EstruturaUsuario eu) {
		String normalizedTags = StringUtil.normalizeTags(tags);
		// Dividir e processar cada tag
		for (String tag : normalizedTags.split(",")) {
			tag = tag.trim();
			// A null lookup result means the structure has no such tag yet. The new row records
			// both the structure and the user from the same EstruturaUsuario.
			if (!tag.isEmpty() && clienteTagRepository.findByEstruturaAndTag(eu.getEstrutura(), tag) == null) {
				ClienteTag ct = new ClienteTag();
				ct.setEstrutura(eu.getEstrutura());
				ct.setTag(tag);
				ct.setUsuario(eu.getUsuario());
				clienteTagRepository.save(ct);
			}
		}
		return normalizedTags;
	}
	
	/**
	 * The checks run in order and stop at the first missing field. A tag made only of whitespace
	 * counts as missing because isBlank is used.
	 */
	public ClienteTag save(ClienteTag clienteTag) {
		if (clienteTag.getEstrutura() == null) {
			throw new BusinessException("Estrutura  é obrigatorio");
		}
		if (clienteTag.getUsuario() == null) {
			throw new BusinessException("Usuario criacao  é obrigatorio");
		}
		if (clienteTag.getTag() == null || clienteTag.getTag().isBlank()) {
			throw new BusinessException("Tag é obrigatoria");
		}
		return clienteTagRepository.save(clienteTag);
	}
	
	public List<ClienteTag> getTags(Estrutura estrutura) {		
		return clienteTagRepository.findByEstrutura(estrutura);
	}
	
	public Set<ClienteTag> getTags(Estrutura estrutura, String tags) {		
		return clienteTagRepository.findTags(estrutura.getId(), tags);
	}
	
	/**
	 * An empty set gives an empty string. The tag order follows the set's iteration order.
	 */
	public String getStringtags(Set<ClienteTag> tags) {
		List<String> l = new ArrayList<>();
		for (ClienteTag tag : tags) {
			l.add(tag.getTag());
		}
		return StringUtils.join(l, ",");
	}
	
	/**
	 * A null or empty set means no filter, so the page covers every tag of the structure.
	 */
	public List<ClienteTag> getByEstrutura(Estrutura estrutura, Set<String> value, Pageable pageable) {
		if (value != null && value.size() > 0) {
			return clienteTagRepository.findByEstruturaAndTagIn(estrutura, value, pageable);
		}
		return clienteTagRepository.findByEstrutura(estrutura, pageable);
	}
	
	/**
	 * All tags of the structure are loaded and deleted one at a time. An empty list deletes
	 * nothing.
	 */
	public void deleteTagByEstrutura(Estrutura estrutura) {
		List<ClienteTag> tags = clienteTagRepository.findByEstrutura(estrutura);
		for (ClienteTag tag : tags) {
			this.delete(tag);			
		}
	}
	
	/**
	 * Uses the same null-or-empty rule as getByEstrutura, so a total count matches the pages it
	 * returns.
	 */
	public long countByEstrutura(Estrutura estrutura, Set<String> value) {
		if (value != null && value.size()>0) {
			return clienteTagRepository.countByEstruturaAndTagIn(estrutura, value);
		}else {
			return clienteTagRepository.countByEstrutura(estrutura);
		}
	}
}
