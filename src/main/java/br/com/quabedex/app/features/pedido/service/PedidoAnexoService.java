/*
 * Manages a Pedido's file attachments. Uploads go to object storage under a random UUID name plus
 * the original extension, and a PedidoAnexo row keeps that UUID with the original file name.
 * Inserts and user-triggered deletes write a Pedido log entry. getAnexo also merges attachments of
 * the Pedido named by numeroPedidoOrigem.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;
import br.com.quabedex.app.features.pedido.repository.PedidoAnexoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoAnexoService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoAnexoRepository pedidoAnexoRepository;

	@Autowired
	private PedidoLogService pedidoLogService;

	/**
	 * Requires a user, a non-blank hash and a Pedido, checked in that order, before persisting.
	 */
	public PedidoAnexo save(PedidoAnexo pedidoAnexo) {

		if (pedidoAnexo.getEstruturaUsuario() == null) {
			throw new BusinessException("Estrutura Usuario obrigatorio");
		}

		if (pedidoAnexo.getHashArquivo().isBlank()) {
			throw new BusinessException("Hash obrigatorio");
		}

		if (pedidoAnexo.getPedido() == null) {
			throw new BusinessException("Pedido obrigatorio");
		}

		return pedidoAnexoRepository.save(pedidoAnexo);
	}

	/**
	 * The storage key is UUID plus extension, e.g. "contrato.pdf" becomes "<uuid>.pdf", but only
	 * the UUID is stored, so delete rebuilds the key from nomeArquivo.
	 */
	public void save(Pedido pedido, EstruturaUsuario eu, InputStream file, String nomeArquivo) {

		String extensao = FileUtil.getExtension(nomeArquivo); // pega a extensão do nome original (sem hash)
		String hash = HashUtil.getUUI();

		try {
			StorageUtil.uploadObjectInputStream(hash + extensao, file);
		} catch (Exception e) {
			// An upload failure stops here, before any PedidoAnexo row or log entry is written.
			throw new BusinessException("Erro ao gravar arquivo: " + e.getMessage());
		}

		PedidoAnexo pa = new PedidoAnexo();
		pa.setHashArquivo(hash);
		pa.setEstruturaUsuario(eu);
		pa.setDataHora(LocalDateTime.now());
		pa.setNomeArquivo(nomeArquivo);
		pa.setPedido(pedido);
		save(pa);

		pedidoLogService.salvar(pa.getPedido(), eu, "Inserido anexo: " + pa.getNomeArquivo());
	}
	
	/**
	 * Each buffered file gets its own upload, row and log entry under the same Pedido.
	 */
	public void save(Pedido pedido, EstruturaUsuario euContext, TempFileMultiBuffer buffer) {

		for (String file : buffer.getFiles()) {
			
			save(pedido, euContext, buffer.getInputStream(file), buffer.getFileData(file).getFileName());
		}
	}

	/**
	 * Passes a null user, so bulk removal writes no Pedido log entries.
	 */
	@Transactional
	public void deleteByPedido(Pedido pedido, Boolean excluirAnexoBucket) throws Exception {
		for (PedidoAnexo pa : pedidoAnexoRepository.findByPedidoId(pedido.getId())) {
			delete(pa, null, excluirAnexoBucket);
		}
	}

	public void delete(PedidoAnexo pa, EstruturaUsuario euContext, Boolean excluirAnexoBucket) throws Exception {
		
		if (excluirAnexoBucket) {
			String extensao = FileUtil.getExtension(pa.getNomeArquivo());
			// Stored hash "abc" with file "a.pdf" deletes "abc.pdf"; a hash that already contains
			// the extension is used unchanged.
			StorageUtil.deleteObject(pa.getHashArquivo().contains(extensao) ? pa.getHashArquivo() : pa.getHashArquivo() + extensao);
		}
		pedidoAnexoRepository.delete(pa);
		if (euContext != null) {
			pedidoLogService.salvar(pa.getPedido(), euContext, "Exclusão anexo: " + pa.getNomeArquivo());
		}
	}

	public List<PedidoAnexo> getAnexoByPedidoAndNome(Pedido p, String nome) {
		return pedidoAnexoRepository.findByPedidoAndNomeArquivo(p, nome);
	}

	public List<PedidoAnexo> getAnexo(Pedido p) {
		// Without an origin number only the Pedido's own attachments return; otherwise those of
		// the origin Pedido are appended after them.
		if (p.getNumeroPedidoOrigem() == null || p.getNumeroPedidoOrigem().isBlank()) {
			return pedidoAnexoRepository.findByPedidoId(p.getId());
		}

		List<PedidoAnexo> lista = pedidoAnexoRepository.findByPedidoId(p.getId());
		lista.addAll(pedidoAnexoRepository.findByPedidoNumero(p.getNumeroPedidoOrigem()));
		return lista;
	}

	public List<PedidoAnexo> getByEstrutura(Estrutura e) {
		return pedidoAnexoRepository.findByEstruturaUsuarioEstrutura(e);
	}

	public List<PedidoAnexo> getByHash(String hash) {
		return pedidoAnexoRepository.findByHashArquivo(hash);
	}
}
