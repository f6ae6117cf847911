/*
 * Reads the first sheet of an .xlsx workbook and, for each row, moves the matching orders of the
 * user's structure to the stage named in the row's status column, storing the row's date as the
 * operator timestamp. Spring runs it on the "asyncDefault" executor, so callers get no result
 * back. Every outcome is gathered into two logs: errors, order numbers not found, document
 * mismatches and successful moves. Both logs go out as one notification to the requesting user
 * when the run ends. The workbook and the input stream are closed here, so the caller hands over
 * the stream.
 */
package br.com.quabedex.app.features.tim.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class PedidoTimService implements Serializable
{
    private static final long serialVersionUID = 1L;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private PedidoEtapaService pedidoEtapaService;
    @Autowired
    private PedidoOrigemService pedidoOrigemService;
    @Autowired
    private PedidoItemService pedidoItemService;
    @Autowired
    private EstruturaUsuarioService estruturaUsuarioService;
    @Autowired
    private NotificacoesService notificacoesService;

    /**
     * Missing cells become an empty string, so the row checks below can test isEmpty without null
     * checks.
     */
    private String getCellValue(Cell cell)
    {
        if (cell == null)
        {
            return "";
        }
        return ExcellUtil.getValueString(cell);
    }

    @Async("asyncDefault")
    public void importarArquivos(EstruturaUsuario eu, InputStream is, String mimeType)
    {
        // The structure's master user is passed to every pedidoService.salvar call below.
        EstruturaUsuario master = estruturaUsuarioService.getMasterEstrutura(eu.getEstrutura());
        StringBuilder logOk = new StringBuilder();
        StringBuilder logErro = new StringBuilder();

        Workbook xls = null;
        try
        {
            // Only the XSSF (.xlsx) format is read; an .xls file or a corrupt stream throws here
            // and ends in the outer catch, leaving just that message in the notification.
            xls = new XSSFWorkbook(is);
            Sheet aba = xls.getSheetAt(0);
            Row r;
            // Maps each order number to the first status seen for it, so repeated rows for an
            // order that is not found are reported once.
            HashMap<String, String> naoLocalizados = new HashMap<>();
            // A set, so an order number with several mismatching rows or orders is listed once.
            Set<String> erroCnpj = new HashSet<>();
            for (int i = 0; i <= aba.getLastRowNum(); i++)
            {
                // Each row has its own try, so a failing row adds its message to the error log and
                // the loop goes on to the next row.
                try
                {
                    r = aba.getRow(i);
                    if (r == null)
                    {
                        continue;
                    }
                    // Fixed column layout: A holds the order number, C the CPF/CNPJ, M the date in
                    // Brazilian format, O the status.
                    String numero = getCellValue(r.getCell(0));
                    String status = getCellValue(r.getCell(14));
                    String dataStr = getCellValue(r.getCell(12));
                    String cpfCnpj = getCellValue(r.getCell(2));
                    // Blank rows, header rows whose first cell reads "Pedido" and rows with no
                    // status are skipped.
                    if (numero.isEmpty() || numero.equals("Pedido") || status.isEmpty())
                    {
                        continue;
                    }
                    cpfCnpj = StringUtil.normalizeCpfCnpj(cpfCnpj);
                    LocalDate data = DateTimeUtil.toDate(dataStr, FormatDate.DATE_BR);
                    List<Pedido> pedidos = pedidoService.getByNumeroVinculado(eu.getEstrutura(), numero);
                    // An order with no match is reported only when its status falls in one of the
                    // groups checked by inStatus.
                    if ((pedidos == null || pedidos.size() <= 0) && inStatus(status))
                    {
                        if (!naoLocalizados.containsKey(numero))
                        {
                            naoLocalizados.put(numero, status);
                        }
                        continue;
                    }
                    for (Pedido p : pedidos)
                    {
                        // Orders whose current stage is not marked synchronizable are left
                        // untouched.
                        if (!p.getPedidoEtapa().isSincronizavel())
                        {
                            continue;
                        }
                        // The sheet's document, after normalization, must equal the client's
                        // stored one; on a mismatch that order is skipped and its number is listed
                        // under Divergencia CNPJ.
                        if (!p.getCliente().getCpfCnpj().equals(cpfCnpj))
                        {
                            erroCnpj.add(numero);
                            continue;
                        }
                        // Skips orders already up to date. With no sheet date, a stage name equal
                        // to the normalized, upper-cased status is enough. With a date, the stored
                        // operator timestamp must also equal midnight of that date. So a row whose
                        // status and day both match the order changes nothing, while the same
                        // status on a different day saves the order again.
                        if ((p.getPedidoEtapa().getNome().equals(StringUtil.normalize(status).toUpperCase()) && data == null) || (data != null && p.getPedidoEtapa().getNome().equals(StringUtil.normalize(status).toUpperCase()) && p.getDataHoraOperadora() != null && p.getDataHoraOperadora().equals(data.atStartOfDay())))
                        {
                            continue;
                        }
                        PedidoEtapa etapa = pedidoEtapaService.getAndCreate(eu.getEstrutura(), status, pedidoOrigemService.getOrigemAtividade(eu.getEstrutura()), PedidoTipoEnum.COMERCIAL);
                        // Built before setPedidoEtapa so the message still holds the old stage
                        // name.
                        String msg = "Atualizado de " + p.getPedidoEtapa().getNome() + " para " + etapa.getNome();
                        p.setPedidoEtapa(etapa);
                        p.setDataHoraUltimaMov(LocalDateTime.now());
                        // Without a sheet date the current time is stored instead.
                        p.setDataHoraOperadora(data == null ? LocalDateTime.now() : data.atStartOfDay());
                        pedidoService.salvar(p, msg, master, false);
                        // Item reference dates change only when the target stage is flagged for
                        // it; Boolean.TRUE.equals treats a null flag as false.
                        if (Boolean.TRUE.equals(etapa.getAtualizaDataReferencia()))
                        {
                            pedidoItemService.updateData(p.getId(), data == null ? LocalDate.now() : data);
                        }
                        logOk.append("Pedido ").append(numero).append(" vinculado a ").append(p.getNumero()).append(" movimentado para ").append(status).append("\n");
                    }
                }
                catch (Exception e)
                {
                    logErro.append(e.getMessage()).append("\n");
                }
            }
            // Summaries are appended after all rows, so they follow the per-row error messages in
            // the log.
            if (!naoLocalizados.isEmpty())
            {
                logErro.append("Não localizados\n");
                for (Map.Entry<String, String> pair : naoLocalizados.entrySet())
                {
                    logErro.append(pair.getKey()).append(" ").append(pair.getValue()).append("\n");
                }
            }
            if (!erroCnpj.isEmpty())
            {
                logErro.append("\n\nDivergencia CNPJ\n");
                erroCnpj.forEach(numeroErro -> logErro.append(numeroErro).append("\n"));
            }
        }
        catch (Exception e)
        {
            logErro.append(e.getMessage()).append("\n");
        }
        finally
        {
            // Runs even after a failure; a close error is added to the log rather than thrown.
            try
            {
                if (xls != null)
                {
                    xls.close();
                }
                is.close();
            }
            catch (IOException e)
            {
                logErro.append(e.getMessage()).append("\n");
            }
        }

        // Sent in every case, even when the workbook could not be opened; errors come first, then
        // the list of updated orders.
        notificacoesService.notify(eu, "Atualizacao Pedidos TIM", logErro.toString() + "\n\nAtualizados\n" + logOk.toString());
    }

    /**
     * True when the normalized, upper-cased status contains ANTIFRAUDE, CONCLUIDO, FATURAMENTO or
     * DOCUMENTACAO; it only decides whether an order that is not found gets reported.
     */
    private boolean inStatus(String status)
    {
        status = StringUtil.normalize(status).toUpperCase();
        return status.contains("ANTIFRAUDE") || status.contains("CONCLUIDO") || status.contains("FATURAMENTO") || status.contains("DOCUMENTACAO");
    }


}
