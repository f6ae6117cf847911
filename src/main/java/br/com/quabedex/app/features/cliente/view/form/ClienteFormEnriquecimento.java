/*
 * Builds the base-enrichment section of a client form: a button that submits the client's CPF/CNPJ
 * for enrichment after a confirmation and a credit check, plus labels showing when the client was
 * last enriched and an employee count. The last-enriched time is the later of the opportunity
 * import and the enrichment run found for the client's structure and document. The employee count
 * comes from the DataStone record for the same document. Lookups run once when create is called;
 * the button's work runs later, inside the confirmation listener.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.datastone.model.DataStone;
import br.com.quabedex.app.features.datastone.service.DataStoneService;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoFindService;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeFindService;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ClienteFormEnriquecimento extends VerticalLayout implements SecurityContext {

    private static final long serialVersionUID = 1L;

    @Autowired private EnriquecimentoService enriquecimentoService;
    @Autowired private CreditosService creditosService;
    @Autowired private EstruturaComplementoService estruturaComplementoService;
    @Autowired private EnriquecimentoFindService enriquecimentoFindService;
    @Autowired private OportunidadeFindService oportunidadeFindService;
    @Autowired private DataStoneService dataStoneService;

    /**
     * Set from the argument on each create call; the listeners and lookups read the captured
     * argument cli instead.
     */
    private Cliente cliente;

    @Override
	protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public VerticalLayout create(Cliente cli) {
        VerticalLayout lay = new VerticalLayout();
        cliente = cli;
        lay.removeAll();

        // Disabled unless the client exists and has an id.
        lay.setEnabled(cliente != null && cliente.getId() != null);

        lay.add(new Hr());
        lay.add(UIUtils.createHeader("Enriquecimento Base"));

        Button btnIq = UIUtils.createSmallButton("Enriquecimento");
        // A click spends nothing by itself: the confirmation dialog gates the request, and
        // cancelling only closes it.
        btnIq.addClickListener(e -> {
            ConfirmationDialog cd = new ConfirmationDialog("Enriquecimento de Base", "Confirma ação de enriquecimento de base?");
            cd.getCancel().addClickListener(cancel -> {
                cd.close();
            });
            cd.getConfirm().addClickListener(conf -> {
                cd.close();
                try {
            		// The service takes a set of documents; here it holds the single client
            		// document.
            		Set<String> cnpjs = new HashSet<>();
            		cnpjs.add(cli.getCpfCnpj());

                    // The enrichment cost comes from the complement of the user's structure and is
                    // checked against the user's credits before anything is submitted. When credit
                    // is short, the method returns and no request is made.
                    EstruturaComplemento compl = estruturaComplementoService.getComplementos(getEstrutura());
                    if (!creditosService.temCredito(getEu(), compl.getValorEnriquecimento())) {
                        UIUtils.showNotification("Você não tem cŕeditos suficientes");
                        return;
                    }

            		// Only length decides the process type: a 14-character value is sent as CNPJ
            		// and any other length, such as an 11-digit CPF, as CPF. The output file name
            		// is the document followed by .xlsx.
            		if (cli.getCpfCnpj().length() == 14) {
                        enriquecimentoService.processar(getEu(), cnpjs, cli.getCpfCnpj() + ".xlsx", TipoProcessoEnum.CNPJ, false, true, false);
            		} else {
	                    enriquecimentoService.processar(getEu(), cnpjs, cli.getCpfCnpj() + ".xlsx", TipoProcessoEnum.CPF, false, true, false);
            		}

                    UIUtils.showNotification("Solicitação de enriquecimento efetuada, ao final vc será notificado.");
                } catch (Exception ex) {
                    // A failure in the complement lookup, credit check or submission is reported
                    // with its message; the dialog is already closed.
                    UIUtils.showNotification(ex.getMessage());
                }
            });
        });

        Span spanData = new Span();
        Span spanFunc = new Span();
        // The button and labels are added only for a client with an id; otherwise the section
        // shows just the separator and header.
        if (cli != null && cli.getId() != null) {
        	OportunidadeFileItem op = oportunidadeFindService.getByEstruturaAndCpfCnpj(cli.getEstrutura(), cli.getCpfCnpj());
        	EnriquecimentoItens enri = enriquecimentoFindService.getByEstruturaAndCpfCnpj(cli.getEstrutura(), cli.getCpfCnpj());
        	if (op != null && enri != null){
        		// When both sources exist the later timestamp wins; on equal times isAfter is
        		// false and the enrichment time is shown.
        		if (op.getOportunidadeFile().getDataHoraImportacao().isAfter(enri.getEnriquecimento().getDataHora())){
        			spanData.setText("Enriquecido em " + op.getOportunidadeFile().getDataHoraImportacao().format(FormatDate.DATETIME_BR.toDTF()));
        		} else {
        			spanData.setText("Enriquecido em " + enri.getEnriquecimento().getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
        		}
        	} else if (op != null) {
    			spanData.setText("Enriquecido em " + op.getOportunidadeFile().getDataHoraImportacao().format(FormatDate.DATETIME_BR.toDTF()));
        	} else if (enri != null) {
    			spanData.setText("Enriquecido em " + enri.getEnriquecimento().getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
        	}

        	DataStone dataStone = dataStoneService.getByCpfCnpj(cli.getCpfCnpj());
        	// The employee count is shown only when the client has some enrichment source and
        	// DataStone has a value. The leading spaces separate it from the date text.
        	if ((op != null || enri != null) && dataStone != null && dataStone.getFuncionarios() != null) {
    			spanFunc.setText("  " + dataStone.getFuncionarios());
        	}

        	lay.add(btnIq, spanData, spanFunc);
        }

        return lay;
    }

}
