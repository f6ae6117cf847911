/*
 * Spring service that passes EstruturaComplemento lookups and saves straight to its repository. It
 * finds a complement by chat instance id, by structure or by integration token. It lists
 * complements by subscription or automatic-opportunity flag, limited to active structures.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.repository.EstruturaComplementoRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstruturaComplementoService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private EstruturaComplementoRepository repository;
  
	
	public EstruturaComplemento getByInstanceChatApi(String instanceId) {
		
		return repository.findByInstanceChatapi(instanceId);
		
	}
	
	public EstruturaComplemento getComplementos(Estrutura e) {
		
		return repository.findByEstrutura(e);
		
	}
	
	public EstruturaComplemento save(EstruturaComplemento ec) {
		
		return repository.save(ec);
		
	}
	
	public EstruturaComplemento getByTokenIntegration(String token) {
		
		return repository.findByTokenIntegration(token);
		
	}
	
	/**
	 * Both flags are fixed to true. Only complements with the automatic-opportunity flag set, on
	 * an active structure, are returned.
	 */
	public List<EstruturaComplemento> getByOportunidadeAuto(){
		
		return repository.findByOportunidadeAutoAndEstruturaAtivo(true, true);
		
	}
	
	public List<EstruturaComplemento> getByCobrancaAssinatura(CobrancaAssinatura ca){
		
		return repository.findByCobrancaAssinaturaAndEstruturaAtivo(ca, true);
		
	}
	
	/**
	 * The repository result is used directly. When the structure has no complement and the lookup
	 * returns null, this throws NullPointerException. The returned Boolean may itself be null.
	 */
	public Boolean getObrigaTagRetornoFuturo(Estrutura e) {
		
		return repository.findByEstrutura(e).getObrigaTagRetornoFuturo();
		
	}
	
}
