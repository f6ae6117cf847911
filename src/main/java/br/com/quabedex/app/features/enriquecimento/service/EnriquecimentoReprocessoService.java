/*
 * Re-runs an enrichment job in the background against the remote data service. It gathers the
 * distinct document numbers of the job's items, resets the job to processing and saves it, then
 * takes one of two paths. With no remote id, it files a new request and stores the returned id,
 * leaving the job in processing. With an id, it processes that request, builds the result file and
 * finishes the job with its url. Any exception marks the job as finished with error and keeps the
 * message.
 */
package br.com.quabedex.app.features.enriquecimento.service;

import br.com.quabedex.app.features.datastone.service.DataStoneProcessaService;
import br.com.quabedex.app.features.datastone.service.DataStoneService;
import br.com.quabedex.app.features.datastone.service.DataStoneSolicitaService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EnriquecimentoReprocessoService {

    @Autowired
    private EnriquecimentoService enriquecimentoService;
    @Autowired
    private DataStoneProcessaService dataStoneProcessaService;
    @Autowired
    private DataStoneSolicitaService dataStoneSolicitaService;
    @Autowired
    private DataStoneService dataStoneService;

    /**
     * Runs on the asyncDefault executor, so the caller returns at once and sees the outcome only
     * through the saved job.
     */
    @Async("asyncDefault")
    public void reprocessar(Enriquecimento e) {
        try {
            List<EnriquecimentoItens> itens = enriquecimentoService.getItens(e);
            // A set keeps each document number once, even when several items share it.
            Set<String> cnpjs = new HashSet<>();
            for (EnriquecimentoItens iten : itens) {
                cnpjs.add(iten.getCpfCnpj());
            }

            e.setObservacao("");
            e.setStatusAnalise(StatusProcessoEnum.PROCESSANDO);
            // Saved before the remote calls so the processing status and cleared note are stored
            // while they run.
            enriquecimentoService.save(e);

            if (e.getDataStoneId() == null) {
                // SOLICITA DO DATA STONE
                Integer tamanho = cnpjs.iterator().next().length();
                // The length of one arbitrary document sets the flag: a 14-character value gives
                // true and an 11-character one gives false; with no items, next() throws and the
                // catch marks the job as failed.
                Integer dataStoneId = dataStoneSolicitaService.solicitar(e.getNomeArquivo(), cnpjs, tamanho.equals(14), e.getConsultaSocios());

                e.setDataStoneId(dataStoneId);
                enriquecimentoService.save(e);

                // Returns inside try and skips the final save; the job was just saved with its new
                // id and stays in processing.
                return;
            } else {
                // JA SOLICITOU, VERIFICA ESTADO E RETORNA DADOS
                dataStoneProcessaService.processar(e.getDataStoneId());
                String url = dataStoneService.processarLote(e.getEstruturaUsuario(), cnpjs, e.getNomeArquivo(), e, e.getConsultaWhats());

                e.setUrlArquivo(url);
                e.setStatusAnalise(StatusProcessoEnum.FINALIZADO);
                e.setObservacao("");
            }
        } catch (Exception ex) {
            e.setStatusAnalise(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            e.setObservacao(ex.getMessage());
        }

        // Persists either the finished job with its url or the error state with the exception
        // message.
        enriquecimentoService.save(e);
    }
}
