/*
 * Finishes one enrichment job after the provider's reply body arrives, saving the Enriquecimento's
 * status at each step. An error status ends the job right away. Otherwise the job is marked
 * processing, the provider result is imported by DataStoneProcessaService, and, unless the job is
 * consult-only, a batch file is built by DataStoneService and its URL stored. Any exception marks
 * the job finished with error and keeps its message.
 */
package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoItensService;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoneEnriquecimento {
    @Autowired
    private EnriquecimentoService enriquecimentoService;

    @Autowired
    private EnriquecimentoItensService enriquecimentoItensService;

    @Autowired
    private DataStoneProcessaService dataStoneProcessaService;

    @Autowired
    private DataStoneService dataStoneService;

    public void goEnriquecimento(Enriquecimento e, JSONObject jsonBody) {
        try {
            // Cleared first so a job that fails or only consults ends with an empty link rather
            // than an old one.
            e.setUrlArquivo("");

            // A body without a status key throws here and lands in the catch below.
            if (jsonBody.getString("status").equals("error")) {
                e.setStatusAnalise(StatusProcessoEnum.FINALIZADO_COM_ERRO);
                e.setObservacao("Erro no player de mailinglist" + jsonBody);
                enriquecimentoService.save(e);
                return;
            }
            e.setStatusAnalise(StatusProcessoEnum.PROCESSANDO);
            enriquecimentoService.save(e);
            List<EnriquecimentoItens> itens = enriquecimentoItensService.get(e);
            // A set, so items sharing a document number are sent only once.
            Set<String> cnpjs = new HashSet<>();
            for (EnriquecimentoItens i : itens) {
                cnpjs.add(i.getCpfCnpj());
            }

            // Blocks while the provider is polled, for up to about five minutes.
            dataStoneProcessaService.processar(e.getDataStoneId());

            if (!e.getJustConsult()) {
                String url = dataStoneService.processarLote(e.getEstruturaUsuario(), cnpjs, e.getNomeArquivo(), e, e.getConsultaWhats());
                e.setUrlArquivo(url);
            }
            e.setStatusAnalise(StatusProcessoEnum.FINALIZADO);
            enriquecimentoService.save(e);
        } catch (Exception ex) {
            e.setStatusAnalise(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            e.setObservacao(ex.getMessage());
            enriquecimentoService.save(e);
        }
    }
}
