/*
 * Static text helpers: parsing that falls back to zero or empty strings, index- and regex-based
 * cropping and replacing between delimiters, accent stripping and case conversion, CPF/CNPJ
 * cleanup and masking, and joining collections into parenthesised lists. normalize feeds
 * normalizeTags and normalizeToId, crop backs cut, and isBlank backs hasAnyBlank and several blank
 * checks. Besides the statics, set() builds an instance that holds a search text in filtering.
 * normalize() and normalizeWhitespaces() rewrite that text and return the same instance, after
 * which anyMatch or fullMatch test list items against it ignoring case.
 */
package br.com.quabedex.commons;

import br.com.quabedex.commons.strings.StringTransformer;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class StringUtil {

    /**
     * Assigned by set(), which rejects null, and rewritten in place by the instance normalize
     * methods.
     */
    private String filtering;

    /**
     * Unlike isBlank, a string made only of spaces counts as not empty here.
     */
    public static Boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private StringUtil() {
    }

    /**
     * A null argument throws NullPointerException on toString, which the catch turns into an empty
     * string; any exception from a toString override does the same.
     */
    public static String getString(Object obj){
        try {
            return obj.toString();
        }catch (Exception e){
            return "";
        }
    }
    
    /**
     * Any exception thrown by CurrencyUtil.toCurrency yields an empty string instead of
     * propagating.
     */
    public static String getCurrency(BigDecimal valor) {
    	try {
    		return CurrencyUtil.toCurrency(valor);
    	}catch (Exception e) {
			return "";
		}
    }

    public static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");

    public static String getDomainName(String url) {
        if(url != null && !url.isEmpty()) {            try {
            if(!url.startsWith("http")) {
                url = "http://" + url;
            }
            URL uri = new URL(url);
            String domain = uri.getHost();
            if(!domain.startsWith("www")){
                return domain;
            }
            return domain.substring(domain.indexOf(".") + 1);
        } catch (MalformedURLException e) {
            return "";
        }
        }
        return "";
    }

    public static String getProtocolFromUrl(String url){
        if(url != null && !url.isEmpty()){
            try {
                if(!url.startsWith("http")) {
                    url = "http://" + url;
                }
                URL u = new URL(url);
                 return u.getProtocol();
            }catch (MalformedURLException e){
                return "";
            }
        }
        return "";
    }

    /**
     * Creates the instance used for fluent matching; call normalize() or normalizeWhitespaces() on
     * it before anyMatch or fullMatch if needed.
     */
    public static StringUtil set(String filteringString) {

        if (filteringString == null) {
            throw new IllegalStateException("filteringString não pode ser nula.");
        }

        StringUtil stringUtil = new StringUtil();
        stringUtil.filtering = filteringString;
        return stringUtil;
    }

    /**
     * Returns true as soon as one item's toString occurs in the filtering text, ignoring case; a
     * null or empty list gives false. The item is the needle, so set("Sao
     * Paulo").anyMatch(List.of("paulo")) is true, and an empty-string item matches anything.
     */
    public boolean anyMatch(List<?> list) {

        if (list != null && filtering != null) {

            for (Object value : list) {

                if (StringUtil.containsIgnoreCase(filtering, value.toString())) {
                    return true;
                }
            }

            return false;

        } else {
            return false;
        }
    }

    /**
     * Every item's toString must occur in the filtering text, ignoring case. A null or empty list
     * gives false rather than true, because isBlank rejects it before the loop.
     */
    public boolean fullMatch(List<?> list) {

        if (filtering != null && !isBlank(list)) {

            for (Object listVal : list) {

                if (!StringUtil.containsIgnoreCase(filtering, listVal.toString())) {
                    return false;
                }
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * List items are not normalized, so after this call an accented item such as "São" no longer
     * matches the accent-free filtering text.
     */
    public StringUtil normalize(){
        this.filtering = StringUtil.normalize(this.filtering);
        return this;
    }

    public StringUtil normalizeWhitespaces(){
        this.filtering = StringUtil.normalizeWhitespaces(this.filtering);
        return this;
    }

    /**
     * Unboxes toInteger, which never returns null, so non-numeric input gives 0 here too.
     */
    public static int toInt(String str) {
        return toInteger(str);
    }

    /**
     * Parses a plain decimal integer. Null, "1.5", " 7" with a space, and values beyond int range
     * all return 0, so a real 0 cannot be told apart from a failure.
     */
    public static Integer toInteger(String str){
        if (str == null) {
            return 0;
        }

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Strips every non-digit before parsing, so "12.345-6" gives 123456 and a minus sign is lost.
     * Input with no digits, or more digits than a long holds, gives 0.
     */
    public static Long toLong(String str){
        if (str == null) {
            return 0l;
        }
        str = numbersOnly(str);
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0l;
        }
    }
    /**
     * Double.parseDouble expects a dot as the decimal separator, so "1,5" returns 0, as does null.
     */
    public static Double toDouble(String str){
        if (str == null) {
            return 0d;
        }

        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Null or invalid text yields BigDecimal.ZERO; "1,50" is invalid because BigDecimal expects a
     * dot.
     */
    public static BigDecimal toBigDecimal(String str){
        if (str == null) {
            return BigDecimal.ZERO;
        }

        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Keeps only ASCII digits 0-9; null returns "" so callers can chain without null checks.
     */
    public static String numbersOnly(String str){

        if(str == null){
            return "";
        }

        return str.replaceAll("[^0-9]+", "");
    }

    /**
     * Arrays, collections and maps are blank only when they have no elements, whatever those
     * elements are. Anything else goes through String.valueOf and is blank only when nothing is
     * left after removing plain spaces, so "   " is blank but a tab or a line break is not.
     */
    public static boolean isBlank(Object obj) {

        if (obj == null) {
            return true;
        }

        if (obj.getClass().isArray()) {

            return Array.getLength(obj) == 0;

        } else if (obj instanceof Collection) {

            @SuppressWarnings("unchecked")
			Collection<Object> collection = (Collection<Object>) obj;
            return collection.isEmpty();

        } else if (obj instanceof Map) {

            @SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) obj;
            return map.isEmpty();

        } else {

            String str = String.valueOf(obj);
            return removeWhitespaces(str).isEmpty();
        }
    }

    /**
     * A null varargs array counts as blank, while an empty argument list gives false because the
     * loop finds nothing to reject.
     */
    public static boolean hasAnyBlank(Object... objs) {

        if (objs == null) {
            return true;
        }

        for (Object obj : objs) {

            if (isBlank(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both delimiters are escaped so they match literally, and the greedy middle spans line breaks
     * and needs at least one character. With "<" and ">", "a<x>b<y>c" becomes "ac", because
     * removal runs from the first opening delimiter to the last closing one.
     */
    public static String clearArea(String area, String from, String to) {

        String clearRgx = escapeSpecialChars(from) + "[\\s\\S]+" + escapeSpecialChars(to);
        return area.replaceAll(clearRgx, "");
    }

    public static String removeWhitelines(String str) {
        // In multiline mode ^ matches after every line break, and \s also matches line breaks, so
        // indentation goes and empty lines collapse: "a\n\n  b" becomes "a\nb".
        return str.replaceAll("(?m)^\\s+", "");
    }

    /**
     * \pL is any Unicode letter, so accented letters such as "ç" survive while digits, spaces and
     * punctuation are removed.
     */
    public static String removeNonLetters(String str) {
        return str.replaceAll("[^\\pL]+", "");
    }

    /**
     * \pN covers every Unicode number character, not only the ASCII digits kept by numbersOnly.
     */
    public static String removeNonNumber(String str) {
        return str.replaceAll("[^\\pN]+", "");
    }

    /**
     * Only the plain space character is removed; tabs and line breaks remain, which is why isBlank
     * treats "\t" as not blank.
     */
    public static String removeWhitespaces(String str) {
        return str.replaceAll(" ", "");
    }

    /**
     * Keeps letters, numbers, combining marks and plain spaces; tabs, line breaks and punctuation
     * are dropped.
     */
    public static String removeSpecialChars(String str) {
        return str.replaceAll("[^\\pL\\pN\\pM ]", "");
    }

    /**
     * Remove as quebras de linha \n ou \r de uma string
     * @param str - string
     * @return - String sem quebra de linha
     */
    public static String removeLineBreaks(String str){
        // Null and empty input both return an empty string.
        if(str == null || str.isEmpty()){
            return "";
        }
        str = str.replaceAll("\n", "");
        str = str.replaceAll("\r", "");
        return str;
    }

    public static boolean isNumber(String str) {
        // The whole string must be ASCII digits, so "" and "-1" are false; a null argument throws.
        return str.matches("([0-9]+)");
    }

    /**
     * Scans start positions from the rightmost possible one back to 0 and skips positions whose
     * character differs from the needle's first character in both cases before calling
     * regionMatches. An empty value is found in anything, and a source shorter than the value
     * gives false because the loop never runs. Argument order matters: source is searched for
     * value.
     */
    public static boolean containsIgnoreCase(String source, String value) {

        final int length = value.length();
        if (length == 0) {
            return true;
        }

        final char firstLo = Character.toLowerCase(value.charAt(0));
        final char firstUp = Character.toUpperCase(value.charAt(0));

        for (int i = source.length() - length; i >= 0; i--) {

            // Early check on the first character
            final char ch = source.charAt(i);
            if ((ch != firstLo) && (ch != firstUp)) {
                continue;
            }
            // On match, check the rest of the target string
            if (source.regionMatches(true, i, value, 0, length)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Line endings become \n, then a single non-overlapping pass runs over double line breaks and
     * another over double spaces, so three in a row become two: "a   b" becomes "a  b". Quotes are
     * removed. After NFD decomposition every non-ASCII character is dropped, which turns "ação"
     * into "acao" but deletes non-Latin letters outright.
     */
    public static String normalize(String text) {

        text = text.replace("\r\n", "\n");
        text = text.replace("\r", "\n");
        text = text.replace("\n\n", "\n");
        text = text.replace("  ", " ").trim();
        text = text.replace("\"","");
        text = text.replace("'","");
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Any whitespace run, including tabs and line breaks, becomes one space; leading and trailing
     * runs also become a single space rather than being trimmed.
     */
    public static String normalizeWhitespaces(String text) {
        return text.replaceAll("\\s+", " ");
    }

    /**
     * Returns the text strictly between the first from and the first to after it. A missing
     * delimiter gives "", and so do adjacent delimiters, so callers cannot tell the two cases
     * apart. Example: crop("x[ab]y[c]", "[", "]") gives "ab".
     */
    public static String crop(String toCrop, String from, String to) {

        int cropBgnIdx = toCrop.indexOf(from);
        if (cropBgnIdx == -1) {
            return "";
        }
        toCrop = toCrop.substring(cropBgnIdx + from.length());

        int cropEndIdx = toCrop.indexOf(to);
        if (cropEndIdx == -1) {
            return "";
        }
        return toCrop.substring(0, cropEndIdx);
    }


    public static String cut(String toCut, String from, String to) {
        return cut(toCut, from, to, false);
    }

    public static String cutAtLastEndOccurrence(String toCut, String from, String to) {
        return cut(toCut, from, to, true);
    }

    /**
     * what is a regular expression, not literal text, so "." removes every character.
     */
    public static String cut(String toCut, String what) {
        return toCut.replaceAll(what, "");
    }

    /**
     * Retorna o trecho de from ate to, incluindo os delimitadores, ou "" se nao encontrado.
     */
    public static String cut(String toCut, String from, String to, boolean atLastEndOcurrence) {
        if (atLastEndOcurrence) {
            int cutBgnIdx = toCut.indexOf(from);
            int cutEndIdx = toCut.lastIndexOf(to);
            // The closing delimiter must start after the end of from, leaving at least one
            // character between, so "[]" yields "". This mode spans from the first from to the
            // last to, so "[a][b]" with "[" and "]" gives the whole "[a][b]".
            if (cutBgnIdx == -1 || cutEndIdx <= cutBgnIdx + from.length() - 1 + 1) {
                return "";
            }
            return toCut.substring(cutBgnIdx, cutEndIdx + to.length());
        }
        // The default mode reuses crop and adds the delimiters back, so "[a][b]" gives "[a]", and
        // an empty middle is reported as not found.
        String middle = crop(toCut, from, to);
        return middle.isEmpty() ? "" : from + middle + to;
    }

    public static String replaceFirst(String value, String from, String to, String replacement) {
        return replaceAll(value, from, to, replacement, 1);
    }

    public static String replaceAll(String value, String from, String to, String replacement) {
        return replaceAll(value, from, to, replacement, Integer.MAX_VALUE);
    }

    /**
     * Substitui ate timesToReplace ocorrencias do match from..to pela string replacement.
     */
    public static String replaceAll(String value, String from, String to, String replacement, int timesToReplace) {

        // Each search for from resumes just after the inserted replacement, and to is
        // searched from the start of from. "a[1]b[2]" with "[", "]" and "#" gives "a#b#".
        if (ValidationUtil.hasAnyBlank(value, from, to)) {
            // When ValidationUtil reports any argument blank, the input comes back unchanged, so a
            // blank from or to never triggers a replacement.
            return value;
        }

        StringBuilder replacing = new StringBuilder(value);
        int timesReplaced = 0;
        for (
            int iofA, iofB, iofLastRpl = 0;

            timesReplaced < timesToReplace

            && (iofA = replacing.indexOf(from, iofLastRpl)) != -1
            && (iofB = replacing.indexOf(to, iofA)) != -1;

            iofLastRpl = iofA + replacement.length(), timesReplaced++
            ){
            // The replaced range covers both delimiters, from the opening one to the first closing
            // one after it. A timesToReplace of zero or below ends the loop before any change.
            replacing.replace(iofA, iofB + to.length(), replacement);
        }

        return replacing.toString();
    }

    /**
     * Here blank means null or only spaces, and yields "" rather than the original value. When
     * toReplace is absent, the value is returned unchanged. Example: ("a-b-c", "-", "+") gives
     * "a-b+c".
     */
    public static String replaceLast(String value, String toReplace, String replacement) {

        if (isBlank(value) || isBlank(toReplace)) {
            return "";
        }
        final int lastIndex = value.lastIndexOf(toReplace);
        if (lastIndex >= 0) {
            StringBuilder sb = new StringBuilder (value);
            sb.replace(lastIndex, lastIndex + toReplace.length(), replacement);
            value = sb.toString();
            sb = null;
        }
        return value;
    }

    public static boolean startsWith(String regex, String value) {

        if (hasAnyBlank(regex, value)) {
            return false;
        }
        // regex is used as a pattern, and at least one more character must follow its match, so
        // startsWith("ab", "ab") is false while startsWith("ab", "abc") is true.
        regex = String.format("^%s{1}[\\s\\S]+", regex);

        return value.matches(regex);
    }

    public static boolean endsWith(String regex, String value) {

        if (hasAnyBlank(regex, value)) {
            return false;
        }
        // Mirrors startsWith: at least one character must come before the suffix match, so a value
        // equal to the suffix gives false.
        regex = String.format("[\\s\\S]+%s$", regex);

        return value.matches(regex);
    }

    public static String escapeSpecialChars(String value) {

        // Puts a backslash before each character that is not a letter, number, mark or space,
        // making it literal in a regex: "a.b" becomes "a\.b". The replacement doubles the
        // backslash because Matcher treats \ as an escape.
        Pattern p = Pattern.compile("[^\\pL\\pN\\pM ]");
        Matcher m = p.matcher(value);
        return m.replaceAll("\\\\$0");
    }

    public static String removeBars(String text) {
        // Removes every backslash and every forward slash.
        return text.replaceAll("\\\\", "").replaceAll("\\/","");
    }
    
    public static String removeLastChar(String text) {
        // Null gives "" instead of throwing.
        return text == null ? "" : text.replaceAll(".$", "");
    }
    /**
     * Recebe A e B. Se B estiver em A, remove B de A e devolve o resultado; caso contrario devolve "".
     * @param conjunctA
     * @param conjunctB
     * @return
     */
    public static String complement(String conjunctA, String conjunctB) {
        // Presence is checked ignoring case, but removal is case-sensitive literal text, so ("ABC",
        // "b") returns "ABC" unchanged.
        if(containsIgnoreCase(conjunctA, conjunctB)) {
            return conjunctA.replace(conjunctB, "");
        }
        return "";
    }
    /**
     * Recebe uma string refValue e outra content. Procura a string em content e remove toda a linha que contem a referencia.
     * @param refValue
     * @param content
     * @return
     */
    public static String removeLinesOf(String refValue, String content) {
        // refValue is treated as a regular expression, and . stops at line breaks. Only the text
        // of each matching line is removed; its line break stays, leaving an empty line.
        String rgx = ".*" + refValue + ".*";
        return content.replaceAll(rgx, "");
    }

    /**
     * Retorna, dentre os terminais, aquele cuja primeira ocorrencia a partir da posicao da palavra
     * referencia (from) vem antes. Retorna "" se from nao estiver em value ou se nenhum terminal for encontrado.
     */
    public static String getFirstTerminalString(String value, String from, String... terminals){

        // ValidationUtil decides what counts as null here; any such argument gives "" before any
        // search.
        if(ValidationUtil.hasAnyNull(value, terminals) || ValidationUtil.isNull(from)){
            return "";
        }

        int fromIdx = value.indexOf(from);

        if(fromIdx == -1){
            return "";
        }

        String earlierStr = "";
        int earlierIdx = Integer.MAX_VALUE;

        for (String terminal : terminals){
            // Terminals are searched from the start of from, not its end, so a terminal that
            // occurs inside from itself can win.
            int endingIdx = value.indexOf(terminal, fromIdx);

            // The strict comparison keeps the earliest-listed terminal on ties. Example: value
            // "a=1;b=2,", from "a" and terminals ";" and "," give ";", found at index 3.
            if(endingIdx < earlierIdx && endingIdx != -1){
                earlierIdx = endingIdx;
                earlierStr = terminal;
            }
        }

        return earlierStr;
    }

    public static String underscoreToCamelcase(String target) {
        return StringTransformer.underscoreToCamelcase(target);
    }

    public static boolean isFullUppercase(String str){
        // Needs at least one character, all of them uppercase Unicode letters, so "ABC1" and ""
        // are false.
        return str.matches("\\p{Lu}+");
    }

    /**
     * Only lengths 11 (CPF mask) and 14 (CNPJ mask) are formatted; other lengths come back
     * unchanged. The mask's # slots accept digits only, so non-digit input raises ParseException
     * and is also returned as given. Example: "12345678901" gives "123.456.789-01".
     */
    public static String formataCpfCnpj(String cpfCnpj){
        try {

            String patern = "";
            switch (cpfCnpj.length()){
                case 11:
                    patern = "###.###.###-##";
                    break;
                case 14:
                    patern ="##.###.###/####-##" ;
                    break;
                default:
                    return cpfCnpj;
            }

            MaskFormatter mask = new MaskFormatter(patern);
            // The value holds only the digits; the mask inserts the dots, slash and dash itself.
            mask.setValueContainsLiteralCharacters(false);
            return mask.valueToString(cpfCnpj);
        }catch (ParseException pe){
            return cpfCnpj;
        }
    }

    public static String zeroLeft(String value, int size) {

        while(value.length() < size) {
            // Adding the int 0 to a String concatenates, prepending the character '0'; values
            // already at or past size are returned as they are.
            value = 0 + value;
        }
        return value;
    }

    public static String removeZeroLeft(String value) {

        // The last character is kept even if it is zero, so "000" becomes "0" and "0012" becomes
        // "12".
        while(value.startsWith("0") && value.length() > 1) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Remove todas as tags html e devolve a string atual sem as estruturas html.
     */
    public static String removeAllHtmlTags(String html){
        // Jsoup parses the input as a whole document and returns the combined text of its elements
        // with whitespace normalized.
        return Jsoup.parse(html).text();
    }

    /**
     * Verifica se existe um CPF válido em value. Se existir corrige
     */
    public static String normalizeCpf(String cpf){
        // Non-digits are stripped, then the input is padded; it is not cut to 11.
        String cpf11 = zeroLeft(numbersOnly(cpf), 11);
        // The padded digits go to ValidationUtil.isValidCPF; when it rejects them the result is
        // "", so callers can test for emptiness.
        if(ValidationUtil.isValidCPF(cpf11)) {
            return cpf11;
        }
        return "";
    }


    /**
     * Verifica se existe um CNPJ válido em value. Se existir corrige
     */
    public static String normalizeCnpj(String cnpj){


        cnpj = numbersOnly(cnpj);

        // With more than 14 digits only the last 14 are kept, so leading extra digits are
        // discarded; shorter input is then padded with zeros to 14.
        if(cnpj.length() > 14){
            cnpj = cnpj.substring(cnpj.length() - 14);
        }

        String cnpj14 = zeroLeft(cnpj, 14);

        if(ValidationUtil.isValidCNPJ(cnpj14)){
            return cnpj14;
        }

        return "";
    }

    /**
     * Devolve o CNPJ (14 digitos) ou CPF (11 digitos) valido contido em value, ou "" se nenhum for valido
     */
    public static String normalizeCpfCnpj(String cnpj){


        cnpj = numbersOnly(cnpj);

        if(cnpj.length() > 14){
            cnpj = cnpj.substring(cnpj.length() - 14);
        }

        String cnpj14 = zeroLeft(cnpj, 14);

        // The CNPJ check runs first, so digits that pad to a valid 14-digit CNPJ are returned in
        // that form, even if they would also form a valid CPF.
        if(ValidationUtil.isValidCNPJ(cnpj14)){
            return cnpj14;
        }

        // Padding to 11 never shortens, so input of 12 to 14 digits reaches the CPF check at its
        // own length.
        String cpf11 = zeroLeft(cnpj, 11);

        if(ValidationUtil.isValidCPF(cpf11)) {
            return cpf11;
        }

        return "";
    }

    public static String removeWordsLessThan(String value, int ini) {

        // Splits on any whitespace and keeps only words strictly longer than ini: with ini 3,
        // "the" is dropped and "four" is kept. The kept words are rejoined with single spaces, and
        // the empty token that leading whitespace creates is dropped whenever ini is zero or more.
        List<String> sentences = Arrays.asList(value.split("\\s+"));

        return sentences.stream()
                .filter(sentence -> sentence.trim().length() > ini)
                .collect(Collectors.joining(" "));
    }

    public static String removeOccurrences(String value, List<String> occurrences) {

        List<String> sentences = Arrays.asList(value.split("\\s+"));

        // Words are compared with List.contains, so matching is exact and case-sensitive;
        // whitespace runs are collapsed to single spaces in the result.
        return sentences.stream().filter(sentence -> !occurrences.contains(sentence)).collect(Collectors.joining(" "));
    }

    public static String normalizeTags(String tags) {

        String retorno = "";
        // Null or blank input gives an empty string.
        if(tags == null || tags.isBlank()) return retorno;

        String[] arr = tags.split(",");

        for (int i = 0; i < arr.length; i++) {

            String s = arr[i];
            s = s.replace(".", "");
            s = s.replace("-", "");
            s = s.replace("%", "");
            s = s.replace("(", "");
            s = s.replace(")", "");
            s = s.replace("/", "");
            s = s.replace("  ", " ");
            // Spaces become underscores before trimming, so a space after a comma turns into a
            // leading underscore; toCamelCase later skips the empty part this creates.
            s = s.replace(" ", "_");
            s = s.trim();

            s = StringUtil.normalize(s);
            // Example: " São Paulo" becomes "_São_Paulo", then "_Sao_Paulo" after normalize, then
            // "SaoPaulo". A single word without separators keeps its case, so "boa-vista" becomes
            // "boavista".
            s = StringUtil.toCamelCase(s);


            if(!s.isBlank()) {
                if(!s.startsWith("#")) {
                    s = "#"+s;;
                }

                retorno+=s;
                // A comma follows each kept tag unless it came from the last array element, so "a,
                // São Paulo" gives "#a,#SaoPaulo".
                if(i<arr.length-1) {
                    retorno+=",";
                }
                s = null;
                tags = null;
            }
        }

        return retorno;
    }

    public static String toCamelCase(String s) {

        String separator = "_";
        s = s.replaceAll(" ", separator);

        // Input with no underscores or spaces comes back unchanged, keeping its original case.
        if(!s.contains(separator)) return s;

        String[] parts = s.split(separator);
        String camelCaseString = "";
        // Each non-empty part is proper-cased and appended, so the first part is capitalised too:
        // "SAO_paulo" gives "SaoPaulo". Empty parts from leading or repeated separators are
        // skipped, which toProperCase requires.
        for (String part : parts){
            if(!part.isEmpty()) {
                camelCaseString = camelCaseString + toProperCase(part);
            }
        }

        parts = null;
        s = null;

        return camelCaseString;
    }


    /**
     * Needs a non-empty string, since substring(0, 1) throws on empty input.
     */
    static String toProperCase(String s) {
        return s.substring(0, 1).toUpperCase() +
                s.substring(1).toLowerCase();
    }

    /**
     * Each td of each tr is written followed by ";", including the last cell, and each row ends
     * with a line break; th cells are not collected. Example:
     * "<table><tr><td>a</td><td>b</td></tr></table>" gives "a;b;\n".
     */
    public static String htmlTableToCsv(String htmlTable) {

        StringBuilder s = new StringBuilder();

        Document doc = Jsoup.parseBodyFragment(htmlTable);
        Elements rows = doc.getElementsByTag("tr");
        for (Element row : rows) {

            Elements cells = row.getElementsByTag("td");
            for (Element cell : cells) {
                s.append(cell.text().concat(";"));
            }
            s.append("\n");

            cells = null;
        }

        doc = null;
        rows = null;

        return s.toString();
    }

    /**
     * Metodo para buscar colunas em uma linha de um csv
     * @param linha
     * @param separador
     * @return
     */
    public static String[] getCols(String linha, String separador){

        // Procurando strings entre aspas, tratando para não pegar os ; dentro dela
        while (linha.contains("\"")){
            // Each pass takes the first quote and the next one after it, deletes the separators
            // and both quotes inside that span, and splices the result back; the loop ends once no
            // quote is left. Example with ";": x;"a;b";y becomes x;ab;y and splits into x, ab and
            // y.
            int pAspas = linha.indexOf("\"");
            int sAspas = linha.indexOf("\"", pAspas + 1) + 1;

            String middle = linha.substring(pAspas, sAspas);
            middle = middle.replace(separador, "").replace("\"","");

            linha = linha.substring(0, pAspas) + middle + linha.substring(sAspas);
        }

        // split treats separador as a regular expression, while the quote handling above removes
        // it as literal text; split also drops trailing empty columns.
        return linha.split(separador);
    }

    public static String formatString(String value, String pattern) {

        try {
            // Same masking as formataCpfCnpj, for any pattern; a value the mask rejects comes back
            // unchanged.
            MaskFormatter mf = new MaskFormatter(pattern);
            mf.setValueContainsLiteralCharacters(false);
            return mf.valueToString(value);
        } catch (ParseException ex) {
            return value;
        }
    }

    /**
     * Converte de camelCase para snakeCase. Transforma tds letras em minusculo e coloca _ no meio
     */
    public static String convertCamelCaseToSnakeCase(String input) {
        // The first pass puts an underscore between consecutive capitals, the second between a
        // lowercase and an uppercase letter, and then everything is lowercased. Example: "userID"
        // becomes "userI_D", then "user_I_D", then "user_i_d".
        return input.replaceAll("([A-Z])(?=[A-Z])", "$1_")

                .replaceAll("([a-z])([A-Z])", "$1_$2")

                .toLowerCase();
    }
    /**
     * Recebe uma lista de string e transforma em um map para pesquisas do tipo ("a","b","c")
     */
    public static String collectionToMapString(List<String> lista) {
        // Wraps each element in double quotes without escaping and joins them inside parentheses:
        // a, b gives ("a","b"), and an empty list gives ().
        return lista.stream()
                .map(f -> "\"" + f + "\"")
                .collect(Collectors.joining(",", "(", ")"));
    }
    public static String collectionToMapString(Set<String> lista) {
        // Element order follows the set's iterator, so an unordered set gives no fixed order.
        return lista.stream()
                .map(f -> "\"" + f + "\"")
                .collect(Collectors.joining(",", "(", ")"));
    }
    /**
     * Recebe uma lista de Long e transforma em um map para pesquisas do tipo (1,2,3,4)
     */
    public static String collectionToMapLong(List<Long> lista) {
        // String concatenation turns a null element into the text null in the output.
        return lista.stream()
                .map(f -> "" + f)
                .collect(Collectors.joining(",", "(", ")"));
    }
public static String collectionToMapLong(Set<Long> lista) {
    return lista.stream()
            .map(f -> "" + f)
            .collect(Collectors.joining(",", "(", ")"));
}
    /**
     * Recebe uma lista de Integer e transforma em um map para pesquisas do tipo (1,2,3,4)
     */
    public static CharSequence collectionToMapInteger(List<Integer> lista) {
        // Returns a CharSequence but builds the same kind of String as collectionToMapLong.
        return lista.stream()
                .map(f -> "" + f)
                .collect(Collectors.joining(",", "(", ")"));
    }

public static CharSequence collectionToMapInteger(Set<Integer> lista) {
    return lista.stream()
            .map(f -> "" + f)
            .collect(Collectors.joining(",", "(", ")"));
}

    /**
     * Metodo para checar se uma string possui uma quantidade excessiva de ocorrências de determinado caractere consecutivo
     * por exemplo, "entTTTTrega", "entTTTTTTrega", "entTTTTTTTTrega"
     */
    public static boolean hasExcessiveOccurrences(String input, int maxOccurrences) {
        // Null or empty input, or a limit below 1, gives false.
        if (input == null || input.isEmpty() || maxOccurrences < 1) {
            return false;
        }

        char prevChar = input.charAt(0);
        // count starts at 0 because the first character equals prevChar and is counted inside the
        // loop. Example: "aaab" with limit 2 reaches count 3 at the third a and returns true.
        int count = 0;
        for (char c : input.toCharArray()) {
            if (c == prevChar) {
                count++;
            } else {
                count = 1;
                prevChar = c;
            }

            if (count > maxOccurrences) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converte uma string para Id. Tira acentuacao, espacos e acentos
     */
    public static String normalizeToId(String valor) {

        // Example: "Olá, Mundo!" becomes "Ola, Mundo!" after normalize, "Ola Mundo" after the
        // ASCII filter, and "Ola_Mundo" at the end.
        valor = normalize(valor);
        valor = removeNonLettersAndNumbersWithSpace(valor);
        valor = spaceToUnderline(valor);

        return valor;
    }

    /**
     * Remove tudo que nao for letra (A-Z, a-z), numero ou espaco
     */
    public static String removeNonLettersAndNumbersWithSpace(String valor) {
        // Unlike removeSpecialChars, this keeps only ASCII letters and digits, so any accented
        // letters still present are deleted rather than kept.
        return valor.replaceAll("[^A-Za-z0-9 ]", "");
    }
    /**
     * Remove item de lista presente na string
     */
    public static String removeItemFromStringList(String list, String itemRemove) {
        return removeItemFromStringList(list, itemRemove, ",");
    }

    /**
     * Remove item de lista presente na string
     */
    public static String removeItemFromStringList(String list, String itemRemove, String delimiter) {

        List<String> retorno = new ArrayList<>();

        // The delimiter is a regular expression for split, but the result is always joined with
        // commas, so "a;b;c" with ";" and item "b" gives "a,c". Items must match exactly, so
        // surrounding spaces prevent a match.
        String[] arr = list.split(delimiter);

        for (String s : arr) {
            if(!s.equals(itemRemove)) {
                retorno.add(s);
            }
        }

        return StringUtils.join(retorno, ",");
    }

    /**
     * Converte espaços para _
     */
    public static String spaceToUnderline(String valor) {
        // Replaces each single space, so two spaces become two underscores.
        return valor.replace(" ", "_");
    }

}
