/*
 * Imports a provider enrichment result into DataStone records. processar loads a layout
 * configuration into the jsonDs field and polls getStatus until the result carries a file link. It
 * then downloads the semicolon-separated text, decides from its header whether rows are companies
 * or people, and saves one DataStone per record with its contacts and partners. The layout maps
 * each field name to a pf and a pj column index, and its inicioContatos entry gives where contact
 * columns begin. jsonDs is set only by processar and read by the row helpers, so those helpers
 * depend on processar having run first.
 */
package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.datastone.model.DataStone;
import br.com.quabedex.app.features.datastone.model.DataStoneContato;
import br.com.quabedex.app.features.datastone.model.DataStoneContatoTipoEnum;
import br.com.quabedex.app.features.datastone.model.DataStoneSocios;
import br.com.quabedex.app.features.datastone.repository.DataStoneRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoneProcessaService {

    @Autowired
    private ConfigurationsService configurationsService;

    @Autowired
    private DataStoneRepository repository;

    @Autowired
    private DataStoneService dataStoneService;

    private JSONObject jsonDs;

    public void processar(Integer dataStoneArquivoId) throws Exception {
        // A null id stops the job before any request is made.
        if (dataStoneArquivoId == null) {
            throw new BusinessException("Arquivo não encontrado");
        }

        // Reloaded on each call, so layout changes in the configuration apply to the next import.
        jsonDs = configurationsService.get(ConfigurationEnum.JSON_DATA_STONE).getJsonValue();
        boolean achei = false;
        // Polls every 10 seconds, up to 30 times (about five minutes), until the result JSON
        // carries a file link; a provider that never gives one ends in the exception below.
        int tentativas = 0;
        while (!achei && tentativas++ < 30) {
            JSONObject j = getStatus(dataStoneArquivoId.toString());

            if (j.has("file")) {
                achei = true;
                // The whole result file is read into memory from the link before parsing.
                String fileString = InputStreamUtil.toString(new URL(j.getString("file")).openStream());

                String[] arr = fileString.split("\n");

                // Quotes are stripped from header names so exact matches, such as RAZAO in
                // getTipoPessoa, work.
                String[] cabecalho = arr[0].replace("\"", "").split(";");

                TipoProcessoEnum tipoPessoa = getTipoPessoa(cabecalho);

                // Index 0 is the header, so records start at 1; i can also jump ahead when a
                // record spans several lines.
                for (int i = 1; i < arr.length; i++) {
                    String linha = arr[i];
                    // registros quebrados em varias linhas sao unidos ate completar os campos
                    while (linha.split(";", -1).length < 20 && i + 1 < arr.length) {
                        // Pieces are joined without the newline, so the last field of one piece
                        // and the first of the next merge: 12 fields plus 9 fields give 20.
                        linha += arr[++i];
                    }
                    getDs(linha, tipoPessoa, cabecalho);
                }
            } else {
                SleepUtil.inSeconds(10);
            }
        }
        if (!achei) {
            throw new BusinessException("Arquivo não encontrado no MarketingList");
        }
    }

    private DataStone getDs(String linha, TipoProcessoEnum tp, String[] cabecalho) throws Exception {
        // The -1 limit keeps trailing empty fields, so configured indexes still line up when the
        // last columns are blank.
        String[] campos = linha.split(";", -1);
        String cpfCnpj;
        // The document is normalized by person type before the lookup, and the normalized form is
        // what gets stored.
        if (tp.equals(TipoProcessoEnum.CNPJ)) {
            cpfCnpj = StringUtil.normalizeCnpj(getCampo("cpfCnpj", tp, campos));
        } else {
            cpfCnpj = StringUtil.normalizeCpf(getCampo("cpfCnpj", tp, campos));
        }

        // An existing record for the document is updated in place instead of a duplicate being
        // created.
        DataStone ds = dataStoneService.getByCpfCnpj(cpfCnpj);
        if (ds == null) {
            ds = new DataStone();
        }
        ds.setBairro(getCampo("bairro", tp, campos));
        ds.setCep(getCampo("cep", tp, campos));
        ds.setCidade(getCampo("cidade", tp, campos));
        ds.setComplemento(getCampo("complemento", tp, campos));
        ds.setCpfCnpj(cpfCnpj);
        ds.setDataHoraConsulta(LocalDateTime.now());
        ds.setDataNascimento(getNascimento(tp, campos));
        ds.setEstado(getCampo("estado", tp, campos));
        ds.setFuncionarios(getCampo("funcionarios", tp, campos));
        ds.setLogradouro(getCampo("logradouro", tp, campos));
        ds.setNome(getCampo("nome", tp, campos));
        ds.setNomeMae(getCampo("nomeMae", tp, campos));
        ds.setNumero(getCampo("numero", tp, campos));
        // Contacts and partners are rebuilt from this row alone and set as new collections.
        ds.setContatos(getContatos(ds, tp, campos, cabecalho));
        ds.setSocios(getSocios(ds, tp, campos));

        return repository.save(ds);
    }

    private Set<DataStoneContato> getContatos(DataStone ds, TipoProcessoEnum tp, String[] campos, String[] cabecalho) {
        Set<DataStoneContato> lista = new HashSet<>();
        int pos;
        if (tp.equals(TipoProcessoEnum.CNPJ)) {
            // The first contact column differs for companies and people and comes from
            // inicioContatos in the layout.
            pos = jsonDs.getJSONObject("inicioContatos").getInt("pj");
        } else {
            pos = jsonDs.getJSONObject("inicioContatos").getInt("pf");
        }

        // Runs to the header's length and reads campos[i + 1] for phones, so each row needs at
        // least as many fields as the header.
        for (int i = pos; i < cabecalho.length; i++) {
            String valor = campos[i].replace("\"", "");
            if (cabecalho[i].contains("DDD_CEL")) {
                // Area code and number are joined, for example 11 and 987654321 give 11987654321,
                // and i is bumped below to skip the number column.
                valor += campos[i + 1].replace("\"", "");
                if (TelefoneUtil.isValid(valor)) {
                    lista.add(new DataStoneContato(ds, DataStoneContatoTipoEnum.CELULAR, valor));
                }
                i++;

            } else if (cabecalho[i].contains("DDD_FIX")) {
                valor += campos[i + 1].replace("\"", "");
                if (TelefoneUtil.isValid(valor)) {
                    lista.add(new DataStoneContato(ds, DataStoneContatoTipoEnum.FIXO, valor));
                }
                i++;
            } else if (cabecalho[i].contains("EMAIL") && ValidationUtil.isValidEmail(valor)) {
                lista.add(new DataStoneContato(ds, DataStoneContatoTipoEnum.EMAIL, valor));
            }
        }
        return lista;
    }

    private Set<DataStoneSocios> getSocios(DataStone ds, TipoProcessoEnum tp, String[] campos) {
        Set<DataStoneSocios> lista = new HashSet<>();
        // People have no partner columns, so they get an empty set.
        if (!tp.equals(TipoProcessoEnum.CNPJ)) {
            return lista;
        }
        // Two partner blocks of eight columns each, at indexes 34 to 41 and 42 to 49: CPF, name,
        // two phone and whats pairs, then two emails.
        int pos = 34;
        for (int i = 0; i < 2; i++) {
            try {
                String cpf = StringUtil.numbersOnly(campos[pos].replace("\"", ""));
                // An invalid CPF is stored as null, but the partner is still kept.
                if (!ValidationUtil.isValidCPF(cpf)) {
                    cpf = null;
                }
                DataStoneSocios dss = new DataStoneSocios();
                dss.setDataStone(ds);
                dss.setCpf(cpf);
                dss.setNomeSocio(campos[pos + 1].replace("\"", ""));
                dss.setTelefone1(StringUtil.numbersOnly(campos[pos + 2].replace("\"", "")));
                // True only when the field is exactly Y after quotes are removed.
                dss.setWhats1(campos[pos + 3].replace("\"", "").equals("Y"));
                dss.setTelefone2(StringUtil.numbersOnly(campos[pos + 4].replace("\"", "")));
                dss.setWhats2(campos[pos + 5].replace("\"", "").equals("Y"));
                dss.setEmail1(campos[pos + 6].replace("\"", ""));
                dss.setEmail2(campos[pos + 7].replace("\"", ""));
                lista.add(dss);

            } catch (Exception e) {

            }
            // Advanced outside the try, so a block that throws, for example on a short row, is
            // skipped and the next block is still read.
            pos += 8;
        }
        return lista;
    }

    /**
     * Throws an unchecked exception carrying the cause on any request or parse failure.
     */
    public JSONObject getStatus(String idArquivo) {
        try {
            String url = EnvironmentVariables.getValue("DATASTONE_URL");
            // Falls back to the default base when the variable is unset or blank; trailing slashes
            // are stripped, so .../v1// becomes .../v1.
            url = url == null || url.isBlank() ? "https://api.datastone.com.br/v1" : url.replaceAll("/+$", "");
            ExternalConnection conexao = new ExternalConnection();
            conexao.addHeader("AUTHORIZATION", "Token " + configurationsService.get(ConfigurationEnum.TOKEN_DATA_STONE).getValor());

            return conexao.executeGet(url + "/enrichment/" + idArquivo + "/result/").toJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Falha ao consultar status do arquivo " + idArquivo, e);
        }
    }

    private LocalDate getNascimento(TipoProcessoEnum tipo, String[] campos) throws Exception {
        if (tipo.equals(TipoProcessoEnum.CNPJ)) {
            return null;
        }

        // The date text is parsed with the US date pattern.
        return DateTimeUtil.toDate(getCampo("dataNascimento", tipo, campos), FormatDate.US_DATE);
    }

    private String getCampo(String campo, TipoProcessoEnum tipo, String[] campos) throws Exception {
        // An unknown field name is a layout error; it throws and ends the import.
        if (!jsonDs.has(campo)) {
            throw new Exception("Campo não existe");
        }
        JSONObject c = jsonDs.getJSONObject(campo);

        if (tipo.equals(TipoProcessoEnum.CPF)) {
            // A null index in the layout means the field does not exist for this person type, so
            // it reads as empty.
            if (c.isNull("pf")) {
                return "";
            }
            return campos[c.getInt("pf")].replace("\"", "").trim();
        } else {
            if (c.isNull("pj")) {
                return "";
            }
            // A company row shorter than the configured index also reads as empty.
            if (c.getInt("pj") >= campos.length) {
                return "";
            }
            return campos[c.getInt("pj")].replace("\"", "").trim();
        }
    }

    /**
     * A header column named exactly RAZAO marks company rows; any other header is treated as
     * people.
     */
    private TipoProcessoEnum getTipoPessoa(String[] arr) {
        for (String string : arr) {
            if (string.equals("RAZAO")) {
                return TipoProcessoEnum.CNPJ;
            }
        }
        return TipoProcessoEnum.CPF;
    }
}
