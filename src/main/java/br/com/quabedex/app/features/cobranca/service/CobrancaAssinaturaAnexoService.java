/*
 * Stores attachments for a CobrancaAssinatura. Each uploaded stream goes to object storage under a
 * generated key, and then a CobrancaAssinaturaAnexo row records that key, the original file name,
 * the uploading user and the time. The buffer overload feeds each buffered file through the
 * single-file save, which in turn calls the entity save. Reads and deletes go straight to the
 * repository.
 */
package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaAnexo;
import br.com.quabedex.app.features.cobranca.repository.CobrancaAssinaturaAnexoRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobrancaAssinaturaAnexoService {

  @Autowired
  private CobrancaAssinaturaAnexoRepository repository;

  public List<CobrancaAssinaturaAnexo> getByCobrancaAssinatura(CobrancaAssinatura ca) {
    return repository.findByCobrancaAssinatura(ca);
  }

  public CobrancaAssinaturaAnexo save(CobrancaAssinaturaAnexo caa) {
    return repository.save(caa);
  }

  public void save(CobrancaAssinatura ca, EstruturaUsuario eu, InputStream file, String nomeArquivo) {
    String extensao = FileUtil.getExtension(nomeArquivo);
    // The storage key is the value from HashUtil.getUUI() followed by the original extension, so
    // the client's file name is never used as the key and is kept only in nomeArquivo.
    String hash = HashUtil.getUUI() + extensao;
    try {
      StorageUtil.uploadObjectInputStream(hash, file);
    } catch (Exception e) {
      // Any upload failure is rethrown as a BusinessException before the entity is built, so no
      // attachment row is written for a failed upload.
      throw new BusinessException("Erro ao gravar arquivo: " + e.getMessage());
    }
    CobrancaAssinaturaAnexo caa = new CobrancaAssinaturaAnexo();
    caa.setHashArquivo(hash);
    caa.setEstruturaUsuario(eu);
    caa.setDataHora(LocalDateTime.now());
    caa.setNomeArquivo(nomeArquivo);
    caa.setCobrancaAssinatura(ca);
    save(caa);
  }

  public void save(CobrancaAssinatura ca, EstruturaUsuario euContext, TempFileMultiBuffer buffer) {
    // Each buffered file is uploaded and recorded in turn; an exception on one file stops the
    // loop, and the remaining files are not processed.
    for (String file : buffer.getFiles()) {
      save(ca, euContext, buffer.getInputStream(file), buffer.getFileData(file).getFileName());
    }

  }

  public void delete(CobrancaAssinaturaAnexo caa) {
    repository.delete(caa);
  }

}
