/*
 * Takes an uploaded file, unzips it when needed and decodes it with a charset chosen by import
 * kind. It then splits the text into lines and loads the column mappings stored for that kind.
 * Order kinds go to VivoPedidoImportacao and status kinds to VivoPedidoImportacaoStatus, and the
 * log returned is sent to the user as a notification. The remaining methods pass straight through
 * to ImportacoesRepository to read, count and save those mappings.
 */
package br.com.quabedex.app.features.importacoes.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.importacoes.repository.ImportacoesRepository;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.ZipFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ImportacoesService implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired
  private VivoPedidoImportacao vivoPedidoImportacao;

  @Autowired
  private VivoPedidoImportacaoStatus importacaoStatus;

  @Autowired
  private ImportacoesRepository importacoesRepository;

  @Autowired
  private NotificacoesService notificacoesService;

  /**
   * Runs on the "asyncDefault" executor and returns at once, so exceptions never reach the caller.
   * A notification is sent when the import finishes, and another when it fails with an exception.
   */
  @Async("asyncDefault")
  public void importarArquivos(EstruturaUsuario eu, InputStream isFile, String mimeType,
      ImportacoesTipoEnum tipo, boolean forcar) {
    // Starts as null so the finally block closes only what was actually opened; if unzipping
    // throws, only isFile gets closed.
    InputStream is = null;
    try {
      // Matches any mime type containing "zip", such as "application/zip" or
      // "application/x-zip-compressed". A null mimeType throws here and is reported through the
      // failure notification.
      if (mimeType.contains("zip")) {
        is = ZipFile.unzip(isFile);
      } else {
        is = isFile;
      }
      // The two status kinds are decoded as UTF-16; every other kind is decoded as ISO-8859-1.
      String charset = !tipo.equals(ImportacoesTipoEnum.VIVO_MOVEL_STATUS)
          && !tipo.equals(ImportacoesTipoEnum.VIVO_COTACAO_STATUS) ? "iso-8859-1" : "UTF-16";
      String log = "";
      String conteudo = InputStreamUtil.toString(is, Charset.forName(charset));
      // Splits on "\n" only, so CRLF input leaves a trailing "\r" on each line; String.split also
      // drops trailing empty lines.
      String[] linhas = conteudo.split("\n");
      List<Importacoes> colunas = getByTipo(tipo);
      if (tipo.equals(ImportacoesTipoEnum.VIVO_MOVEL) || tipo.equals(ImportacoesTipoEnum.VIVO_FIXA)
          || tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
        log = vivoPedidoImportacao.importarPedidos(eu, linhas, colunas, forcar, tipo);
      } else {
        if (tipo.equals(ImportacoesTipoEnum.VIVO_MOVEL_STATUS)
            || tipo.equals(ImportacoesTipoEnum.VIVO_COTACAO_STATUS)) {
          log = importacaoStatus.atualizarStatus(eu, linhas, colunas);
        } else {
          // The branches cover all six current kinds. A kind added later that matches none of them
          // leaves log empty and still sends a success notification.
          if (tipo.equals(ImportacoesTipoEnum.VIVO_AVANCADA)) {
            throw new BusinessException("Não implementado");
          }
        }
      }
      notificacoesService.notify(eu, "Atualização Pedidos Vivo",
          "Atualizacao " + tipo.name() + " finalizada:\n" + log);

    } catch (Exception e) {
      // The original exception is attached as suppressed to the one thrown.
      notificacoesService.notify(eu, "Atualização Pedidos Vivo",
          "Atualizacao " + String.valueOf(tipo) + " falhou:\n" + e.getMessage());
      BusinessException erro = new BusinessException(e.getMessage());
      erro.addSuppressed(e);
      throw erro;
    } finally {
      // When the input was not zipped, is and isFile are the same object, so that stream is closed
      // twice.
      fechar(is);
      fechar(isFile);
    }
  }

  /**
   * Swallows IOException so that a failed close cannot replace the result or the exception already
   * thrown.
   */
  private static void fechar(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException ignored) {
        // nothing more to do
      }
    }
  }

  public List<Importacoes> getByTipo(ImportacoesTipoEnum tipo) {
    return importacoesRepository.findByTipo(tipo);
  }

  public List<Importacoes> getByTipo(ImportacoesTipoEnum tipo, Pageable pageable) {
    return importacoesRepository.findByTipo(tipo, pageable);
  }

  public long countByTipo(ImportacoesTipoEnum tipo) {
    return importacoesRepository.countByTipo(tipo);
  }

  public Importacoes save(Importacoes importacoes) {
    return importacoesRepository.save(importacoes);
  }

}
