/*
 * Imports a spreadsheet in the background and creates one Pedido (activity) per valid row, then
 * notifies the requesting user with an HTML log of the outcome. The Set<HierarquiaDTO> overload
 * loads each EstruturaUsuario by id and delegates to the List overload. That overload reads the
 * first sheet, skips empty and header rows, and validates each CPF/CNPJ, checking valid CNPJs
 * against Mailing unless abrirParaInativas is set. It collects numbered e-mail and phone columns
 * as contacts and hands rows round-robin to the hierarchy unless LOGIN_USUARIO names a user.
 * Column positions come from the caller's name-to-index map. Errors inside a row are logged and
 * the loop moves on.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ImportacaoAtividadeThread implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private UsuarioService usuarioService;
	@Autowired
	private MailingService mailingService;

	@Async("asyncDefault")
	public void processarArquivo(HashMap<String, Integer> colunas, InputStream conteudo, String nomeArquivo,
			EstruturaUsuario euContext, Set<HierarquiaDTO> hierarquia, PedidoTipoEnum pte, boolean abrirParaInativas) {

		// Renames the pool thread so this import can be told apart in thread listings.
		Thread.currentThread().setName("asyncDefault-importacao-atividade");

		List<EstruturaUsuario> l = new ArrayList<>();

		// The list follows the set's iteration order, which becomes the round-robin order of
		// assignment.
		for (HierarquiaDTO hierarquia2 : hierarquia) {
			l.add(estruturaUsuarioService.getById(hierarquia2.getEstruturaUsuarioId()));
		}

		// Called on this instance rather than through the Spring proxy, so the List overload runs
		// inside this already asynchronous thread instead of being queued again.
		processarArquivo(colunas, conteudo, nomeArquivo, euContext, l, pte, abrirParaInativas);
	}

	@Async("asyncDefault")
	public void processarArquivo(HashMap<String, Integer> colunas, InputStream conteudo, String nomeArquivo,
			EstruturaUsuario euContext, List<EstruturaUsuario> hierarquia, PedidoTipoEnum pte, boolean abrirParaInativas) {

		Thread.currentThread().setName("asyncDefault-importacao-atividade2");

		// With an empty hierarchy, euContext receives every activity; the caller's list is
		// modified in place.
		if (hierarquia.size() <= 0) {
			hierarquia.add(euContext);
		}

		// Gathers one "<BR>"-terminated line per processed row and becomes the notification body.
		StringBuilder log = new StringBuilder();

		Workbook xls = null;

		try {
			xls = new XSSFWorkbook(conteudo);
			// Only the first sheet is read; other sheets are ignored.
			Sheet aba = xls.getSheetAt(0);

			int ind = 0; // Indice que muda o estrutura usuario que vai ser atribuido a atividade (round robim).

			for (int r = 0; r <= aba.getLastRowNum(); r++) { // Laço 1. Percorre todas as linhas. r é o número da linha.

				// With three users, activities go to indices 0, 1, 2, 0, ...; ind advances only
				// after a successful save, so skipped or failed rows do not use up a turn.
				ind = ind >= hierarquia.size() ? 0 : ind; // reinicia o laço quando chegar a posição final.

				// Pega o estruturaUsuario que vai receber a nova atividade.
				EstruturaUsuario eu = hierarquia.get(ind);

				Row row = aba.getRow(r); // Pega a linha.
				if (row == null) continue;

				// Any row whose CPF_CNPJ cell literally reads "CPF_CNPJ" counts as a header,
				// wherever it appears.
				if (getCellValue(colunas, "CPF_CNPJ", row).equals("CPF_CNPJ")) { // Não processa o cabeçalho.
					continue;
				}

				String cnpj = StringUtil.normalizeCpfCnpj(getCellValue(colunas, "CPF_CNPJ", row));

				// mantém apenas os dígitos
				cnpj = StringUtil.numbersOnly(cnpj);
				// A blank cell or an unmapped CPF_CNPJ column skips the row silently, without a
				// log line.
				if (cnpj.isEmpty()) {
					continue;
				}

				// INÍCIO LAÇO DE ATIVIDADE

				try {

					// Only valid CNPJs go through the Mailing check; a CPF passes straight on, and
					// abrirParaInativas turns the check off.
					if (!ValidationUtil.isValidCnpjAndCpf(cnpj)) {
						log.append(cnpj).append(" inválido ").append("<BR>");
						continue;
					} else if (ValidationUtil.isValidCNPJ(cnpj) && !abrirParaInativas) {
						
						Mailing m = mailingService.buscarCnpj(cnpj);
						
						// A CNPJ missing from Mailing is accepted; only a record whose situation
						// differs from "ATIVA" rejects the row.
						if (m != null && !m.getSituacao().equals("ATIVA")) {
							log.append(cnpj).append(" não está ATIVO").append("<BR>");
							continue;
						}
					}

					// pega o nome da empresa ou nome completo da pessoa física
					String nome = getCellValue(colunas, "NOME", row);

					// pegua o texto para ser gravado nos complementos da atividade
					String complemento = getCellValue(colunas, "INFORMAÇÕES ATIVIDADE", row);

					// pegua as tags
					String tags = getCellValue(colunas, "TAGS", row);

					// pega o login do usuario
					String loginUsuario = getCellValue(colunas, "LOGIN_USUARIO", row);

					// Pega os contatos. poderão ser vários e-mails ou vários telefones
					Set<ClienteContato> contatos = new HashSet<>();

					// Importa os e-mails e os telefones
					for (int i = 0; i < colunas.size(); i++) {
						// Probes "E-MAIL 0", "E-MAIL 1", ... up to the map's size minus one, e.g.
						// eight mapped columns probe indices 0 to 7; names not in the map yield ""
						// and fail validation.
						String email = getCellValue(colunas, "E-MAIL " + i, row);
						if (ValidationUtil.isValidEmail(email)) {
							contatos.add(
									new ClienteContato(TipoContatoEnum.EMAIL, email, ClienteContatoVerficadoEnum.NAO_VERIFICADO));
							// Contacts are also appended to the activity text so they stay visible
							// on the Pedido itself.
							complemento += "\nEmail " + email;
						}

						String telefone = getCellValue(colunas, "TELEFONE " + i, row);
						if (TelefoneUtil.isValid(telefone)) {
							contatos.add(new ClienteContato(TipoContatoEnum.TELEFONE, telefone,
									ClienteContatoVerficadoEnum.NAO_VERIFICADO));
							complemento += "\nTelefone " + telefone;
						}

					}

					// Origin and initial stage come from the round-robin user's Estrutura, with
					// pte choosing which stage counts as initial.
					PedidoOrigem pedidoOrigem = pedidoOrigemService.getOrigemAtividade(eu.getEstrutura());
					PedidoEtapa pedidoEtapa = pedidoEtapaService.getEtapaInicial(eu.getEstrutura(), pte);

					Pedido pedido = new Pedido();

					pedido.setPedidoOrigem(pedidoOrigem);
					pedido.setPedidoTipo(pte);
					pedido.setComplementos(complemento);
					// The Cliente is found or created under the round-robin user even if
					// LOGIN_USUARIO later reassigns the Pedido.
					pedido.setCliente(getCliente(eu, cnpj, nome, contatos));
					pedido.setDataCadastro(LocalDate.now());
					pedido.setPedidoEtapa(pedidoEtapa);
					pedido.setDataHoraAtualizacao(LocalDateTime.now());

					// Atribui ao usuario informado na planilha, se preenchido
					if (!loginUsuario.isEmpty()) {
						// The login is matched within euContext's Estrutura; an unknown login
						// falls back to the round-robin user.
						Usuario user = usuarioService.getByLogin(loginUsuario);
						if (user != null) {
							pedido.setEstruturaUsuario(estruturaUsuarioService
									.getByUsuarioAndEstrutura(user, euContext.getEstrutura()).get());
						} else {
							pedido.setEstruturaUsuario(eu);
						}
					} else {
						pedido.setEstruturaUsuario(eu);
					}

					pedido.setTags(StringUtil.normalizeTags(tags));
					pedido.setTotal(BigDecimal.ZERO);
					// Keeps the instance returned by salvar, whose numero is the one written to
					// the log.
					pedido = pedidoService.salvar(pedido);

					// Advances even when LOGIN_USUARIO took the row, so the round-robin turn is
					// still spent.
					ind++; // Passa para o próximo
					log.append("CPF_CNPJ: ").append(cnpj).append(" criou a atividade: ").append(pedido.getNumero())
					.append("<BR>");

					pedido = null;
					pedidoOrigem = null;
					pedidoEtapa = null;

				} catch (Exception eItem) {
					// The message is logged against the CNPJ and the loop goes on to the next row.
					log.append("CPF_CNPJ: ").append(cnpj).append(" ERRO: ").append(eItem.getMessage()).append("<BR>");
				}

				// FIM LAÇO DE ATIVIDADE

			}
		} catch (IOException e) {
			// Failing to open the workbook (e.g. a file that is not .xlsx) aborts the import
			// before any notification is sent.
			throw new BusinessException("Erro ao processar arquivo: " + e.getMessage());
		} finally {
			// Closing is wrapped on its own so a close failure, or a null workbook after a failed
			// open, cannot mask the result.
			try {
				xls.close();
				xls = null;
			} catch (Exception e2) {

			}
		}

		// Reached when no row produced a log line, e.g. a sheet holding only a header or empty
		// CPF_CNPJ cells.
		if (log.toString().isEmpty()) {
			log.append("Arquivo sem conteúdo válido");
		}

		notificacoesService.notify(euContext, "Criando Atividades de " + pte.name() + " via arquivo " + nomeArquivo,
				log.toString());
	}

	/**
	 * Returns the trimmed cell text, or "" when the column is unmapped or the cell is absent, so
	 * callers compare strings without null checks.
	 */
	private String getCellValue(HashMap<String, Integer> colunas, String columName, Row row) {
		Integer posicao = getPosition(colunas, columName, row);

		if (posicao < 0) {
			return "";
		}

		return ExcellUtil.getValueString(row.getCell(posicao)).trim();
	}

	/**
	 * Resolves a column name to its index, e.g. map {"NOME": 2} gives 2 for "NOME" and -1 for
	 * "TAGS"; a null or negative mapped index also gives -1.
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

		// Se a célula da linha estiver null, considera a posição fora dos limites.
		if (row.getCell(posicao) == null) {
			return -1;
		}

		return posicao;
	}

	private Cliente getCliente(EstruturaUsuario eu, String cnpj, String nome, Set<ClienteContato> contatos) {
		// Busca o cliente pelo CPF_CNPJ, criando-o se ainda não existir.
		return clienteService.getAndCreateCliente(eu, cnpj, nome, contatos);
	}
}
