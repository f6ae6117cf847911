package br.com.quabedex.commons.database;

public class DBUtil {

	private DBUtil() {

	}

	/**
	 * Parse de data brasileira para o padrão inserção em banco de dados
	 */
	public static String parseDate(String date) {

		if (date == null || date.isEmpty())
			return null;

		StringBuilder dbDate = new StringBuilder();
		String[] arrData = date.split("/");

		// Text without a slash passes through unchanged. Text with slashes must split into exactly
		// three parts, or "" is returned.
		if (date.contains("/")) {

			if (arrData.length == 3) {
				// Day and year swap places, so "31/12/2020" becomes "2020-12-31". The parts are
				// neither padded nor checked.
				dbDate.append(arrData[2]); // ano
				dbDate.append("-");
				dbDate.append(arrData[1]); // mes
				dbDate.append("-");
				dbDate.append(arrData[0]); // dia
			} else {
				return "";
			}

			return dbDate.toString();

		} else {
			return date;
		}

	}

}
