/*
 * Spring Data JPA repository for AnaliseFatura whose method names become queries, extended by
 * AnaliseFaturaRepositoryQuery for paged native searches. Lookups go by status, original file
 * hash, invoice key fields and the estrutura that owns the analysis.
 */
package br.com.quabedex.app.features.analisefatura.repository;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AnaliseFaturaRepository
	extends
	JpaRepository<AnaliseFatura, Long>,
	AnaliseFaturaRepositoryQuery,Serializable {
	/**
	 * Returns a single match; if several rows share this key, Spring Data raises an
	 * incorrect-result-size error instead of choosing one.
	 */
	AnaliseFatura findByEstruturaUsuarioAndCpfCnpjAndCodigoContaAndDataVencimentoAndOperadora(EstruturaUsuario eu,String CpfCnpj, String codigoConta,
		LocalDate dataVencimento, OperadoraEnum operadora);
	List<AnaliseFatura> findByStatusAnaliseOrderByDataHoraImportacaoAsc(StatusAnalise statusAnalise);
	List<AnaliseFatura> findByhashArquivoOriginal(String hashArquivo);

/**
 * Gives the oldest import in the given status, or null when there is none; the bot calls it with
 * AGUARDANDO to take the next queued analysis.
 */
AnaliseFatura findFirstByStatusAnaliseOrderByDataHoraImportacaoAsc(StatusAnalise statusAnalise);
AnaliseFatura findFirstByEstruturaUsuarioEstruturaAndObservacao(Estrutura e, String observacao);
AnaliseFatura findFirstByEstruturaUsuarioEstruturaAndObservacaoEndsWith(Estrutura e, String observacao);
List<AnaliseFatura> findByEstruturaUsuarioEstrutura(Estrutura e);
List<AnaliseFatura> findByEstruturaUsuarioEstruturaAtivo(Boolean estruturaAtiva);
}
