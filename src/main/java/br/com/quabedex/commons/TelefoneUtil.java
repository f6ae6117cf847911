package br.com.quabedex.commons;

public class TelefoneUtil {

	private static final int DDD_SIZE = 2;
	private static final int DEFAULT_FIXO_SIZE = 10;
	private static final int DEFAULT_CELULAR_SIZE = 10;
	private static final int EXTENDED_CELULAR_SIZE = 11;

	/**
	 * Normaliza/padroniza o número e adiciona o código do brasil (55) em seguida
	 */
	public static String normalizeWithBRCode(String numero) {
		numero = normalize(numero);
		numero = setBRCode(numero);
		return numero;
	}

	/**
	 * Seta o código nacional do brasil na frente do número, caso ainda não o tenha
	 */
	public static String setBRCode(String numero) {
		// From 12 digits on a leading 55 is the country code; shorter numbers start with area code
		// 55 and still get the prefix.
		if (numero.startsWith("55")) {
			if (numero.length() < 12)
				numero = "55" + numero;
		} else
			numero = "55" + numero;
		return numero;
	}

	public static void main(String[] args) {
		System.out.println(normalize("554791370111"));
	}

	/**
	 * Normaliza/padroniza o número de tel.
	 * 
	 * Remove o código do país (55) quando presente
	 * 
	 * Se tiver 10 dígitos e o primeiro dígito após o DDD for 7 ou mais, inclui o 9 após o DDD
	 * 
	 * Remove caracteres que não sejam dígitos
	 */
	public static String normalize(String telefone) {
		telefone = StringUtil.numbersOnly(telefone);

		// Fewer than 10 digits cannot hold area code plus number, so these come back only stripped
		// of non-digits.
		if (telefone.length() < 10)
			return telefone;

		/* Remove o código do país para não afetar o ddd */
		if (telefone.startsWith("55") && telefone.length() > EXTENDED_CELULAR_SIZE) {
			telefone = telefone.substring(2);
		}

		if (telefone.length() == DEFAULT_CELULAR_SIZE) {
			Integer t = Integer.valueOf(telefone.substring(DDD_SIZE, DDD_SIZE + 1));
			if (t >= 7) {
				// Inserts the mobile 9 after the area code, e.g. 1187654321 becomes 11987654321; a
				// third digit below 7 is left as is.
				telefone = telefone.substring(0, DDD_SIZE) + "9" + telefone.substring(DDD_SIZE);
			}
		}
		return telefone;
	}

	/**
	 * @param movel
	 *            Se é celular ou não
	 * @return Telefone aleatório
	 */
	public static String getRandomPhone(boolean movel) {
		return getRandomPhone(null, movel);
	}

	/**
	 * @param ddd
	 *            Código de área do número
	 * @param movel
	 *            Se é celular ou não
	 * @return Telefone aleatório
	 */
	public static String getRandomPhone(String ddd, boolean movel) {
		// Mobile: area code, 9 and 8 digits (11 total); landline: area code, 3 and 7 digits (10
		// total). Area code defaults to 11.
		int tamanho = (movel) ? 8 : 7;
		int inicio = (movel) ? 9 : 3;
		String retorno = (ddd == null) ? "11" : ddd;
		retorno += "" + inicio;
		for (int i = 0; i < tamanho; i++) {
			retorno += RandomUtil.getRandom(0, 9);
		}
		return retorno;
	}

	public static boolean isCelular(String number) {
		number = StringUtil.numbersOnly(number);
		if (number.length() > EXTENDED_CELULAR_SIZE && number.startsWith("55")) {
			number = number.substring(2);
		}

		if (number.length() < DEFAULT_CELULAR_SIZE || number.length() > EXTENDED_CELULAR_SIZE) {
			return false;
		}
		// The subscriber part must start with 9 and then 1 to 9, or with 1, 7, 8 or 9 (2 to 6 are landlines).
		if (number.matches("(\\+?[0-9]{2})?(\\(?[0-9]{2}\\)?)?([9]{1}[1-9]{1}|[1789]{1})([0-9]{3})-?([0-9]{4})")) {
			if (has9thDigit(number)) {
				return isValidDDD(StringUtil.toInt(getDDD(number.substring(number.length() - EXTENDED_CELULAR_SIZE))));
			} else {
				return isValidDDD(StringUtil.toInt(getDDD(number.substring(number.length() - DEFAULT_CELULAR_SIZE))));
			}
		}
		return false;
	}

	public static boolean isFixo(String number) {
		number = StringUtil.numbersOnly(number);
		// Only the 12-digit form is treated as carrying the country code.
		if (number.length() == 12 && number.startsWith("55")) {
			number = number.substring(2);
		}

		if (number.length() != DEFAULT_FIXO_SIZE) {
			return false;
		}

		// Landlines need a first subscriber digit from 2 to 6.
		if (number.matches("(\\+?[0-9]{2})?(\\(?[0-9]{2}\\)?)?([2-6]{1})([0-9]{3})-?([0-9]{4})$")) {
			return isValidDDD(StringUtil.toInt(getDDD(number.substring(number.length() - DEFAULT_FIXO_SIZE))));
		}

		return false;
	}

	public static boolean isValid(String number) {
		return (isCelular(number) || isFixo(number));
	}

	public static boolean has9thDigit(String number) {
		number = StringUtil.numbersOnly(number);
		// Odd length means 11 digits, or 13 with the country code.
		return (number.length() % 2 == 1);
	}

	public static boolean isValidDDD(int ddd) {
		// Accepts 11 to 99 except 20, 30, 40, 60, 70, 80 and 90.
		return (ddd >= 11 && ddd <= 19) || (ddd >= 21 && ddd <= 29) || (ddd >= 31 && ddd <= 39)
				|| (ddd >= 41 && ddd <= 59) || (ddd >= 61 && ddd <= 69) || (ddd >= 71 && ddd <= 79)
				|| (ddd >= 81 && ddd <= 89) || (ddd >= 91 && ddd <= 99);
	}

	public static String getDDD(String number) {
		if (number != null && number.length() >= DDD_SIZE) {
			return number.substring(0, DDD_SIZE);
		}
		return "";
	}

	public static String getNumber(String number) {
		String ddd = getDDD(number);
		return number.substring(ddd.length(), number.length());
	}

	public static String formatar(String number) {
		number = StringUtil.numbersOnly(number);
		// The country code is dropped only from 12- or 13-digit input; e.g. 5511987654321 yields
		// (11) 98765-4321. Other lengths return bare digits.
		if ((number.length() == 12 && number.startsWith("55")) ||
				(number.length() == 13 && number.startsWith("55"))) {
			number = number.substring(2);
		}

		if (number.length() == 10) {
			return StringUtil.formatString(number, "(##) ####-####");
		}

		if (number.length() == EXTENDED_CELULAR_SIZE) {
			return StringUtil.formatString(number, "(##) #####-####");
		}

		return number;
	}
}
