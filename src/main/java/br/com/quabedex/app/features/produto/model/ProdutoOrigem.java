/*
 * Origin channels of a product; getByName swaps hyphens for underscores and matches
 * case-sensitively, so "SALES-FORCE" gives SALES_FORCE, while null, "sales_force" or unknown text
 * give NEOCRM.
 */
package br.com.quabedex.app.features.produto.model;

public enum ProdutoOrigem {

    VIVO_CORP, SALES_FORCE, BOOK_ELETRONICO, NEOCRM, WEBVENDAS, SMARTVENDAS,IW,CONEXAO_CLARO;

    public static ProdutoOrigem getByName(String nome) {
        if (nome == null) {
            return NEOCRM;
        }

        nome = nome.replace("-", "_");

        for (ProdutoOrigem s : ProdutoOrigem.values()) {
            if (s.name().equals(nome)) {
                return s;
            }
        }
        return NEOCRM;
    }
}
