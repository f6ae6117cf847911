/*
 * Stores user attachments. The file contents go to object storage under a random key plus the
 * original extension, and a row records that key, the file name, the user and the structure-user
 * context. The batch save walks every file in a temporary buffer, uploads it, and then saves its
 * row through the validating single save. Delete rebuilds the same storage key from the row before
 * removing both the object and the row.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioAnexo;
import br.com.quabedex.app.features.usuario.repository.UsuarioAnexoRepository;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsuarioAnexoService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private UsuarioAnexoRepository anexoRepository;

	/**
	 * Rejects a row that lacks the structure-user link, a non-blank stored key or a user, before
	 * anything is written.
	 */
	public UsuarioAnexo save(UsuarioAnexo usuarioAnexo) {
		if (usuarioAnexo.getEstruturaUsuario() == null) {
			throw new BusinessException("Estrutura Usuario obrigatorio");
		}

		if (usuarioAnexo.getHashArquivo().isBlank()) {
			throw new BusinessException("Hash obrigatorio");
		}

		if (usuarioAnexo.getUsuario() == null) {
			throw new BusinessException("Usuario obrigatorio");
		}

		return anexoRepository.save(usuarioAnexo);
	}

	public void save(Usuario usuario, EstruturaUsuario euContext, TempFileMultiBuffer buffer) {

		for (String file : buffer.getFiles()) {

			String extensao = FileUtil.getExtension(buffer.getFileData(file).getFileName());
			// The stored key keeps no extension, which is added only to the storage object name:
			// key abc with file nota.pdf is uploaded as abc.pdf, and delete rebuilds abc.pdf the
			// same way.
			var hash = HashUtil.getUUI();

			try {
				// gravando no storage
				StorageUtil.uploadObjectInputStream(hash + extensao, buffer.getInputStream(file));

			} catch (Exception e) {
				// An upload failure stops the loop before the row for that file is saved, while
				// files handled earlier stay stored and saved.
				throw new BusinessException("Erro ao gravar arquivo: " + e.getMessage());
			}

			UsuarioAnexo anexo = new UsuarioAnexo();
			anexo.setHashArquivo(hash);
			anexo.setEstruturaUsuario(euContext);
			anexo.setDataHora(LocalDateTime.now());
			anexo.setNomeArquivo(buffer.getFileData(file).getFileName());
			anexo.setUsuario(usuario);
			save(anexo);
		}
	}

	public void delete(UsuarioAnexo anexo) throws Exception {
		// deletando do storage
		StorageUtil.deleteObject(anexo.getHashArquivo() + FileUtil.getExtension(anexo.getNomeArquivo()));
		anexoRepository.delete(anexo);
	}

	public List<UsuarioAnexo> getAnexo(Long usuarioId) {
		return anexoRepository.findByUsuarioId(usuarioId);
	}
	
	public List<UsuarioAnexo> getAnexo(Usuario usuario) {
		return anexoRepository.findByUsuario(usuario);
	}
}
