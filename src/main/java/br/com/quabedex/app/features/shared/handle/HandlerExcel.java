/*
 * Reads .xlsx workbooks with Apache POI and collects values from one column into sets, so
 * duplicates drop out and row order is lost. Each method walks every row index from 0 to the
 * sheet's last row, skipping rows and cells that were never written, then in its finally block
 * closes the workbook and after it the caller's stream, ignoring errors while closing.
 * getDadosFromCell and getFilterCep turn read failures into BusinessException, while getSetInCell
 * does not.
 */
package br.com.quabedex.app.features.shared.handle;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.commons.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class HandlerExcel {

    enum Tipo {
        CNPJ, CPF, CPF_CNPJ, NUMERO
    }

    /**
     * Reads column A of the first sheet.
     */
    public Set<String> getValueFirstColumn(InputStream file) {
        return this.getDadosFromCell(file, 0);
    }

    /**
     * abaNum selects the sheet. The column read is always the first one.
     */
    public Set<String> getDadosFromCell(InputStream file, Integer abaNum) {
        Set<String> retorno = new HashSet<>();
        Workbook xls = null;
        Row row;
        Cell cell;
        Sheet aba;
        try {
            // XSSFWorkbook parses the whole stream into memory here, so memory use grows with the
            // workbook.
            xls = new XSSFWorkbook(file);
            // An out-of-range sheet index makes POI throw IllegalArgumentException, which is not
            // an IOException and so leaves this method unwrapped.
            aba = xls.getSheetAt(abaNum);
            // The bound is inclusive because getLastRowNum is the zero-based index of the last
            // row: rows 0 to 4 report 4 and all five are read.
            for (int i = 0; i <= aba.getLastRowNum(); i++) {
                row = aba.getRow(i);
                if (row == null) {
                    continue;
                }
                cell = row.getCell(0);
                if (cell == null) {
                    continue;
                }
                // Values that are empty after StringUtil.numbersOnly are not added.
                String value = StringUtil.numbersOnly(ExcellUtil.getValueString(cell));
                if (!value.isEmpty()) {
                    retorno.add(value);
                }
            }
        } catch (IOException ex) {
            // Only the message text is handed to BusinessException.
            throw new BusinessException(ex.getMessage());
        } finally {
            try {
                row = null;
                cell = null;
                aba = null;
                // The workbook is closed before the caller's stream, and any error from either
                // close is ignored.
                if (xls != null) xls.close();
                file.close();
                xls = null;
                file = null;
            } catch (Exception e) {
            }
        }
        return retorno;
    }

    /**
     * Unlike getDadosFromCell, the column comes from celNum and values are kept as
     * ExcellUtil.getValueString returns them, with no digit filtering and no empty check.
     */
    public Set<String> getSetInCell(InputStream file, int abaNum, int celNum, boolean eraseFile) {

        Set<String> results = new HashSet<>();
        Workbook workbook = null;
        Sheet aba;

        try {
            workbook = new XSSFWorkbook(file);
            aba = workbook.getSheetAt(abaNum);
            int lastRowNum = aba.getLastRowNum();
            for (int i = 0; i <= lastRowNum; i++) {
                Row row = aba.getRow(i);
                if (row == null) {
                    continue;
                }
                Cell cell = row.getCell(celNum);
                if (cell == null) {
                    continue;
                }

                String value = ExcellUtil.getValueString(cell);
                if (!results.contains(value)) {
                    results.add(value);
                }
                row = null;
            }
        } catch (IOException e) {
            // falha de leitura: devolve o que foi lido até aqui
        } finally {
            try {
                aba = null;
                if (workbook != null) workbook.close();
                file.close();
                workbook = null;
                file = null;
            } catch (Exception e) {
            }
        }
        return results;
    }

    /**
     * Reads pairs from the first sheet: column A gives a CEP passed through
     * StringUtil.numbersOnly, column B its number passed through StringUtil.normalize.
     */
    public Set<HandlerCepNumero> getFilterCep(InputStream file) {
        Set<HandlerCepNumero> retorno = new HashSet<>();
        Workbook xls = null;
        Sheet aba;
        Cell cell;
        try {
            xls = new XSSFWorkbook(file);
            aba = xls.getSheetAt(0);
            for (int i = 0; i <= aba.getLastRowNum(); i++) {
                // Guards a missing row before reading column A; the later getRow(i) call relies on
                // this row existing.
                cell = aba.getRow(i) == null ? null : aba.getRow(i).getCell(0);
                if (cell == null) {
                    continue;
                }
                String cep = StringUtil.numbersOnly(ExcellUtil.getValueString(cell));
                // Rows whose CEP is empty are skipped whatever column B holds.
                if (cep.isEmpty()) {
                    continue;
                }
                // A missing column B cell, or one that normalizes to empty, gives "SN", so a row
                // with only a CEP becomes the pair (cep, "SN").
                String nro = "SN";
                cell = aba.getRow(i).getCell(1);
                if (cell != null) {
                    nro = StringUtil.normalize(ExcellUtil.getValueString(cell));
                }
                if (nro.isEmpty()) {
                    nro = "SN";
                }

                // Duplicates collapse only as far as HandlerCepNumero's equals and hashCode allow.
                retorno.add(new HandlerCepNumero(cep, nro));
            }
        } catch (Exception ex) {
            // Any exception, POI runtime errors included, becomes a BusinessException here, unlike
            // in the other two methods.
            throw new BusinessException(ex.getMessage());
        } finally {
            try {
                cell = null;
                aba = null;
                if (xls != null) xls.close();
                file.close();
                xls = null;
                file = null;
            } catch (Exception e) {
            }
        }
        return retorno;
    }

}
