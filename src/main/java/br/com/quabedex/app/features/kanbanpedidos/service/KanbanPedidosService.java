/*
 * Stands between callers and the kanban repository, and most lookups pass straight through. The
 * paged list and count methods each choose one of four derived queries by which name filters are
 * set. Saving requires a structure user. Export fills a spreadsheet template with the native
 * export rows and uploads the result. getKanban and countKanban called with the same filters use
 * matching queries, so a page and its total agree.
 */
package br.com.quabedex.app.features.kanbanpedidos.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidosDTO;
import br.com.quabedex.app.features.kanbanpedidos.repository.KanbanPedidosRepository;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class KanbanPedidosService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private KanbanPedidosRepository kanbanPedidosRepository;

	public List<KanbanPedidos> getAllKanban(Long euId) {
		return kanbanPedidosRepository.findByEstruturaUsuarioId(euId);
	}

	public List<KanbanPedidos> getAllKanban(EstruturaUsuario eu) {
		return kanbanPedidosRepository.findByEstruturaUsuario(eu);
	}

	public KanbanPedidos getKanban(EstruturaUsuario eu, PedidoEtapa pe) {
		return kanbanPedidosRepository.findByEstruturaUsuarioAndPedidoEtapa(eu, pe);
	}

	/**
	 * Returns a user's rows of one order type, lowest position first.
	 */
	public List<KanbanPedidos> getKanban(Long euId, PedidoTipoEnum pte) {
		return kanbanPedidosRepository.findByEstruturaUsuarioIdAndPedidoEtapaPedidoTipoOrderByPosition(euId, pte);
	}

	/**
	 * Returns export DTOs rather than entities, covering every user of the structure whether
	 * active or not.
	 */
	public List<KanbanPedidosDTO> getKanban(Estrutura e){
		return kanbanPedidosRepository.findForExportation(e);
	}
	
	public List<KanbanPedidos> getKanban(Estrutura e, String filterUsuario, String filterEtapa, PedidoTipoEnum pte,
			Boolean ativo, Pageable pageable) {
		// Null filters become empty strings so the branch tests below need no null checks. An
		// empty filter means no filter.
		filterUsuario = filterUsuario == null ? "" : filterUsuario;
		filterEtapa = filterEtapa == null ? "" : filterEtapa;
		
		// Exactly one branch applies. For example, filterUsuario "ana" with filterEtapa null takes
		// this one and matches users whose name contains ana. When both filters are empty, the
		// call falls through to the unfiltered query.
		if (!filterUsuario.isEmpty() && filterEtapa.isEmpty()) {
			return kanbanPedidosRepository
					.findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterUsuario, pte, pageable);
		}

		if (!filterEtapa.isEmpty() && filterUsuario.isEmpty()) {
			return kanbanPedidosRepository
					.findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterEtapa, pte, pageable);
		}

		if (!filterUsuario.isEmpty() && !filterEtapa.isEmpty()) {
			return kanbanPedidosRepository
					.findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterUsuario, filterEtapa, pte, pageable);
		}

		return kanbanPedidosRepository.findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaPedidoTipo(e,
				ativo, pte, pageable);
	}

	/**
	 * Mirrors getKanban branch for branch, but ativo is a primitive here, so the count queries
	 * never receive a null flag.
	 */
	public long countKanban(Estrutura e, String filterUsuario, String filterEtapa, PedidoTipoEnum pte, boolean ativo) {
		filterUsuario = filterUsuario == null ? "" : filterUsuario;
		filterEtapa = filterEtapa == null ? "" : filterEtapa;
		
		if (!filterUsuario.isEmpty() && filterEtapa.isEmpty()) {
			return kanbanPedidosRepository
					.countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterUsuario, pte);
		}

		if (!filterEtapa.isEmpty() && filterUsuario.isEmpty()) {
			return kanbanPedidosRepository
					.countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterEtapa, pte);
		}

		if (!filterUsuario.isEmpty() && !filterEtapa.isEmpty()) {
			return kanbanPedidosRepository
					.countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
							e, ativo, filterUsuario, filterEtapa, pte);
		}

		return kanbanPedidosRepository
				.countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaPedidoTipo(e,
						ativo, pte);
	}
	
	/**
	 * Only the structure user is checked here, and a missing one raises BusinessException. The
	 * returned instance carries the generated id after an insert.
	 */
	public KanbanPedidos save(KanbanPedidos kp) {
		if (kp.getEstruturaUsuario() == null) {
			throw new BusinessException("Informe estrutura usuario");
		}
		return kanbanPedidosRepository.save(kp);
	}

	/**
	 * Removes every kanban row of the structure, loading them first and deleting each one
	 * separately.
	 */
	public void zerar(Estrutura e) {
		for (KanbanPedidos kp : kanbanPedidosRepository.findByEstruturaUsuarioEstrutura(e)) {
			kanbanPedidosRepository.delete(kp);
		}
	}

	public void delete(Set<KanbanPedidos> lista) {
		for (KanbanPedidos kp : lista) {
			kanbanPedidosRepository.delete(kp);
		}
	}

	public void delete(KanbanPedidos kp) {
		kanbanPedidosRepository.delete(kp);
	}

	public void deleteByEstruturaUsuario(EstruturaUsuario eu) {
		kanbanPedidosRepository.deleteByEstruturaUsuario(eu);
	}
	
	/**
	 * Loads the template, writes one row per export DTO into its Exportacao sheet, uploads the
	 * workbook under a new name and returns whatever the upload returns.
	 */
	public String export(Estrutura e) {
		InputStream is = null;
		Workbook xls = null;
		try {
			
			is = StorageUtil.getObjectModelo("ExportacaoKanban-v2.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");
			
			// Row 0 is never written, so the template's first row stays as it is. Three DTOs would
			// fill rows 1 to 3.
			int linha = 1;
			
			for (KanbanPedidosDTO k : getKanban(e)) {
				
				Row row = aba.createRow(linha);
				
				// Column order is user name, login, profile, team, status, stage name, stage type
				// and position.
				row.createCell(0).setCellValue(k.getUsuarioNome());
				row.createCell(1).setCellValue(k.getUsuarioLogin());
				row.createCell(2).setCellValue(k.getUsuarioPerfil());
				row.createCell(3).setCellValue(k.getUsuarioEquipe());
				row.createCell(4).setCellValue(k.getSituacao());
				row.createCell(5).setCellValue(k.getEtapaNome());
				row.createCell(6).setCellValue(k.getEtapaTipo());
				row.createCell(7).setCellValue(k.getPosition());
				
				linha++;
			}
			
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);

		} catch (Exception ex) {
			// Any failure in storage, template or upload is rethrown as BusinessException carrying
			// only the message.
			throw new BusinessException(ex.getMessage());
		} finally {
			// Errors while closing are swallowed, so they never replace the returned value or an
			// exception already under way.
			try {
				xls.close();
				is.close();
				xls = null;
				is = null;
			} catch (Exception e1) {
			}
		}
	}

}
