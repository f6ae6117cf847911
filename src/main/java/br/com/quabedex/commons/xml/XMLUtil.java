package br.com.quabedex.commons.xml;

import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.regex.Recognizer;

import java.util.Arrays;

/**
 * Utilitário para extração simples de valores de tags em XML via expressão regular
 * 
 * Em casos mais complexos utilizar o javax.xml
 * 
 */
public class XMLUtil {

    //Caractere padrão da separação de tags
    public static final String DEFAULT_TAG_SEPARATOR = "=";

    /**
     * Extrai o primeiro valor de tagName no XML com caractere de fim igual a tagDelim (TagDelim pode ser uma quebra de linha, por exemplo) e
     * separados por "=".
     *
     * Ex:
     * 	<tag='valor'>
     * 
     * 	A tag delim é o caractere final onde o valor deverá parar. 
     * 
     * @param text
     * @param tagName
     * @param tagDelim
     * @return o primeiro valor encontrado
     */
    public static String getTagValue(String text, String tagName, String tagDelim) {

	// The separator is always "=", so "<tag='valor'>" with tagDelim "'" gives "valor".
	return getTagValue(text, tagName, DEFAULT_TAG_SEPARATOR, tagDelim);
    }

    /**
     * Extrai o primeiro valor de tagName no XML com caractere de fim igual a tagDelim (TagDelim pode ser uma quebra de linha, por exemplo) e
     * separados pelo tagSep.
     *
     * Ex:
     * tag'valor'>
     * 
     * 	A tag delim é o caractere final onde o valor deverá parar. 
     * 
     * @param text
     * @param tagName
     * @param tagSep
     * @param tagDelim
     * @return o primeiro valor encontrado
     */
    public static String getTagValue(String text, String tagName, String tagSep, String tagDelim) {

	// All three parts go into the pattern verbatim, in a lookbehind and a character class, so each
	// is escaped first.
	tagSep = StringUtil.escapeSpecialChars(tagSep);
	tagName = StringUtil.escapeSpecialChars(tagName);
	tagDelim = StringUtil.escapeSpecialChars(tagDelim);

	// With tagName "tag", tagSep ":" and tagDelim "'", the lookbehind needs "tag:'" and the match
	// runs up to the next "'". The delimiter must appear both before and after the value.
	String rgx = "(?<=" + tagName + tagSep + tagDelim + ")[^" + tagDelim + "]*";

	return Recognizer.getFirst(text, Arrays.asList(rgx));
    }
}
