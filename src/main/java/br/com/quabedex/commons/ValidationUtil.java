/*
 * Validates input in two styles: static methods return a boolean, while instance methods throw
 * FieldValidationException with the given message on failure and otherwise return this, so checks
 * can be chained from getInstance(). CNPJ and CPF numbers are checked by recomputing their two
 * mod-11 check digits from the leading digits and comparing them with the last two.
 */
package br.com.quabedex.commons;

import br.com.quabedex.commons.exception.FieldValidationException;

import java.util.List;

public final class ValidationUtil
{
    private static ValidationUtil instance = null;

    private ValidationUtil() {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ValidationUtil getInstance()
    {
        if (instance == null)
            instance = new ValidationUtil();
        return instance;
    }

    public static boolean isNumber(String str)
    {
        return StringUtil.isNumber(str);
    }

    /**
     * In a chain, the first failing check throws, so the checks after it do not run.
     */
    public ValidationUtil isBlank( Object obj, String message ) throws FieldValidationException
    {
        if (StringUtil.isBlank(obj))
        {
            throw new FieldValidationException(message);
        }
        return this;
    }

    public ValidationUtil isValidEmail(String email, String message) throws FieldValidationException
    {
        if(!isValidEmail(email))
            throw new FieldValidationException(message);

        return this;
    }

	public static boolean isValidEmail(String email)
	{
		if(email == null)
			return false;

        email = email.trim();
        return !isBlank(email) && email.matches("\\b[-0-9a-zA-Z.+_]+@[-0-9a-zA-Z.+_]+\\.[a-zA-Z]{2,20}\\b");
	}
	
	public static boolean isBlank(Object obj)
    {
        return StringUtil.isBlank(obj);
    }

    /**
     * A null list throws NullPointerException at toArray, while the array overload returns true
     * for null.
     */
    public static boolean hasAnyBlank( List<Object> objs )
    {
        return hasAnyBlank( objs.toArray() );
    }

	/**
	 * Returns at the first blank element; an empty argument list has none and gives false.
	 */
	public static boolean hasAnyBlank( Object ... objs )
    {
        if(objs == null)
            return true;

        for(Object obj : objs)
        {
            if(isBlank(obj))
            {
                objs = null;
                return true;
            }
        }

        objs = null;
        return false;
    }

    public ValidationUtil isNull( Object obj, String message ) throws FieldValidationException
    {
        if (isNull(obj))
        {
            throw new FieldValidationException(message);
        }
        return this;
    }
    
    public ValidationUtil greaterThanZero( Integer value, String message ) throws FieldValidationException
    {
        // The null test runs first so that unboxing value for the comparison cannot throw; zero
        // and negatives fail.
        if (isNull(value) || value <= 0)
        {
            throw new FieldValidationException(message);
        }
        return this;
    }

    public ValidationUtil isValidCNPJ( String cnpj, String message ) throws FieldValidationException
    {
        // A null value passes, and a valid CPF is accepted as well as a CNPJ; a blank message is
        // replaced by a default one.
        if (!isNull(cnpj) && !isValidCNPJ(cnpj) && !isValidCPF(cnpj))
        {
            if (StringUtil.isBlank(message))
                message = "Por favor informe um CNPJ/CPF válido.";

            throw new FieldValidationException(message);
        }
        return this;
    }

    public static boolean isNull(Object obj)
    {
        return obj == null;
    }

    public static boolean hasAnyNull( List<Object> objs )
    {
        return hasAnyNull( objs.toArray() );
    }

    public static boolean hasAnyNull( Object ... objs )
    {
        if(objs == null)
            return true;

        for(Object obj : objs)
        {
            if(isNull(obj))
            {
                objs = null;
                return true;
            }
        }

        objs = null;
        return false;
    }

    public static boolean isValidCnpjAndCpf(String cnpjCpf)
    {
        return isValidCNPJ(cnpjCpf) || isValidCPF(cnpjCpf);
    }

	public static boolean isValidCNPJ(String cnpj)
	{
        cnpj = StringUtil.numbersOnly(cnpj);

		if(cnpj == null || cnpj.isEmpty() || cnpj.length() != 14 || cnpj.equals("00000000000000"))
			return false;

		// First check digit: digits 0-3 are weighted 5 down to 2 and digits 4-11 are weighted 9
		// down to 2.
		Integer soma = 0;
		String cnpj_calc = cnpj.substring(0, 12);

		char[] chr_cnpj = cnpj.toCharArray();

		for(int i = 0; i < 4; i++)
			if(chr_cnpj[i] - 48 >= 0 && chr_cnpj[i] - 48 <= 9)
				soma += (chr_cnpj[i] - 48) * (6 - (i + 1));

		for(int i = 0; i < 8; i++)
			if(chr_cnpj[i + 4] - 48 >= 0 && chr_cnpj[i + 4] - 48 <= 9)
				soma += (chr_cnpj[i + 4] - 48) * (10 - (i + 1));

		// A remainder of 0 or 1 gives 11 or 10, both written as "0"; a remainder of 4 gives 7.
		Integer dig = 11 - soma % 11;

		cnpj_calc += (dig == 10 || dig == 11) ? "0" : Integer.toString(dig);

		soma = 0;

		// Second check digit uses the input's own first thirteen digits: digits 0-4 are weighted 6
		// down to 2 and digits 5-12 are weighted 9 down to 2.
		for(int i = 0; i < 5; i++)
			if(chr_cnpj[i] - 48 >= 0 && chr_cnpj[i] - 48 <= 9)
				soma += (chr_cnpj[i] - 48) * (7 - (i + 1));

		for(int i = 0; i < 8; i++)
			if(chr_cnpj[i + 5] - 48 >= 0 && chr_cnpj[i + 5] - 48 <= 9)
				soma += (chr_cnpj[i + 5] - 48) * (10 - (i + 1));

		dig = 11 - soma % 11;
		cnpj_calc += (dig == 10 || dig == 11) ? "0" : Integer.toString(dig);

		// Valid only when both recomputed digits equal the last two input digits.
		Boolean b = cnpj.equals(cnpj_calc);
		soma = null; dig = null; cnpj = null; cnpj_calc = null;
		return b ;
	}

	public static boolean isValidCPF(String cpf) {
        cpf = StringUtil.numbersOnly(cpf);

        if (cpf == null || cpf.isEmpty() || cpf.length() != 11 || cpf.equals("00000000000"))
            return false;

        // Rejects numbers whose eleven digits are all equal, comparing neighbouring pairs and
        // stopping at the first difference.
        Boolean digitosIguais = true;
        for (Integer i = 0; i < cpf.length() - 1; i++)
            if (cpf.charAt(i) != cpf.charAt(i + 1)) {
                digitosIguais = false;
                break;
            }

        if (digitosIguais) return false;
        else {
            String numeros = cpf.substring(0, 9);
            String digitos = cpf.substring(9);
            Integer soma = 0;
            // First check digit: the first nine digits are weighted 10 down to 2; a remainder
            // below 2 gives 0, otherwise 11 minus it, so a sum of 205 (remainder 7) gives 4.
            for (Integer i = 10; i > 1; i--) {
                Character caracter = numeros.charAt(10 - i);
                Integer tmp = StringUtil.toInt(caracter.toString());
                soma = soma + tmp * i;
            }
            Integer resultado = soma % 11 < 2 ? 0 : 11 - soma % 11;
            Character caracter = digitos.charAt(0);
            Integer tmp = StringUtil.toInt(caracter.toString());
            if (!resultado.equals(tmp)) return false;
            else {
                // Second check digit: the first ten digits are weighted 11 down to 2 with the same
                // remainder rule, then compared with the last digit.
                numeros = cpf.substring(0, 10);
                soma = 0;
                for (Integer i = 11; i > 1; i--) {
                    caracter = numeros.charAt(11 - i);
                    tmp = StringUtil.toInt(caracter.toString());
                    soma = soma + tmp * i;
                }
                resultado = soma % 11 < 2 ? 0 : 11 - soma % 11;
                caracter = digitos.charAt(1);
                tmp = StringUtil.toInt(caracter.toString());
                return resultado.equals(tmp);
            }
        }
    }

}
