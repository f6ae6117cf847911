/*
 * Declares the custom export query that Spring Data adds to WhatsAppRepository and that
 * WhatsAppRepositoryImpl implements. The atendente, etapa, cnpjs and numeros arguments are
 * optional, and null or empty means no filter.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppExportacaoDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public interface WhatsAppRepositoryQuery {

  List<WhatsAppExportacaoDTO> exportarCadastro(Estrutura estrutura, LocalDate inicio, LocalDate fim,
      WhatsAppAtendente atendente, WhatsAppEtapaEnum etapa, Set<String> cnpjs, Set<String> numeros);

}
