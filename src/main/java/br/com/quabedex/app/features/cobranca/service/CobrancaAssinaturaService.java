/*
 * Manages CobrancaAssinatura records and their dashboard totals. The save method first registers
 * the subscriber with EnotasService and stores the returned client id, then writes to the
 * repository even when that registration throws. The status and block toggles flip a flag, write a
 * log entry through CobrancaAssinaturaLogService and then call save, so each toggle also registers
 * the client again. checarDivergencia runs asynchronously, counts active users across the
 * subscription's structures and marks the subscription divergent when that count exceeds the
 * contracted number.
 */
package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaValorDTO;
import br.com.quabedex.app.features.cobranca.repository.CobrancaAssinaturaRepository;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class CobrancaAssinaturaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private CobrancaAssinaturaRepository assinaturaRepository;

	@Autowired
	private EnotasService enotasService;

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	@Autowired
	private CobrancaAssinaturaLogService logService;

	/**
	 * The comma-separated login list is read from configuration on every call. Matching is exact
	 * and case-sensitive, and spaces around commas are kept, so a value of "x, y" matches only "x"
	 * and " y".
	 */
	public boolean temPermissao(String login) {
		String[] split = configurationsService.get(ConfigurationEnum.LOGINS_ACESSO_ASSINATURAS).getValor().split(",");
		for (String string : split) {
			if (string.equals(login))
				return true;
		}
		return false;
	}

	public CobrancaAssinatura getById(Long id) {
		Optional<CobrancaAssinatura> opt = assinaturaRepository.findById(id);
		if (opt.isPresent())
			return opt.get();
		throw new BusinessException("Id não encontrado");
	}

	public CobrancaValorDTO getMensalAvencer() {
		return assinaturaRepository.findMensalAvencer();
	}

	public CobrancaValorDTO getMensalPago() {
		return assinaturaRepository.findMensalPago();
	}

	public CobrancaValorDTO getFaturasVencidas() {
		return assinaturaRepository.findFaturasVencidos();
	}

	/**
	 * Sums each row from findAssinaturasAtivas into one DTO: quantidade is the row count and valor
	 * is the total, so rows worth 50.0 and 30.0 give 2 and 80.0, and an empty list gives 0 and
	 * 0.0.
	 */
	public CobrancaValorDTO getAssinaturasWithOutNeo(Boolean ativo) {
		List<CobrancaValorDTO> assinaturas = assinaturaRepository.findAssinaturasAtivas();
		CobrancaValorDTO retorno = new CobrancaValorDTO();
		retorno.setId(HashUtil.getUUI());
		retorno.setQuantidade(assinaturas.size());
		Double vl = 0.00;
		for (CobrancaValorDTO av : assinaturas) {
			vl = vl + av.getValor();
		}
		retorno.setValor(vl);
		return retorno;
	}

	/**
	 * Uses the same reduction over findAssinaturasVencidas. The id is a fresh HashUtil.getUUI()
	 * value on every call, not a database key.
	 */
	public CobrancaValorDTO getAssinaturasVencidas() {
		List<CobrancaValorDTO> assinaturasVencidas = assinaturaRepository.findAssinaturasVencidas();
		CobrancaValorDTO retorno = new CobrancaValorDTO();
		retorno.setId(HashUtil.getUUI());
		retorno.setQuantidade(assinaturasVencidas.size());
		Double vl = 0.00;
		for (CobrancaValorDTO av : assinaturasVencidas) {
			vl = vl + av.getValor();
		}
		retorno.setValor(vl);
		return retorno;
	}

	public CobrancaValorDTO getAGerar() {
		return assinaturaRepository.findAGerar();
	}

	public List<CobrancaAssinatura> getAssinaturas() {
		return assinaturaRepository.findAll();
	}

	public List<CobrancaAssinatura> getAssinaturasInadimplentes() {
		return assinaturaRepository.findByInadimplenteAndAtivo(
				Boolean.TRUE,
				Boolean.TRUE);
	}

	public List<CobrancaAssinatura> getAssinaturas(Boolean ativo) {
		return assinaturaRepository.findByAtivo(ativo);
	}

	public List<CobrancaAssinatura> getByCpfCnpj(String cpfCnpj) {
		return assinaturaRepository.findByCpfCnpj(cpfCnpj);
	}

	/**
	 * Sends every active subscription to eNotas again. Unlike save, the number goes through
	 * StringUtil.removeNonNumber, and a null or empty result is sent as "00"; the phone goes
	 * through numbersOnly. An exception from any client call stops the loop.
	 */
	public void refreshAllOnEnotas() {
		List<CobrancaAssinatura> lista = getAssinaturas(Boolean.TRUE);
		for (CobrancaAssinatura ass : lista) {
			String numero = StringUtil.removeNonNumber(ass.getNumero());
			if (numero == null || numero.isEmpty())
				numero = "00";

			enotasService.cadatrarCliente(ass.getCpfCnpj(),
					ass.getNome(),
					ass.getListaEmail(),
					StringUtil.numbersOnly(ass.getCelular()),
					ass.getLogradouro(),
					numero,
					ass.getCompl(),
					ass.getBairro(),
					ass.getCidade(),
					ass.getEstado(),
					ass.getCep());
		}

	}

	public List<CobrancaAssinatura> getAssinaturas(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes,
			boolean divergentes, LocalDate pagamentoIni, LocalDate pagamentoFim, Pageable pageable) {
		// countAssinaturas takes the same filters without the Pageable; pass matching arguments to
		// both so the total agrees with the page.
		return assinaturaRepository.filter(ativo, nome, cpfCnpj, inadimplentes, divergentes, pagamentoIni, pagamentoFim,
				pageable);
	}

	public long countAssinaturas(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes,
			LocalDate pagamentoIni, LocalDate pagamentoFim) {
		return assinaturaRepository.count(ativo, nome, cpfCnpj, inadimplentes, divergentes, pagamentoIni, pagamentoFim);
	}

	public List<CobrancaAssinatura> getByProximoVencimento(LocalDate proximoVencimento) {
		// Returns active subscriptions whose next due date is strictly before the given date.
		return assinaturaRepository.findByAtivoAndProximoVencimentoLessThan(Boolean.TRUE, proximoVencimento);
	}


	/**
	 * Toggles ativo, logs the new state and then saves; the log entry is written before save runs.
	 */
	public void changeStatus(EstruturaUsuario eu, CobrancaAssinatura assinatura) {
		assinatura.setAtivo(!assinatura.getAtivo());
		if (assinatura.getAtivo())
			logService.create(eu, assinatura, "Ativado com sucesso");
		else
			logService.create(eu, assinatura, "Desativado com sucesso");
		save(assinatura);
	}


	/**
	 * Works the same way as changeStatus, but on the bloqueado flag.
	 */
	public void changeBloqueio(EstruturaUsuario eu, CobrancaAssinatura assinatura) {
		assinatura.setBloqueado(!assinatura.isBloqueado());
		if (assinatura.isBloqueado())
			logService.create(eu, assinatura, "Bloqueio efetuado");
		else
			logService.create(eu, assinatura, "Desbloqueio efetuado");
		save(assinatura);
	}

	/**
	 * Registers the subscriber with eNotas before each write and keeps the returned client id. Any
	 * exception there is swallowed, so the row is saved with whatever enotasClienteId it already
	 * had. Unlike refreshAllOnEnotas, the number and phone are sent unfiltered.
	 */
	public CobrancaAssinatura save(CobrancaAssinatura ass) {

		try {
			String eNotasId = enotasService.cadatrarCliente(
					ass.getCpfCnpj(),
					ass.getNome(),
					ass.getListaEmail(),
					ass.getCelular(),
					ass.getLogradouro(),
					ass.getNumero(),
					ass.getCompl(),
					ass.getBairro(),
					ass.getCidade(),
					ass.getEstado(),
					ass.getCep());
			ass.setEnotasClienteId(eNotasId);
		} catch (Exception e) {
			// falha no cadastro do eNotas não impede salvar a assinatura
		}
		return assinaturaRepository.save(ass);
	}

	public void delete(CobrancaAssinatura assinatura) {
		assinaturaRepository.delete(assinatura);
	}

	public void checarInadimplencia(String cpfCnpj) {
		assinaturaRepository.checarInadimplencia(cpfCnpj);
	}

	/**
	 * Runs on the asyncDefault executor, so callers return before it finishes. A null or empty
	 * cpfCnpj checks every active subscription instead of the matching ones.
	 */
	@Async("asyncDefault")
	public void checarDivergencia(String cpfCnpj) {
		List<CobrancaAssinatura> lista;
		if (cpfCnpj != null && !cpfCnpj.isEmpty())
			lista = getByCpfCnpj(cpfCnpj);
		else
			lista = getAssinaturas(true);
		for (CobrancaAssinatura ca : lista) {
			try {
				// Active users are summed over every structure linked to the subscription, so two
				// structures with 5 and 7 active users count as 12.
				int nroUsuarios = 0;
				for (EstruturaComplemento ec : estruturaComplementoService.getByCobrancaAssinatura(ca)) {
					nroUsuarios = nroUsuarios + eus.getAtivosByEstrutura(ec.getEstrutura()).size();
				}
				// The subscription is divergent only when active users exceed a positive
				// contracted count. For example, 12 users against 10 is divergent, and 12 against
				// 0 is not, because a contracted count of 0 never marks divergence.
				if (nroUsuarios > ca.getNroUsuarios() && ca.getNroUsuarios() > 0)
					ca.setDivergente(true);
				else
					ca.setDivergente(false);
				// save also registers the client with eNotas, so this pass makes one eNotas call
				// per subscription.
				save(ca);
			} catch (Exception e) {
				// Each subscription has its own try block, so a failure logs only the exception
				// message, without the stack trace, and the loop moves on.
				LoggerFactory.getLogger(CobrancaAssinaturaService.class).error(e.getMessage());
			}
		}
	}

}
