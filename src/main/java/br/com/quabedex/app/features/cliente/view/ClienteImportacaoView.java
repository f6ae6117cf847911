/*
 * Builds a screen for importing clients from a spreadsheet, open to users with the
 * CLIENTE_IMPORTACAO_VIEW role. On attach, an authenticated user gets a freshly built layout.
 * setColunas defines the expected column list and creates the ImportacaoExcel component. create
 * then wires that component's confirm button to a confirmation dialog, which passes the column
 * positions, file content, file name and current user to ClienteImportacaoThread. Two extra
 * buttons append further numbered E-MAIL and TELEFONE columns, and a read-only field says which
 * fields accept comma-separated values.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.cliente.service.ClienteImportacaoThread;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "importacao-cliente", layout = MainLayout.class)
@PageTitle("Importacao Cliente")
@RolesAllowed({"CLIENTE_IMPORTACAO_VIEW"})
public class ClienteImportacaoView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;

    /*dependencies*/
    private ImportacaoExcel importacaoExcel;
    // Injected through the constructor and the only path from this view to the import logic; it
    // receives everything gathered by the ImportacaoExcel component.
    private final ClienteImportacaoThread clienteImportacaoThread;

    /*params*/
    private List<ImportacaoColunas> colunas;

    @Autowired
    public ClienteImportacaoView(ClienteImportacaoThread clienteImportacaoThread) {
        this.clienteImportacaoThread = clienteImportacaoThread;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // When autenticado() is false the content is never set, so the view stays empty. The
        // layout is rebuilt on every attach, which replaces importacaoExcel and drops any file or
        // column links made during an earlier attach.
        if (autenticado()) {
            setViewContent(create());
        }
    }

    /**
     * Monta o conteudo da tela de importacao
     */
    private Component create() {
        // Must run first: it assigns importacaoExcel, which every listener below dereferences.
        setColunas();

        importacaoExcel.getBtnConfirmar().addClickListener(e -> {
            // Keeps the confirmation dialog from opening while isValido() is false. CNPJ is the
            // only column created with the flag set to TRUE, and the message refers to required
            // columns left unlinked.
            if (!importacaoExcel.isValido()) {
                showNotification("Há colunas obrigatorias não vinculadas");
                return;
            }
            ConfirmationDialog confirmationDialog = new ConfirmationDialog("Importar clientes", "Confirma importação?");
            confirmationDialog.getCancel().addClickListener(cancel -> confirmationDialog.close());
            confirmationDialog.getConfirm().addClickListener(confirmar -> {
                try {
                    // clear() and close() run only after importar returns. If it throws, the
                    // dialog stays open and the loaded spreadsheet is kept, so the user can
                    // confirm again after the error notice.
                    this.clienteImportacaoThread.importar(importacaoExcel.getPosicoes(), importacaoExcel.getContent(), importacaoExcel.getNomeArquivo(), getEu());
                    showNotification("Importação concluida, você pode ver o resultado nas notificacoes");
                    importacaoExcel.clear();
                    confirmationDialog.close();
                } catch (Exception ex) {
                    showNotification("Erro ao importar, avise o suporte");
                }
            });
        });
        /* Botoes de Inserir Emails */
        Button btnEmail = UIUtils.createSmallButton("Email", VaadinIcon.PLUS, "Inserir Coluna de Email");
        btnEmail.addClickListener(e -> {
            // Counting starts at 1 and adds one for each existing column whose name contains
            // E-MAIL. With the default E-MAIL 1 and E-MAIL 2, ind reaches 3 and the new column is
            // E-MAIL 3. Added columns always use FALSE.
            int ind = 1;
            for (ImportacaoColunas coluna : importacaoExcel.getColunas()) {
                if (coluna.getNome().contains("E-MAIL")) {
                    ind++;
                }
            }
            // The column is added to the list the component returns, then refreshGrid redraws the
            // grid so the new column shows up.
            importacaoExcel.getColunas().add(new ImportacaoColunas("E-MAIL " + ind, Boolean.FALSE));
            importacaoExcel.refreshGrid();
        });
        /* Botoes de Inserir Telefone */
        Button btnTel = UIUtils.createSmallButton("Telefone", VaadinIcon.PLUS, "Inserir Coluna de Telefone");
        btnTel.addClickListener(e -> {
            // Same numbering as the email button: TELEFONE 1 and TELEFONE 2 exist by default, so
            // the first click adds TELEFONE 3 and the next adds TELEFONE 4.
            int ind = 1;
            for (ImportacaoColunas coluna : importacaoExcel.getColunas()) {
                if (coluna.getNome().contains("TELEFONE")) {
                    ind++;
                }
            }
            importacaoExcel.getColunas().add(new ImportacaoColunas("TELEFONE " + ind, Boolean.FALSE));
            importacaoExcel.refreshGrid();
        });
        /*Legenda*/
        TextField text = new TextField();
        text.setReadOnly(true);
        text.setWidthFull();
        text.setValue("Campos: E-mail(s),Telefone(s),LoginResponsável(is), podem conter multiplas informações, devem ser separadas por virgula");
        return new VerticalContainer(importacaoExcel, new HorizontalContainer(btnTel, btnEmail), text);
    }

    /**
     * Define as colunas da planilha de importacao e cria o componente de importacao
     */
    private void setColunas() {
        // Builds a new list on each call. Columns are appended in a fixed order, and some are
        // present only when the isClaro, isTicket, isTelefonia or isProvedor checks pass.
        colunas = new ArrayList<>();
        colunas.add(new ImportacaoColunas("CNPJ", Boolean.TRUE));
        colunas.add(new ImportacaoColunas("NOME", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("TAGS", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("LOGIN_RESPONSAVEL(is)", Boolean.FALSE));

        colunas.add(new ImportacaoColunas("CEP", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("LOGRADOURO", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("NRO", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("BAIRRO", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("CIDADE", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("ESTADO", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("DADOS COMPLEMENTARES", Boolean.FALSE));

        colunas.add(new ImportacaoColunas("CLASSIFICAÇÃO", Boolean.FALSE));
        if (isClaro()) {
            colunas.add(new ImportacaoColunas("TEMPO MÉDIO", Boolean.FALSE));
        }
        colunas.add(new ImportacaoColunas("FORNECEDOR", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("PRODUTO", Boolean.FALSE));

        // isTicket() picks one of two sets. When it is true the list gets COLABORADORES,
        // VALOR_DIA, NRO_DIAS and DESAGIO; otherwise it gets QUANTIDADE and VALOR. The list never
        // holds both sets.
        if (isTicket()) {
            colunas.add(new ImportacaoColunas("COLABORADORES", Boolean.FALSE));
            colunas.add(new ImportacaoColunas("VALOR_DIA", Boolean.FALSE));
            colunas.add(new ImportacaoColunas("NRO_DIAS", Boolean.FALSE));
            colunas.add(new ImportacaoColunas("DESAGIO", Boolean.FALSE));
        } else {
            colunas.add(new ImportacaoColunas("QUANTIDADE", Boolean.FALSE));
            colunas.add(new ImportacaoColunas("VALOR", Boolean.FALSE));
        }

        if(isTelefonia() || isProvedor()){
            colunas.add(new ImportacaoColunas("DATA ATIVAÇÃO", Boolean.FALSE));
        }

        colunas.add(new ImportacaoColunas("DATA FIDELIDADE", Boolean.FALSE));
        // These default E-MAIL and TELEFONE columns are the starting point for the numbering used
        // by the buttons in create.
        colunas.add(new ImportacaoColunas("E-MAIL 1", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("E-MAIL 2", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("TELEFONE 1", Boolean.FALSE));
        colunas.add(new ImportacaoColunas("TELEFONE 2", Boolean.FALSE));
        // The component is created from the finished list, so every conditional column must be
        // added before this line.
        importacaoExcel = new ImportacaoExcel(colunas);
    }

}
