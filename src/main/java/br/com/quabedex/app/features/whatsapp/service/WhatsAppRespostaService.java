/*
 * Reads and writes canned replies and their categories, always within one estrutura, through two
 * repositories. Reply lookups switch between repository queries depending on which filters are
 * present. Deleting an estrutura removes its replies first, then each of its categories, in one
 * transaction.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppResposta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppRespostaCategoriaRepository;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppRespostaRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhatsAppRespostaService implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private WhatsAppRespostaRepository repository;

    @Autowired
    private WhatsAppRespostaCategoriaRepository whatsAppRespostaCategoriaRepository;

    public List<WhatsAppRespostaCategoria> getCategoria(Estrutura estrutura) {
        return this.whatsAppRespostaCategoriaRepository.findByEstruturaOrderByNome(estrutura);
    }

    public List<WhatsAppRespostaCategoria> getCategoria(Estrutura estrutura, Pageable pageable) {
        return this.whatsAppRespostaCategoriaRepository.findByEstruturaOrderByNome(estrutura, pageable);
    }

    public long countCategoria(Estrutura estrutura) {
        return this.whatsAppRespostaCategoriaRepository.countByEstruturaOrderByNome(estrutura);
    }

    /**
     * A null categoria means all replies of the estrutura, ordered by ordem, one page at a time.
     */
    public List<WhatsAppResposta> getRespostas(Estrutura estrutura, WhatsAppRespostaCategoria categoria,
            Pageable pageable) {
        if (categoria == null) {
            return this.repository.findByEstruturaOrderByOrdem(estrutura, pageable);
        } else {
            return this.repository.findByEstruturaAndWhatsappRespostaCategoriaOrderByOrdem(estrutura, categoria,
                    pageable);
        }
    }

    /**
     * Uses the same null-categoria rule as the paged getRespostas, so counts match the pages it
     * returns.
     */
    public long countRespostas(Estrutura estrutura, WhatsAppRespostaCategoria categoria) {
        if (categoria == null) {
            return this.repository.countByEstrutura(estrutura);
        } else {
            return this.repository.countByEstruturaAndWhatsappRespostaCategoria(estrutura, categoria);
        }
    }

    /**
     * resposta must not be null, because isEmpty is called on it; an empty string means no text
     * filter. The four filter combinations map to four repository queries. For example, a category
     * and "oi" give replies in that category whose resposta contains "oi".
     */
    public List<WhatsAppResposta> getRespostas(Estrutura estrutura, WhatsAppRespostaCategoria categoria,
            String resposta) {
        if (resposta.isEmpty()) {
            resposta = null;
        }
        if (categoria == null && resposta == null) {
            return this.repository.findByEstruturaOrderByOrdem(estrutura);
        } else {
            if (categoria == null) {
                return this.repository.findByEstruturaAndRespostaContainsOrderByOrdem(estrutura, resposta);
            } else if (resposta == null) {
                return this.repository.findByEstruturaAndWhatsappRespostaCategoriaOrderByOrdem(estrutura, categoria);
            } else {
                return this.repository.findByEstruturaAndRespostaContainsAndWhatsappRespostaCategoriaOrderByOrdem(estrutura, resposta, categoria);
            }
        }
    }

    /**
     * A missing ordem is stored as 0, so ordering by ordem never meets a null from this path.
     */
    public WhatsAppResposta save(WhatsAppResposta wr) {
        if(wr.getOrdem() == null){
            wr.setOrdem(0);
        }

        return this.repository.save(wr);
    }

    public WhatsAppRespostaCategoria saveCategoria(WhatsAppRespostaCategoria wrc) {
        return this.whatsAppRespostaCategoriaRepository.save(wrc);
    }

    public void delete(WhatsAppResposta wr) {
        this.repository.delete(wr);
    }

    public void deleteCategoria(WhatsAppRespostaCategoria wrc) {
        this.whatsAppRespostaCategoriaRepository.delete(wrc);
    }

    /**
     * Replies are deleted before categories, so no reply of the estrutura still points at a
     * category when that category is removed. Both steps share one transaction.
     */
    @Modifying
    @Transactional
    public void deleteByEstrutura(Estrutura e) {
        this.repository.deleteByEstrutura(e);
        List<WhatsAppRespostaCategoria> categorias = this.getCategoria(e);
        for (WhatsAppRespostaCategoria c : categorias) {
            this.deleteCategoria(c);
        }
    }
}
