/*
 * Builds a landscape A4 PDF credit report for one Serasa record, uploads it to storage and returns
 * the URL that getUrlSign gives back for it. getPDF drives the flow: it opens an iText document
 * over an in-memory stream, then writes the header, pendências, protestos and cheques sections in
 * that order. Each section pulls its rows from a SerasaHandler that the constructor builds from
 * the same Serasa. Each of those three sections prints a colored title, a header-row table and
 * then one table per entry, or a single "Nada Consta" row when its set is empty. Any failure
 * surfaces as a BusinessException.
 */
package br.com.quabedex.app.features.serasa.report;

import br.com.quabedex.app.features.serasa.dto.SerasaChequeDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaPendenciaDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaProtestoDTO;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.serasa.service.SerasaHandler;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

import org.apache.http.entity.ContentType;

public class SerasaReport implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Read by getPDF for the document title and by setCabecalho for the client name, document number
   * and restriction flag.
   */
  private final Serasa serasa;

  private final Font mainFont = new Font(FontFamily.COURIER, 11f);
  /**
   * Used by getCabCell for every column header, so all header cells share one bold Courier font.
   */
  private final Font cabTableFont = new Font(FontFamily.COURIER, 11f, Font.BOLD);
  private final Font cabFont = new Font(FontFamily.COURIER, 11f, Font.BOLD);
  /**
   * Built from the same Serasa passed to the constructor, so the rows and the header always
   * describe the same consultation.
   */
  private final SerasaHandler handler;

  public SerasaReport(final Serasa serasa) {
    this.handler = new SerasaHandler(serasa);
    this.serasa = serasa;
  }

  public String getPDF() {
    try {

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Document document = new Document();
      // Margins are half a point on each side, so content runs almost to the page edge.
      document.setMargins(Float.valueOf("0.5"), Float.valueOf("0.5"), Float.valueOf("0.5"),
          Float.valueOf("0.5"));
      document.setPageSize(PageSize.A4.rotate());
      // The writer has to be attached before open(), or nothing written to the document would
      // reach out.
      PdfWriter.getInstance(document, out);
      document.open();
      document.addTitle("Consulta crédito cliente " + this.serasa.getCliente().getNome());

      // Sections appear in the PDF in exactly this call order, because each one appends to the
      // same open document.
      setCabecalho(document);
      setPendencias(document);
      setProtestos(document);
      setCheques(document);

      // close() finishes the PDF structure; reading out.toByteArray() before this would give an
      // incomplete file.
      document.close();

      // The object name is HashUtil.getUUI() plus ".pdf", and it is uploaded with an
      // application/pdf content type.
      final String objectKey = StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".pdf",
          ContentType.create("application/pdf").toString(), out.toByteArray());

      return StorageUtil.getUrlSign(objectKey, "bucket-neosales").getUrl();
    } catch (Exception e) {
      throw new BusinessException("Erro ao gerar PDF " + e.getMessage());
    }

  }

  private void setCheques(Document pdf) throws Exception {
    setCabTable(pdf, "Cheques Sem Fundos");
    Set<SerasaChequeDTO> cheques = handler.getCheques();
    PdfPTable tableCab = new PdfPTable(5);
    tableCab.addCell(getCabCell("Banco"));
    tableCab.addCell(getCabCell("Agencia"));
    tableCab.addCell(getCabCell("Quantidade"));
    tableCab.addCell(getCabCell("Data"));
    tableCab.addCell(getCabCell("Motivo"));

    pdf.add(tableCab);

    // An empty set still gets its header row, followed by a one-column "Nada Consta" row instead
    // of entry rows.
    if (cheques.size() <= 0) {
      PdfPTable tableRow = new PdfPTable(1);
      tableRow.addCell(new PdfPCell(new Phrase("Nada Consta", mainFont)));
      pdf.add(tableRow);
      return;
    }

    for (SerasaChequeDTO cheque : cheques) {
      // Each cheque is its own 5-column table placed under the header table; columns line up only
      // because both tables use the same count and iText's default equal widths.
      PdfPTable tableRow = new PdfPTable(5);
      tableRow.addCell(new PdfPCell(new Phrase(cheque.getBanco(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(cheque.getAgencia(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(cheque.getQuantidade().toString(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(cheque.getData(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(cheque.getMotivo(), mainFont)));
      pdf.add(tableRow);
    }
  }

  private void setProtestos(Document pdf) throws Exception {
    setCabTable(pdf, "Protestos");
    Set<SerasaProtestoDTO> protestos = handler.getProtestos();
    PdfPTable tableCab = new PdfPTable(3);
    tableCab.addCell(getCabCell("Cartório"));
    tableCab.addCell(getCabCell("Data"));
    tableCab.addCell(getCabCell("Valor"));

    pdf.add(tableCab);

    if (protestos.size() <= 0) {
      PdfPTable tableRow = new PdfPTable(1);
      tableRow.addCell(new PdfPCell(new Phrase("Nada Consta", mainFont)));
      pdf.add(tableRow);
      return;
    }

    for (SerasaProtestoDTO protesto : protestos) {
      PdfPTable tableRow = new PdfPTable(3);
      tableRow.addCell(new PdfPCell(new Phrase(protesto.getCartorio(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(protesto.getDataProtesto(), mainFont)));
      // The stored valor has no currency sign, so "R$ " is prepended here; the same happens in the
      // pendências section.
      tableRow.addCell(new PdfPCell(new Phrase("R$ " + protesto.getValor(), mainFont)));
      pdf.add(tableRow);
    }
  }

  private void setPendencias(Document pdf) throws Exception {
    setCabTable(pdf, "Pendências Financeiras");
    Set<SerasaPendenciaDTO> pendencias = handler.getPendencias();
    // Merges the SPC entries into the pendências set so both sources share one table; as a Set, an
    // entry equal to one already present is not added twice.
    pendencias.addAll(handler.getSpc());
    PdfPTable tableCab = new PdfPTable(5);
    tableCab.addCell(getCabCell("Contrato"));
    tableCab.addCell(getCabCell("Data"));
    tableCab.addCell(getCabCell("Origem"));
    tableCab.addCell(getCabCell("Titulo"));
    tableCab.addCell(getCabCell("Valor"));

    pdf.add(tableCab);

    if (pendencias.size() <= 0) {
      PdfPTable tableRow = new PdfPTable(1);
      tableRow.addCell(new PdfPCell(new Phrase("Nada Consta", mainFont)));
      pdf.add(tableRow);
      return;
    }

    for (SerasaPendenciaDTO pend : pendencias) {
      PdfPTable tableRow = new PdfPTable(5);
      tableRow.addCell(new PdfPCell(new Phrase(pend.getContrato(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(pend.getDataOcorrencia(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(pend.getOrigem(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase(pend.getTitulo(), mainFont)));
      tableRow.addCell(new PdfPCell(new Phrase("R$ " + pend.getValor(), mainFont)));
      pdf.add(tableRow);
    }
  }

  private void setCabecalho(Document pdf) throws Exception {

    Font fontBlue = new Font(FontFamily.COURIER, 11f, Font.BOLD);
    fontBlue.setColor(BaseColor.BLUE);

    Font fontGray = new Font(FontFamily.COURIER, 11f, Font.BOLD);
    fontGray.setColor(BaseColor.GRAY);

    Paragraph p1 = new Paragraph(
        "Relatório de Crédito gerado em "
            + LocalDateTime.now().format(FormatDate.DATETIME_BR.toDTF()),
        cabFont);
    p1.setAlignment(Element.ALIGN_CENTER);

    Paragraph p2 = new Paragraph(this.serasa.getCliente().getCpfCnpj(), fontGray);
    p2.setAlignment(Element.ALIGN_CENTER);

    Paragraph p3 = new Paragraph(this.serasa.getCliente().getNome(), fontBlue);
    p3.setAlignment(Element.ALIGN_CENTER);
    p3.setSpacingAfter(20f);

    pdf.add(p1);
    pdf.add(p2);
    pdf.add(p3);

    PdfPTable t = new PdfPTable(1);
    PdfPCell cell;
    Font font = new Font(FontFamily.COURIER, 11f, Font.BOLD);
    font.setColor(BaseColor.WHITE);
    // Only this flag picks the banner, whatever the section tables later show: a red cell when
    // there is a restriction, a green #1AA026 cell otherwise, both with white bold text and no
    // border.
    if (this.serasa.isTemRestricao()) {
      cell = new PdfPCell(new Phrase("**** CONSTAM OCORRÊNCIAS PARA O DOCUMENTO CONSULTADO ****", font));
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      cell.setBackgroundColor(BaseColor.RED);
      cell.setBorder(0);
    } else {
      cell = new PdfPCell(new Phrase("**** NADA CONSTA PARA O DOCUMENTO CONSULTADO ****", font));
      BaseColor myColor = hexToBaseColor("#1AA026");
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      cell.setBackgroundColor(myColor);
      cell.setBorder(0);
    }

    t.addCell(cell);

    pdf.add(t);
  }

  /**
   * Section title shared by the three detail sections: bold Courier in #7DAC9C, centered, with
   * 20pt of space above and 10pt below to separate it from the previous table.
   */
  private void setCabTable(Document pdf, String texto) throws Exception {
    Font font = new Font(FontFamily.COURIER, 11f, Font.BOLD);
    BaseColor myColor = hexToBaseColor("#7DAC9C");
    font.setColor(myColor);

    Paragraph p1 = new Paragraph(texto, font);
    p1.setAlignment(Element.ALIGN_CENTER);
    p1.setSpacingAfter(10f);
    p1.setSpacingBefore(20f);

    pdf.add(p1);
  }

  /**
   * Column header cell with a #B0F5DD background; a fresh cell is built on each call, so callers
   * can add it straight to a table.
   */
  private PdfPCell getCabCell(String campo) {

    BaseColor myColor = hexToBaseColor("#B0F5DD");
    PdfPCell pdfPCell = new PdfPCell(new Phrase(campo, cabTableFont));
    pdfPCell.setBackgroundColor(myColor);
    return pdfPCell;
  }

  /**
   * Accepts six hex digits with or without a leading "#"; for example "#7DAC9C" becomes "7DAC9C",
   * giving r=0x7D=125, g=0xAC=172, b=0x9C=156. Fewer than six digits throw
   * StringIndexOutOfBoundsException, non-hex characters throw NumberFormatException, and any
   * characters after the sixth are ignored.
   */
  public BaseColor hexToBaseColor(String hex) {

    if (hex.startsWith("#")) {
      hex = hex.substring(1);
    }

    int r = Integer.valueOf(hex.substring(0, 2), 16);
    int g = Integer.valueOf(hex.substring(2, 4), 16);
    int b = Integer.valueOf(hex.substring(4, 6), 16);
    return new BaseColor(r, g, b);
  }

}
