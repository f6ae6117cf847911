/*
 * Looks up and maintains the order stages (PedidoEtapa) of an Estrutura through
 * PedidoEtapaRepository, and creates the named system stages on first use. Each getEtapa… helper
 * passes a fixed name, an origin and an order type to getAndCreate. getAndCreate looks up by
 * Estrutura, name, origin and type, and when nothing matches it builds a new stage in createEtapa
 * and persists it through salvar. save and salvar are two separate persist paths with different
 * defaults. filter and count pick their query the same way so a page and its total agree, and
 * exportar writes a given list into a spreadsheet template and uploads the result.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoEtapaBIDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.repository.PedidoEtapaRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoEtapaService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of the system stages that getAndCreate finds or creates. They are already upper case,
	 * so the upper-casing in getAndCreate leaves their case unchanged.
	 */
	private final String NOME_ETAPA_INICIAL_COMERCIAL = "AGUARDANDO INTERACAO";
	private final String NOME_ETAPA_INICIAL_POS_VENDA = "AGUARDANDO TRATAMENTO";
	private final String NOME_ETAPA_INICIAL_WHATSAPP = "AGUARDANDO ATENDIMENTO";
	private final String NOME_ETAPA_FINAL_WHATSAPP = "FINALIZADO";
	private final String NOME_RETORNO_FUTURO = "RETORNO FUTURO";
	private final String NOME_VENDA_PERDIDA = "VENDA PERDIDA";
	private final String NOME_ARQUIVADO = "ARQUIVADO";
	private final String NOME_AGUARDANDO_SINCRONIA = "AGUARDANDO SINCRONIA";
	private final String NOME_ETAPA_INTERACAO = "INTERACAO COM CLIENTE";
	
	@Autowired
	private PedidoEtapaRepository pedidoEtapaRepository;
	
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	
	/**
	 * Fills null flags before persisting: obrigaTagRetornoFuturo defaults to true and
	 * atualizaDataReferencia to false, and stamps the update time. Unlike salvar, this does not
	 * set estrutura or a missing SLA.
	 */
	public PedidoEtapa save(PedidoEtapa pe) {
		pe.setDataHoraAtualizacao(LocalDateTime.now());
		if (pe.getObrigaTagRetornoFuturo() == null) {
			pe.setObrigaTagRetornoFuturo(true);
		}
		if (pe.getAtualizaDataReferencia() == null) {
			pe.setAtualizaDataReferencia(false);
		}
		return pedidoEtapaRepository.save(pe);
	}
	
	@Transactional
	public void delete(PedidoEtapa pe) {
		pedidoEtapaRepository.delete(pe);
	}
	/**
	 * With a non-empty nome only Estrutura, the name substring and the type filter the rows, and
	 * ativo, sincronizavel and editavel are ignored. Otherwise all three flags are matched along
	 * with Estrutura and type.
	 */
	public List<PedidoEtapa> filter(
					Estrutura estrutura,
					String nome,
					PedidoTipoEnum tipo,
					Boolean ativo,
					Boolean sincronizavel,
					Boolean editavel,
					Pageable pageable) {
		if (nome != null && !nome.isEmpty()) {
			return pedidoEtapaRepository.findByEstruturaAndNomeContainsAndPedidoTipo(
					estrutura, nome, tipo, pageable);
		} else {
			return pedidoEtapaRepository.findByEstruturaAndPedidoTipoAndAtivoAndSincronizavelAndEditavel(
					estrutura, tipo, ativo, sincronizavel, editavel, pageable);
		}
	}
	/**
	 * Uses the same branch rule as filter, so the total matches the rows filter returns for the
	 * same arguments.
	 */
	public long count(
			Estrutura estrutura,
			String nome,
			PedidoTipoEnum tipo,
			Boolean ativo,
			Boolean sincronizavel,
			Boolean editavel) {
		if (nome != null && !nome.isEmpty()) {
			return pedidoEtapaRepository.countByEstruturaAndNomeContainsAndPedidoTipo(
					estrutura, nome, tipo);
		} else {
			return pedidoEtapaRepository.countByEstruturaAndPedidoTipoAndAtivoAndSincronizavelAndEditavel(
					estrutura, tipo, ativo, sincronizavel, editavel);
		}
	}
	/**
	 * Returns null when no stage has this id, so callers must check the result.
	 */
	public PedidoEtapa getById(Long id) {
		Optional<PedidoEtapa> optPe = pedidoEtapaRepository.findById(id);
		if (optPe.isPresent()) {
			return optPe.get();
		} else {
			return null;
		}
	}
	
	// ETAPAS CRIADAS VIA PROGRAMACAO QUANDO AINDA NAO EXISTEM
	
	public PedidoEtapa getEtapaAguardandoSincronia(Estrutura estrutura, PedidoOrigem origem) {
		return getAndCreate(estrutura, NOME_AGUARDANDO_SINCRONIA, origem, PedidoTipoEnum.COMERCIAL);
	}
	
	/**
	 * Only COMERCIAL, POS_VENDA and WHATSAPP have an initial stage, each resolved under the
	 * Estrutura's activity origin. Any other type returns null without touching the repository.
	 */
	public PedidoEtapa getEtapaInicial(Estrutura estrutura, PedidoTipoEnum pte) {
		if (pte.equals(PedidoTipoEnum.COMERCIAL))
			return getAndCreate(
						estrutura,
						NOME_ETAPA_INICIAL_COMERCIAL, 
						pedidoOrigemService.getOrigemAtividade(estrutura), pte);
		else if (pte.equals(PedidoTipoEnum.POS_VENDA))
			return getAndCreate(
					estrutura,
					NOME_ETAPA_INICIAL_POS_VENDA,
					pedidoOrigemService.getOrigemAtividade(estrutura), pte);
		else if (pte.equals(PedidoTipoEnum.WHATSAPP))
			return getAndCreate(
					estrutura,
					NOME_ETAPA_INICIAL_WHATSAPP,
					pedidoOrigemService.getOrigemAtividade(estrutura), pte);
		else
			return null;
	}
	
	/**
	 * Only WHATSAPP has a final stage, and every other type returns null.
	 */
	public PedidoEtapa getEtapaFinal(Estrutura estrutura, PedidoTipoEnum pte) {
		if (pte.equals(PedidoTipoEnum.WHATSAPP))
			return getAndCreate(
					estrutura,
					NOME_ETAPA_FINAL_WHATSAPP,
					pedidoOrigemService.getOrigemAtividade(estrutura), pte);
		else
			return null;
	}
	
	/**
	 * The lookup key includes the type, so each order type gets its own archive stage under the
	 * same name.
	 */
	public PedidoEtapa getEtapaArquivamento(Estrutura estrutura, PedidoTipoEnum tipo) {
		return getAndCreate(estrutura, NOME_ARQUIVADO, pedidoOrigemService.getOrigemAtividade(estrutura), tipo);
	}
	
	public PedidoEtapa getEtapaRetornoFuturo(Estrutura estrutura, PedidoTipoEnum pte) {
		return getAndCreate(estrutura, NOME_RETORNO_FUTURO, pedidoOrigemService.getOrigemAtividade(estrutura), pte);
	}
	
	public PedidoEtapa getEtapaVendaPerdida(Estrutura estrutura) {
		return getAndCreate(estrutura, NOME_VENDA_PERDIDA, pedidoOrigemService.getOrigemAtividade(estrutura), PedidoTipoEnum.COMERCIAL);
	}
	
	public PedidoEtapa getEtapaInteracao(Estrutura estrutura) {
		return getAndCreate(estrutura, NOME_ETAPA_INTERACAO, pedidoOrigemService.getOrigemAtividade(estrutura), PedidoTipoEnum.COMERCIAL);
	}
	
	/**
	 * The name is a literal here rather than a class constant, and the stage is always of type
	 * WHATSAPP.
	 */
	public PedidoEtapa getEtapaFinanceiro(Estrutura estrutura) {
		return getAndCreate(estrutura, "FINANCEIRO", pedidoOrigemService.getOrigemAtividade(estrutura), PedidoTipoEnum.WHATSAPP);
	}
	
	public List<PedidoEtapa> getAllAtivos(Estrutura estrutura) {
		return pedidoEtapaRepository.findByEstruturaAndAtivoOrderByNome(estrutura, true);
	}
	
	public List<PedidoEtapa> getAtivos(Estrutura estrutura, PedidoTipoEnum pte) {
		return pedidoEtapaRepository.findByEstruturaAndAtivoAndPedidoTipoOrderByNome(estrutura, true, pte);
	}
	
	public List<PedidoEtapa> getAtivos(Estrutura estrutura, PedidoTipoEnum pte, PedidoOrigem origem) {
		return pedidoEtapaRepository.findByEstruturaAndAtivoAndPedidoTipoAndPedidoOrigemOrderByNome(estrutura, true, pte, origem);
	}
	public List<PedidoEtapa> getAtivos(Estrutura estrutura, String nome, PedidoTipoEnum pte) {
		return pedidoEtapaRepository.findByEstruturaAndNomeAndAtivoAndPedidoTipoOrderByNome(estrutura, nome, Boolean.TRUE, pte);
	}
	
	/**
	 * An empty nome falls back to listing all active stages for the origin and type. Any failure,
	 * including the one a null nome raises, is rethrown as a BusinessException that carries only
	 * the original message.
	 */
	public List<PedidoEtapa> getAtivosNomeContains(
								Estrutura estrutura,
								String nome,
								PedidoOrigem po, 
								PedidoTipoEnum pte) {
		try {
			if (!nome.isEmpty()) {
				return pedidoEtapaRepository.findByNomeContainingAndEstruturaAndAtivoAndPedidoOrigemAndPedidoTipoOrderByNome(
						nome, estrutura, true, po, pte);
			} else {
				return pedidoEtapaRepository.findByEstruturaAndAtivoAndPedidoOrigemAndPedidoTipoOrderByNome(
						estrutura, Boolean.TRUE, po, pte);
			}
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		}
	}
	
	/**
	 * The name is passed through unchanged, unlike in getAndCreate. When several rows match, the
	 * first in name order is returned, and null is returned when none match.
	 */
	public PedidoEtapa getByNome(Estrutura estrutura, String nome, PedidoOrigem pedidoOrigem, PedidoTipoEnum pte) {
		List<PedidoEtapa> lpe = 
				pedidoEtapaRepository.findByEstruturaAndNomeAndPedidoOrigemAndPedidoTipoOrderByNome(estrutura, nome, pedidoOrigem, pte);
		if (lpe != null && lpe.size() > 0) {
			return lpe.get(0);
		} else {
			return null;
		}
	}
	/**
	 * The name goes through StringUtil.normalize and then upper case before the empty check and
	 * the lookup. A stage created here is therefore stored under that form, and later calls with
	 * the same text find it again instead of adding a duplicate.
	 */
	public PedidoEtapa getAndCreate(Estrutura estrutura, String nome, PedidoOrigem pedidoOrigem, PedidoTipoEnum pte) {
		
		nome = StringUtil.normalize(nome).toUpperCase();
		
		if (nome.isEmpty())
			throw new BusinessException("Nome da etapa do pedido não informado");
		List<PedidoEtapa> lpe = 
				pedidoEtapaRepository.findByEstruturaAndNomeAndPedidoOrigemAndPedidoTipoOrderByNome(estrutura, nome, pedidoOrigem, pte);
		if (lpe != null && lpe.size() > 0) {
			return lpe.get(0);
		} else {
			return createEtapa(estrutura, nome, pedidoOrigem, pte);
		}
	}
	
	/**
	 * Presets the new stage as active, sincronizavel, editavel, with a 24-hour SLA and
	 * obrigaTagRetornoFuturo set. Because slaHoras is already 24, the zero default in salvar does
	 * not apply. atualizaDataReferencia is left unset on this path.
	 */
	private PedidoEtapa createEtapa(Estrutura estrutura, String nome, PedidoOrigem pedidoOrigem, PedidoTipoEnum pte) {
		PedidoEtapa pe = new PedidoEtapa();
		pe.setAtivo(true);
		pe.setEstrutura(estrutura);
		pe.setNome(nome);
		pe.setPedidoOrigem(pedidoOrigem);
		pe.setSincronizavel(true);
		pe.setEditavel(true);
		pe.setPedidoTipo(pte);
		pe.setSlaHoras(24);
		pe.setObrigaTagRetornoFuturo(Boolean.TRUE);
		return salvar(pe, estrutura);
	}
	
	/**
	 * Always overwrites the stage's Estrutura with the argument and stamps the update time. A null
	 * slaHoras becomes 0.
	 */
	public PedidoEtapa salvar(PedidoEtapa etapa, Estrutura estrutura) {
		etapa.setEstrutura(estrutura);
		etapa.setDataHoraAtualizacao(LocalDateTime.now());
		if (etapa.getSlaHoras() == null) {
			etapa.setSlaHoras(0);
		}
		return pedidoEtapaRepository.save(etapa);
	}
	
	public List<PedidoEtapaBIDTO> getForBi(Long estruturaId, LocalDateTime dataHoraUltimaCarga) {
		return pedidoEtapaRepository.findForBi(estruturaId, dataHoraUltimaCarga);
	}
	
	/**
	 * Fills the "Exportacao" sheet of the stored template with one row per stage, uploads the
	 * workbook under a new random .xlsx name, and returns the result of the upload call.
	 */
	public String exportar(EstruturaUsuario eu, List<PedidoEtapa> etapas) {
		
		InputStream isModelo = null;
		Workbook appXls = null;
		try {
			isModelo = StorageUtil.getObjectModelo("ExportacaoEtapa-v1.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			Sheet aba = appXls.getSheet("Exportacao");
			int ind = 0;
			Row row;
			for (PedidoEtapa pe : etapas) {
				// The index is incremented before the row is created, so data starts at row 1 and
				// row 0 of the template is left untouched. For example, three stages fill rows 1,
				// 2 and 3.
				ind++;
				row = aba.createRow(ind);
				row.createCell(0).setCellValue(pe.getNome());
				row.createCell(1).setCellValue(pe.isAtivo() ? "SIM" : "NÃO");
				row.createCell(2).setCellValue(pe.isEditavel() ? "SIM" : "NÃO");
				row.createCell(3).setCellValue(pe.isSincronizavel() ? "SIM" : "NÃO");
				// Both slaHoras and pedidoOrigem are dereferenced here. Any exception they raise
				// is caught below and rethrown as a BusinessException.
				row.createCell(4).setCellValue(pe.getSlaHoras().intValue());
				row.createCell(5).setCellValue(pe.getPedidoOrigem().getNome());
				row.createCell(6).setCellValue(pe.getPedidoTipo().name());
			}
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		} finally {
			// Closes the template stream and the workbook, and any exception raised while closing
			// is discarded.
			try {
				isModelo.close();
				appXls.close();
				isModelo = null;
				appXls = null;
			} catch (Exception e) {
			}
		}
	}
}
