/*
 * Service over DicaSistemaRepository that turns an EstruturaTipo into its name for the type
 * queries, pages tips by title, and saves a tip together with its image and type list. Saving runs
 * in one transaction, so the default-flag reset and the insert roll back together if the image
 * upload fails.
 */
package br.com.quabedex.app.features.dicasistema.service;

import br.com.quabedex.app.features.dicasistema.model.DicaSistema;
import br.com.quabedex.app.features.dicasistema.repository.DicaSistemaRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DicaSistemaService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private DicaSistemaRepository dicaSistemaRepository;

    public List<String> getModulesName(EstruturaTipo et) {
        return dicaSistemaRepository.findModulesList(et.getNome());
    }

    public DicaSistema getPadrao(EstruturaTipo tipo) {
        return dicaSistemaRepository.getPadrao(tipo.getNome());
    }

    /**
     * Passes an empty module, so only tips whose modulo column equals the empty string are
     * returned, not every tip of the type.
     */
    public List<DicaSistema> getByEstruturaTipo(EstruturaTipo estruturaTipo) {
        return getByEstruturaTipo(estruturaTipo, "");
    }

    public List<DicaSistema> getByEstruturaTipo(EstruturaTipo estruturaTipo, String module) {
        return dicaSistemaRepository.getByEstruturaTipoAndModule(estruturaTipo.getNome(), module);
    }

    /**
     * An empty title means no filter and pages through all tips. title must not be null, since
     * isEmpty is called on it. countAllFilterTitle applies the same rule, so its totals match
     * these pages.
     */
    public Page<DicaSistema> getAllFilterTitle(String title, Pageable pageable) {
        if (title.isEmpty())
            return dicaSistemaRepository.findAll(pageable);
        else
            return dicaSistemaRepository.findByTituloContains(title, pageable);
    }

    public long countAllFilterTitle(String title) {
        if (title.isEmpty())
            return dicaSistemaRepository.count();
        else
            return dicaSistemaRepository.countByTituloContains(title);
    }

    @Transactional
    public DicaSistema salvar(DicaSistema dica, InputStream is, Set<EstruturaTipoEnum> tipos) {
        if (dica.getDataPostagem() == null)
            dica.setDataPostagem(LocalDate.now());

        // Before saving a new default, clears the flag on existing tips of each selected type, so
        // that getPadrao finds a single row per type.
        if (dica.getPadrao()) {
            for (EstruturaTipoEnum tipo : tipos) {
                dicaSistemaRepository.updatePadrao(tipo.name());
            }
        }
        // A missing hash becomes a random id plus the image file's extension, and that hash is the
        // storage key the image is uploaded under.
        if (dica.getHashImagem() == null || dica.getHashImagem().isEmpty())
            dica.setHashImagem(HashUtil.getUUI() + FileUtil.getExtension(dica.getNomeImagem()));
        try {
            // Uploads only when the stream reports available bytes, so an empty stream leaves any
            // image already stored under the hash in place. is must not be null.
            if (is.available() > 0)
                StorageUtil.uploadObjectInputStream(dica.getHashImagem(), is);
        } catch (Exception e) {
            // Throwing a RuntimeException makes Spring roll back the transaction, which undoes the
            // default reset above.
            throw new RuntimeException("Image upload failed", e);
        }
        // The HashSet drops duplicate names and keeps no fixed order, so types {A, B} may be
        // stored as "A,B" or "B,A". An empty set stores an empty string, which the FIND_IN_SET
        // queries do not match for a non-empty type name.
        Set<String> lista = new HashSet<>();
        for (EstruturaTipoEnum e : tipos) {
            lista.add(e.name());
        }
        dica.setListaTipoEstrutura(StringUtils.join(lista, ","));
        return dicaSistemaRepository.save(dica);
    }

    public void delete(DicaSistema dica) {
        dicaSistemaRepository.delete(dica);
    }

}
