/*
 * Imports an uploaded semicolon-separated file in the background. Each line whose second field is
 * a valid CPF/CNPJ updates that document's VivoProspectBiEstrutura row and adds a
 * VivoProspectBiItens row tied to a VivoProspectBiFile record. When a known document's flag moves
 * to 3, alertar gives a lead Pedido to the next tagged user in turn. The file record is saved
 * first so items can reference it, and saved again at the end with its final status.
 */
package br.com.quabedex.app.features.vivo.service;

import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoTipoNegociacaoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiEstrutura;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiItens;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiEstruturaRepository;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiFileRepository;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiItensRepository;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class VivoProspectBiUploadService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private VivoProspectBiEstruturaRepository repository;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private ClienteService clienteService;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private VivoProspectBiFileRepository fileRepository;

	@Autowired
	private VivoProspectBiItensRepository itensRepository;

	@Autowired
	private MailingService mailingService;

	@Async("asyncDefault")
	public void upload(EstruturaUsuario eu, InputStream is, String filename) {

		// Renames the pool thread; the name is not restored, so later tasks on that thread keep
		// it.
		Thread.currentThread().setName("asyncDefault-vivo-prospect-bi-upload");

		VivoProspectBiFile file = new VivoProspectBiFile();

		// Atualiza a base de dados
		try {

			// String.split drops trailing empty strings, so a final newline adds no line; an empty
			// stream still yields one empty line.
			String[] linhas = InputStreamUtil.toString(is, StringUtil.ISO_8859_15).split("\n");

			file.setDataHora(LocalDateTime.now());
			file.setEstruturaUsuario(eu);
			file.setStatusProcesso(StatusProcessoEnum.PROCESSANDO);

			// Only the count skips a header, which still goes through the loop. Example: a header
			// plus 10 rows gives 11 lines and totalRegistros 10.
			if (linhas.length > 0 && linhas[0].toUpperCase().contains("DOCUMENTO")) {
				file.setTotalRegistros(linhas.length - 1);
			} else {
				file.setTotalRegistros(linhas.length);
			}

			file.setFileName(filename);

			// Salva o arquivo
			file = fileRepository.save(file);
			
			// Leads go to users tagged #leadProspectBi; when there are none, the estrutura's
			// master user gets all of them.
			List<EstruturaUsuario> users = eus.getByUserTag(eu.getEstrutura(), "#leadProspectBi");
			
			if (users.size() <= 0) {
				users.add(eus.getMasterEstrutura(eu.getEstrutura()));
			}			
			
			// Round-robin position in users, starting at 0 on every upload and moved only by
			// alertar.
			Integer indUser = 0;			

			StringBuilder strArq = new StringBuilder();

			for (String linha : linhas) {

				try {

					String[] cmp = linha.split(";");

					// Copied before parsing, so lines that fail or are rejected still appear in
					// the stored file.
					strArq.append(linha).append("\n");

					// A line with too few fields throws on one of these indexes before anything is
					// saved.
					String cnpj = StringUtil.normalizeCpfCnpj(cmp[1]);

					if (ValidationUtil.isValidCnpjAndCpf(cnpj)) {

						Integer flagAnterior = null;

						// Null means the document is new here: flagAnterior stays null, so its
						// first appearance never raises a lead.
						VivoProspectBiEstrutura vpb = repository
								.findByEstruturaAndCpfCnpj(eu.getEstrutura(), cnpj);

						if (vpb == null) {
							vpb = new VivoProspectBiEstrutura();
							vpb.setCpfCnpj(cnpj);
							vpb.setEstrutura(eu.getEstrutura());
						} else {
							flagAnterior = vpb.getFlagDisp();
						}

						vpb.setEnriquecimento(
								"CEP: " + cmp[2] + " Numero: " + cmp[3] + " " + cmp[5]);
						// A non-numeric flag throws here, so the row is skipped before anything is
						// saved. The carriage return of a CRLF line is left out.
						vpb.setFlagDisp(Integer.valueOf(cmp[6].replace("\r", "")));

						// Before the date is overwritten: the lead text shows the earlier date.
						indUser = alertar(vpb, users, indUser, flagAnterior);
						vpb.setDataHora(LocalDateTime.now());

						// Salva o registro
						vpb = repository.save(vpb);

						VivoProspectBiItens item = new VivoProspectBiItens();
						item.setCpfCnpj(cnpj);
						item.setEnriquecimento(vpb.getEnriquecimento());
						item.setFlagDisp(vpb.getFlagDisp());
						item.setVivoProspectBiFile(file);

						itensRepository.save(item);
						
					}
				} catch (Exception e) {
					// A failure in lead creation also lands here, so that row is not saved and the
					// loop goes on.
					LoggerFactory.getLogger(VivoProspectBiUploadService.class)
							.error(e.getMessage());
				}
			}

			// Gera o arquivo e atualiza a base de dados
			String url = StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".csv",
					strArq.toString().getBytes());

			// If storing the copy fails, the outer catch marks the file as errored, while rows
			// saved so far stay saved.
			file.setUrlFile(url);

			file.setStatusProcesso(StatusProcessoEnum.FINALIZADO);
		} catch (Exception e) {
			// An error before the first save, such as one while reading the stream, still produces
			// a file record, since the save below runs either way.
			file.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
			file.setObservacao(e.getMessage());
		}

		fileRepository.save(file);

	}

	// Retorna o índice do próximo usuário a receber uma lead
	private Integer alertar(VivoProspectBiEstrutura vpbe, List<EstruturaUsuario> users, Integer indUser,
			Integer flagAnterior) {
		
		// Gera alerta se for flag disponibilidade = 3 
		if (vpbe.getFlagDisp() == 3) {
			
			// Valida o flag anterior
			if (flagAnterior != null && flagAnterior != 3) {
				// Example: a document stored with flag 1 that arrives with flag 3 gets a lead; one
				// already at 3 does not.
				criarAtividade(users.get(indUser), vpbe);
				
				// Incrementa o indUser
				indUser++;
				// With 3 users, index 2 becomes 3 and is reset to 0.
				if (indUser >= users.size()) {
					indUser = 0;
				}
			}			
		}		
		
		return indUser;
	}
	
	private void criarAtividade(EstruturaUsuario eu, VivoProspectBiEstrutura vpbe) {
		
		// Valida se o mailing está ativo para o documento
		if (!mailingService.isAtiva(vpbe.getCpfCnpj())) {
			// alertar still advances the index, so the skipped user's turn is used up.
			return;
		}
		
		// Cria e persite objeto
		Pedido pedido = new Pedido();		
		pedido.setCliente(clienteService.getAndCreateCliente(eu, vpbe.getCpfCnpj()));
		pedido.setComplementos(getCompl(vpbe));
		pedido.setEstruturaUsuario(eu);
		pedido.setTipoNegociacao(PedidoTipoNegociacaoEnum.NOVO);	
		pedido.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		pedido.setTags("#leadProspectBi");
		pedidoService.salvar(pedido);
		
	}

	private String getCompl(VivoProspectBiEstrutura vpbe) {
		
		StringBuilder s = new StringBuilder();
		
		// The first date is the record's previous dataHora in FormatDate.DATE_BR, while today is
		// printed by LocalDate.toString as yyyy-MM-dd.
		s.append("Lead Prospect BI<BR>")
		 .append("Criamos esta lead porque no dia ")
		 .append(vpbe.getDataHora().format(FormatDate.DATE_BR.toDTF()))
		 .append(" este cliente estava sem cobertura e hoje ")
		 .append(LocalDate.now())
		 .append(" consta cobertura com flag 3 <BR><BR>")
		 .append("Acesse o cadastro do cliente para visualizar os contatos. <BR><BR>")
		 .append("Caso necessário utilize nossa ferramenta de enriquecimento.<BR><BR>")
		 .append("Nós trabalhamos muito para ajudar você a vender mais.<BR>")
		 .append("Aproveite a LEAD e boas vendas!!");
		
		
		return s.toString();
	}
	
}
