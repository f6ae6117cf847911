/*
 * Keeps the tag catalog of each Estrutura. Comma-separated tag strings are normalized, and each
 * tag not yet known for the Estrutura is stored once, linked to the user whose save first
 * introduced it. UsuarioService calls saveTags on user saves, so the catalog grows there, while
 * deleteTags removes the given entries. The other methods look tags up by Estrutura or name, or
 * join a tag set back into a string.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.repository.UsuarioTagRepository;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UsuarioTagService implements Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired
	private UsuarioTagRepository usuarioTagRepository;

	@Transactional
	@Modifying
	public void deleteTags(Set<UsuarioTag> tags, EstruturaUsuario eu) {
		for (UsuarioTag tag : tags) {
			usuarioTagRepository.delete(tag);
		}
	}

	/**
	 * Skips blank entries and inserts only tags missing for eu's Estrutura, so a tag repeated in
	 * the string or used by several users creates one row. It returns the normalized string so
	 * callers store the same form.
	 */
	public String saveTags(String tags, EstruturaUsuario eu) {
		String normalizedTags = StringUtil.normalizeTags(tags);
		for (String tag : normalizedTags.split(",")) {
			tag = tag.trim();
			if (tag.isEmpty()) {
				continue;
			}

			if (usuarioTagRepository.findByEstruturaAndTag(eu.getEstrutura(), tag) == null) {
				UsuarioTag ut = new UsuarioTag();
				ut.setEstrutura(eu.getEstrutura());
				ut.setTag(tag);
				ut.setUsuario(eu.getUsuario());
				usuarioTagRepository.save(ut);
			}
		}
		return normalizedTags;
	}

	/**
	 * Checks Estrutura, user and a non-blank tag in this order and reports the first one missing.
	 */
	public UsuarioTag save(UsuarioTag usuarioTag) {
		if (usuarioTag.getEstrutura() == null) {
			throw new BusinessException("Estrutura  é obrigatorio");
		} else if (usuarioTag.getUsuario() == null) {
			throw new BusinessException("Usuario criacao  é obrigatorio");
		} else if (usuarioTag.getTag() == null || usuarioTag.getTag().isBlank()) {
			throw new BusinessException("Tag é obrigatoria");
		}

		return usuarioTagRepository.save(usuarioTag);
	}

	public List<UsuarioTag> getTags(Estrutura estrutura) {
		return usuarioTagRepository.findByEstrutura(estrutura);
	}

	public List<UsuarioTag> getTags(Estrutura estrutura, List<String> tags) {
		return usuarioTagRepository.findByEstruturaAndTagIn(estrutura, tags);
	}

	public UsuarioTag getByTag(Estrutura estrutura, String tag) {
		return usuarioTagRepository.findByEstruturaAndTag(estrutura, tag);
	}

	/**
	 * Joins the tag names with commas in the set's iteration order; an empty set gives "".
	 */
	public String getStringtags(Set<UsuarioTag> tags) {
		List<String> l = new ArrayList<>();
		for (UsuarioTag tag : tags) {
			l.add(tag.getTag());
		}
		return StringUtils.join(l, ",");
	}

}
