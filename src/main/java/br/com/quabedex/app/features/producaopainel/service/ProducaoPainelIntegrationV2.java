/*
 * Serves a token-authenticated export of production-panel rows. doIntegration reads a JSON request
 * body, resolves the structure from tokenEstrutura and the user from tokenUsuario, and checks the
 * load time range. It then writes an integration log entry, queries the panel rows through the
 * repository and prints them as JSON or as semicolon-separated CSV. Which columns appear in either
 * format depends on the EstruturaTipoService checks (telephony, Vivo, Claro, Ticket), so
 * getCabecalho and getCsv must add the same conditional columns in the same order. Once the writer
 * is obtained, failures are reported as a JSON object with success false and an erro message, not
 * as an HTTP error status.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.cep.model.Ddd;
import br.com.quabedex.app.features.cep.repository.DddRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoIntegracaoLog;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProducaoPainelIntegrationV2 implements Serializable{

	private static final long serialVersionUID = 1L;

	@Autowired
	private DddRepository dddRepository;

	@Autowired
	private EstruturaTipoService ets;

	@Autowired
	private ProducaoPainelRepository ppr;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private ProducaoPainelService painelService;

	/**
	 * Writes integration log entries: one when the user token is invalid, and one for each
	 * accepted request that is updated with the row count at the end.
	 */
	@Autowired
	private ProducaoIntegracaoLogService pils;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	@Autowired
	private UsuarioService usuarioService;

	/**
	 * Order matters here. The writer is obtained first so every later error can be printed. Both
	 * tokens are validated before any query runs, and the log entry is created before the export
	 * so the request is recorded even if the export then fails.
	 */
	public void doIntegration(ServletRequest request, ServletResponse response){
		PrintWriter out;
		try {
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		} catch (IOException e) {
			// Without a writer there is no channel to report an error, so the request ends with no
			// output.
			return;
	    }

		try{
            String body = InputStreamUtil.toString(request.getInputStream());
            // An empty body returns the HTML usage page from example() instead of an error, so a
            // bare request shows the expected fields.
            if(body.isEmpty()){
            	out.print(example());
                return;
            }
			JSONObject jsonBody= new JSONObject(body);
			// getString throws when tokenEstrutura is absent; the exception reaches the outer
			// catch and its message is printed as the error.
			EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("tokenEstrutura"));
			// An unknown structure token is rejected without a log entry, because logging needs a
			// structure to attach to.
			if(estruturaCompl == null){
				printErro("Token Estrutura Inválido",out);
				return;
			}
			Usuario u=usuarioService.getByIntegrationToken(jsonBody.getString("tokenUsuario"));
			if(u==null){
				printErro("Token usuario Inválido",out);
	        	// Logged with a record count of 0 and the flag false, attached to the structure
	        	// resolved from the token.
	        	pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, false, "tokenn usuario invalido");
				return;
			}
			// Optional.get throws NoSuchElementException when the user has no link to this
			// structure; the outer catch then prints that exception's message.
			EstruturaUsuario eu = eus.getByUsuarioAndEstrutura(u, estruturaCompl.getEstrutura()).get();

			// The current wall-clock time, not the requested range, decides whether the 90-minute
			// limit applies.
			LocalTime agora = LocalTime.now();
			LocalDateTime dataHoraInicioCarga=DateTimeUtil.toDateTime(jsonBody.getString("dataHoraInicioCarga"),FormatDate.US_DATETIME);
			LocalDateTime dataHoraFimCarga;
			// A missing end defaults to now, so the range runs from dataHoraInicioCarga up to the
			// moment of the call.
			if(!jsonBody.has("dataHoraFimCarga")){
				dataHoraFimCarga = LocalDateTime.now();
			}else{
				dataHoraFimCarga=DateTimeUtil.toDateTime(jsonBody.getString("dataHoraFimCarga"),FormatDate.US_DATETIME);
			}
			// outside the 22:00-05:00 window the search range is limited to 90 minutes
			if(!DateTimeUtil.isOpen(LocalTime.of(22, 0),LocalTime.of(5, 0),agora)){
				// Example: a start of 10:00 and an end of 12:00 give 120 minutes, which is
				// rejected. A start of 10:00 and an end of 11:30 give exactly 90 minutes, which
				// passes because the check is strictly greater than 90.
				long minutes = ChronoUnit.MINUTES.between(dataHoraInicioCarga, dataHoraFimCarga);
				if(minutes>90){
					printErro("Entre 05:00 e 22:00 periodo máximo de pesquisa é 90 minutos", out);
					return;
				}
			}
			Estrutura estrutura = eu.getEstrutura();

			// The log entry starts with 0 records and the flag true, and takes the structure token
			// as its last argument, where the invalid-user path passes a message.
			ProducaoIntegracaoLog pil = pils.create(estrutura, jsonBody.toString(), 0, true,jsonBody.getString("tokenEstrutura"));
			// painelId is parsed with Long.valueOf, so non-numeric text throws
			// NumberFormatException, which the outer catch prints.
			ProducaoPainel painel = painelService.getById(Long.valueOf(jsonBody.getString("painelId")));
			// Only the user link, the panel and the time range filter the query; every other
			// criterion is passed as null, together with the EXPORTACAO return type.
			List<ProducaoExportacaoDTO> lista =ppr.getProducaoExportacao(eu, painel, null, null, null, null, null, ProducaoReturnType.EXPORTACAO, dataHoraInicioCarga, dataHoraFimCarga, false);

			String strOut;
			// Only the exact string json selects JSON; a missing key or any other value, csv
			// included, produces CSV.
			if(jsonBody.has("outputFormat") && jsonBody.getString("outputFormat").equals("json")){
				response.setContentType("application/json");
				strOut = getJson(lista, estruturaCompl.getEstrutura(),painel);
			} else{
				response.setContentType("text/csv");
				// The header columns are chosen from painel.getEstrutura(), the same structure
				// getCsv checks for each row, which keeps header and rows aligned.
				strOut = getCsv(lista, painel.getEstrutura(),eu,painel);
			}
			out.print(strOut);
			// The row count is stored only after the output has been printed; if anything before
			// this throws, this count update and the save are skipped.
			pil.setRegistros(lista.size());
			pils.save(pil);
        }catch(Exception e){
        	// Any exception, including JSON parse errors and missing keys, becomes a JSON error
        	// carrying the exception's message.
        	printErro(e.getMessage(),out);
        }
	}

	/**
	 * Prints an error payload such as {"success":false,"erro":"Token usuario Inválido"} and leaves
	 * the HTTP status unchanged.
	 */
	private void printErro(String msg, PrintWriter out){
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
        jsonRetorno.put("erro", msg);
        out.print(jsonRetorno.toString());
	}

	/**
	 * Normalizes optional text: null becomes the empty string and surrounding whitespace is
	 * trimmed, so values passed through here never appear as null.
	 */
	private String getField(String field){
		if(field==null) return "";
		return field.trim();
	}

	/**
	 * Doubles embedded quotes for the quoted CSV cells, so Ana "Bia" becomes Ana ""Bia"" and a
	 * quote inside a value does not end the cell.
	 */
	private String getCsvField(String field){
		return getField(field).replace("\"", "\"\"");
	}

	/**
	 * Null dates become empty cells; other dates use the DATE_BR pattern from FormatDate.
	 */
	private String getDate(LocalDate dataBanco){
		return dataBanco ==null ? "" : dataBanco.format(FormatDate.DATE_BR.toDTF());
	}

	private String getDateTime(LocalDateTime dataHoraBanco){
		return dataHoraBanco ==null ? "" : dataHoraBanco.format(FormatDate.DATETIME_BR.toDTF());
	}


	/**
	 * Falls back to the DDD table when the row's DDD is null, empty or "0". In that case it uses
	 * the first entry for the row's state and city, provided that entry's DDD converts to a
	 * positive integer. Otherwise the row's own value, possibly null or "0", is returned
	 * unchanged.
	 */
	private String getDDD(ProducaoExportacaoDTO ped){
		if(ped.getDdd()==null || ped.getDdd().isEmpty() || ped.getDdd().equals("0")){
			Ddd ddd = dddRepository.findFirstByEstadoAndCidade(ped.getEstado(), ped.getCidade());
			if(ddd!=null && br.com.quabedex.commons.StringUtil.toInt(ddd.getDdd())>0) return ddd.getDdd().toString();
		}
		return ped.getDdd();
	}

	/**
	 * Usage page listing the expected POST fields and a sample JSON body with placeholder tokens.
	 */
	private String example() {
		return "<html><head><title>Integração Painel de Produção- BI</title></head><body><div><p >"+
		"<img src=\"images/logos/neo-200.png\"></p>\n" +
			"<h4 ><strong><u>Integração Painel de Produção- BI</u></strong></h4>\n" +
			"<ul>\n <li>method - POST</li>\n <li>tokenEstrutura - Obrigatório</li>\n <li>tokenUsuario - Obrigatório"+
			"</li>\n <li>dataHoraInicioCarga - Obrigatório</li>\n <li>dataHoraFimCarga - Não Obrigatório</li>\n <li>painelId -"+
			" Obrigatório</li>\n <li>outputFormat - (json ou csv)Obrigatório</li>\n</ul>\n<p>Json Body :</p>\n"+
                        "<pre>{\n       \"tokenEstrutura\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n"+
                        "       \"tokenUsuario\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n"+
                        "       \"dataHoraInicioCarga\":\"2022-04-01 00:00:00\",\n"+
                        "       \"dataHoraFimCarga\":\"2022-04-31 00:00:00\",\n"+
                        "       \"painelId\":\"SOLICITE_AO_SUPORTE\",\n"+
                        "       \"outputFormat\":\"csv\"}\n</pre>\n"+
                    "<p style=\"text-align: center\"><br></p></div></body></html>";
	}

	/**
	 * Builds one JSON object per row. estruturaNome comes from the token's structure, while the
	 * optional keys depend on the panel's structure. Unlike the CSV, the JSON also carries numeric
	 * ids such as clienteId, equipeId and produtoId.
	 */
	private String getJson(List<ProducaoExportacaoDTO> lista, Estrutura estrutura, ProducaoPainel painel){
		JSONArray arr = new JSONArray();
		for(ProducaoExportacaoDTO ped: lista){
			JSONObject j = new JSONObject();
			j.put("estruturaNome", estrutura.getNome());
			j.put("numeroLinha", ped.getNomeLinha());
			j.put("nomeColuna", ped.getNomeColuna());
			j.put("numeroPedido", getField(ped.getNumeroPedido()));
			if(ets.isTelefonia(painel.getEstrutura()))j.put("numeroPedidoVinculado", getField(ped.getNumeroPedidoVinculado()));
			if(ets.isVivo(painel.getEstrutura()))j.put("numeroPedidoOrigem", getField(ped.getNumeroPedidoOrigem()));
			if(ets.isTelefonia(painel.getEstrutura()))j.put("loginOperadora", getField(ped.getLoginOperadora()));
			j.put("clienteId", ped.getClienteId());
			j.put("nomeCliente", getField(ped.getNomeCliente()));
			j.put("cpfCnpj", getField(ped.getCpfCnpj()));
			// PJ when the trimmed CPF/CNPJ has exactly 14 characters; anything else, including an
			// empty value, gives PF.
			j.put("pjOuPf", getField(ped.getCpfCnpj()).length()==14?"PJ":"PF");
			j.put("cidade", getField(ped.getCidade()));
			j.put("estado", getField(ped.getEstado()));
			if(ets.isTelefonia(painel.getEstrutura()))j.put("ddd", getDDD(ped));
			j.put("estruturaUsuarioId", ped.getEstruturaUsuarioId());
			j.put("nomeUsuario", getField(ped.getNomeUsuario()));
			j.put("tagUsuario", getField(ped.getUsuarioTags()));
			j.put("nomeUsuarioAdm", getField(ped.getNomeUsuarioAdm()));
			if(ets.isTelefonia(painel.getEstrutura()))j.put("nomeConsultorOperadora", getField(ped.getNomeConsultorOperadora()));
			j.put("equipeId", ped.getEquipeId());
			j.put("nomeEquipe", getField(ped.getNomeEquipe()));
			j.put("nomeEtapa", getField(ped.getNomeEtapa()));
			j.put("dataCadastro", getDate(ped.getDataCadastro()));
			j.put("dataHoraAtualizacao",getDateTime(ped.getDataHoraAtualizacao()));
			j.put("solicitacaoId", ped.getSolicitacaoId());
			j.put("solicitacao", PedidoItemSolicitacao.getStaticName(ped.getPedidoItemSolicitacaoId()));
			j.put("itemId", ped.getItemId());
			if(ets.isTelefonia(painel.getEstrutura())){
				j.put("tipoNegociacao", getField(ped.getTipoNegociacao()));
				j.put("notasFiscais", getField(ped.getNotasFiscais()));
				j.put("revisao", getField(ped.getRevisao()));
				j.put("item", getField(ped.getItem()));
				j.put("numeroTelefoneItem", getField(ped.getNumeroTelefoneItem()));
			}
			j.put("nomeEtapaItem", getField(ped.getNomeEtapaItem()));
			if(ets.isTelefonia(painel.getEstrutura()))j.put("dataPortabilidade", getDate(ped.getDataPortabilidade()));
			j.put("produtoId", ped.getProdutoId());
			j.put("produtoCategoriaId", ped.getProdutoCategoriaId());
			j.put("produtoCategoriaNome",  ped.getNomeCategoria());
			j.put("nomeProduto", getField(ped.getNomeProduto()));
			// The decimal point is swapped for a comma, so 1234.5 becomes 1234,5. A null value
			// would throw and turn the whole export into the error response.
			j.put("valor", ped.getValor().toString().replace(".",","));
			// The quantity counts only when the row is flagged to be summed; otherwise 0 is
			// reported.
			j.put("quantidade", ped.getSomaQuantidade() ? ped.getQuantidade() : 0);

			j.put("dataReferencia", getDate(ped.getDataReferencia()));
			if(ets.isTelefonia(painel.getEstrutura())){
				j.put("nomeOrigem", getField(ped.getNomeOrigem()));
				j.put("dataInstalacao", getDate(ped.getDataInstalacao()));
				j.put("periodoInstalacao", getField(ped.getPeriodo()));
				j.put("cidadeInstalacao", getField(ped.getCidadeInstalacao()));
				j.put("estadoInstalacao", getField(ped.getEstadoInstalacao()));
			}
			if(ets.isVivo(painel.getEstrutura())){
				j.put("rpon", getField(ped.getRpon()));
				j.put("instancia", getField(ped.getInstancia()));
			}
			if(ets.isClaro(painel.getEstrutura())){
				// A missing percentage is written as the number 0.0, while a present one is
				// written as comma-decimal text, so the JSON type of these keys varies from row to
				// row.
				j.put("percDesconto",ped.getPercentualDesconto()==null?0d:ped.getPercentualDesconto().toString().replace(".",","));
				j.put("percTroca",ped.getPercentualTroca()==null?0d:ped.getPercentualTroca().toString().replace(".",","));
				j.put("cluster", getField(ped.getClusterOrigem()));
			}

			j.put("tagPedido",  getField(ped.getTags()));

			arr.put(j);
		}
		return arr.toString();
	}

	/**
	 * Builds the quoted, semicolon-separated header line. Each conditional block must stay in step
	 * with the matching block in getCsv, or cells would shift under the wrong headers.
	 */
	private String getCabecalho(Estrutura estrutura) {
		StringBuilder str = new StringBuilder();
		str.append("\"Nome Linha\"");
		str.append(";\"").append("Nome Coluna\"");
		str.append(";\"").append("Número Pedido\"");
		if(ets.isTelefonia(estrutura))str.append(";\"").append("Pedido Vinculado\"");
		if(ets.isVivo(estrutura))str.append(";\"").append("Pedido Origem\"");
		if(ets.isTelefonia(estrutura))str.append(";\"").append("Login Operadora\"");
		str.append(";\"").append("Nome Cliente\"");
		str.append(";\"").append("Cpf Cnpj\"");
		str.append(";\"").append("PJ ou PF\"");
		str.append(";\"").append("Cidade\"");
		str.append(";\"").append("Estado\"");
		if(ets.isTelefonia(estrutura))str.append(";\"").append("DDD\"");
		str.append(";\"").append("Usuário Proprietário\"");
		str.append(";\"").append("Usuário Tags\"");
		str.append(";\"").append("Usuário ADM\"");
		if(ets.isTelefonia(estrutura))str.append(";\"").append("Consultor na Operadora\"");
		str.append(";\"").append("Nome Equipe\"");
		str.append(";\"").append("Nome Etapa\"");
		str.append(";\"").append("Data Cadastro\"");
		str.append(";\"").append("Data Atualizacao\"");
		str.append(";\"").append("Solicitação\"");
		if(ets.isTelefonia(estrutura)){
			str.append(";\"").append("Tipo Negociacao\"");
			str.append(";\"").append("Notas Fiscais\"");
			str.append(";\"").append("Revisão\"");
			str.append(";\"").append("Item\"");
			str.append(";\"").append("Numero\"");
		}
		str.append(";\"").append("Etapa Item\"");
		if(ets.isTelefonia(estrutura))str.append(";\"").append("Portabilidade\"");
		str.append(";\"").append("PRoduto\"");
		// Ticket structures get five price columns in place of Valor and Quantidade, with
		// Quantidade placed before Valor.
		if(ets.isTicket(estrutura)){
	    	str.append(";\"").append("Numero\"");
	    	str.append(";\"").append("Valor Unitario\"");
	    	str.append(";\"").append("Valor Desconto\"");
			str.append(";\"").append("Quantidade\"");
			str.append(";\"").append("Valor\"");
		}
		else{
			str.append(";\"").append("Valor\"");
			str.append(";\"").append("Quantidade\"");
		}
		str.append(";\"").append("Data Referencia\"");
		if(ets.isTelefonia(estrutura)){
			str.append(";\"").append("Origem\"");
			str.append(";\"").append("Data Instalação\"");
			str.append(";\"").append("Período\"");
			str.append(";\"").append("Cidade Instalação\"");
			str.append(";\"").append("Estado Instalação\"");
		}
		if(ets.isVivo(estrutura)){
			str.append(";\"").append("Rpon\"");
			str.append(";\"").append("Instância\"");
		}
		if(ets.isClaro(estrutura)){
			str.append(";\"").append("% Desconto\"");
			str.append(";\"").append("% Troca\"");
			str.append(";\"").append("Cluster\"");
		}
		str.append(";\"").append("Tags\"");

		str.append("\n");
		return str.toString();
	}

	/**
	 * Appends one line per row after the header, with each cell wrapped in quotes, cells separated
	 * by semicolons and each line ended by a bare newline. The estrutura parameter drives only the
	 * header, while the row columns follow painel.getEstrutura(); eu is not read.
	 */
	public String getCsv(List<ProducaoExportacaoDTO> lista, Estrutura estrutura, EstruturaUsuario eu, ProducaoPainel painel) {

	    StringBuilder str = new StringBuilder();
	    str.append(getCabecalho(estrutura));

		for(ProducaoExportacaoDTO ped: lista){
            str.append("\"").append(ped.getNomeLinha()).append("\"");
            str.append(";\"").append(ped.getNomeColuna()).append("\"");
            str.append(";\"").append(getCsvField(ped.getNumeroPedido())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura()))str.append(";\"").append(getCsvField(ped.getNumeroPedidoVinculado())).append("\"");
			if(ets.isVivo(painel.getEstrutura()))str.append(";\"").append(getCsvField(ped.getNumeroPedidoOrigem())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura()))str.append(";\"").append(getCsvField(ped.getLoginOperadora())).append("\"");
			str.append(";\"").append(getCsvField(ped.getNomeCliente())).append("\"");
			str.append(";\"").append(getCsvField(ped.getCpfCnpj())).append("\"");
			str.append(";\"").append(getField(ped.getCpfCnpj()).length()==14?"PJ":"PF").append("\"");
			str.append(";\"").append(getCsvField(ped.getCidade())).append("\"");
			str.append(";\"").append(getCsvField(ped.getEstado())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura()))str.append(";\"").append(getDDD(ped)).append("\"");
			str.append(";\"").append(getCsvField(ped.getNomeUsuario())).append("\"");
			str.append(";\"").append(getCsvField(ped.getUsuarioTags())).append("\"");
			str.append(";\"").append(getCsvField(ped.getNomeUsuarioAdm())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura()))str.append(";\"").append(getCsvField(ped.getNomeConsultorOperadora())).append("\"");
			str.append(";\"").append(getCsvField(ped.getNomeEquipe())).append("\"");
			str.append(";\"").append(getCsvField(ped.getNomeEtapa())).append("\"");
			str.append(";\"").append(getDate(ped.getDataCadastro())).append("\"");
			str.append(";\"").append(getDateTime(ped.getDataHoraAtualizacao())).append("\"");
			str.append(";\"").append(PedidoItemSolicitacao.getStaticName(ped.getPedidoItemSolicitacaoId())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura())){
				str.append(";\"").append(getCsvField(ped.getTipoNegociacao())).append("\"");
				str.append(";\"").append(getCsvField(ped.getNotasFiscais())).append("\"");
				str.append(";\"").append(getCsvField(ped.getRevisao())).append("\"");
				str.append(";\"").append(getCsvField(ped.getItem())).append("\"");
				str.append(";\"").append(getCsvField(ped.getNumeroTelefoneItem())).append("\"");
			}
            str.append(";\"").append(getCsvField(ped.getNomeEtapaItem())).append("\"");
            if(ets.isTelefonia(painel.getEstrutura()))str.append(";\"").append(getDate(ped.getDataPortabilidade())).append("\"");
            str.append(";\"").append(getCsvField(ped.getNomeProduto())).append("\"");
            if(ets.isTicket(painel.getEstrutura())){
				    // The Ticket Numero cell reuses the item phone number, and the unit price and
				    // discount are written with comma decimals, like Valor.
				    str.append(";\"").append(getCsvField(ped.getNumeroTelefoneItem())).append("\"");
					str.append(";\"").append((ped.getValorUnitario().toString().replace(".",","))).append("\"");
		            str.append(";\"").append(ped.getValorDesconto().toString().replace(".",",")).append("\"");
		            str.append(";\"").append(ped.getSomaQuantidade()?ped.getQuantidade():0).append("\"");
	            str.append(";\"").append(ped.getValor().toString().replace(".",",")).append("\"");
            }
            else{
            	str.append(";\"").append(ped.getValor().toString().replace(".",",")).append("\"");
            	str.append(";\"").append(ped.getSomaQuantidade()?ped.getQuantidade():0).append("\"");
            }
            str.append(";\"").append(getDate(ped.getDataReferencia())).append("\"");
			if(ets.isTelefonia(painel.getEstrutura())){
				str.append(";\"").append(getCsvField(ped.getNomeOrigem())).append("\"");
				str.append(";\"").append(getDate(ped.getDataInstalacao())).append("\"");
				str.append(";\"").append(getCsvField(ped.getPeriodo())).append("\"");
				str.append(";\"").append(getCsvField(ped.getCidadeInstalacao())).append("\"");
				str.append(";\"").append(getCsvField(ped.getEstadoInstalacao())).append("\"");
			}
			if(ets.isVivo(painel.getEstrutura())){
				str.append(";\"").append(getCsvField(ped.getRpon())).append("\"");
				str.append(";\"").append(getCsvField(ped.getInstancia())).append("\"");
			}
			if(ets.isClaro(painel.getEstrutura())){
				// Same rule as the JSON output: a null percentage prints as 0.0, and any other
				// value prints as comma-decimal text.
				str.append(";\"").append(ped.getPercentualDesconto()==null?0d:ped.getPercentualDesconto().toString().replace(".",",")).append("\"");
				str.append(";\"").append(ped.getPercentualTroca()==null?0d:ped.getPercentualTroca().toString().replace(".",",")).append("\"");
				str.append(";\"").append(getCsvField(ped.getClusterOrigem())).append("\"");
			}
            str.append(";\"").append(getCsvField(ped.getTags())).append("\"");
            str.append("\n");
        }
        return str.toString();
    }

}
