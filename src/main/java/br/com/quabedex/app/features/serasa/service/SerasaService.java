/*
 * Runs paid credit queries for a CPF/CNPJ and keeps one Serasa record per EstruturaUsuario and
 * Cliente. A query checks the balance at the configured price, calls the SOAP service, stores the
 * result and a SerasaLog entry, and then debits the credits. Paged listing, counting, saving and
 * deleting go straight to the repository. Each stored result is later read by SerasaHandler.
 */
package br.com.quabedex.app.features.serasa.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.serasa.model.SerasaLog;
import br.com.quabedex.app.features.serasa.repository.SerasaRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SerasaService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private SerasaRepository serasaRepository;

	@Autowired
	private SerasaSoupService serasaSoupService;

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private CreditosService creditosService;
	
	@Autowired
	private SerasaClienteService serasaClienteService;
	
	/**
	 * A null or blank cpfCnpj lists all of the user's queries, newest first. Otherwise only that
	 * client's queries are listed. countByEstruturaUsuario uses the same rule so the counts match
	 * the pages.
	 */
	public List<Serasa> getByEstruturaUsuario(EstruturaUsuario euContext, String cpfCnpj, Pageable pageable) {
		if (cpfCnpj != null && !cpfCnpj.isBlank())
			return serasaRepository.findByEstruturaUsuarioAndClienteCpfCnpjOrderByDataHoraDesc(euContext, cpfCnpj, pageable);
		else
			return serasaRepository.findByEstruturaUsuarioOrderByDataHoraDesc(euContext, pageable);
	}
	public long countByEstruturaUsuario(EstruturaUsuario eu, String cpfCnpj) {
		if (cpfCnpj != null && !cpfCnpj.isBlank())
			return serasaRepository.countByEstruturaUsuarioAndClienteCpfCnpj(eu, cpfCnpj);
		else 
			return serasaRepository.countByEstruturaUsuario(eu);
	}
	
	public Serasa getByEstruturaUsuarioAndCliente(EstruturaUsuario eu, Cliente cliente) {
		return serasaRepository.findByEstruturaUsuarioAndCliente(eu, cliente);
	}
	
	/**
	 * The steps run in this order: resolve the client, price the query, check the balance, call
	 * the service, persist, and then debit. Any failure before the debit leaves the credits
	 * untouched.
	 */
	public Serasa executaConsulta(String cpfCnpj, Boolean comProtesto, EstruturaUsuario euContext) {
		try {
			Cliente cliente = serasaClienteService.getCliente(euContext, cpfCnpj);
			
			BigDecimal valorConsulta;
			// comProtesto selects both the price here and the product code in
			// SerasaSoupService.execute.
			if (comProtesto) 
				valorConsulta = BigDecimal.valueOf(configurationsService.get(ConfigurationEnum.VALOR_SERASA_COM_PROTESTO).getDoubleValue());
			else 
				valorConsulta = BigDecimal.valueOf(configurationsService.get(ConfigurationEnum.VALOR_SERASA_SEM_PROTESTO).getDoubleValue());

			// The balance is checked before the external call, so a user without enough credit
			// triggers no SOAP request.
			if (!creditosService.temCredito(euContext, valorConsulta))
				throw new BusinessException("SEM_CREDITO");

			Serasa serasa = getSerasa(euContext, cliente);
		
			// If execute returns an empty object, for example after an XML conversion error, this
			// getJSONObject throws. The query then ends uncharged through the catch below.
			JSONObject jsonResult = serasaSoupService.execute(cpfCnpj, comProtesto).getJSONObject("ns2:resultado");
			
			setDados(serasa, jsonResult.toString());
			setLog(serasa, valorConsulta, euContext);
			
			serasa = persistir(serasa);
			
			// Debits the same value that was checked and logged, passed as a negative amount. For
			// example a price of 5.00 is posted as -5.00.
			creditosService.transacionar(euContext, "Consulta de crédito "+ (comProtesto ? "Com Protesto " : "Sem protesto ") + cpfCnpj, valorConsulta.negate());
			return serasa;
		} catch (Exception e) {
			// A SEM_CREDITO failure keeps its message. Every other failure is reported as
			// uncharged, with the cause appended.
			if (e.getMessage().contains("SEM_CREDITO"))
				throw new BusinessException(e.getMessage());
			throw new BusinessException("Erro, esta consulta não foi cobrada ( "+ e.getMessage()+" )");
		}
	}
	
	/**
	 * Reuses the existing record for this user and client if there is one, so a new query
	 * overwrites the previous result. The timestamp is always refreshed.
	 */
	public Serasa getSerasa(EstruturaUsuario estruturaUsuario, Cliente cliente) {
		Serasa serasa = serasaRepository.findByEstruturaUsuarioAndCliente(estruturaUsuario, cliente);
		if (serasa == null) serasa = new Serasa();
		serasa.setCliente(cliente);
		serasa.setEstruturaUsuario(estruturaUsuario);
		serasa.setDataHora(LocalDateTime.now());
		return serasa;
	}

	private void setDados(Serasa serasa, String jsonResult) {
		// Throws if "restricao" is missing or not boolean. The record then stays unsaved and
		// uncharged.
		Boolean restricao = new JSONObject(jsonResult).getBoolean("restricao");
		serasa.setTemRestricao(restricao);
		serasa.setJsonResult(jsonResult);
	}

	/**
	 * Appends to the history rather than replacing it, so every query adds one log entry with the
	 * result, restriction flag, user and amount charged.
	 */
	private void setLog(Serasa serasa, BigDecimal valorCobrado, EstruturaUsuario euContext) {
		List<SerasaLog> lista = serasa.getSerasaLog();
		if (lista == null) lista = new ArrayList<>();
		SerasaLog serasaLog = new SerasaLog();
		serasaLog.setDataHora(LocalDateTime.now());
		serasaLog.setJsonResult(serasa.getJsonResult());
		serasaLog.setSerasa(serasa);
		serasaLog.setTemRestricao(serasa.isTemRestricao());
		serasaLog.setUsuario(euContext.getUsuario());
		serasaLog.setValorCobrado(valorCobrado);
		lista.add(serasaLog);
		serasa.setSerasaLog(lista);
	}
	
	public Serasa findById(Long id) {
		return serasaRepository.findById(id).orElse(null);
	}
	
	/**
	 * Loads or creates the stored record for the same user and client, then copies every property
	 * except id and itens from the given object, so the stored id is kept.
	 */
	public Serasa salvar(Serasa serasa) {
		if (serasa.getEstruturaUsuario() == null)
			throw new BusinessException("Estrutura Usuário é obrigatorio.");

		Serasa serasaSalvo = getSerasa(serasa.getEstruturaUsuario(), serasa.getCliente());
	
		if (serasaSalvo == null) serasaSalvo = new Serasa();

		BeanUtils.copyProperties(serasa, serasaSalvo, new String[] { "id", "itens" });
			
		// The logs are copied first, so clearing the stored list cannot wipe them even when both
		// objects share the same list instance.
		List<SerasaLog> logs = new ArrayList<>(serasa.getSerasaLog());
		serasaSalvo.getSerasaLog().clear();
		serasaSalvo.getSerasaLog().addAll(logs);
		
		return persistir(serasaSalvo);
	}
	
	@Transactional
	private Serasa persistir(Serasa serasa) {
		// Sets each log's back-reference to this Serasa before saving, including logs copied in
		// from another object.
		serasa.getSerasaLog().forEach(item -> item.setSerasa(serasa));
		return serasaRepository.save(serasa);
	}
	public void deleteSerasaByEstrutura(Estrutura e) {
		serasaRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
