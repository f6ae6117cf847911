/*
 * Drives a WhatsApp chat bot as a state machine: each public method is called with one incoming
 * reply and moves both the contact record w and its attendance wa forward by one stage. Each
 * method branches on the attendance's current stage and sends text, buttons or a list through the
 * send service. It then writes the next stage to both w and wa so they stay in step. Bad input
 * raises the error counter on w, saves only w and returns early, leaving the stage unchanged so
 * the same question is handled on the next reply. Every other path ends by clearing the error date
 * and count and saving w, then wa.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotAliancasul1452 implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired private WhatsAppService whatsAppService;
  @Autowired private WhatsAppSendService sendService;
  @Autowired private WhatsAppAtendenteService whatsAppAtendenteService;
  @Autowired private WhatsAppAtendimentoService whatsAppAtendimentoService;
  @Autowired private WhatsAppSetoresService whatsAppSetoresService;
  @Autowired private EstruturaUsuarioService eus;

  /**
   * Ignores the current stage: the contact and the attendance go straight to ATENDENTE under the
   * user of attendant 523, which is fetched once for each entity. The error state is then cleared
   * and both are saved, w first.
   */
  public void botComercial(
      WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
    w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
    w.setUltimoAtendente(whatsAppAtendenteService.getById(523L).getEstruturaUsuario());

    wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
    wa.setAtendente(whatsAppAtendenteService.getById(523L).getEstruturaUsuario());

    w.setDataErro(null);
    w.setErros(0);
    whatsAppService.save(w);

    whatsAppAtendimentoService.save(wa);
  }

  /**
   * Handles one reply of the default flow. INICIAL asks for a name or greets, NOME checks the
   * name, GERAL routes the menu choice, and the later stages pick an attendant. A stage not
   * matched here, such as ATENDENTE, only reaches the reset and save at the end.
   */
  public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
    WhatsApp w = wa.getWhatsapp();
    // The stage of wa must be set, because a null stage throws NullPointerException on this first
    // comparison.
    if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
      w.setUltimoAtendente(master);
      wa.setAtendente(master);
      // A contact with no stored name gets the registration prompt and moves to NOME. A known
      // contact is greeted by name and gets the menu at GERAL, skipping NOME.
      if (w.getNome() == null) {
        sendService.sendMessageText(
            wa,
            master,
            "Olá, a Ponte Azul agradece seu contato.\nSou a Pia, Assistente Virtual da Ponte Azul e vou dar sequência no seu atendimento.\nQual seu nome Completo para realizarmos um cadastro?");
        w.setEtapa(WhatsAppEtapaEnum.NOME);
        wa.setEtapa(WhatsAppEtapaEnum.NOME);
      } else {
        sendService.sendMessageText(
            wa,
            master,
            "Olá "
                + w.getNome()
                + " tudo bem? Sou a Pia, Assistente Virtual da Ponte Azul e vou dar sequência no seu atendimento.\n");
        w.setEtapa(WhatsAppEtapaEnum.GERAL);
        wa.setEtapa(WhatsAppEtapaEnum.GERAL);
        opcoes(wa, master, "Como posso te ajudar hoje?");
      }
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
      // The reply needs at least two space-separated parts: "Maria" splits into one part and is
      // rejected, while "Maria Silva" splits into two and is stored as the name.
      if (resposta.split(" ").length < 2) {
        sendService.sendMessageText(
            wa, master, "Informação inválida, informe seu nome completo, com NOME e SOBRENOME");
        w.setDataErro(LocalDate.now());
        // A null count becomes 1. Any other count goes up by one.
        w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
        // Only w is saved, and the method returns before the closing reset. The stage therefore
        // stays NOME, the raised error count is kept, and wa is not saved on this path.
        whatsAppService.save(w);
        return;
      }
      w.setEtapa(WhatsAppEtapaEnum.GERAL);
      w.setNome(resposta);
      wa.setEtapa(WhatsAppEtapaEnum.GERAL);
      opcoes(wa, master, "Obrigado! Como posso te ajudar hoje?");
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.GERAL)) {
      // Matches the button labels sent by opcoes by case-sensitive substring, tested in this
      // order. The first label the reply contains decides the route, and anything else resends the
      // menu without counting an error.
      if (resposta.contains("Quero Me candidatar!")) {
        w.setEtapa(WhatsAppEtapaEnum.VAGA);
        wa.setEtapa(WhatsAppEtapaEnum.VAGA);
        sendService.sendMessageText(wa, master, "Ah, legal! E como você soube da nossa vaga?");
      } else if (resposta.contains("Estou em Integração")) {
        w.setEtapa(WhatsAppEtapaEnum.ESTOU_EM_PROCESSO);
        wa.setEtapa(WhatsAppEtapaEnum.ESTOU_EM_PROCESSO);
        List<String> buttons = new ArrayList<String>();
        buttons.add("DIURNO");
        buttons.add("NOTURNO");
        sendService.sendButton(
            wa, master, "Ah, legal! E para qual turno você se candidatou?", "", buttons);
      } else if (resposta.contains("Departamento Pessoal")) {
        w.setEtapa(WhatsAppEtapaEnum.DEPTO_PESSOAL);
        wa.setEtapa(WhatsAppEtapaEnum.DEPTO_PESSOAL);
        sendService.sendMessageText(wa, master, "Ah, legal! E qual sua dúvida?");
      } else if (resposta.contains("Outros assuntos")) {
        w.setEtapa(WhatsAppEtapaEnum.OUTROS_ASSUNTOS);
        wa.setEtapa(WhatsAppEtapaEnum.OUTROS_ASSUNTOS);
        sendService.sendMessageText(wa, master, "Ah, legal! E qual sua dúvida?");
      } else {
        opcoes(wa, master, "Não entendi, escolha uma opção.");
      }
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.VAGA)) {
      // Any reply to the vacancy question is accepted and not stored; it only moves the chat on to
      // ask for a second phone number.
      sendService.sendMessageText(
          wa,
          master,
          "Entendi! Você tem algum outro telefone para contato? Se tiver por favor informe agora.");
      w.setEtapa(WhatsAppEtapaEnum.SEGUNDO_TELEFONE);
      wa.setEtapa(WhatsAppEtapaEnum.SEGUNDO_TELEFONE);
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.SEGUNDO_TELEFONE)) {
      // The reply given as a second number is not stored here, and the chat is handed to an
      // attendant at once.
      sendService.sendMessageText(
          wa, master, "Obrigado pela informação! Vou direcionar você para o responsável");
      w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      // Picks the attendant from the account's structure: the first online attendant, else the
      // first one from getAtendentes, else master. Whichever is chosen is set on both wa and w.
      List<WhatsAppAtendente> atendentesOnline =
          whatsAppAtendenteService.getAtendentesOnline(
              wa.getWhatsapp().getWhatsappConta().getEstrutura(), true);
      if (!atendentesOnline.isEmpty()) {
        wa.setAtendente(atendentesOnline.get(0).getEstruturaUsuario());
        w.setUltimoAtendente(atendentesOnline.get(0).getEstruturaUsuario());
      } else {
        List<WhatsAppAtendente> at =
            whatsAppAtendenteService.getAtendentes(
                wa.getWhatsapp().getWhatsappConta().getEstrutura(), true);
        if (!at.isEmpty()) {
          wa.setAtendente(at.get(0).getEstruturaUsuario());
          w.setUltimoAtendente(at.get(0).getEstruturaUsuario());
        } else {
          wa.setAtendente(master);
          w.setUltimoAtendente(master);
        }
      }
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESTOU_EM_PROCESSO)) {
      // Unlike GERAL, this branch needs the exact button text. Both shifts lead to the user of
      // attendant 632. Any other reply resends the two buttons and keeps the stage, and the error
      // count is still cleared below.
      if (resposta.equals("DIURNO")) {
        w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
        w.setUltimoAtendente(whatsAppAtendenteService.getById(632L).getEstruturaUsuario());
        wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
        wa.setAtendente(whatsAppAtendenteService.getById(632L).getEstruturaUsuario());
        sendService.sendMessageText(
            wa, master, "Obrigado pela informação! Vou direcionar você para o responsável");
      } else if (resposta.equals("NOTURNO")) {
        w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
        w.setUltimoAtendente(whatsAppAtendenteService.getById(632L).getEstruturaUsuario());
        wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
        wa.setAtendente(whatsAppAtendenteService.getById(632L).getEstruturaUsuario());
        sendService.sendMessageText(
            wa, master, "Obrigado pela informação! Vou direcionar você para o responsável");
      } else {
        List<String> buttons = new ArrayList<String>();
        buttons.add("DIURNO");
        buttons.add("NOTURNO");
        sendService.sendButton(
            wa, master, "Informe para qual turno você se candidatou?", "", buttons);
      }
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.DEPTO_PESSOAL)) {
      // Any reply is accepted without being stored, and the chat goes to the user of attendant
      // 452.
      w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      w.setUltimoAtendente(whatsAppAtendenteService.getById(452L).getEstruturaUsuario());
      wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      wa.setAtendente(whatsAppAtendenteService.getById(452L).getEstruturaUsuario());
      sendService.sendMessageText(
          wa, master, "Obrigado pela informação! Vou direcionar você para o responsável");
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.OUTROS_ASSUNTOS)) {
      // Works the same way as the personnel branch, but the chat is routed to the user of
      // attendant 114.
      w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      w.setUltimoAtendente(whatsAppAtendenteService.getById(114L).getEstruturaUsuario());
      wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      wa.setAtendente(whatsAppAtendenteService.getById(114L).getEstruturaUsuario());
      sendService.sendMessageText(
          wa, master, "Obrigado pela informação! Vou direcionar você para o responsável");
    }

    // Reached by every branch that did not return early: the error date and count are cleared, and
    // w is saved before wa.
    w.setDataErro(null);
    w.setErros(0);
    whatsAppService.save(w);
    whatsAppAtendimentoService.save(wa);
  }

  /**
   * Sends two button messages: first the three main options under msg, then a second message with
   * the single "Outros assuntos" button. These labels must match the contains checks in the GERAL
   * branch of botDefault.
   */
  private void opcoes(WhatsAppAtendimento wa, EstruturaUsuario master, String msg) {
    List<String> buttons = new ArrayList<String>();
    buttons.add("Quero Me candidatar!");
    buttons.add("Estou em Integração");
    buttons.add("Departamento Pessoal");
    sendService.sendButton(wa, master, msg, "", buttons);
    buttons = new ArrayList<String>();
    buttons.add("Outros assuntos");
    sendService.sendButton(wa, master, "Para outros assuntos, clique abaixo", "", buttons);
  }

  /**
   * Runs a two-stage sector flow. INICIAL welcomes the contact and sends the sector choice;
   * ESCOLHA_TIPO resolves the reply to a sector and hands the chat over. Any other stage only
   * clears the errors and saves.
   */
  public void comercial(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
    WhatsApp w = wa.getWhatsapp();
    if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
      sendService.sendMessageText(wa, master, "Bem-vindo ao Agente Claro Televendas.");
      whatsAppSetoresService.sendSetor(w, wa, master, "Selecione a Opção desejada");
      w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
      wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_TIPO)) {
      // The sector is looked up for master's structure. A null result means the reply matched no
      // sector, so the menu is resent, the error is counted, only w is saved, and the stage stays
      // at ESCOLHA_TIPO.
      WhatsAppSetores setor = whatsAppSetoresService.checkSetor(master.getEstrutura(), resposta);
      if (setor == null) {
        whatsAppSetoresService.sendSetor(w, wa, master, "Opção inválida, selecione o setor");
        w.setDataErro(LocalDate.now());
        w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
        whatsAppService.save(w);
        return;
      }
      // The lookup must return a user, because its usuario is read at once. When that user is a
      // master user, a second lookup without the sector is made and its result is used as is.
      EstruturaUsuario eu = whatsAppAtendenteService.getAtendenteOnline(w, master, setor);
      if (eu.getUsuario().isMaster()) {
        eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
      }
      w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      w.setUltimoAtendente(eu);
      wa.setAtendente(eu);
      // Stamps the handoff time and marks the attendance as not closed, as lista also does;
      // botDefault sets neither of these.
      wa.setDataHoraTransferencia(LocalDateTime.now());
      wa.setFechado(false);
      wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);

      sendService.sendMessageText(wa, master, "Ok, em breve você será atendido.");
    }
    w.setDataErro(null);
    w.setErros(0);
    whatsAppService.save(w);
    whatsAppAtendimentoService.save(wa);
  }

  /**
   * Collects a name and a CPF or CNPJ, shows a list menu, then hands the chat to user 56858. Each
   * answer is handled on a separate call, driven by the stored stage.
   */
  public void lista(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
    WhatsApp w = wa.getWhatsapp();
    if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
      sendService.sendMessageText(
          wa,
          master,
          "Olá,\n\nSeja bem vindo ao canal de atendimento Claro Empresas.\nPara darmos início ao seu atendimento, solicito algumas informações:");
      sendService.sendMessageText(wa, master, "Informe seu Nome.");
      w.setEtapa(WhatsAppEtapaEnum.NOME);
      wa.setEtapa(WhatsAppEtapaEnum.NOME);
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
      // Only an empty reply is rejected, so a reply made of spaces passes and is stored as the
      // name.
      if (resposta.isEmpty()) {
        sendService.sendMessageText(wa, master, "Informação inválida, informe seu nome");
        w.setDataErro(LocalDate.now());
        w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
        whatsAppService.save(w);
        return;
      }
      w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
      w.setNome(resposta);
      wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
      sendService.sendMessageText(wa, master, "Informe o CNPJ que deseja atendimento.");
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CPF_CNPJ)) {
      // The reply is passed through StringUtil.numbersOnly before validation. This reduced value,
      // not the raw text, is what gets checked and stored.
      resposta = StringUtil.numbersOnly(resposta);
      // A failed check keeps the stage at CPF_CNPJ, counts the error, saves only w and returns, so
      // the next reply is checked again.
      if (ValidationUtil.isValidCnpjAndCpf(resposta) == false) {
        sendService.sendMessageText(wa, master, "CPF-CNPJ inválido");
        w.setDataErro(LocalDate.now());
        w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
        whatsAppService.save(w);
        return;
      }
      w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
      // The same value goes into the contact's CPF/CNPJ, its chosen CNPJ and the attendance's
      // CNPJ.
      w.setCpfCnpj(resposta);
      w.setCnpjEscolhido(resposta);
      wa.setCnpj(resposta);
      wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
      List<String> lista = new ArrayList<String>();

      lista.add("Novos Produtos");
      lista.add("Renovação Contratual");
      lista.add("Segunda via de Fatura");
      lista.add("Contestação de Fatura");
      lista.add("Troca de Chip");
      lista.add("Transf. de Titularidade");
      lista.add("Atendimento Presencial");
      lista.add("Outros");

      // Sends the eight options as a list menu, and the reply to it is handled at ESCOLHA_TIPO on
      // the next call.
      sendService.sendListMenu(wa, master, lista);
    } else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_TIPO)) {
      // Any reply is stored verbatim as the chosen type, without checking it against the menu, and
      // the chat goes to user 56858 fetched through eus.
      EstruturaUsuario eu = eus.getById(56858L);
      w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      w.setUltimoAtendente(eu);
      wa.setAtendente(eu);
      wa.setEscolhaTipo(resposta);
      wa.setDataHoraTransferencia(LocalDateTime.now());
      wa.setFechado(false);
      wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
      sendService.sendMessageText(wa, master, "Em breve um dos nossos especialistas entrará em contato");
    }
    w.setDataErro(null);
    w.setErros(0);
    whatsAppService.save(w);
    whatsAppAtendimentoService.save(wa);
  }
}
