/*
 * Answers postal-code (CEP), state, locality and area-code queries through four repositories, and
 * backfills IBGE codes for localities. findByCep tries three sources in order: the street table,
 * then a locality's general code, then a remote ViaCEP JSON lookup. The remote base address comes
 * from getViaCepUrl, which atUpdates in atualizaIbge share. Every query method delegates straight
 * to a repository except those two, which also call the remote service.
 */
package br.com.quabedex.app.features.cep.service;

import br.com.quabedex.app.features.cep.dto.CepResult;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepLogradouro;
import br.com.quabedex.app.features.cep.model.CepTipoLocalidadeEnum;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.repository.CepLocalidadeRepository;
import br.com.quabedex.app.features.cep.repository.CepLogradouroRepository;
import br.com.quabedex.app.features.cep.repository.CepUfRepository;
import br.com.quabedex.app.features.cep.repository.DddRepository;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CepService implements Serializable {

  private static final long serialVersionUID = 1L;
  @Autowired
  private CepLocalidadeRepository cepLocalidadeRepository;
  @Autowired
  private CepUfRepository cepUfRepository;
  @Autowired
  private CepLogradouroRepository cepLogradouroRepository;
  @Autowired
  private DddRepository dddRepository;

  // ############################Localidade####################################
  public List<CepLocalidade> getLocalidadeByUf(CepUf uf) {
    return cepLocalidadeRepository.findByCepUf(uf);
  }

  /**
   * Only localities typed MUNICIPIO match, so a district with the same name and state is never
   * returned here.
   */
  public CepLocalidade getLocalidadeByNome(CepUf uf, String nome) {
    return cepLocalidadeRepository.findByUfAndNome(uf, nome, CepTipoLocalidadeEnum.MUNICIPIO);
  }

  public CepUf getUfBySigla(String sigla) {
    return cepUfRepository.findBySigla(sigla);
  }

  public List<CepUf> getUf() {
    return cepUfRepository.findAll();
  }

  /**
   * An empty string makes getDdd(String) take the "all codes" branch.
   */
  public List<String> getDdd() {
    return getDdd("");
  }

  public List<String> getDdd(CepUf uf) {
    return getDdd(uf.getSigla());
  }

  /**
   * An empty string returns every code and any other value filters by state. A null argument
   * throws a NullPointerException at isEmpty.
   */
  public List<String> getDdd(String uf) {
    if (uf.isEmpty()) {
      return dddRepository.getAll();
    } else {
      return dddRepository.getByEstado(uf);
    }
  }

  /**
   * A street match wins and carries false. A locality-wide match carries true, with blank street
   * and district. A remote result also carries false. Any exception in the remote step yields
   * null, so callers must handle null.
   */
  public CepResult findByCep(String cep) {
    CepLogradouro cepPorRua = cepLogradouroRepository.findByCep(cep);
    if (!ValidationUtil.isBlank(cepPorRua)) {
      return new CepResult(cepPorRua.getCepLocalidade().getNome(), cepPorRua.getCepUf().getSigla(), cepPorRua.getNomeAbreviado(),
          cepPorRua.getCepBairro().getNome(), false);
    }

    CepLocalidade cepPorCidade = cepLocalidadeRepository.findByCepGeral(cep);
    if (!ValidationUtil.isBlank(cepPorCidade)) {
      return new CepResult(cepPorCidade.getNome(), cepPorCidade.getCepUf().getSigla(), "", "", true);
    }

    ExternalConnection conexao = new ExternalConnection();
    try {
      JSONObject json = conexao.executeGet(getViaCepUrl() + "/ws/" + cep + "/json/").toJsonObject();
      // JSONObject.getString throws when a key is missing. The catch below turns that into a null
      // result rather than a partial CepResult.
      return new CepResult(json.getString("localidade"), json.getString("uf"), json.getString("logradouro"), json.getString("bairro"), false);
    } catch (Exception e) {
      return null;
    }
  }

  private String getViaCepUrl() {
    String url = EnvironmentVariables.getValue("VIACEP_URL");
    return url == null || url.isBlank() ? "https://viacep.com.br" : url.replaceAll("/+$", "");
  }

  /**
   * Returns the raw street entity with no locality or remote fallback, unlike findByCep.
   */
  public CepLogradouro findByCepOriginal(String cep) {
    return cepLogradouroRepository.findByCep(cep);
  }

  /**
   * An exception for one locality only logs its message and skips that locality; the loop goes
   * on with the rest. A failure while loading the list is logged the same way.
   */
  public void atualizaIbge() {
    try {
      ExternalConnection conexao = new ExternalConnection();
      List<CepLocalidade> lista = cepLocalidadeRepository.findByCodigoIbge();
      for (CepLocalidade cepLocalidade : lista) {
        try {
          // Non-digits are removed first, so "12345-678" becomes "12345678". Codes without exactly
          // 8 digits are skipped without a request.
          String cepGeral = StringUtil.numbersOnly(cepLocalidade.getCepGeral());
          if (cepGeral.length() != 8) {
            continue;
          }
          String html = conexao.executeGet(getViaCepUrl() + "/ws/" + cepGeral + "/json/").getReturnedHtml();
          // A plain text check runs before parsing, so a body containing neither word is skipped
          // without being parsed or saved.
          if (html.contains("erro") || html.contains("ibge")) {
            JSONObject json = new JSONObject(html);
            // Error responses are skipped and leave the locality unchanged.
            if (json.has("erro")) {
              continue;
            }
            cepLocalidade.setCodigoIbge(json.getString("ibge"));
            // Each locality is saved as soon as its code is read, one save per locality.
            cepLocalidadeRepository.save(cepLocalidade);
          }
        } catch (Exception e) {
          // Only the message is logged, with no stack trace.
          LoggerFactory.getLogger(CepService.class).error(e.getMessage());
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger(CepService.class).error(e.getMessage());
    }
  }
}
