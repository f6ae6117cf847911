/*
 * Keeps an audit trail for a CobrancaAssinatura. create stamps an entry with the current time, the
 * acting user and a free-text movimentacao, then persists it through save, and getByAssinatura
 * reads the entries back.
 */
package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaLog;
import br.com.quabedex.app.features.cobranca.repository.CobrancaAssinaturaLogRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobrancaAssinaturaLogService {

  @Autowired
  private CobrancaAssinaturaLogRepository repository;

  public CobrancaAssinaturaLog create(EstruturaUsuario eu, CobrancaAssinatura ca, String movimentacao) {
    CobrancaAssinaturaLog l = new CobrancaAssinaturaLog();
    l.setCobrancaAssinatura(ca);
    // The timestamp is taken here rather than supplied by callers, so each entry records when the
    // service ran.
    l.setDataHora(LocalDateTime.now());
    l.setEstruturaUsuario(eu);
    l.setMovimentacao(movimentacao);
    return save(l);
  }

  public CobrancaAssinaturaLog save(CobrancaAssinaturaLog cal) {
    return repository.save(cal);
  }

  public List<CobrancaAssinaturaLog> getByAssinatura(CobrancaAssinatura ca) {
    return repository.findByCobrancaAssinatura(ca);
  }

}
