/*
 * Produces the batch file for an opportunity upload: marks it processing, gathers the distinct
 * document numbers of its items, asks DataStoneService for a file and stores its URL with a
 * finished status. Unlike the enrichment flow there is no provider polling, and the last argument
 * to processarLote is fixed to false. Any exception marks the upload finished with error and saves
 * the message.
 */
package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoneOportunidade {
    @Autowired
    private OportunidadeService oportunidadeService;

    @Autowired
    private DataStoneService dataStoneService;

    public void goOf(OportunidadeFile of) {
        try {

            // Cleared up front so a failed run never keeps an earlier link.
            of.setUrlArquivo("");
            of.setStatusProcesso(StatusProcessoEnum.PROCESSANDO);
            oportunidadeService.save(of);
            Set<OportunidadeFileItem> itens = oportunidadeService.getItens(of);
            Set<String> cnpjs = new HashSet<>();
            for (OportunidadeFileItem i : itens) {
                cnpjs.add(i.getCpfCnpj());
            }

            String url = dataStoneService.processarLote(of.getEstruturaUsuario(), cnpjs, of.getNomeArquivo(), false);
            of.setUrlArquivo(url);
            of.setStatusProcesso(StatusProcessoEnum.FINALIZADO);
            oportunidadeService.save(of);
        } catch (Exception ex) {
            of.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            of.setObservacao(ex.getMessage());
            oportunidadeService.save(of);
        }
    }
}
