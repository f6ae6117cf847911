/*
 * Masks contact data for display: emailMask keeps the first character and the domain with five
 * asterisks between them, and telMask keeps only the last four characters of the cleaned number.
 */
package br.com.quabedex.commons.strings;

import br.com.quabedex.commons.StringUtil;

public class FieldMask {

    public static String emailMask(final String email) {
        final String[] arr = email.split("@");

        final StringBuilder novoEmail = new StringBuilder(email.substring(0, 1));
        for (int i = 1; i <= 5; i++) {
            novoEmail.append("*");
        }
        novoEmail.append("@").append(arr[1]);

        return novoEmail.toString();
    }

    public static String telMask(String telefone) {
        telefone = StringUtil.numbersOnly(telefone);

        String retorno = "";

        // Every character before the last four becomes '*'; a ten-character cleaned value gives
        // six stars, a dash and its last four.
        for (int i = 0; i < telefone.length() - 4; i++) {
            retorno += "*";
        }

        return retorno + "-" + telefone.substring(telefone.length() - 4, telefone.length());
    }

}
