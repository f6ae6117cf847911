/*
 * Finds, for an estrutura and a CPF/CNPJ, the item from that estrutura's most recent import
 * containing the document, or null.
 */
package br.com.quabedex.app.features.oportunidade.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;
import br.com.quabedex.app.features.oportunidade.repository.OportunidadeFileItemRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OportunidadeFindService {

    @Autowired
    private OportunidadeFileItemRepository oportunidadeItemFileRepository;

    /**
     * cpfCnpj is matched as given, while OportunidadeService stores items after
     * StringUtil.normalizeCpfCnpj, so pass the normalized form.
     */
    public OportunidadeFileItem getByEstruturaAndCpfCnpj(Estrutura e, String cpfCnpj) {
        return oportunidadeItemFileRepository.findFirstByOportunidadeFileEstruturaUsuarioEstruturaAndCpfCnpjOrderByOportunidadeFileDataHoraImportacaoDesc(e, cpfCnpj);
    }

}
