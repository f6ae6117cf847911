/*
 * Manages order tags and their categories per Estrutura and order type. Comma-separated tag
 * strings are turned into PedidoTags entities, and new tags are persisted on demand. Any tag
 * without a category goes into a per-Estrutura "OUTROS" category, which is created the first time
 * it is needed. The search and count methods choose among the same four repository queries from
 * the same filter combination, so a paged listing and its total agree.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;
import br.com.quabedex.app.features.pedido.repository.PedidoTagsCategoriaRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoTagsRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoTagsService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoTagsRepository pedidoTagsRepository;
	
	@Autowired
	private PedidoTagsCategoriaRepository categoriaRepository;

	/**
	 * Find-or-create: looks up the Estrutura's category named "OUTROS" and, when absent, creates
	 * it as active and persists it through save. The first tag stored for a new Estrutura
	 * therefore also creates its default category.
	 */
	public PedidoTagsCategoria getAndCreateCategoriaOutros(Estrutura e) {
		PedidoTagsCategoria tagOutros = categoriaRepository.findFirstByEstruturaAndNome(e, "OUTROS");
		if(tagOutros == null) {
			PedidoTagsCategoria outros = new PedidoTagsCategoria();
			outros.setAtivo(Boolean.TRUE);
			outros.setEstrutura(e);
			outros.setNome("OUTROS");
			return save(outros);
		} else {
			return tagOutros;
		}
	}
	
	public List<PedidoTagsCategoria> getCategoria(Estrutura e, Pageable pageable){
		return categoriaRepository.findByEstrutura(e, pageable);
	}
	
	public List<PedidoTagsCategoria> getCategoria(Estrutura e){
		return categoriaRepository.findByEstrutura(e);
	}
	
	public long countCategoria(Estrutura e) {
		return categoriaRepository.countByEstrutura(e);	
	}
	
	public PedidoTagsCategoria save(PedidoTagsCategoria pts) {
		return categoriaRepository.save(pts);
	}
	
	/**
	 * Runs in one transaction so the default category and all new tags are written together. Each
	 * comma-separated piece of the normalized string is trimmed, and empty pieces are skipped, so
	 * a normalized "a,,b" looks up only "a" and "b". Existing tags with the same Estrutura, type
	 * and text are left unchanged. New ones belong to the caller's user and are stored directly
	 * through the repository, without the checks in save(PedidoTags). The normalized string, not
	 * the input, is returned.
	 */
	@Transactional
	public String saveTags(String tags, PedidoTipoEnum pedidoTipo, EstruturaUsuario eu) {
		String normalizedTags = StringUtil.normalizeTags(tags);
		for(String tag: normalizedTags.split(",")) {
			tag = tag.trim();
			if(!tag.isEmpty()) {
				PedidoTags pt = pedidoTagsRepository.findByEstruturaAndPedidoTipoAndTag(eu.getEstrutura(), pedidoTipo, tag);
				if(pt == null) {
					pt = new PedidoTags();
					pt.setEstrutura(eu.getEstrutura());
					pt.setTag(tag);
					pt.setPedidoTipo(pedidoTipo);
					pt.setUsuario(eu.getUsuario());
					pt.setPedidoTagsCategoria(getAndCreateCategoriaOutros(eu.getEstrutura()));
					pedidoTagsRepository.save(pt);
				}
			}
		}
		return normalizedTags;
	}

	/**
	 * Rejects a tag that lacks an Estrutura, a creating user, non-blank text or an order type with
	 * a BusinessException before anything is written. A missing category is filled with the
	 * Estrutura's "OUTROS".
	 */
	public PedidoTags save(PedidoTags pedidoTags) {
		if (pedidoTags.getEstrutura() == null) {
			throw new BusinessException("Estrutura  é obrigatorio");
		}
		if (pedidoTags.getUsuario() == null) {
			throw new BusinessException("Usuario criacao  é obrigatorio");
		}
		if (pedidoTags.getTag() == null || pedidoTags.getTag().isBlank()) {
			throw new BusinessException("Tag é obrigatoria");
		}
		if (pedidoTags.getPedidoTipo() == null) {
			throw new BusinessException("Tipo é obrigatorio");
		}
		if(pedidoTags.getPedidoTagsCategoria() == null) {
			pedidoTags.setPedidoTagsCategoria(getAndCreateCategoriaOutros(pedidoTags.getEstrutura()));	
		}
		return pedidoTagsRepository.save(pedidoTags);
	}

	/**
	 * Builds unsaved PedidoTags from each comma-separated piece without trimming, so " a" keeps
	 * its leading space. Whether equal texts collapse in the set depends on how PedidoTags defines
	 * equality.
	 */
	public Set<PedidoTags> getHashTags(String tags, EstruturaUsuario eu) {
		Set<PedidoTags> hTags = new HashSet<>();
		for (String t : tags.split(",")) {
			hTags.add(new PedidoTags(eu.getEstrutura(), eu.getUsuario(), t));
		}
		return hTags;
	}

	/**
	 * Reverse of the split above: joins the tag texts with commas, in the set's iteration order.
	 */
	public String getStringtags(Set<PedidoTags> tags) {
		List<String> l = new ArrayList<>();
		for (PedidoTags tag : tags) {
			l.add(tag.getTag());
		}
		return StringUtils.join(l, ",");
	}

	/**
	 * Throws NoSuchElementException when no tag has this id, because the Optional is unwrapped
	 * without a check.
	 */
	public PedidoTags getById(Long id) {
		return pedidoTagsRepository.findById(id).get();
	}
	

	public List<Long> getAll() {
		return pedidoTagsRepository.findAllTags();
	}

	public List<PedidoTags> getAllTags(Estrutura estrutura) {
		return pedidoTagsRepository.findByEstrutura(estrutura);
	}

	public List<PedidoTags> getTags(Estrutura estrutura, PedidoTipoEnum pte) {
		return pedidoTagsRepository.findByEstruturaAndPedidoTipo(estrutura, pte);
	}

	/**
	 * Splits on commas without trimming and queries by exact text, so a piece that carries spaces
	 * matches only a tag stored with those spaces.
	 */
	public Set<PedidoTags> getTags(Estrutura estrutura, PedidoTipoEnum pte, String tags) {
		List<String> arrTags = new ArrayList<>();
		for (String s : tags.split(",")) {
			arrTags.add(s);
		}
		return getTags(estrutura, pte, arrTags);
	}

	public Set<PedidoTags> getTags(Estrutura estrutura, PedidoTipoEnum pte, List<String> tags) {
		return pedidoTagsRepository.findByEstruturaAndPedidoTipoAndTagIn(estrutura, pte, tags);
	}

	@Transactional
	public void delete(PedidoTags pt) {
		pedidoTagsRepository.delete(pt);
	}

	/**
	 * tags must not be null. With both filters, both are applied; with neither, all tags of the
	 * Estrutura and type are returned; with only a category, the category filter is used; with
	 * only tags, the tag filter is used. For example, an empty set with a category selects the
	 * third query.
	 */
	public List<PedidoTags> getByEstruturaAndTipo(Estrutura e, PedidoTipoEnum tipo, Set<String> tags,
			PedidoTagsCategoria categoria, Pageable pageable) {
		if (!tags.isEmpty() && categoria != null) {
			return pedidoTagsRepository.findByEstruturaAndPedidoTipoAndTagInAndPedidoTagsCategoria(e, tipo, tags,
					categoria, pageable);
		} else if (tags.isEmpty() && categoria == null) {
			return pedidoTagsRepository.findByEstruturaAndPedidoTipo(e, tipo, pageable);
		} else if (tags.isEmpty()) {
			return pedidoTagsRepository.findByEstruturaAndPedidoTipoAndPedidoTagsCategoria(e, tipo, categoria,
					pageable);
		}
		return pedidoTagsRepository.findByEstruturaAndPedidoTipoAndTagIn(e, tipo, tags, pageable);
	}

	/**
	 * Uses the same branch choice as getByEstruturaAndTipo, so each count matches the page query
	 * built from the same filters.
	 */
	public long countByEstruturaAndTipo(Estrutura e, PedidoTipoEnum tipo, Set<String> tags,
			PedidoTagsCategoria categoria) {
		if (!tags.isEmpty() && categoria != null) {
			return pedidoTagsRepository.countByEstruturaAndPedidoTipoAndTagInAndPedidoTagsCategoria(e, tipo, tags,
					categoria);
		} else if (tags.isEmpty() && categoria == null) {
			return pedidoTagsRepository.countByEstruturaAndPedidoTipo(e, tipo);
		} else if (tags.isEmpty()) {
			return pedidoTagsRepository.countByEstruturaAndPedidoTipoAndPedidoTagsCategoria(e, tipo, categoria);
		} else {
			return pedidoTagsRepository.countByEstruturaAndPedidoTipoAndTagIn(e, tipo, tags);
		}
	}
}
