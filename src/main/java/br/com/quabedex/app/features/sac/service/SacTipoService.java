/*
 * Manages SacTipo records through SacTipoRepository. salvar merges into a stored type or inserts,
 * and buscarPeloId turns an empty lookup into ResourceNotFoundException. buscarPorEstrutura
 * returns one page of types for an estrutura.
 */
package br.com.quabedex.app.features.sac.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.sac.model.SacTipo;
import br.com.quabedex.app.features.sac.repository.SacTipoRepository;
import br.com.quabedex.app.features.shared.exception.ResourceNotFoundException;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SacTipoService implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired
  private SacTipoRepository sacTipoRepository;

  /**
   * Copies every property except id onto the stored type, so the stored id is kept.
   * A type with no stored match is saved as a new type.
   */
  public SacTipo salvar(SacTipo sacTipo) {
    // A null id skips the lookup entirely, because Spring Data's findById rejects a null id with
    // an IllegalArgumentException.
    SacTipo sacTipoSalvo = sacTipo.getId() == null ? null : sacTipoRepository.findById(sacTipo.getId()).orElse(null);
    if (sacTipoSalvo == null) {
      sacTipo.setId(null);
      return sacTipoRepository.save(sacTipo);
    }
    BeanUtils.copyProperties(sacTipo, sacTipoSalvo, "id");
    sacTipoSalvo = sacTipoRepository.save(sacTipoSalvo);
    return sacTipoSalvo;
  }

  public SacTipo buscarPeloId(Long idSacTipo) {
    SacTipo sacTipo = sacTipoRepository.findById(idSacTipo).orElse(null);
    if (sacTipo == null) {
      throw new ResourceNotFoundException();
    }
    return sacTipo;
  }

  public Page<SacTipo> buscarPorEstrutura(Pageable pageable, Estrutura estrutura) {
    // Only the estrutura's id is passed on, so a null estrutura throws a NullPointerException
    // before the query runs.
    return sacTipoRepository.findByEstruturaId(estrutura.getId(), pageable);
  }

}
