/*
 * Builds a spreadsheet of production summary rows for a user, box and month, and returns the
 * string given back by the storage upload. The user's hierarchy feeds the repository query. The
 * rows are written onto the Exportacao sheet of a stored template workbook, which is then turned
 * into a stream and uploaded under a random name. Any failure inside the try becomes a
 * BusinessException carrying the original message.
 */
package br.com.quabedex.app.features.dashboard.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelResumo;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelResumoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashBoardExportacaoService {
    @Autowired
    private ProducaoPainelResumoRepository producaoPainelResumoRepository;

    @Autowired
    private UsuarioHierarquiaService hierarquiaService;

    public String exportar(EstruturaUsuario eu, ProducaoPainelBox box, String mesAno) {
        // Called before the try, so an error here propagates as it is rather than as a
        // BusinessException.
        Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
        // Declared outside the try so the finally block can close the template stream and
        // workbook.
        InputStream is = null;
        Workbook xls = null;
        try {

            List<ProducaoPainelResumo> lista = producaoPainelResumoRepository.getExportacao(eu, box, hierarquia, mesAno);
            String nomeArquivo = "Exportacao-resumo-v1.xlsx";
            is = StorageUtil.getObjectModelo(nomeArquivo);
            xls = new XSSFWorkbook(is);
            Sheet aba = xls.getSheet("Exportacao");
            CellStyle styleCellDouble = xls.createCellStyle();

            // Built-in POI format index 2 is 0.00, so values show with two decimal places.
            styleCellDouble.setDataFormat((short) 2);

            // Row 0 keeps the template's header; data rows start at index 1.
            int i = 1;
            for (ProducaoPainelResumo ppr : lista) {
                aba.createRow(i);
                int col = 0;

                // Thirteen columns in fixed order, index 0 to 12; col is pre-incremented so each
                // value lands one cell to the right of the last.
                aba.getRow(i).createCell(col).setCellValue(getField(ppr.getNumero()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getCpfCnpj()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getNomeCliente()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getLoginUsuario()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getMesAno()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getGrupo()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getFila()));
                // Quantidade and valor are unboxed, so a null in either throws and the export
                // fails with a BusinessException.
                aba.getRow(i).createCell(++col).setCellValue(ppr.getQuantidade().intValue());
                aba.getRow(i).createCell(++col).setCellValue(ppr.getValor().doubleValue());
                // col still points at the valor cell here, so only that column gets the
                // two-decimal style.
                aba.getRow(i).getCell(col).setCellStyle(styleCellDouble);
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getEquipe()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getCidade()));
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getEstado()));
                // The update timestamp is written as Brazilian-format text, not as a spreadsheet
                // date.
                aba.getRow(i).createCell(++col).setCellValue(getField(ppr.getDataAtualizacao().format(FormatDate.DATETIME_BR.toDTF())));
                i++;
            }

            String hash = HashUtil.getUUI() + ".xlsx";
            InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
            return StorageUtil.uploadObjectInputStream(hash, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
        } catch (Exception e) {
            throw new BusinessException("Erro ao buscar dados de producao: " + e.getMessage());
        } finally {
            // Close errors are swallowed so they cannot replace the returned value or the
            // BusinessException.
            try {
                if (xls != null) {
                    xls.close();
                }
                is.close();
                xls = null;
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Null becomes an empty string and other values are trimmed, so no text cell is left unset.
     */
    private String getField(String field) {
        if (field == null) {
            return "";
        }
        return field.trim();
    }
}
