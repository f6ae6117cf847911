/*
 * Runs a background worker that takes queued invoice analyses, oldest import first, and hands each
 * to an Orbit session built from stored login settings. start loops while BotService still knows
 * the process name. It logs out of Orbit when the queue is empty and logs in again when work
 * arrives. analisar resets the record to PROCESSANDO, clears its old items, runs the analysis,
 * notifies the owning user and saves the outcome. breakProcess returns analyses left in
 * PROCESSANDO to AGUARDANDO so the loop picks them up again.
 */
package br.com.quabedex.app.features.analisefatura.service;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaItemRepository;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaRepository;
import br.com.quabedex.app.features.analisefatura.service.oribt.OrbitAnalise;
import br.com.quabedex.app.features.bots.service.BotService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AnaliseFaturaBot implements Serializable{
	
	private static final long	serialVersionUID	= 1L;
	private static final Logger	logger				= LoggerFactory.getLogger(AnaliseFaturaBot.class);
	@Autowired
	private AnaliseFaturaItemRepository analiseFaturaItemRepository;
	@Autowired
	private AnaliseFaturaRepository			analiseFaturaRepository;
	@Autowired
	private BotService							botService;
	@Autowired
	private NotificacoesService             notificacoesService;
	@Autowired
	private ConfigurationsService           configurationsService;
	
	/**
	 * Logs in to Orbit with the stored login and password settings; any failure is logged and
	 * yields null, which analisar turns into an ERRO result.
	 */
	private OrbitAnalise getOrbit() {
		OrbitAnalise orbit=null;
		try {
			orbit=new OrbitAnalise(configurationsService.get(ConfigurationEnum.LOGIN_ORBIT).getValor(), configurationsService.get(ConfigurationEnum.SENHA_ORBIT).getValor());
		} catch (Exception e) {
			logger.error("Erro inesperado",e);
		}
		return orbit;
	}
	@Async("asyncDefault")
	public void start(String processName,Long id) {
		Thread.currentThread().setName(processName);
		OrbitAnalise orbit=getOrbit();

		while (true) {
			try {
				// Removing the process from BotService is the stop signal, and the loop then logs
				// out and ends.
				if(botService.getByProcess(processName)!=null) {
					AnaliseFatura af=null;
					// A given id is analysed once, whatever its status, then cleared so later
					// passes take work from the queue.
					if(id!=null && id>0) {
						af= analiseFaturaRepository.findById(id).orElse(null);
						id=null;
					}else {
						af = analiseFaturaRepository.findFirstByStatusAnaliseOrderByDataHoraImportacaoAsc(StatusAnalise.AGUARDANDO);
					}

				
					// When idle, the loop drops the Orbit session and waits 20 seconds before
					// polling again.
					if (af==null) {
						if(orbit!=null){
							orbit.logout();
							orbit=null;
						}
						SleepUtil.inSeconds(20);
						continue;
					}					
					if(orbit==null) {
						orbit=getOrbit();
					}
					analisar(orbit,af);
				}else {
					if(orbit!=null) {
						orbit.logout();
					}
					Thread.currentThread().setName("asyncDefault-killed"+HashUtil.getUUI());
					break;
				}
			} catch (Exception e) {
				logger.error("Erro inesperado",e);
			}		
		}
	}
	
	public void analisar(OrbitAnalise orbit,AnaliseFatura af) {
		if(af==null) {
			throw new BusinessException("Fatura não encontrada");
		}
		af.setStatusAnalise(StatusAnalise.PROCESSANDO);
		af.setObservacao("");
		// Old items are removed first so a rerun does not keep items from an earlier run.
		analiseFaturaItemRepository.deleteByAnaliseFatura(af);
		af.setItens(new HashSet<>());
		analiseFaturaRepository.save(af);
		// Without an Orbit session (its login or settings failed, and getOrbit gave null) the
		// analysis ends in ERRO, as a failed Orbit run does, and can be reprocessed.
		if(orbit!=null) {
			orbit.analisar(af);
		}else {
			af.setStatusAnalise(StatusAnalise.ERRO);
			af.setObservacao("Erro ao entrar no Orbit, reprocesse a fatura mais tarde");
		}
		// This reads the status just set, and the save after it persists that result.
		String mensagem=af.getNomeCliente()+" "+af.getStatusAnalise();
		notificacoesService.notify(af.getEstruturaUsuario(), "Finalizei análise da fatura #"+af.getId(), mensagem);
		analiseFaturaRepository.save(af);
	}
	
	public void breakProcess() {
		List<AnaliseFatura> listOf= analiseFaturaRepository.findByStatusAnaliseOrderByDataHoraImportacaoAsc(StatusAnalise.PROCESSANDO);
		for (AnaliseFatura af : listOf) {
			af.setStatusAnalise(StatusAnalise.AGUARDANDO);
			analiseFaturaRepository.save(af);
		}
	}	
	
}
