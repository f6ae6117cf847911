/*
 * Checks a proposed password against a fixed series of rules and returns the message of the first
 * rule it breaks, or an empty string when every rule passes. The cheap local checks (presence,
 * length, letter case, digits, repeated characters) run first, then the password-history lookup
 * through the service, then the comparison with the login parts. The match with the confirmation
 * comes last. getRegras gives a separate list of the rules as an HTML snippet for display.
 */
package br.com.quabedex.app.features.usuario.util;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.commons.StringUtil;

public class UsuarioValidacaoSenha {

    /**
     * Returns at the first failure, so the user sees one message at a time; callers treat an empty
     * string as success.
     */
    public static String valido(Usuario usuario, String senha, String senhaConfirmacao, UsuarioSenhaService usuarioSenhaService) {
        StringBuilder erro = new StringBuilder();
        if(senha == null)
            return "Senha deve ser informada";
        if(senhaConfirmacao == null)
            return "Senha de confirmacao deve ser informada";
        if(senha.length() < 8)
            return "Mínimo de 8 caracteres\n";
        // If lowercasing changes nothing, there is no uppercase letter; for example "abcdefg1"
        // equals its lowercase form and is rejected here.
        if(senha.toLowerCase().equals(senha))
            return "Mínimo 1 letra Maiúscula\n";
        if(senha.toUpperCase().equals(senha))
            return "Mínimo 1 letra Minúscula\n";
        if(StringUtil.removeNonNumber(senha).isEmpty())
            return "Mínimo 1 Número\n";
        if(StringUtil.removeNonNumber(senha).equals(senha))
            return "Mínimo 1 letra Maiúscula e 1 Minúscula\n";
        if(StringUtil.hasExcessiveOccurrences(senha, 2))
            return "Nao pode haver mais de 2 caracteres iguais em sequencia\n";

        // A false result from the service rejects the password as reused.
        if(!usuarioSenhaService.checarSenhasUtilizadas(usuario, senha))
            return "Voce nao pode reutilizar as ultimas 5 senhas.\n";

        // The login is expected in the form name@structure: the part before the first "@" and the
        // part after it are compared, uppercased, against the uppercased password, so case does
        // not hide a match.
        var login = usuario.getLogin().split("@")[0].toUpperCase();
        var estrutura = usuario.getLogin().split("@")[1].toUpperCase();
        if(senha.toUpperCase().contains(login))
            return "Seu login nao pode fazer parte da senha\n";
        if(senha.toUpperCase().contains(estrutura))
            return "Nome da sua estrutura nao pode fazer parte da senha\n";

        // Checked after all rules, so a rule message wins over a confirmation mismatch.
        if(!senha.equals(senhaConfirmacao))
            return "Senhas não conferem\n";

        return erro.toString();
    }

    public static String getRegras() {
        return "<span>Mínimo de 8 caracteres<BR>Mínimo 1 letra Maiuscula<BR>Mínimo 1 letra Minúscula<BR>Mínimo 1 Número<BR>Nao pode conter seu usuario<BR>Nao pode conter o nome da sua empresa<BR>Nao pode conter mais de 2 caracteres em sequencia<BR>Nao pode reutilizar as ultimas 5 senhas</span>";
    }
}
