/*
 * Creates, lists and deletes enrichment jobs and their item rows, and files the remote request for
 * a new job. processar saves the job first, normalizes and validates each input document, stores a
 * row per valid one, sends the valid set to the remote service and saves the returned request id,
 * leaving the job queued. Listing and counting cover every user id in the caller's hierarchy.
 * Deletion removes the stored file, then the items, then the job.
 */
package br.com.quabedex.app.features.enriquecimento.service;

import br.com.quabedex.app.features.datastone.service.DataStoneSolicitaService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.repository.EnriquecimentoItensRepository;
import br.com.quabedex.app.features.enriquecimento.repository.EnriquecimentoRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EnriquecimentoService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private EnriquecimentoRepository enriquecimentoRepository;
    @Autowired
    private EnriquecimentoItensRepository enriquecimentoItensRepository;
    @Autowired
    private DataStoneSolicitaService dataStoneSolicitaService;
    @Autowired
    private UsuarioHierarquiaService usuarioHierarquiaService;

    public Enriquecimento save(Enriquecimento e) {
        return enriquecimentoRepository.save(e);
    }

    /**
     * Runs on the asyncDefault executor; the caller gets no result or exception back, only the
     * saved job row.
     */
    @Async("asyncDefault")
    public void processar(EstruturaUsuario eu, Set<String> cnpjs, String nome, TipoProcessoEnum tipo, boolean consultaWhats, boolean consultarSocios, boolean justConsult) {
        Enriquecimento enriquecimento = new Enriquecimento();
        try {
            enriquecimento.setDataHora(LocalDateTime.now());
            enriquecimento.setEstruturaUsuario(eu);
            enriquecimento.setNomeArquivo(nome);
            // Counts inputs before filtering, so invalid ones are included; for example, 10 inputs
            // with 2 invalid give 10 here but 8 item rows.
            enriquecimento.setTotalRegistros(cnpjs.size());
            enriquecimento.setStatusAnalise(StatusProcessoEnum.NA_FILA);
            enriquecimento.setConsultaWhats(consultaWhats);
            enriquecimento.setConsultaSocios(consultarSocios);
            enriquecimento.setJustConsult(justConsult);
            // Saved first so the job has an id before any item row points at it.
            enriquecimento = enriquecimentoRepository.save(enriquecimento);

            // A LinkedHashSet keeps input order and holds each normalized value once, even when
            // two inputs normalize to the same document and each still gets its own item row.
            Set<String> documentos = new LinkedHashSet<>();
            for (String cnpj : cnpjs) {
                try {
                    if (tipo.equals(TipoProcessoEnum.CNPJ)) {
                        // Reassigning the loop variable does not change the set; valid normalized
                        // values are collected separately for the remote request below.
                        cnpj = StringUtil.normalizeCnpj(cnpj);
                    } else {
                        cnpj = StringUtil.normalizeCpf(cnpj);
                    }

                    // Invalid values are skipped with no note; a type other than CNPJ or CPF fails
                    // neither test, so its values are kept as normalizeCpf returns them.
                    if ((TipoProcessoEnum.CNPJ.equals(tipo) && !ValidationUtil.isValidCNPJ(cnpj)) || (TipoProcessoEnum.CPF.equals(tipo) && !ValidationUtil.isValidCPF(cnpj))) {
                        // SE CPF/CNPJ INVALIDO
                        continue;
                    }

                    EnriquecimentoItens ei = new EnriquecimentoItens();
                    ei.setEnriquecimento(enriquecimento);
                    ei.setCpfCnpj(cnpj);
                    // New items start uncharged so cobrar in EnriquecimentoItensService can later
                    // set the flag once.
                    ei.setCobrado(Boolean.FALSE);
                    enriquecimentoItensRepository.save(ei);
                    documentos.add(cnpj);
                } catch (Exception ex) {
                    // A failure on one document is appended as a note and the loop goes on; for
                    // example, two failures leave "CNPJ a msg1" and "CNPJ b msg2", each ending in
                    // a line break.
                    if (enriquecimento.getObservacao() == null) {
                        enriquecimento.setObservacao("CNPJ " + cnpj + " " + ex.getMessage() + "\n");
                    } else {
                        enriquecimento.setObservacao(enriquecimento.getObservacao() + "CNPJ " + cnpj + " " + ex.getMessage() + "\n");
                    }
                }
            }

            // Only documents that validated and saved are sent; consultarSocios is passed for CNPJ
            // requests only.
            if (tipo.equals(TipoProcessoEnum.CNPJ)) {
                enriquecimento.setDataStoneId(dataStoneSolicitaService.solicitarCnpj(nome, documentos, consultarSocios));
            } else {
                enriquecimento.setDataStoneId(dataStoneSolicitaService.solicitarCpf(nome, documentos));
            }

            // Stores the remote id, while the status stays queued as set at creation.
            enriquecimento = enriquecimentoRepository.save(enriquecimento);
        } catch (Exception e) {
            // Replaces any per-document notes with this message and marks the whole job as failed.
            enriquecimento.setObservacao(e.getMessage());
            enriquecimento.setStatusAnalise(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            enriquecimentoRepository.save(enriquecimento);
        }
    }

    public List<Enriquecimento> getByStatus(StatusProcessoEnum status) {
        return enriquecimentoRepository.findByStatusAnalise(status);
    }

    public Enriquecimento getByDataStone(Integer dataStoneId) {
        return enriquecimentoRepository.findFirstByDataStoneId(dataStoneId);
    }

    public List<Enriquecimento> getByEstruturaUsuario(EstruturaUsuario eu, Pageable pageable) {
        // The list and the count use the same hierarchy id set, so the count matches the total
        // across all pages.
        Set<Long> hierarquia = usuarioHierarquiaService.getHierarquia(eu);
        return enriquecimentoRepository.findByEstruturaUsuarioIdInOrderByIdDesc(hierarquia, pageable);
    }

    public long countByEstruturaUsuario(EstruturaUsuario eu) {
        Set<Long> hierarquia = usuarioHierarquiaService.getHierarquia(eu);
        return enriquecimentoRepository.countByEstruturaUsuarioIdIn(hierarquia);
    }

    public List<EnriquecimentoItens> getItens(Enriquecimento enriquecimento) {
        return enriquecimentoItensRepository.findByEnriquecimento(enriquecimento);
    }

    public void delete(Enriquecimento enriquecimento) throws Exception {
        // The stored file goes first, so a failure there leaves every database row in place; items
        // are removed before the job so none is left pointing at a removed job.
        StorageUtil.deleteObject(enriquecimento.getUrlArquivo());
        enriquecimentoItensRepository.deleteByEnriquecimento(enriquecimento);
        enriquecimentoRepository.delete(enriquecimento);
    }

    public Set<Enriquecimento> getByEstrutura(Estrutura estrutura) {
        return enriquecimentoRepository.getByEstruturaUsuarioEstrutura(estrutura);
    }
}
