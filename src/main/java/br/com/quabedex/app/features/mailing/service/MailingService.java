/*
 * Looks up, refreshes and stores company records keyed by their CPF/CNPJ document, and records
 * per-user views and favorites of them. buscarCnpj reads the repository first and can pull fresh
 * data from ReceitawsService through getInReceitaws, which hands the result to salvar. salvar
 * merges that data into the stored row, and persistir validates it, links the children and saves.
 * Searches delegate to the repository's filter and count, and the async variants deliver their
 * results to a Consumer instead of returning them.
 */
package br.com.quabedex.app.features.mailing.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingFavorite;
import br.com.quabedex.app.features.mailing.model.MailingView;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.MailingFavoriteRepository;
import br.com.quabedex.app.features.mailing.repository.MailingRepository;
import br.com.quabedex.app.features.mailing.repository.MailingViewRepository;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.receitafederal.service.ReceitawsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MailingService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private MailingRepository mailingRepository;

	@Autowired
	private MailingViewRepository mailingViewRepository;

	@Autowired
	private MailingFavoriteRepository mailingFavoriteRepository;

	@Autowired
	private ReceitawsService receitawsService;

	public Mailing justGet(String cnpj) {

		return mailingRepository.findByDocument(cnpj);
	}

	public Mailing buscarCnpj(String cnpj) {
		return buscarCnpj(cnpj, false, false);
	}

	public Mailing buscarCnpj(String cnpj, boolean returnNull) {
		return buscarCnpj(cnpj, returnNull, false);
	}

	/**
	 * Remote lookup happens only when the record is missing, has no update timestamp, or forcar is
	 * set, and only for 14-character documents that pass ValidationUtil. An 11-character CPF is
	 * therefore served from the database alone. A lookup that yields null keeps whatever record
	 * was stored.
	 */
	public Mailing buscarCnpj(String cnpj, boolean returnNull, boolean forcar) {

		Mailing mailing = mailingRepository.findByDocument(cnpj);

		if ((mailing == null || forcar || mailing.getDataHoraAtualizacao() == null) && cnpj.length() == 14
				&& ValidationUtil.isValidCnpjAndCpf(cnpj)
		) {
			try {
				Mailing mailingReceita = getInReceitaws(mailing, cnpj);
				if (mailingReceita != null) {
					mailing = mailingReceita;
				}
			} catch (Exception e) {
				if (returnNull) {
					return null;
				}
				throw new BusinessException("Problemas na receita");
			}
		}

		if (mailing == null) {
			if (returnNull) {
				return null;
			}
			throw new BusinessException("CNPJ: " + cnpj
					+ " não encontrado no banco de dados e Receita Federal está fora do ar. Tente novamente mais tarde");
		}
		return mailing;
	}

	/**
	 * When the service returns data, it is merged into the stored record by salvar. A
	 * null result leaves the database untouched and returns null.
	 */
	public Mailing getInReceitaws(Mailing mailing, String cnpj) {
		Mailing mailingReceita = receitawsService.sincronizar(cnpj, false);
		if (mailingReceita != null) {
			return salvar(mailingReceita);
		}
		return null;
	}

	/**
	 * Each document goes through buscarCnpj with returnNull set, so documents that cannot be
	 * resolved are skipped instead of aborting the whole list. The order follows the set's
	 * iteration order.
	 */
	public List<Mailing> buscarLista(Set<String> listaCnpj, Estrutura estrutura) {
		List<Mailing> retorno = new ArrayList<>();
		for (String cnpj : listaCnpj) {
			Mailing mailing;
			mailing = this.buscarCnpj(cnpj, true);
			if (mailing != null) {
				retorno.add(mailing);
			}

		}
		return retorno;
	}

	public Mailing buscarID(Long id) {
		return mailingRepository.findById(id).orElseThrow(() -> new BusinessException("Mailing não encontrado"));
	}

	/**
	 * Merges incoming data into the row that already has the same document, or into a new Mailing,
	 * so repeated syncs update one record instead of adding another. Address fields containing
	 * "***", as MailingMaskData produces, are blanked so masked address text is not stored. Each
	 * of these getters must return non-null, since contains is called on it.
	 */
	public Mailing salvar(Mailing mailing) {
		if (mailing == null) {
			throw new BusinessException("Erro ao salvar mailing, sem dados");
		}

		Mailing mailingSalvo;
		mailingSalvo = mailingRepository.findByDocument(mailing.getCpfCnpj());
		if (mailingSalvo == null) {
			mailingSalvo = new Mailing();
		}

		if (mailing.getCep().contains("***")) {
			mailing.setCep("");
		}

		if (mailing.getLogradouro().contains("***")) {
			mailing.setLogradouro("");
		}

		if (mailing.getNumero().contains("***")) {
			mailing.setNumero("");
		}

		if (mailing.getComplemento().contains("***")) {
			mailing.setComplemento("");
		}

		if (mailing.getBairro().contains("***")) {
			mailing.setBairro("");
		}

		if (mailing.getCidade().contains("***")) {
			mailing.setCidade("");
		}

		if (mailing.getEstado().contains("***")) {
			mailing.setEstado("");
		}

		if (mailing.getOpcaoMei() == null) {
			mailing.setOpcaoMei("N");
		}

		// id and the child collections are left out of the property copy, so the stored row keeps
		// its identity and its own collection instances. Those collections are then cleared and
		// refilled, which replaces the old children rather than appending to them. pessoas is
		// excluded but never refilled, so it keeps its stored contents.
		BeanUtils.copyProperties(mailing, mailingSalvo, new String[] { "id", "atividades", "contatos", "pessoas", "socios" });

		mailingSalvo.getAtividades().clear();
		mailingSalvo.getContatos().clear();

		mailingSalvo.getSocios().clear();

		mailingSalvo.getAtividades().addAll(mailing.getAtividades());
		mailingSalvo.getContatos().addAll(mailing.getContatos());
		mailingSalvo.getSocios().addAll(mailing.getSocios());

		return persistir(mailingSalvo);
	}

	@Transactional
	private Mailing persistir(Mailing mailing) {

		// Validation runs on the merged entity just before saving, so both new and existing
		// records must carry a valid document and a non-empty name.
		if (!ValidationUtil.isValidCnpjAndCpf(mailing.getCpfCnpj())) {
			throw new BusinessException("CPF/CNPJ inválidos");
		}

		if (mailing.getNome().isEmpty()) {
			throw new BusinessException("Nome é obrigatorio");
		}

		// Seta a relação de objetos filhos com os objetos pais
		mailing.getAtividades().forEach(item -> item.setMailing(mailing));
		mailing.getContatos().forEach(item -> item.setMailing(mailing));
		mailing.getSocios().forEach(item -> item.setMailing(mailing));

		return mailingRepository.save(mailing);
	}

	public Long count(MailingFilter filter, EstruturaUsuario euContext) {
		return this.mailingRepository.count(filter, euContext);
	}

	/**
	 * When run on the asyncDefault executor, the count reaches the caller only through listener. A
	 * null listener skips the query, and a failure is not reported through listener.
	 */
	@Async("asyncDefault")
	public void count(MailingFilter filter, EstruturaUsuario euContext, Consumer<Long> listener) {
		try {

			if (listener == null) {
				return;
			}

			listener.accept(this.count(filter, euContext));

		} catch (Exception e) {
			throw new BusinessException("Erro ao pesquisar");
		}
	}

	/**
	 * Any repository error is rethrown as BusinessException carrying the original message.
	 */
	public List<MailingLimited> filter(MailingFilter filter, EstruturaUsuario euContext, Pageable pageable) {
		try {
			return this.mailingRepository.filter(filter, euContext, pageable);
		} catch (Exception e) {
			throw new BusinessException("Erro ao pesquisar " + e.getMessage());
		}
	}

	@Async("asyncDefault")
	public void filter(MailingFilter filter, EstruturaUsuario euContext, Pageable pageable, Consumer<List<MailingLimited>> listener) {
		if (listener == null) {
			return;
		}
		try {
			listener.accept(this.mailingRepository.filter(filter, euContext, pageable));
		} catch (Exception e) {
			throw new BusinessException("Erro ao pesquisar " + e.getMessage());
		}
	}

	/**
	 * Reuses the filter search with a one-document filter and a first page of size 1, under the
	 * same user context, and returns null when nothing matches.
	 */
	public MailingLimited getByCnpj(String cnpj, EstruturaUsuario eu) {
		MailingFilter mf = new MailingFilter();
		mf.setDocsFilters(Arrays.asList(cnpj));
		List<MailingLimited> filter = this.filter(mf, eu, PageRequest.of(0, 1));
		if (!filter.isEmpty()) {
			return filter.get(0);
		}
		return null;
	}

	/**
	 * Bulk variant that inserts view rows for a whole result list through the repository. It
	 * renames the worker thread so this work can be told apart from other tasks on that executor.
	 */
	@Async("asyncDefault")
	@Transactional
	public void registerMailingView(List<MailingLimited> lista, EstruturaUsuario eu) {
		Thread.currentThread().setName("asyncDefault-registermailingview");
		this.mailingRepository.inserMailingView(lista, eu);
	}

	/**
	 * Works as an upsert of the single view row for this mailing and user. An existing row only
	 * gets its timestamp refreshed, so repeated views do not add rows.
	 */
	public void registerMailingView(Mailing mailing, EstruturaUsuario estruturaUsuarioContext) {

		MailingView mailingView = this.mailingViewRepository.findByMailingAndEstruturaUsuario(mailing, estruturaUsuarioContext);

		if (mailingView == null) {
			mailingView = new MailingView();
			mailingView.setMailing(mailing);
			mailingView.setEstruturaUsuario(estruturaUsuarioContext);

		}

		mailingView.setDataView(LocalDateTime.now());
		this.mailingViewRepository.save(mailingView);

	}

	/**
	 * Toggles the favorite: it returns true when a favorite was created and false when an existing
	 * one was removed. An unknown id throws BusinessException before any change.
	 */
	public boolean favorite(Long id, EstruturaUsuario estruturaUsuarioContext) {

		Mailing mailing = this.mailingRepository.findById(id).orElseThrow(() -> new BusinessException("Mailing não encontrado"));
		MailingFavorite mailingFav = this.mailingFavoriteRepository.findByMailingAndEstruturaUsuario(mailing, estruturaUsuarioContext);

		if (mailingFav == null) {
			mailingFav = new MailingFavorite();
			mailingFav.setMailing(mailing);
			mailingFav.setEstruturaUsuario(estruturaUsuarioContext);
			this.mailingFavoriteRepository.save(mailingFav);
			return true;
		}

		this.mailingFavoriteRepository.delete(mailingFav);
		return false;
	}

	@Modifying
	public void deletar(Mailing mailing) {
		mailingRepository.delete(mailing);
	}

	/**
	 * With default flags, an unresolvable document makes buscarCnpj throw BusinessException. Only
	 * an exact, case-sensitive "ATIVA" situacao counts as active.
	 */
	public Boolean isAtiva(String cnpj) {
		Mailing m = buscarCnpj(cnpj);
		if (m == null) {
			return true;
		}
		return m.getSituacao().equals("ATIVA");
	}

}
