/*
 * Spring Data JPA repository for Serasa records, whose derived queries list or count them per
 * EstruturaUsuario, optionally narrowed by the client's cpfCnpj, with the lists sorted by newest
 * dataHora first.
 */
package br.com.quabedex.app.features.serasa.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.serasa.model.Serasa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface SerasaRepository extends JpaRepository<Serasa, Long>, Serializable {
  List<Serasa> findByEstruturaUsuarioOrderByDataHoraDesc(EstruturaUsuario id, Pageable pageable);

  List<Serasa> findByEstruturaUsuarioAndClienteCpfCnpjOrderByDataHoraDesc(EstruturaUsuario user, String cpf,
      Pageable pageable);

  /**
   * Counts match the two list queries above, so callers can size pages for the same filter.
   */
  long countByEstruturaUsuario(EstruturaUsuario user);

  long countByEstruturaUsuarioAndClienteCpfCnpj(EstruturaUsuario user, String cpf);

  /**
   * Spring Data returns null when no row matches this user and client pair, and throws if more
   * than one matches.
   */
  Serasa findByEstruturaUsuarioAndCliente(EstruturaUsuario estruturaUsuario, Cliente cliente);

  /**
   * Deletes every Serasa whose EstruturaUsuario belongs to the given Estrutura; a derived delete
   * loads the matching entities and removes them one by one inside this transaction.
   */
  @Transactional
  @Modifying
  void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
