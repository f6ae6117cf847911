/*
 * Shows one company record as four read-only cards: basic data, address, partners and CNAE
 * activities. getContent empties this flex layout and rebuilds it on each call, so one instance
 * can display record after record. Every value goes through creteTextInput, and dates use the
 * DATE_BR pattern, with a missing date shown as an empty string.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingAtividade;
import br.com.quabedex.app.features.mailing.model.MailingSocio;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalDate;

public class ReceitaFormView extends FlexBoxLayout {

	private static final long serialVersionUID = 1L;

	public FlexBoxLayout getContent(Mailing mailing) {
		this.setSpacingS();
		this.setFlexDirection(FlexLayout.FlexDirection.ROW);
		// Removes the previous record's cards so repeated calls do not stack them.
		this.removeAll();
		// The argument order sets the on-screen order: basic data, address, partners, then
		// activities.
		add(this.getCardBasico(mailing), this.getCardEndereco(mailing), this.getCardSocios(mailing), this.getCardCnae(mailing));
		return this;
	}

	private Card getCardBasico(Mailing mailing) {
		Card card = this.getCard("Dados Básicos");
		TextField cnpj = this.creteTextInput("Cnpj", mailing.getCpfCnpj());
		TextField nome = this.creteTextInput("Razão Social", mailing.getNome());
		TextField fantasia = this.creteTextInput("Fantasia", mailing.getNomeFantasia());
		TextField capital = this.creteTextInput("Capital Social", UIUtils.formatCurrency(mailing.getCapitalSocial()));
		TextField dataAbertura = this.creteTextInput("Data Abertura", this.getDate(mailing.getDataAbertura()));
		TextField situacao = this.creteTextInput("Situação", mailing.getSituacao());
		TextField dataSituacao = this.creteTextInput("Data Situação", this.getDate(mailing.getDataSituacao()));
		TextField natureza = this.creteTextInput("Natureza Juridica", mailing.getNaturezaJuridica());
		TextField matrizFilial = this.creteTextInput("Matriz ou Filial", mailing.getMatrizFilial());
		TextField porte = this.creteTextInput("Porte", mailing.getPorte());
		TextField simples = this.creteTextInput("Simples", mailing.getOpcaoSimples());
		TextField dataSimples = this.creteTextInput("Data Simples", this.getDate(mailing.getDataOpcaoSimples()));
		// Only "S" shows SIM and any other value, for example "N", shows NÃO. The value must not
		// be null because equals is called on it.
		TextField mei = this.creteTextInput("Mei", mailing.getOpcaoMei().equals("S") ? "SIM" : "NÃO");
		card.setContent(cnpj, nome, fantasia, capital, dataAbertura, situacao, dataSituacao, natureza, matrizFilial, porte, simples, dataSimples, mei);
		return card;
	}

	private Card getCardSocios(Mailing mailing) {
		Card card = this.getCard("Sócios");
		// Adds one name and entry-date pair per partner; a record with no partners adds no fields
		// under the header.
		for (MailingSocio ms : mailing.getSocios()) {
			TextField nome = this.creteTextInput("Nome", ms.getNome());
			TextField data = this.creteTextInput("Entrada", this.getDate(ms.getDataEntrada()));
			card.setContent(nome, data);
		}
		return card;
	}

	private Card getCardCnae(Mailing mailing) {
		Card card = this.getCard("Segmentos");
		for (MailingAtividade ma : mailing.getAtividades()) {
			TextField codigo = this.creteTextInput("Codigo", ma.getCnae().getCodigo());
			TextField desc = this.creteTextInput("Entrada", ma.getCnae().getDescricao());
			// Colors the code and description of the principal activity with the header color so
			// it stands out from secondary ones.
			if (ma.getPrincipal()) {
				Span principal = new Span("*Principal");
				UIUtils.setTextColor(TextColor.HEADER, codigo, desc, principal);
			}
			card.setContent(codigo, desc);
		}
		return card;
	}

	private Card getCardEndereco(Mailing mailing) {
		Card card = this.getCard("Endereço");
		TextField cep = this.creteTextInput("Cep", mailing.getCep());
		TextField rua = this.creteTextInput("Logradouro", mailing.getLogradouro());
		TextField nro = this.creteTextInput("Numero", mailing.getNumero());
		TextField compl = this.creteTextInput("Compl", mailing.getComplemento());
		TextField bairro = this.creteTextInput("Bairro", mailing.getBairro());
		TextField cidade = this.creteTextInput("Cidade", mailing.getCidade());
		TextField estado = this.creteTextInput("Estado", mailing.getEstado());
		card.setContent(cep, rua, nro, compl, bairro, cidade, estado);
		return card;
	}

	/**
	 * Every field is read-only, so the cards only display the record and never edit it.
	 */
	private TextField creteTextInput(String label, String value) {
		TextField tf = new TextField(label);
		tf.setValue(value);
		tf.setReadOnly(true);
		return tf;
	}

	/**
	 * A null date gives "" instead of failing in format; otherwise the date uses the DATE_BR
	 * pattern from FormatDate.
	 */
	private String getDate(LocalDate date) {
		if (date == null)
			return "";
		return date.format(FormatDate.DATE_BR.toDTF());
	}

	/**
	 * Every card spans the full width and carries a header.
	 */
	private Card getCard(String header) {
		Card card = new Card();
		card.setHeader(header);
		card.setWidthFull();
		return card;
	}
}
