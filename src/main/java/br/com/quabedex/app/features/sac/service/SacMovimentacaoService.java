/*
 * Records a move of a SacChamado from its current stage to a new one. movimentar loads the
 * chamado, the user and the target stage through their services. It then stamps the movement with
 * the current time and the previous stage, saves it, and updates the chamado's stage, all inside
 * one Spring transaction.
 */
package br.com.quabedex.app.features.sac.service;

import br.com.quabedex.app.features.sac.model.SacChamado;
import br.com.quabedex.app.features.sac.model.SacEtapa;
import br.com.quabedex.app.features.sac.model.SacMovimentacao;
import br.com.quabedex.app.features.sac.repository.SacMovimentacaoRepository;
import br.com.quabedex.app.features.sac.repository.SacRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SacMovimentacaoService implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired
  private SacService sacService;

  @Autowired
  private UsuarioService usuarioService;

  @Autowired
  private SacEtapaService sacEtapaService;

  @Autowired
  private SacRepository sacRepository;

  @Autowired
  private SacMovimentacaoRepository sacMovimentacaoRepository;

  @Transactional
  public SacMovimentacao movimentar(Long idSac, SacMovimentacao sacMovimentacao) {
    SacChamado sac = sacService.buscarPeloId(idSac);
    // Only the user id from the request is used. A missing user raises a BusinessException
    // carrying a message key, while the chamado and stage lookups raise ResourceNotFoundException.
    Usuario usuario = usuarioService.getById(sacMovimentacao.getUsuario().getId())
      .orElseThrow(() -> new BusinessException("exceptions.usuario.not-found"));
    SacEtapa etapaAtual = sacEtapaService.buscarPeloId(sacMovimentacao.getEtapaAtual().getId());
    sacMovimentacao.setDataHora(LocalDateTime.now());
    sacMovimentacao.setSacChamado(sac);
    sacMovimentacao.setEtapaAtual(etapaAtual);
    // This must read sac.getEtapa() before setEtapa below replaces it; otherwise the previous
    // stage recorded would equal the new one.
    sacMovimentacao.setEtapaAnterior(sac.getEtapa());
    sacMovimentacao.setUsuario(usuario);
    SacMovimentacao movimentacaoSalva = sacMovimentacaoRepository.save(sacMovimentacao);
    sac.setEtapa(etapaAtual);
    sacRepository.save(sac);
    return movimentacaoSalva;
  }



}
