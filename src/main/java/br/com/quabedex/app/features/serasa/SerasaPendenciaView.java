/*
 * Shows, in a dialog 800px wide, the result of one stored credit query: a line with the client's
 * CPF/CNPJ, name and query time, then three read-only grids for financial pendencies, protests and
 * bounced cheques. The constructor only stores the query and builds a SerasaHandler from it, and
 * the handler supplies every grid's rows. Callers must call create() to build and open the dialog.
 * Closing is left to the caller, which gets the "Fechar" button through getCloseButton() and
 * attaches its own listener.
 */
package br.com.quabedex.app.features.serasa;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.serasa.dto.SerasaChequeDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaPendenciaDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaProtestoDTO;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.serasa.service.SerasaHandler;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.Set;

public class SerasaPendenciaView extends Dialog {

  private static final long serialVersionUID = 1L;

  private final Serasa serasa;
  private final Button btnClose;
  private final SerasaHandler serasaHandler;

  public SerasaPendenciaView(Serasa serasa) {
    this.serasa = serasa;
    // No listener is attached here, so clicking it does nothing until the caller adds one via
    // getCloseButton().
    this.btnClose = UIUtils.createSmallButton("Fechar");
    this.serasaHandler = new SerasaHandler(serasa);
  }

  public Button getCloseButton() {
    return this.btnClose;
  }

  /**
   * Builds the layout and opens the dialog in one step, so calling it twice would add a second
   * copy of the content. The header text needs getCliente() and getDataHora() to be non-null.
   */
  public void create() {
    this.setWidth("800px");
    VerticalContainer v = new VerticalContainer();
    v.add(UIUtils.createHeader("Informações da Consulta"));
    Span span = new Span();
    span.setText("Cliente " + this.serasa.getCliente().getCpfCnpj() + " " + this.serasa.getCliente().getNome() + " consultado em " + this.serasa.getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
    v.add(new HorizontalContainer(span, this.btnClose));
    v.add(UIUtils.createHeader("Pendências Financeiras"));
    v.add(gridPendencia());
    v.add(UIUtils.createHeader("Protestos"));
    v.add(gridProtesto());
    v.add(UIUtils.createHeader("Cheque Sem Fundos"));
    v.add(gridCheque());

    this.add(v);
    this.open();
  }

  private Grid<SerasaChequeDTO> gridCheque() {
    Grid<SerasaChequeDTO> grid = new Grid<>(SerasaChequeDTO.class);
    grid.setWidthFull();
    // With no arguments this removes every column Grid(Class) generated from the bean's
    // properties, so only the columns added below are shown, in this order.
    grid.setColumns();
    // Bank names go through a break-wrap span so long names wrap inside the fixed 300px column.
    grid.addColumn(new ComponentRenderer<>((SerializableFunction<SerasaChequeDTO, Component> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getBanco()))).setHeader("Banco").setFlexGrow(0).setWidth("300px");
    // Columns added by property name read that bean property and take their header from the
    // property name.
    grid.addColumn("agencia").setFlexGrow(0).setWidth("120px");
    grid.addColumn("quantidade").setFlexGrow(0).setWidth("120px");
    grid.addColumn("data").setFlexGrow(0).setWidth("130px");
    grid.addColumn("motivo").setFlexGrow(0).setWidth("150px");
    grid.setItems(this.serasaHandler.getCheques());
    return grid;
  }

  private Grid<SerasaProtestoDTO> gridProtesto() {
    Grid<SerasaProtestoDTO> grid = new Grid<>(SerasaProtestoDTO.class);
    grid.setWidthFull();
    grid.setColumns();
    grid.addColumn("cartorio").setFlexGrow(0).setWidth("300px");
    grid.addColumn("dataProtesto").setFlexGrow(0).setWidth("200px");
    grid.addColumn("valor").setFlexGrow(0).setWidth("200px");
    grid.setItems(this.serasaHandler.getProtestos());
    return grid;
  }

  private Grid<SerasaPendenciaDTO> gridPendencia() {
    Set<SerasaPendenciaDTO> dp = this.serasaHandler.getPendencias();
    // Adds the SPC entries to the pendency set so both kinds show in one grid; because it is a
    // Set, an SPC entry equal to an existing pendency appears only once.
    dp.addAll(this.serasaHandler.getSpc());
    Grid<SerasaPendenciaDTO> grid = new Grid<>(SerasaPendenciaDTO.class);
    grid.setWidthFull();
    grid.setColumns();
    grid.addColumn("contrato").setFlexGrow(0).setWidth("200px");
    // The header is overridden so the column reads "Data" rather than the name derived from the
    // property.
    grid.addColumn("dataOcorrencia").setFlexGrow(0).setWidth("130px").setHeader("Data");
    grid.addColumn(new ComponentRenderer<>((SerializableFunction<SerasaPendenciaDTO, Component> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getOrigem()))).setHeader("Origem").setFlexGrow(0).setWidth("170px");
    grid.addColumn(new ComponentRenderer<>((SerializableFunction<SerasaPendenciaDTO, Component> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getTitulo()))).setHeader("Titulo").setFlexGrow(0).setWidth("120px");
    grid.addColumn("valor").setFlexGrow(0).setWidth("150px");
    grid.setItems(dp);
    return grid;
  }

}
