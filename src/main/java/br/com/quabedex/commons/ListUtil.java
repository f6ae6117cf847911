/*
 * Joins a string list with a delimiter. It also wraps a list so that any(list).matchOf(value)
 * tests membership without regard to case.
 */
package br.com.quabedex.commons;

import java.util.List;

/**
 * Utilidades para listas
 */
public final class ListUtil {

  public static int NO_MATCHES = -1;
  private List<?> list;

  private ListUtil(){}

  public static String toString(List<String> contentList, String delimiter) {
    StringBuilder parsing = new StringBuilder();
    if (contentList != null && !contentList.isEmpty()) {
      contentList.forEach((content) -> {
        parsing.append(content);
        parsing.append(delimiter);
      });
      // Removes only the trailing delimiter added after the last element. Example: ["a","b"] with
      // "," builds "a,b," and returns "a,b".
      int beginIndex = parsing.lastIndexOf(delimiter);
      parsing.delete(beginIndex, beginIndex + delimiter.length());
    }
    return parsing.toString();
  }

  public static ListUtil any(List<String> list) {
    ListUtil instanceRef = new ListUtil();
    instanceRef.list = list;
    return instanceRef;
  }

  public boolean matchOf(String matchValue){
    boolean correspond;
    if (list != null) {
      for (Object listValue : list) {
        correspond = listValue.toString().equalsIgnoreCase(matchValue);
        if(correspond){
          return true;
        }
      }
    }
    return false;
  }

}
