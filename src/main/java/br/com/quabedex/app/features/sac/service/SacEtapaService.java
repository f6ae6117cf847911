package br.com.quabedex.app.features.sac.service;

import br.com.quabedex.app.features.sac.model.SacEtapa;
import br.com.quabedex.app.features.sac.repository.SacEtapaRepository;
import br.com.quabedex.app.features.shared.exception.ResourceNotFoundException;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SacEtapaService implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired
  private SacEtapaRepository sacEtapaRepository;

  /**
   * Copies every property except id onto the stored stage, so the stored id is kept.
   * A stage with no stored match is saved as a new stage.
   */
  public SacEtapa salvar(SacEtapa sacEtapa) {
    SacEtapa etapaSalva = sacEtapa.getId() == null ? null : sacEtapaRepository.findById(sacEtapa.getId()).orElse(null);
    if (etapaSalva == null) {
      sacEtapa.setId(null);
      return sacEtapaRepository.save(sacEtapa);
    }
    BeanUtils.copyProperties(sacEtapa, etapaSalva, "id");
    etapaSalva = sacEtapaRepository.save(etapaSalva);
    return etapaSalva;
  }

  /**
   * Throws ResourceNotFoundException when no stage has this id, so callers never get null.
   */
  public SacEtapa buscarPeloId(Long idEtapa) {
    SacEtapa sacEtapa = sacEtapaRepository.findById(idEtapa).orElse(null);
    if (sacEtapa == null) {
      throw new ResourceNotFoundException();
    }
    return sacEtapa;
  }
}
