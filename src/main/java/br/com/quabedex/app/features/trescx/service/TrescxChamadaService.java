/*
 * Stores and looks up outbound call records (TrescxChamada) through TrescxChamadaRepository. save
 * checks a record and fills in the call time and extension before persisting it. gravarChamada3cx
 * builds a record for a dialled number and sends it through save. TrescxIntegration later fetches
 * a record by extension and destination to attach the call log and recording name.
 */
package br.com.quabedex.app.features.trescx.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;
import br.com.quabedex.app.features.trescx.repository.TrescxChamadaRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrescxChamadaService implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TrescxChamadaRepository repository;
	
	public List<TrescxChamada> getByAtividade(Long atividadeId) {
		return repository.findByAtividade(atividadeId);
	}
	
	public List<TrescxChamada> getByCpfCnpj(String cpfCnpj, Estrutura estrutura) {
		return repository.findByCpfCnpjAndEstrutura(cpfCnpj, estrutura);
	}
	
	/**
	 * Checks run in this order: the EstruturaUsuario must be set, its user must have an extension,
	 * and the destination must be non-empty. A missing call time becomes now, and a blank
	 * extension is copied from the user. Runtime exceptions, BusinessException included, pass
	 * through unchanged; checked ones are wrapped with their message.
	 */
	public TrescxChamada save(TrescxChamada tc) {
		try {
			if (tc.getEstruturaUsuario() == null) {
				throw new BusinessException("Eu nao informado");
			}
			
			if (tc.getEstruturaUsuario().getUsuario().getRamal() == null) {
				throw new BusinessException("Ramal nao definido no cadastro do usuário");
			}
			
			if (tc.getDestino() == null || tc.getDestino().isEmpty()) {
				throw new BusinessException("Destino obrigatorio");
			}
			
			if (tc.getDataHora() == null) {
				tc.setDataHora(LocalDateTime.now());
			}
			
			if (tc.getRamal() == null || tc.getRamal().isEmpty()) {
				tc.setRamal(tc.getEstruturaUsuario().getUsuario().getRamal());
			}
			
		
			return repository.save(tc);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the repository's list as is; TrescxIntegration uses only its first element.
	 */
	public List<TrescxChamada> getChamadaSemLog(String ramal, String destino){
		return repository.findFirstByRamalAndDestino(ramal, destino);
	}

	/**
	 * eu must be non-null, because its user is read here before save's own checks run. A user
	 * without an extension still makes save throw.
	 */
	public void gravarChamada3cx(EstruturaUsuario eu, String numero, String cpfCnpj, Long atividade) {
		TrescxChamada tc = new TrescxChamada();
		tc.setCpfCnpj(cpfCnpj);
		tc.setDataHora(LocalDateTime.now());
		tc.setDestino(numero);
		tc.setEstruturaUsuario(eu);
		tc.setPedidoId(atividade);
		tc.setRamal(eu.getUsuario().getRamal());
		save(tc);
	}

	public void deleteByEstrutura(Estrutura e) {
		repository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
