package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppSetoresRepository extends JpaRepository<WhatsAppSetores, Long>, Serializable {

  /**
   * Active or inactive sectors ordered by posicao.
   */
  List<WhatsAppSetores> findByEstruturaAndAtivoOrderByPosicao(Estrutura estrutura, Boolean ativo);

  /**
   * First active or inactive sector with this name in the structure, or null.
   */
  WhatsAppSetores findFirstByEstruturaAndNomeAndAtivo(Estrutura estrutura, String nome, Boolean ativo);

  /**
   * First active or inactive sector at this position in the structure, or null.
   */
  WhatsAppSetores findFirstByEstruturaAndPosicaoAndAtivo(Estrutura estrutura, Integer posicao, Boolean ativo);

  List<WhatsAppSetores> findByEstruturaOrderByPosicao(Estrutura estrutura, Pageable pagination);

  long countByEstrutura(Estrutura estrutura);

  @Modifying
  @Transactional
  void deleteByEstrutura(Estrutura estrutura);

}
