/*
 * Imports clients from the first sheet of an XLSX workbook, row by row, using a caller-supplied
 * map from column header names to cell indexes. For each row with a valid CPF/CNPJ, a Cliente is
 * fetched or created through ClienteService. Its fields are overwritten only where the sheet cell
 * is non-blank, the client is saved, and it may then be linked to a supplier and product through
 * ClienteProdutoService. Row failures go into an HTML-style log separated by <BR> instead of
 * stopping the import, and the finished log is sent as a notification to eu and returned. The
 * column map is cleared and the input stream is closed at the end, so a caller cannot reuse
 * either.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteProduto;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClienteImportacaoThread implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private NotificacoesService notificacoesService;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private CepService cepService;

    @Autowired
    private UsuarioService usuarioService;

    @Autowired
    private EstruturaUsuarioService eus;

    @Autowired
    private ClienteProdutoService clienteProdutoService;

    /**
     * The current thread's name is changed and is not restored on return.
     */
    public String importar(HashMap<String, Integer> colunas, InputStream conteudo, String nomeArquivo, EstruturaUsuario eu) {
        Thread.currentThread().setName("asyncDefault-cliente-importacao");
        StringBuilder log = new StringBuilder();
        Workbook xls = null;

        try {
            xls = new XSSFWorkbook(conteudo);
            Sheet aba = xls.getSheetAt(0);
            Row row;
            // getLastRowNum is the index of the last row, not a count, hence the <= test. Rows
            // that were never created come back null and are skipped.
            for (int r = 0; r <= aba.getLastRowNum(); r++) {
                String obs = "";
                row = aba.getRow(r);
                if (row == null) {
                    continue;
                }
                //para nao importar o cabecalho
                if (getCellValue(colunas, "CNPJ", row).contains("CNPJ")) {
                    continue;
                }

                // The value is normalized and then reduced to digits. A row that ends up empty is
                // skipped without any log line.
                String cnpj = StringUtil.normalizeCpfCnpj(getCellValue(colunas, "CNPJ", row));
                cnpj = StringUtil.numbersOnly(cnpj);
                if (cnpj.isEmpty()) {
                    continue;
                }
                try {
                    // An invalid number is logged and skipped before any database access.
                    if (!ValidationUtil.isValidCnpjAndCpf(cnpj)) {
                        log.append(cnpj).append(" inválido ").append("<BR>");
                        continue;
                    }

                    Set<ClienteContato> contatos = new HashSet<>();
                    // Looks for numbered columns "E-MAIL i" and "TELEFONE i" for i from 0 to the
                    // map size minus one. With 3 mapped columns, only E-MAIL 0 to 2 and TELEFONE 0
                    // to 2 are read. Unmapped ones give an empty string, which still goes through
                    // validation.
                    for (int i = 0; i < colunas.size(); i++) {
                        String email = getCellValue(colunas, "E-MAIL " + i, row);
                        if (ValidationUtil.isValidEmail(email)) {
                            contatos.add(new ClienteContato(TipoContatoEnum.EMAIL, email));
                        }
                        String telefone = getCellValue(colunas, "TELEFONE " + i, row);
                        if (TelefoneUtil.isValid(telefone)) {
                            contatos.add(new ClienteContato(TipoContatoEnum.TELEFONE, telefone));
                        }
                    }

                    String nome = getCellValue(colunas, "NOME", row);
                    // All later edits apply to the Cliente returned here, which is built from the
                    // CNPJ, the name and the contacts gathered above.
                    Cliente cliente = clienteService.getAndCreateCliente(eu, cnpj, nome, contatos);
                    // dados cadastrais
                    String tags = getCellValue(colunas, "TAGS", row);
                    String logins = getCellValue(colunas, "LOGIN_RESPONSAVEL(is)", row);
                    String cep = StringUtil.numbersOnly(getCellValue(colunas, "CEP", row));
                    String logradouro = getCellValue(colunas, "LOGRADOURO", row);
                    String nro = getCellValue(colunas, "NRO", row);
                    String bairro = getCellValue(colunas, "BAIRRO", row);
                    String cidade = getCellValue(colunas, "CIDADE", row);
                    String estado = getCellValue(colunas, "ESTADO", row);
                    String observacoes = getCellValue(colunas, "DADOS COMPLEMENTARES", row);
                    // The classification is looked up by name within the estrutura's tipo. A null
                    // result leaves the client's current classification untouched.
                    ClienteClassificacao classificacao = clienteService.getByNome(eu.getEstrutura().getEstruturaTipo(), getCellValue(colunas, "CLASSIFICAÇÃO", row));
                    String tempoMedio = getCellValue(colunas, "TEMPO MÉDIO", row);
                    String fornecedor = getCellValue(colunas, "FORNECEDOR", row);
                    String produto = getCellValue(colunas, "PRODUTO", row);
                    // For TICKET estruturas, quantity and value come from the COLABORADORES and
                    // VALOR_DIA columns instead of QUANTIDADE and VALOR.
                    String quantidade = isTicket(eu) ? getCellValue(colunas, "COLABORADORES", row) : getCellValue(colunas, "QUANTIDADE", row);
                    String valor = isTicket(eu) ? getCellValue(colunas, "VALOR_DIA", row) : getCellValue(colunas, "VALOR", row);
                    String nroDias = getCellValue(colunas, "NRO_DIAS", row);
                    String desagio = getCellValue(colunas, "DESAGIO", row);
                    // Both dates are null when the column is unmapped, the cell is missing, or the
                    // cell cannot be read as a date.
                    LocalDate ativacao = getCellDate(colunas, "DATA ATIVAÇÃO", row);
                    LocalDate fidelidade = getCellDate(colunas, "DATA FIDELIDADE", row);

                    // Responsibles are replaced only when the sheet supplies logins and the client
                    // already has some. The clear is saved first, then setReponsaveis adds the new
                    // ones. Blank logins keep the current list, and a client without responsibles
                    // just gets the listed ones added.
                    if (!cliente.getClienteResponsavel().isEmpty() && !logins.isBlank()) {
                        cliente.getClienteResponsavel().clear();
                        cliente = clienteService.salvar(cliente, eu);
                    }

                    obs += setReponsaveis(eu, cliente, logins);

                    // dados cadastrais
                    if (!nome.isBlank()) {
                        // The name is stored trimmed and upper-cased. A blank cell keeps the
                        // existing name.
                        cliente.setNome(nome.trim().toUpperCase());
                    }

                    if (!tags.isBlank()) {
                        cliente.setTags(StringUtil.normalizeTags(tags));
                    }
                    // The CEP is accepted only when it has exactly 8 digits after non-digits are
                    // stripped. For example, "01310-100" becomes "01310100" and is kept, while a
                    // 7-digit value is ignored.
                    if (cep.length() == 8) {
                        cliente.setCep(cep);
                    }
                    if (!logradouro.isBlank()) {
                        cliente.setLogradouro(logradouro);
                    }
                    if (!nro.isBlank()) {
                        cliente.setNumero(nro);
                    }
                    if (!bairro.isBlank()) {
                        cliente.setBairro(bairro);
                    }

                    // A city without a state only adds a note. City and state are written
                    // together, and only after both are found further down.
                    if (!cidade.isEmpty() && estado.isBlank()) {
                        obs += "(Faltou a UF da cidade, não atualizado)";
                    }

                    if (!observacoes.isBlank()) {
                        cliente.setObservacao(observacoes);
                    }

                    if (classificacao != null) {
                        cliente.setClienteClassificacao(classificacao);
                    }

                    if (tempoMedio != null && !tempoMedio.isBlank()) {
                        cliente.setTempoMedio(StringUtil.toInt(tempoMedio));
                    }

                    // The state is looked up by its abbreviation, then the city by name within
                    // that state. If either is missing, a note is added and the client's city and
                    // state stay as they were.
                    if (!cidade.isBlank() && !estado.isBlank()) {
                        CepUf cepUf = cepService.getUfBySigla(estado);
                        if (cepUf == null) {
                            obs += "(ESTADO não encontrado)";
                        } else {
                            CepLocalidade loc = cepService.getLocalidadeByNome(cepUf, cidade);
                            if (loc == null) {
                                obs += "(CIDADE não encontrada)";
                            } else {
                                cliente.setCidade(cidade);
                                cliente.setEstado(estado);
                            }
                        }
                    }

                    // The client is saved before the product step, so the ClienteProduto links to
                    // the saved instance. The row's success line is logged here, so a later
                    // product error adds a second line for the same CNPJ.
                    cliente = clienteService.salvar(cliente, eu);
                    log.append("CNPJ: ")
                            .append(cnpj)
                            .append(" importado ")
                            .append(obs)
                            .append("<BR> ");

                    // A product is linked only when both the supplier and the product names
                    // resolve; otherwise this step is skipped silently. An existing
                    // client/supplier/product record is updated, and a new one is built only when
                    // none exists.
                    if (!fornecedor.isBlank() && !produto.isBlank()) {
                        ClienteFornecedor clienteFornecedor = clienteProdutoService.getFornecedorByNome(eu.getEstrutura().getEstruturaTipo(), fornecedor);
                        ClienteProdutoCadastro produtoCadastro = clienteProdutoService.getProdutoByNome(eu.getEstrutura().getEstruturaTipo(), produto);

                        if (clienteFornecedor != null && produtoCadastro != null) {
                            ClienteProduto p = clienteProdutoService.getByClienteAndFornecedorAndProduto(cliente, clienteFornecedor, produtoCadastro);
                            if (p == null) {
                                p = new ClienteProduto();
                                p.setClienteFornecedor(clienteFornecedor);
                                p.setClienteProdutoCadastro(produtoCadastro);
                                p.setCliente(cliente);
                            }

                            if (quantidade != null && !quantidade.isBlank()) {
                                p.setQuantidade(StringUtil.toInt(quantidade));
                            }

                            if (valor != null && !valor.isBlank()) {
                                // Double.parseDouble needs a dot as the decimal separator: "12.5"
                                // parses, while "12,5" throws. The row is then logged as an error
                                // after the client was already saved.
                                p.setValor(BigDecimal.valueOf(Double.parseDouble(valor)));
                            }

                            if (nroDias != null && !nroDias.isEmpty()) {
                                // Integer.valueOf accepts only a whole number such as "30"; "30.0"
                                // throws and the row is logged as an error.
                                p.setQuantidadeDias(Integer.valueOf(nroDias));
                            }

                            if (desagio != null && !desagio.isEmpty()) {
                                p.setDesconto(BigDecimal.valueOf(Double.parseDouble(desagio)));
                            }

                            if (ativacao != null) {
                                p.setDataAtivacao(ativacao);
                            }

                            if (fidelidade != null) {
                                p.setDataFidelidade(fidelidade);
                            }

                            clienteProdutoService.salvar(p, eu);
                            p = null;
                        }
                        clienteFornecedor = null;
                        produtoCadastro = null;

                    }
                } catch (Exception eItem) {
                    log.append("CNPJ: ")
                            .append(cnpj)
                            .append(" ERRO: ")
                            .append(eItem.getMessage())
                            .append("<BR>");
                }

                row = null;
            }

        } catch (IOException e) {
            // If the workbook cannot be read, the finally block still runs, but no notification is
            // sent and the exception reaches the caller.
            throw new BusinessException("Erro ao processar arquivo: " + e.getMessage());
        } finally {
            try {

                // Any failure here is ignored; colunas and conteudo are still cleared and closed
                // when the workbook could not be opened or closed.
                try {
                    if (xls != null) {
                        xls.close();
                    }
                } finally {
                    colunas.clear();
                    conteudo.close();
                }

                xls = null;
                colunas = null;
                conteudo = null;

            } catch (Exception e) {
            }
        }

        // The log is empty only when every row was skipped without a log line, such as header,
        // missing or blank-CNPJ rows.
        if (log.toString().isEmpty()) {
            log.append("Arquivo sem conteúdo válido");
        }

        notificacoesService.notify(eu, "Importando clientes do arquivo " + nomeArquivo, log.toString());
        return log.toString();
    }

    /**
     * Returns the trimmed cell text, or "" when the column is unmapped or the cell is missing in
     * this row.
     */
    private String getCellValue(HashMap<String, Integer> colunas, String columName, Row row) {

        Integer posicao = getPosition(colunas, columName, row);
        if (posicao < 0) {
            return "";
        }

        return (ExcellUtil.getValueString(row.getCell(posicao))).trim();
    }

    /**
     * Reads the cell as an Excel date and converts it using the system default time zone. Any
     * exception, such as from a text cell, yields null.
     */
    public LocalDate getCellDate(HashMap<String, Integer> colunas, String columName, Row row) {

        try {
            Integer posicao = getPosition(colunas, columName, row);
            if (posicao < 0) {
                return null;
            }
            return row.getCell(posicao).getDateCellValue().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Scans the map entries for an exact key match. It returns -1 when the key is absent, its
     * index is null or negative, or this row has no cell at that index, so callers only need to
     * test for a negative result.
     */
    private Integer getPosition(HashMap<String, Integer> colunas, String columName, Row row) {
        Integer posicao = -1;
        for (Map.Entry<String, Integer> entry : colunas.entrySet()) {

            if (entry.getKey().equals(columName)) {
                posicao = entry.getValue();
                break;

            }
        }

        if (posicao == null || posicao < 0) {
            return -1;
        }

        if (row.getCell(posicao) == null) {
            return -1;
        }

        return posicao;
    }

    /**
     * Logins are split on commas and trimmed, so "a, b" looks up "b". Each login without a
     * user, or without an EstruturaUsuario in this estrutura, adds a note to the returned text.
     */
    private String setReponsaveis(EstruturaUsuario eu, Cliente cliente, String logins) {
        // Logins are resolved one by one, and each match is added to the client's responsibles
        // without saving. The caller saves the client afterwards.
        String obs = "";

        if (logins.isBlank()) {
            return "";
        }

        for (String login : logins.split("\\s*,\\s*")) {
            Usuario u = usuarioService.getByLogin(login);

            if (u != null) {
                Optional<EstruturaUsuario> optionEu = eus.getByUsuarioAndEstrutura(u, eu.getEstrutura());
                if (optionEu.isPresent()) {
                    cliente.getClienteResponsavel().add(new ClienteResponsavel(cliente, optionEu.get()));
                } else {
                    obs += "(" + login + " Não encontrado)<BR>";
                }
            } else {
                obs += "(" + login + " Não encontrado)<BR>";
            }
        }

        return obs;
    }

    /**
     * True when the estrutura's tipo, resolved through EstruturaTipoEnum.getById, is TICKET. It
     * decides which quantity and value columns are read.
     */
    private boolean isTicket(EstruturaUsuario eu) {
        return EstruturaTipoEnum.getById(eu.getEstrutura().getEstruturaTipo().getId()).equals(EstruturaTipoEnum.TICKET);
    }

}
