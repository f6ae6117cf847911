/*
 * Turns lists of CPF/CNPJ strings into import batches and tracks them through their status. An
 * import first checks the estrutura's remaining daily quota. It then saves the batch with its
 * valid items as PROCESSANDO, passes the distinct documents to DataStoneService.processarLote, and
 * saves FINALIZADO with the returned location or FINALIZADO_COM_ERRO with the message. Because the
 * @Async entry points return nothing, the saved status and observacao are the only record of the
 * outcome. The other methods list, count, look up, delete and reprocess batches, scoping listings
 * to the user ids from UsuarioHierarquiaService.
 */
package br.com.quabedex.app.features.oportunidade.service;

import br.com.quabedex.app.features.datastone.service.DataStoneService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;
import br.com.quabedex.app.features.oportunidade.repository.OportunidadeFileItemRepository;
import br.com.quabedex.app.features.oportunidade.repository.OportunidadeFileRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class OportunidadeService implements Serializable {

    private static final long serialVersionUID = 1L;
    @Autowired
    private UsuarioHierarquiaService hierarquiaService;
    @Autowired
    private OportunidadeFileItemRepository oportunidadeItemFileRepository;
    @Autowired
    private OportunidadeFileRepository oportunidadeFileRepository;
    @Autowired
    private OportunidadeLimiteService oportunidadeLimiteService;
    @Autowired
    private DataStoneService dataStoneService;
    /**
     * Created here rather than injected, and shared by every call on this service.
     */
    private final HandlerExcel handlerExcel = new HandlerExcel();

    /**
     * Deletes a batch only when its user belongs to the given estrutura. The stored file is
     * deleted first, so if deleteObject throws, the row and its cascaded items stay.
     */
    public void deletarOportunidadeFile(Long id, Estrutura estrutura) throws Exception {
        OportunidadeFile oportunidadeFile = oportunidadeFileRepository.findById(id).orElseThrow(() -> new BusinessException("Oportunidade nao localizada"));
        if (!oportunidadeFile.getEstruturaUsuario().getEstrutura().getId().equals(estrutura.getId())) {
            throw new BusinessException("Nao pertence a esta estrutura.");
        }
        StorageUtil.deleteObject(oportunidadeFile.getUrlArquivo());
        oportunidadeFileRepository.delete(oportunidadeFile);
    }

    public List<OportunidadeFile> getByStatus(StatusProcessoEnum status) {
        return oportunidadeFileRepository.findByStatusProcesso(status);
    }

    public OportunidadeFile getByDataStone(Integer dataStoneId) {
        return oportunidadeFileRepository.findFirstByDataStoneId(dataStoneId);
    }

    public List<OportunidadeFile> getOportunidadeFile(EstruturaUsuario eu, Pageable pageable) {
        return getOportunidadeFile(eu, "", pageable);
    }

    /**
     * An empty filtro lists without a name filter; a null filtro throws NullPointerException at
     * isEmpty.
     */
    public List<OportunidadeFile> getOportunidadeFile(EstruturaUsuario eu, String filtro, Pageable pageable) {
        // EstruturaUsuario ids, matched against each batch's user in the query.
        Long[] hierarquia = hierarquiaService.getHierarquiaLongArray(eu);
        if (filtro.isEmpty()) {
            return oportunidadeFileRepository.findByHierarquia(hierarquia, pageable);
        }
        return oportunidadeFileRepository.findByHierarquiaAndNomeArquivo(hierarquia, filtro, pageable);
    }

    public Set<OportunidadeFile> getByEstrutura(Estrutura estrutura) {
        return oportunidadeFileRepository.findByEstruturaUsuarioEstrutura(estrutura);
    }

    public long countOportunidadeFile(EstruturaUsuario eu) {
        return countOportunidadeFile(eu, "");
    }

    public long countOportunidadeFile(EstruturaUsuario eu, String filtro) {
        Long[] hierarquia = hierarquiaService.getHierarquiaLongArray(eu);
        if (filtro.isEmpty()) {
            return oportunidadeFileRepository.countByHierarquia(hierarquia);
        }
        return oportunidadeFileRepository.countByHierarquiaAndNomeArquivo(hierarquia, filtro);
    }

    public Set<OportunidadeFileItem> getItens(OportunidadeFile of) {
        return oportunidadeItemFileRepository.findByOportunidadeFile(of);
    }

    /**
     * Self-invocation bypasses the Spring proxy, so the inner exportacao runs on this same async
     * thread. The stream is read there, so it must stay open until that thread reads it.
     */
    @Async("asyncDefault")
    public void exportacaoByFile(EstruturaUsuario eu, InputStream is, String nomeArquivo, TipoProcessoEnum tipo, Boolean consultaWhats) {
        Set<String> listaCnpj = handlerExcel.getValueFirstColumn(is);
        exportacao(listaCnpj, eu, nomeArquivo, tipo, consultaWhats);
    }

    @Async("asyncDefault")
    public void exportacao(Set<String> listaCnpj, EstruturaUsuario eu, String nomeArquivo, TipoProcessoEnum tipo, Boolean consultaWhats) {
        // When the limit is exceeded, the refusal is saved with its message, because the
        // caller runs asynchronously.
        try {
            // The quota is checked against the raw list size, so entries later dropped as invalid
            // still count toward it.
            limitCheck(listaCnpj, eu.getEstrutura());
        } catch (Exception e) {
            OportunidadeFile recusado = new OportunidadeFile();
            recusado.setDataHoraImportacao(LocalDateTime.now());
            recusado.setEstruturaUsuario(eu);
            recusado.setNomeArquivo(StringUtil.normalize(nomeArquivo));
            recusado.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            recusado.setObservacao(e.getMessage());
            recusado.setTotalRegistros(listaCnpj.size());
            recusado.setOportunidadeFileItem(new HashSet<>());
            recusado.setConsultaWhats(consultaWhats);
            recusado.setUrlArquivo("");
            save(recusado);
            return;
        }

        nomeArquivo = StringUtil.normalize(nomeArquivo);
        OportunidadeFile of = new OportunidadeFile();
        Set<OportunidadeFileItem> listaItem = new HashSet<>();

        // Each entry is normalized, then dropped if tipo is CNPJ and it is not a valid CNPJ, or if
        // tipo is CPF and it is not a valid CPF; any other tipo keeps every entry.
        for (String cnpj : listaCnpj) {
            cnpj = StringUtil.normalizeCpfCnpj(cnpj);
            if ((TipoProcessoEnum.CNPJ.equals(tipo) && !ValidationUtil.isValidCNPJ(cnpj)) || (TipoProcessoEnum.CPF.equals(tipo) && !ValidationUtil.isValidCPF(cnpj))) {
                continue;
            }
            OportunidadeFileItem ofi = new OportunidadeFileItem();
            ofi.setCpfCnpj(cnpj);
            ofi.setOportunidadeFile(of);
            listaItem.add(ofi);
        }

        of.setDataHoraImportacao(LocalDateTime.now());
        of.setEstruturaUsuario(eu);
        of.setNomeArquivo(nomeArquivo);
        of.setStatusProcesso(StatusProcessoEnum.PROCESSANDO);
        // Uses the raw count: 10 entries of which 2 fail validation give totalRegistros 10 with at
        // most 8 items.
        of.setTotalRegistros(listaCnpj.size());
        of.setOportunidadeFileItem(listaItem);
        of.setConsultaWhats(consultaWhats);
        of.setUrlArquivo("");

        // Flushes the batch and, by cascade, its items before the slow external call, so the
        // PROCESSANDO row already exists while that call runs.
        oportunidadeFileRepository.saveAndFlush(of);

        goOf(of, listaItem);
    }

    /**
     * Never rethrows: any failure, including a failing save inside the try, is caught and saved as
     * FINALIZADO_COM_ERRO with the exception message.
     */
    private void goOf(OportunidadeFile of, Set<OportunidadeFileItem> itens) {
        try {
            // A String set, so documents that are equal after normalization are sent once.
            Set<String> cnpjs = new HashSet<>();
            for (OportunidadeFileItem i : itens) {
                cnpjs.add(i.getCpfCnpj());
            }
            String url = dataStoneService.processarLote(of.getEstruturaUsuario(), cnpjs, of.getNomeArquivo(), false);
            of.setUrlArquivo(url);
            of.setStatusProcesso(StatusProcessoEnum.FINALIZADO);
            save(of);
        } catch (Exception ex) {
            of.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            of.setObservacao(ex.getMessage());
            save(of);
        }
    }

    /**
     * Equal counts pass. With a limit of 100 and 60 used today, disp is 40, so 40 entries pass and
     * 41 throw with "restam: 40".
     */
    public void limitCheck(Set<String> listaCnpj, Estrutura estrutura) {
        // esta estrutura não passa pela verificação de limite
        if (estrutura.getId().equals(289L)) {
            return;
        }
        Integer disp = getLimiteDisponivel(estrutura);
        if (listaCnpj.size() > disp) {
            throw new BusinessException("Limite de importação ultrapassado, restam: " + disp);
        }
    }

    /**
     * Remaining quota is the daily limit minus today's counted items from getTotalProcesso, and it
     * turns negative once usage passes the limit.
     */
    public Integer getLimiteDisponivel(Estrutura estrutura) {
        Integer totalImportadoDia = oportunidadeFileRepository.getTotalProcesso(estrutura.getId());
        Integer limiteDiario = oportunidadeLimiteService.getLimiteDiarioOportunidade(estrutura);
        return limiteDiario - totalImportadoDia;
    }

    public OportunidadeFile save(OportunidadeFile of) {
        return oportunidadeFileRepository.save(of);
    }

    @Async("asyncDefault")
    public void reprocessar(OportunidadeFile e) {
        try {
            e.setObservacao("");
            e.setStatusProcesso(StatusProcessoEnum.PROCESSANDO);
            save(e);

            Set<String> cnpjs = new HashSet<>();
            Set<OportunidadeFileItem> itens = getItens(e);
            for (OportunidadeFileItem iten : itens) {
                cnpjs.add(iten.getCpfCnpj());
            }

            String url = dataStoneService.processarLote(e.getEstruturaUsuario(), cnpjs, e.getNomeArquivo(), false);
            e.setUrlArquivo(url);
            e.setStatusProcesso(StatusProcessoEnum.FINALIZADO);
            e.setObservacao("");
        } catch (Exception ex) {
            e.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
            e.setObservacao(ex.getMessage());
        }
        save(e);
    }
}
