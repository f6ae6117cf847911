/*
 * Spring Data repository for mailing records. It combines generated CRUD, fixed JPQL and native
 * queries, and the hand-written filter methods declared in MailingRepositoryQuery.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.mailing.dto.MailingEnderecoDTO;
import br.com.quabedex.app.features.mailing.model.Mailing;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailingRepository extends JpaRepository<Mailing, Long>, MailingRepositoryQuery,Serializable {

	/**
	 * This query returns a single entity, so it yields null when no record has the document.
	 * Duplicate documents make the query fail instead of picking one.
	 */
	@Query(value = "from Mailing m where m.cpfCnpj = :document")
	Mailing findByDocument(@Param(value = "document") String document);
	
	/**
	 * The arguments of the constructor expression are positional and must match a
	 * MailingEnderecoDTO constructor that takes document, street, number, city and state in that
	 * order.
	 */
	@Query(value = "select NEW br.com.quabedex.app.features.mailing.dto.MailingEnderecoDTO(m.cpfCnpj, m.logradouro, m.numero, m.cidade, m.estado) from Mailing m where m.id = :id")
	MailingEnderecoDTO getEndereco(@Param(value = "id") Long id);

	/**
	 * Fetches entities whose update timestamp is still null. The Pageable caps the size of each
	 * batch.
	 */
	List<Mailing> findByDataHoraAtualizacaoIsNull(Pageable pageable);
	
	@Query(value = "SELECT m.cpfCnpj FROM Mailing m WHERE m.dataHoraAtualizacao is NULL")
	List<String> findCnpjsDataAtualizacaoNull(Pageable pageable);
	
	/**
	 * The query uses MySQL's "limit offset,count" form. For example, randLimit 100 and quantidade
	 * 10 skip 100 rows in id order and return the next 10.
	 */
	@Query(value = "SELECT m.* FROM mailing m order by id limit :randLimit,:quantidade", nativeQuery = true)
	public List<Mailing> findRand(@Param("randLimit") Integer randLimit, @Param("quantidade") Integer quantidade);


}
