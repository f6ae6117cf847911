/*
 * Returns a fixed HTML head with CSS for tables: full width, collapsed gray borders, padded cells
 * and shaded even rows.
 */
package br.com.quabedex.commons;

/**
 * Html standandards
 */
public class HtmlUtil {

  public static String getCssTable(){
    return "<head><style>\n" +
"table, td, th {  \n" +
"  border: 1px solid #ddd;\n" +
"  text-align: left;\n" +
"}\n" +
"\n" +
"table {\n" +
"  border-collapse: collapse;\n" +
"  width: 100%;\n" +
"}\n" +
"\n" +
"th, td {\n" +
"  padding: 8px;\n" +
"}\n" +
"tr:nth-child(even) {background-color: #f2f2f2;}\n" +
"</style></head>";
  }
}
