/*
 * Turns a stored invoice file into a filled spreadsheet by driving a remote invoice-analysis web
 * service over one logged-in HTTP session. The constructor logs in. analisar fetches the original
 * file from storage, uploads it, starts an analysis task and polls until it ends. It then
 * downloads a profile CSV, which is parsed into a number-to-plan map, plus the analysis and a
 * detailed report, and feeds them to OrbitToSystem to fill a template workbook. Last, it deletes
 * the remote analysis and stores the workbook under the analysed-file hash. Every request goes
 * through the single conexao field, so the session set up by logar is shared by all steps.
 */
package br.com.quabedex.app.features.analisefatura.service.oribt;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

/**
 * Each instance holds one authenticated session: build it with credentials, call analisar per
 * invoice, and call logout when done.
 */
public class OrbitAnalise implements Serializable {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	/**
	 * logar replaces this instance with a fresh connection before any request is sent, so the
	 * session actually used is the one created there.
	 */
	private ExternalConnection conexao = new ExternalConnection();
	/**
	 * Read once at class load from the environment, with the built-in default used when the
	 * variable is unset; every servlet path in this class is appended to it.
	 */
	private static final String URL = EnvironmentVariables.getValue("ORBIT_URL") != null ? EnvironmentVariables.getValue("ORBIT_URL") : "https://fatura.orbitsistemas.com.br";
	/**
	 * Kept so logar can resend them on every authentication attempt.
	 */
	private final String login, senha;

	/**
	 * Logging in here means a constructed object already has a working session; if all login
	 * attempts fail, the BusinessException from logar escapes the constructor.
	 */
	public OrbitAnalise(String login, String senha) throws Exception {
		this.login = login;
		this.senha = senha;
		logar();
	}

	/**
	 * Runs the full pipeline for one invoice and returns the same af object instead of throwing on
	 * any Exception. Success leaves status FINALIZADA; any failing step sets ERRO with a fixed
	 * observation, and no later step runs.
	 */
	public AnaliseFatura analisar(AnaliseFatura af) {
		//Variaveis
		InputStream is = null, isOrbitDetalhamento = null, isOrbit = null,
				isOrbitPerfil = null, isModelo = null;
		// Template workbook that OrbitToSystem fills in place; it is what gets uploaded as the
		// result.
		Workbook appXls = null;

		//Processamento
		try {
			
			is = StorageUtil.getObject(af.getHashArquivoOriginal());
			// upload closes is and deletes its temporary copy, whatever the outcome.
			Integer arquivoId = upload(is, af.getHashArquivoOriginal()); 
			// The original file hash doubles as the file name sent with the new analysis request.
			Integer idTarefa = novaAnalise(arquivoId, af.getHashArquivoOriginal());
			// Blocks until the remote task reports it has finished; the returned JSON supplies
			// idAnalise, idAnaliseGeral and idConta, which every later request uses.
			JSONObject dadosFatura = aguardarProcesso(idTarefa);
			// The profile download fetches its own download code internally, so it must finish
			// before the code for the main analysis is requested.
			isOrbitPerfil = downloadPerfil(dadosFatura);
			// Map from phone number (digits only) to plan name, consumed by convert below.
			HashMap<String, String> planos = getPlano(isOrbitPerfil);

			// A fresh code is taken for this download. Example: a reply fragment mensagem="1234"/
			// reduces to 1234.
			String downloadCode = StringUtil.numbersOnly(getDownloadCode());
			isOrbit = download(dadosFatura, downloadCode);

			OrbitToSystem otn = new OrbitToSystem();
			// The template is loaded from storage on each call, so no state carries over between
			// invoices.
			isModelo = StorageUtil.getObjectModelo("Exportacao-fatura-v2.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			// Fills appXls from the analysis stream and the plan map; the detail sheet is added
			// afterwards into the same workbook.
			otn.convert(af, isOrbit, planos, appXls);

			// Runs after convert, and the detail data is written by a separate call into the
			// workbook convert already filled.
			isOrbitDetalhamento = downloadDetalhamento(dadosFatura);
			otn.setDetalhamento(isOrbitDetalhamento, appXls);

			// excluir ignores its own errors, so a failed remote delete never turns a finished
			// analysis into ERRO.
			excluir(dadosFatura);

			// Set before the upload; if the upload below throws, the catch block overwrites it
			// with ERRO.
			af.setStatusAnalise(StatusAnalise.FINALIZADA);

            // Serializes the filled workbook so it can be sent to storage as a stream.
            InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			// Stored under the analysed-file hash, which must already be set on af by the caller.
			StorageUtil.uploadObjectInputStream(af.getHashArquivoAnalisado(), 
					ContentType.MULTIPART_FORM_DATA.toString(), 
					isOutput);
			otn = null;
			arquivoId = null;
			idTarefa = null;
			dadosFatura = null;
			isOutput.close();

		} catch (Exception e) {
			// Catches failures from every step, including BusinessException from the helpers, so
			// the caller only sees the status and observation.
			af.setStatusAnalise(StatusAnalise.ERRO);
			af.setObservacao("Erro ao processar Fatura, verifique o formato e se há detalhamento");
		} finally {
			// Releases every stream and the workbook on both the success and failure paths;
			// variables still null because their step was never reached are skipped.
			try {
				if (isModelo != null) isModelo.close();
				if (appXls != null) appXls.close();
				if (isOrbit != null) isOrbit.close();
				if (isOrbitPerfil != null) isOrbitPerfil.close();
				if (is != null) is.close();
				if (isOrbitDetalhamento != null) isOrbitDetalhamento.close();
				isModelo = null;
				appXls = null;
				isOrbit = null;
				isOrbitPerfil = null;
				is = null;
				isOrbitDetalhamento = null;
			} catch (Exception e) {
			}
		}
		return af;
	}
  
	/**
	 * Downloads the usage-profile CSV in three steps: a GET with the analysis ids enables the
	 * report, a new download code is prepared with the report parameters, and a GET by that code
	 * returns the file.
	 */
	private InputStream downloadPerfil(JSONObject dadosFatura) throws Exception {
		// Habilita Perfil
		conexao.executeGet(
				URL + "/ServletRelatorioRevendaPerfilDeUtilizacao?id_analise="
						+ dadosFatura.getString("idAnalise") + "&id_analise_geral="
						+ dadosFatura.getString("idAnaliseGeral") + "&id_conta="
						+ dadosFatura.getString("idConta"));

		// Prepara Perfil
		String downloadCode = StringUtil.numbersOnly(getDownloadCode());
		// Throws when the prepare reply does not contain OK, so analisar ends with ERRO before the
		// main download is attempted.
		if (!downloadIsPreparePerfil(dadosFatura, downloadCode))
			throw new BusinessException("Erro ao preparar download do perfil");

		// Download Do Perfil
		String url = URL + "/ServletRelatorioRevendaPerfilDeUtilizacao?"
				+ "p=t&_codigoDownload=download" + downloadCode;
		// Returns the raw response body stream; the caller owns it and must close it, as analisar
		// does in its finally block.
		return conexao.executeGet(url).getEntity().getContent();

	}

	/**
	 * Same three-step enable, prepare and fetch protocol as downloadPerfil, but against the
	 * detailed-report servlet and using the 21-column filter set of downloadIsPrepare.
	 */
	private InputStream downloadDetalhamento(JSONObject dadosFatura) throws Exception {
		// Habilita Download
		conexao.executeGet(
				URL + "/ServletRelatorioRevendaDetalhamentoCompleto?id_analise="
						+ dadosFatura.getString("idAnalise") + "&id_analise_geral="
						+ dadosFatura.getString("idAnaliseGeral") + "&id_conta="
						+ dadosFatura.getString("idConta"));

		// Prepara Download
		String downloadCode = StringUtil.numbersOnly(getDownloadCode());
		if (!downloadIsPrepare(dadosFatura, downloadCode))
			throw new BusinessException("Erro ao preparar download do detalhamento");

		// Download Do Detalhamento
		String url = URL + "/ServletRelatorioRevendaDetalhamentoCompleto?"
				+ "p=t&_codigoDownload=download" + downloadCode;
		// Caller owns and closes the returned stream.
		return conexao.executeGet(url).getEntity().getContent();

	}

	/**
	 * Unlike the profile and detail downloads, this one has no prepare step; it sends the ids and
	 * the caller's download code in a single GET.
	 */
	private InputStream download(JSONObject dadosFatura, String downloadCode)
			throws ExternalConnectionException, IOException {

		// Download Da Análise
		String url = URL + "/ServletDownloadAnalise?acao=downloadAnalise" + "&id_analise="
				+ dadosFatura.getString("idAnalise") + "&id_analise_geral=" + dadosFatura.getString("idAnaliseGeral")
				+ "&id_conta=" + dadosFatura.getString("idConta")
				+ "&relatorio=idDiagnosticoContratacao&_codigoDownload=download" + downloadCode;
		return conexao.executeGet(url).getEntity().getContent();

	}

	/**
	 * Posts getTime and takes the reply text from the first occurrence of mensagem up to the next
	 * >. Example: <r mensagem="987"/> gives mensagem="987"/, which callers reduce to 987 with
	 * numbersOnly. If mensagem is absent, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getDownloadCode() throws ExternalConnectionException, IOException {
		// Pega Código de Download
		String xml = conexao.addParameter("acao", "getTime")
				.executePost(URL + "/ServletControleDownload").getReturnedHtml();
		String downloadCode = xml.substring(xml.indexOf("mensagem"));
		downloadCode = downloadCode.substring(0, downloadCode.indexOf(">"));
		return downloadCode;
	}

	/**
	 * Writes the stream to a temporary file named after the hash, posts it as multipart, and
	 * returns the server's id_arquivo_fatura. Any failure, including a reply with sucesso false,
	 * reaches the caller as a BusinessException.
	 */
	private Integer upload(InputStream is, String hashFilename) {
		// Upload do Arquivo
		File file = null;
		try {
			file = InputStreamUtil.toFile(is, hashFilename);
			JSONObject jsonUpload = conexao.setMultipartParameters( file )
					.executePost(URL + "/ServletBillOrganizador?acao=uploadFatura")
					.toJsonObject();

			// The server may answer with sucesso false and a mensagem explaining the rejection;
			// that message is carried into the exception.
			if (!jsonUpload.getBoolean("sucesso"))
				throw new BusinessException("Erro ao fazer upload do arquivo: " + jsonUpload.getString("mensagem"));

			// Remove o arquivo temporário
			file.delete();
			// Nulling after the delete keeps the finally block from deleting the file again.
			file = null;
			return jsonUpload.getJSONObject("bean").getJSONObject("ArquivoFaturaBean").getInt("id_arquivo_fatura");

		} catch (Exception e) {
			throw new BusinessException("Erro ao fazer upload do arquivo: " + e.getMessage());
		} finally {
			try {
				if (file != null)
					file.delete();
				// Closes the caller's stream on both paths; close errors are ignored.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Failures are ignored, so calling it on an expired or broken session has no effect on the
	 * caller.
	 */
	public void logout() {
		// efetua logout

		try {
			conexao.executeGet(URL + "/ServletLogin?acao=logOut");
		} catch (Exception e) {
		}

	}

	/**
	 * Polls the task status, sleeping before each request: at most 360 polls 5 seconds apart,
	 * about 30 minutes in all. A reply with sucesso false only uses up an attempt, while network
	 * or JSON errors propagate at once.
	 */
	private JSONObject aguardarProcesso(Integer idTarefa) throws ExternalConnectionException, IOException {

		// Aguarda terminar o processamento
		Integer retry = 0, max = 360, seg = 5;
		while (retry < max) {
			retry++;
			SleepUtil.inSeconds(seg);
			JSONObject json = conexao
					.addParameter("acao", "acompanharProgressoTarefa")
					.addParameter("idExecucaoTarefa", idTarefa.toString())
					.addParameter("esperarPorMudanca", "false")
					.executeGet(URL + "/ServletTarefa").toJsonObject();

			if (!json.getBoolean("sucesso"))
				continue; 

			// On completion the task's parametrosRetorno object becomes the ids bundle passed to
			// every download and delete call.
			if (json.getJSONObject("bean").getJSONObject("ExecucaoTarefa").getBoolean("finalizada"))
				return json.getJSONObject("bean").getJSONObject("ExecucaoTarefa").getJSONObject("parametrosRetorno");

			json = null;
		}
		// Reached only when the task is still unfinished after all polls.
		throw new BusinessException("Erro ao pegar status do processo");
	}

	/**
	 * Registers the uploaded file as a new analysis. The name parameter key includes the file id;
	 * for id 42 it is nome_arquivo_42. Returns the id of the execution task that aguardarProcesso
	 * polls.
	 */
	private Integer novaAnalise(Integer arquivoId, String filename) throws ExternalConnectionException, IOException {

		// Metodo que Inicia uma nova análise
		JSONObject json = conexao.addParameter("acao", "novoCadastrarAnaliseBill")
				.addParameter("id_arquivo", arquivoId.toString())
				.addParameter("nome_arquivo_" + arquivoId, filename)
				.executePost(URL + "/ServletAnalisadorFatura").toJsonObject();

		// On refusal, the server message becomes the exception text with a fixed lowercase word
		// removed; replaceAll is case-sensitive, so other spellings stay.
		if (!json.getBoolean("sucesso"))
			throw new BusinessException(json.getString("mensagem").replaceAll("orbit", ""));

		return json.getJSONObject("bean").getJSONObject("ExecucaoTarefa").getInt("idExecucaoTarefa");

	}

	/**
	 * Authenticates on a new connection whose timeout is set to 1800000. The loop condition retry
	 * <= max allows 61 attempts, each failure followed by a 60-second sleep, including the last
	 * one before the exception.
	 */
	private ExternalConnection logar() throws ExternalConnectionException, IOException {
		// Faz o login
		Integer retry = 0, max = 60, seg = 60;
		// Each call starts from a new connection, so no earlier session state is reused.
		conexao = new ExternalConnection();
		conexao.setTimeOut(1800000);
		while (retry <= max) {
			// Envia a autenticação
			JSONObject json = conexao.addParameter("acao", "autenticar")
					.addParameter("st_login", login)
					.addParameter("st_senha", senha)
					.executePost(URL + "/ServletLogin").toJsonObject();

			// Ok
			if (json.getBoolean("sucesso"))
				return conexao;
			// Only a reply with sucesso false is retried; a network or JSON error propagates at
			// once.
			retry++;
			SleepUtil.inSeconds(seg);
		}
		throw new BusinessException("Problemas ao logar no ORBIT");
	}
	
	/**
	 * Logically deletes the remote analysis once the files are downloaded; errors are ignored.
	 */
	private void excluir(JSONObject dadosFatura) {
		try {
			conexao.addParameter("acao", "excluirAnaliseLogicamente")
					.addParameter("id_analise", dadosFatura.getString("idAnalise"))
					.addParameter("id_analise_geral", dadosFatura.getString("idAnaliseGeral"))
					.executePost(URL + "/ServletAnaliseGeral");
		}catch( Exception e ) {}
	}

	/**
	 * Prepares a detailed-report download for the given code: it resets the code's status, checks
	 * it, then sets the report parameters. The filters and orderings for 21 column slots are all
	 * sent with empty values, with page 0, 50 rows per page and CSV format. It returns whether the
	 * server accepted them.
	 */
	private boolean downloadIsPrepare(JSONObject dadosFatura, String codigoDownload) throws Exception {
		// Chama o servlet de controle de download
		conexao.addParameter("acao", "resetaStatusDownload").addParameter("codigoDownload", "download" + codigoDownload)
				.executePost(URL + "/ServletControleDownload");

		// Valida o servlet
		conexao.addParameter("acao", "verificaDownload").addParameter("codigoDownload", "download" + codigoDownload)
				.executePost(URL + "/ServletControleDownload");

		// Prepara o processamento
		String xml = conexao.addParameter("acao", "setParametros")
				.addParameter("codigoDownload", "download" + codigoDownload)
				.addParameter("id_analise", dadosFatura.getString("idAnalise"))
				.addParameter("id_analise_geral", dadosFatura.getString("idAnaliseGeral"))
				.addParameter("id_conta", dadosFatura.getString("idConta"))
				// Agreguei Todos os Filtros do Cabeçalho
				// Filtros:
				.addParameter("idsFiltro", "1").addParameter("tipoFiltro_1", "DISTINCT WITH ILIKE")
				.addParameter("text_1", "").addParameter("idsFiltro", "2")
				.addParameter("tipoFiltro_2", "DISTINCTSELECTION").addParameter("idsFiltro", "3")
				.addParameter("tipoFiltro_3", "DISTINCTSELECTION").addParameter("idsFiltro", "4")
				.addParameter("tipoFiltro_4", "DATE").addParameter("data_de_4", "").addParameter("data_ate_4", "")
				.addParameter("idsFiltro", "5").addParameter("tipoFiltro_5", "TIME").addParameter("data_de_5", "")
				.addParameter("data_ate_5", "").addParameter("idsFiltro", "6")
				.addParameter("tipoFiltro_6", "DISTINCTSELECTION").addParameter("idsFiltro", "7")
				.addParameter("tipoFiltro_7", "DISTINCTSELECTION").addParameter("idsFiltro", "8")
				.addParameter("tipoFiltro_8", "DISTINCTSELECTION").addParameter("idsFiltro", "9")
				.addParameter("tipoFiltro_9", "DISTINCTSELECTION").addParameter("idsFiltro", "10")
				.addParameter("tipoFiltro_10", "DISTINCTSELECTION").addParameter("idsFiltro", "11")
				.addParameter("tipoFiltro_11", "DISTINCTSELECTION").addParameter("idsFiltro", "12")
				.addParameter("tipoFiltro_12", "DISTINCTSELECTION").addParameter("idsFiltro", "13")
				.addParameter("tipoFiltro_13", "DISTINCTSELECTION").addParameter("idsFiltro", "14")
				.addParameter("tipoFiltro_14", "DISTINCTSELECTION").addParameter("idsFiltro", "15")
				.addParameter("tipoFiltro_15", "DISTINCTSELECTION").addParameter("idsFiltro", "16")
				.addParameter("tipoFiltro_16", "DISTINCT WITH ILIKE").addParameter("text_16", "")
				.addParameter("idsFiltro", "17").addParameter("tipoFiltro_17", "DISTINCT WITH ILIKE")
				.addParameter("text_17", "").addParameter("idsFiltro", "18").addParameter("tipoFiltro_18", "BETWEEN")
				.addParameter("valor_de_18", "").addParameter("valor_ate_18", "").addParameter("idsFiltro", "19")
				.addParameter("tipoFiltro_19", "DISTINCTSELECTION").addParameter("idsFiltro", "20")
				.addParameter("tipoFiltro_20", "BETWEEN").addParameter("valor_de_20", "")
				.addParameter("valor_ate_20", "").addParameter("idsFiltro", "21").addParameter("tipoFiltro_21", "BETWEEN")
				.addParameter("valor_de_21", "").addParameter("valor_ate_21", "")
				// Ordenação
				.addParameter("idsOrdenacao", "1").addParameter("ordemOrdenacao1", "")
				.addParameter("tipoOrdenacao1", "").addParameter("idsOrdenacao", "2")
				.addParameter("ordemOrdenacao2", "").addParameter("tipoOrdenacao2", "")
				.addParameter("idsOrdenacao", "3").addParameter("ordemOrdenacao3", "")
				.addParameter("tipoOrdenacao3", "").addParameter("idsOrdenacao", "4")
				.addParameter("ordemOrdenacao4", "").addParameter("tipoOrdenacao4", "")
				.addParameter("idsOrdenacao", "5").addParameter("ordemOrdenacao5", "")
				.addParameter("tipoOrdenacao5", "").addParameter("idsOrdenacao", "6")
				.addParameter("ordemOrdenacao6", "").addParameter("tipoOrdenacao6", "")
				.addParameter("idsOrdenacao", "7").addParameter("ordemOrdenacao7", "")
				.addParameter("tipoOrdenacao7", "").addParameter("idsOrdenacao", "8")
				.addParameter("ordemOrdenacao8", "").addParameter("tipoOrdenacao8", "")
				.addParameter("idsOrdenacao", "9").addParameter("ordemOrdenacao9", "")
				.addParameter("tipoOrdenacao9", "").addParameter("idsOrdenacao", "10")
				.addParameter("ordemOrdenacao10", "").addParameter("tipoOrdenacao10", "")
				.addParameter("idsOrdenacao", "11").addParameter("ordemOrdenacao11", "")
				.addParameter("tipoOrdenacao11", "").addParameter("idsOrdenacao", "12")
				.addParameter("ordemOrdenacao12", "").addParameter("tipoOrdenacao12", "")
				.addParameter("idsOrdenacao", "13").addParameter("ordemOrdenacao13", "")
				.addParameter("tipoOrdenacao13", "").addParameter("idsOrdenacao", "14")
				.addParameter("ordemOrdenacao14", "").addParameter("tipoOrdenacao14", "")
				.addParameter("idsOrdenacao", "15").addParameter("ordemOrdenacao15", "")
				.addParameter("tipoOrdenacao15", "").addParameter("idsOrdenacao", "16")
				.addParameter("ordemOrdenacao16", "").addParameter("tipoOrdenacao16", "")
				.addParameter("idsOrdenacao", "17").addParameter("ordemOrdenacao17", "")
				.addParameter("tipoOrdenacao17", "").addParameter("idsOrdenacao", "18")
				.addParameter("ordemOrdenacao18", "").addParameter("tipoOrdenacao18", "")
				.addParameter("idsOrdenacao", "19").addParameter("ordemOrdenacao19", "")
				.addParameter("tipoOrdenacao19", "").addParameter("idsOrdenacao", "20")
				.addParameter("ordemOrdenacao20", "").addParameter("tipoOrdenacao20", "")
				.addParameter("idsOrdenacao", "21").addParameter("ordemOrdenacao21", "")
				.addParameter("tipoOrdenacao21", "")
				// Paginação
				.addParameter("paginaAtual", "0").addParameter("maximo_resultados_pagina", "50")
				.addParameter("formatoRetorno", "CSV")
				// Submete a consulta
				.executePost(URL + "/ServletControleDownload").getReturnedHtml();

		// Valida a operação
		String msg = xml.substring(xml.indexOf("mensagem"));
		// Same parsing as getDownloadCode: keep the text from mensagem up to the next >, which
		// throws if either marker is missing.
		msg = msg.substring(0, msg.indexOf(">"));

		// Example: a reply fragment mensagem="OK"/ yields true; anything without OK yields false,
		// and the caller then throws.
		return msg.contains("OK");

	}

	/**
	 * Profile counterpart of downloadIsPrepare: the same reset, check and set sequence. Here 20
	 * column slots are sent, with per-column filter types of ILIKE, DISTINCTSELECTION INNER or
	 * BETWEEN, all left empty.
	 */
	private boolean downloadIsPreparePerfil(JSONObject dadosFatura, String codigoDownload) throws Exception {
		// Chama o servlet de controle de download
		conexao.addParameter("acao", "resetaStatusDownload").addParameter("codigoDownload", "download" + codigoDownload)
				.executePost(URL + "/ServletControleDownload");

		// Valida o servlet
		conexao.addParameter("acao", "verificaDownload").addParameter("codigoDownload", "download" + codigoDownload)
				.executePost(URL + "/ServletControleDownload");

		// Prepara o processamento
		String xml = conexao.addParameter("acao", "setParametros")
				.addParameter("codigoDownload", "download" + codigoDownload)
				.addParameter("id_analise", dadosFatura.getString("idAnalise"))
				.addParameter("id_analise_geral", dadosFatura.getString("idAnaliseGeral"))
				.addParameter("id_conta", dadosFatura.getString("idConta"))
				// Agreguei Todos os Filtros do Cabeçalho
				// Filtros:
				.addParameter("idsFiltro", "1").addParameter("tipoFiltro_1", "ILIKE").addParameter("text_1", "")
				.addParameter("idsFiltro", "2").addParameter("tipoFiltro_2", "DISTINCTSELECTION INNER")
				.addParameter("idsFiltro", "3").addParameter("tipoFiltro_3", "DISTINCTSELECTION INNER")
				.addParameter("idsFiltro", "4").addParameter("tipoFiltro_4", "DISTINCTSELECTION INNER")
				.addParameter("idsFiltro", "5").addParameter("tipoFiltro_5", "BETWEEN").addParameter("valor_de_5", "")
				.addParameter("valor_ate_5", "").addParameter("idsFiltro", "6").addParameter("tipoFiltro_6", "BETWEEN")
				.addParameter("valor_de_6", "").addParameter("valor_ate_6", "").addParameter("idsFiltro", "7")
				.addParameter("tipoFiltro_7", "BETWEEN").addParameter("valor_de_7", "").addParameter("valor_ate_7", "")
				.addParameter("idsFiltro", "8").addParameter("tipoFiltro_8", "BETWEEN").addParameter("valor_de_8", "")
				.addParameter("valor_ate_8", "").addParameter("idsFiltro", "9").addParameter("tipoFiltro_9", "BETWEEN")
				.addParameter("valor_de_9", "").addParameter("valor_ate_9", "").addParameter("idsFiltro", "10")
				.addParameter("tipoFiltro_10", "BETWEEN").addParameter("valor_de_10", "")
				.addParameter("valor_ate_10", "").addParameter("idsFiltro", "11").addParameter("tipoFiltro_11", "BETWEEN")
				.addParameter("valor_de_11", "").addParameter("valor_ate_11", "").addParameter("idsFiltro", "12")
				.addParameter("tipoFiltro_12", "BETWEEN").addParameter("valor_de_12", "")
				.addParameter("valor_ate_12", "").addParameter("idsFiltro", "13").addParameter("tipoFiltro_13", "BETWEEN")
				.addParameter("valor_de_13", "").addParameter("valor_ate_13", "").addParameter("idsFiltro", "14")
				.addParameter("tipoFiltro_14", "BETWEEN").addParameter("valor_de_14", "")
				.addParameter("valor_ate_14", "").addParameter("idsFiltro", "15").addParameter("tipoFiltro_15", "ILIKE")
				.addParameter("text_15", "").addParameter("idsFiltro", "16").addParameter("tipoFiltro_16", "BETWEEN")
				.addParameter("valor_de_16", "").addParameter("valor_ate_16", "").addParameter("idsFiltro", "17")
				.addParameter("tipoFiltro_17", "ILIKE").addParameter("text_17", "").addParameter("idsFiltro", "18")
				.addParameter("tipoFiltro_18", "BETWEEN").addParameter("valor_de_18", "")
				.addParameter("valor_ate_18", "").addParameter("idsFiltro", "19").addParameter("tipoFiltro_19", "BETWEEN")
				.addParameter("valor_de_19", "").addParameter("valor_ate_19", "").addParameter("idsFiltro", "20")
				.addParameter("tipoFiltro_20", "BETWEEN").addParameter("valor_de_20", "")
				.addParameter("valor_ate_20", "")
				// Ordenação
				.addParameter("idsOrdenacao", "1").addParameter("ordemOrdenacao1", "")
				.addParameter("tipoOrdenacao1", "").addParameter("idsOrdenacao", "2")
				.addParameter("ordemOrdenacao2", "").addParameter("tipoOrdenacao2", "")
				.addParameter("idsOrdenacao", "3").addParameter("ordemOrdenacao3", "")
				.addParameter("tipoOrdenacao3", "").addParameter("idsOrdenacao", "4")
				.addParameter("ordemOrdenacao4", "").addParameter("tipoOrdenacao4", "")
				.addParameter("idsOrdenacao", "5").addParameter("ordemOrdenacao5", "")
				.addParameter("tipoOrdenacao5", "").addParameter("idsOrdenacao", "6")
				.addParameter("ordemOrdenacao6", "").addParameter("tipoOrdenacao6", "")
				.addParameter("idsOrdenacao", "7").addParameter("ordemOrdenacao7", "")
				.addParameter("tipoOrdenacao7", "").addParameter("idsOrdenacao", "8")
				.addParameter("ordemOrdenacao8", "").addParameter("tipoOrdenacao8", "")
				.addParameter("idsOrdenacao", "9").addParameter("ordemOrdenacao9", "")
				.addParameter("tipoOrdenacao9", "").addParameter("idsOrdenacao", "10")
				.addParameter("ordemOrdenacao10", "").addParameter("tipoOrdenacao10", "")
				.addParameter("idsOrdenacao", "11").addParameter("ordemOrdenacao11", "")
				.addParameter("tipoOrdenacao11", "").addParameter("idsOrdenacao", "12")
				.addParameter("ordemOrdenacao12", "").addParameter("tipoOrdenacao12", "")
				.addParameter("idsOrdenacao", "13").addParameter("ordemOrdenacao13", "")
				.addParameter("tipoOrdenacao13", "").addParameter("idsOrdenacao", "14")
				.addParameter("ordemOrdenacao14", "").addParameter("tipoOrdenacao14", "")
				.addParameter("idsOrdenacao", "15").addParameter("ordemOrdenacao15", "")
				.addParameter("tipoOrdenacao15", "").addParameter("idsOrdenacao", "16")
				.addParameter("ordemOrdenacao16", "").addParameter("tipoOrdenacao16", "")
				.addParameter("idsOrdenacao", "17").addParameter("ordemOrdenacao17", "")
				.addParameter("tipoOrdenacao17", "").addParameter("idsOrdenacao", "18")
				.addParameter("ordemOrdenacao18", "").addParameter("tipoOrdenacao18", "")
				.addParameter("idsOrdenacao", "19").addParameter("ordemOrdenacao19", "")
				.addParameter("tipoOrdenacao19", "").addParameter("idsOrdenacao", "20")
				.addParameter("ordemOrdenacao20", "").addParameter("tipoOrdenacao20", "")
				// Paginação
				.addParameter("paginaAtual", "0").addParameter("maximo_resultados_pagina", "50")
				.addParameter("formatoRetorno", "CSV")
				// Submete a consulta
				.executePost(URL + "/ServletControleDownload").getReturnedHtml();

		// Valida a operação
		String msg = xml.substring(xml.indexOf("mensagem"));
		// Throws if the reply lacks mensagem or a following >.
		msg = msg.substring(0, msg.indexOf(">"));

		// true only when the extracted fragment contains OK.
		return msg.contains("OK");

	}
	

	/**
	 * Builds the number-to-plan map from the profile CSV, read as ISO-8859-1, split into lines on
	 * newline and into columns on semicolon. A later line with the same number overwrites an
	 * earlier one.
	 */
	private HashMap<String, String> getPlano(InputStream isOrbit) {
		HashMap<String, String> retorno = new HashMap<String, String>();
		try {
			// Lê o CSV do perfil: coluna 0 = número, coluna 3 = plano
			String csv = InputStreamUtil.toString(isOrbit, Charset.forName("iso-8859-1"));
			// An empty CSV gives one empty line, which fails the column check, so an empty map is
			// returned.
			String[] arr = csv.split("\n");
			String n, p;
			for (String linha : arr) {
				String[] cols = linha.split(";");
				// Lines with fewer than four columns are skipped without error.
				if (cols.length >= 4) {
					n = StringUtil.numbersOnly(cols[0]);
					p = cols[3].replace("\"", "");
					// Example: Plano 05GB becomes Plano 0.5GB; a name without a space before 05GB
					// is left unchanged.
					if (p.contains(" 05GB"))
						p = p.replace("05GB", "0.5GB");
					// Needs at least 10 digits. Example: a first column of 11 9999-8888 gives
					// 1199998888 and is kept, while a header row or short code is dropped.
					if (n.length() >= 10) {
						retorno.put(n, p);
						cols = null;
						n = null;
						p = null;					
					}
				}
			}
			csv = null;
			arr = null;

		} catch (Exception e) {
			// Wrapped as BusinessException so analisar records the failure as ERRO.
			throw new BusinessException("Erro ao ler perfil: " + e.getMessage());
		}
		// Any exception stops parsing and is reported to the caller.
		return retorno;

	}
	
	
}
