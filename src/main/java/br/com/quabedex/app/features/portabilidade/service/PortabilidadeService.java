/*
 * Streams a delimited text file from storage line by line, turns each parseable line into a
 * Portabilidade and saves the records in batches. updatePort drives the loop. parse splits and
 * checks one line, getOperadora resolves its carrier and toDateTime reads its date. Carriers go
 * into a map that lives for a single updatePort call, so later lines of the same file reuse a
 * carrier that was looked up or created earlier. Any exception ends the run as a
 * BusinessException, and this method does not undo batches that were already saved.
 */
package br.com.quabedex.app.features.portabilidade.service;

import br.com.quabedex.app.features.portabilidade.model.Operadora;
import br.com.quabedex.app.features.portabilidade.model.Portabilidade;
import br.com.quabedex.app.features.portabilidade.repository.OperadoraRepository;
import br.com.quabedex.app.features.portabilidade.repository.PortabilidadeRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Loads a portability file from storage into the portability base. Each line holds the phone
 * number (DDD + number), the carrier (code or name) and the porting date, separated by ';', ',' or
 * tab; lines that do not parse (such as a header) are skipped.
 */
@Service
public class PortabilidadeService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * File read when the cron call names none.
	 */
	public static final String ARQUIVO_PADRAO = "portabilidade.csv";

	/**
	 * Number of parsed records buffered before each saveAll. A file with 2500 valid lines is saved
	 * as batches of 1000, 1000 and 500.
	 */
	private static final int LOTE = 1000;

	/**
	 * Tried in this order by toDateTime, and the first pattern that parses wins. All of them need
	 * a time part.
	 */
	private static final DateTimeFormatter[] FORMATOS = {
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
			DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"),
			DateTimeFormatter.ofPattern("yyyyMMddHHmmss") };

	/**
	 * Tried only after every pattern in FORMATOS has failed. A match gives midnight of that day.
	 */
	private static final DateTimeFormatter[] FORMATOS_DATA = { DateTimeFormatter.ofPattern("yyyy-MM-dd"),
			DateTimeFormatter.ofPattern("dd/MM/yyyy"), DateTimeFormatter.ofPattern("yyyyMMdd") };

	private final Logger logger = LoggerFactory.getLogger(PortabilidadeService.class);

	@Autowired
	private PortabilidadeRepository portabilidadeRepository;

	@Autowired
	private OperadoraRepository operadoraRepository;

	/**
	 * Reads the named storage object (ARQUIVO_PADRAO when null or empty) and inserts or updates one
	 * record per valid line. Returns how many records were written.
	 */
	public int updatePort(String filename) {
		if (filename == null || filename.isBlank())
			filename = ARQUIVO_PADRAO;
		// Cache keyed by the raw carrier text of the file. It lets each distinct value reach the
		// repository at most once per call.
		Map<String, Operadora> operadoras = new HashMap<>();
		List<Portabilidade> lote = new ArrayList<>();
		int total = 0;
		// Try-with-resources closes both the reader and the storage stream, including when parsing
		// or saving throws.
		try (InputStream is = StorageUtil.getObject(filename);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String linha;
			while ((linha = reader.readLine()) != null) {
				Portabilidade p = parse(linha, operadoras);
				if (p == null)
					continue;
				lote.add(p);
				// Flushing at LOTE keeps memory bounded however long the file is.
				if (lote.size() >= LOTE) {
					portabilidadeRepository.saveAll(lote);
					total += lote.size();
					lote.clear();
				}
			}
			// Saves the last, partial batch. For an empty file this list is empty and total stays
			// 0.
			portabilidadeRepository.saveAll(lote);
			total += lote.size();
		} catch (Exception e) {
			logger.error("Erro ao atualizar portabilidade com " + filename + ": " + e.getMessage());
			// Wraps any exception, whether from storage, parsing or the repository, so callers
			// only need to handle BusinessException.
			throw new BusinessException("Erro ao atualizar portabilidade: " + e.getMessage());
		}
		logger.info("Portabilidade atualizada com " + filename + ": " + total + " registros");
		return total;
	}

	private Portabilidade parse(String linha, Map<String, Operadora> operadoras) {
		// Splits on any one of ';', ',' or tab, so "11987654321;Claro" gives two fields.
		// String.split drops trailing empty fields, so "11987654321;" gives one field and the line
		// is skipped.
		String[] campos = linha.split("[;,\t]");
		if (campos.length < 2)
			return null;
		String telefone = TelefoneUtil.normalize(campos[0].trim());
		// Only 10 or 11 characters after normalizing are accepted, that is a two-digit DDD
		// followed by 8 or 9 digits. Other lines, such as a header, return null.
		if (telefone.length() < 10 || telefone.length() > 11)
			return null;
		Portabilidade p = new Portabilidade();
		p.setTelefone(StringUtil.toLong(telefone));
		p.setOperadora(getOperadora(campos[1].trim(), operadoras));
		// A missing or unparsable third field leaves dataHora null rather than rejecting the line.
		p.setDataHora(campos.length > 2 ? toDateTime(campos[2].trim()) : null);
		return p;
	}

	/**
	 * An empty field gives no carrier. Otherwise the lookup order is the per-call cache, then an
	 * exact match on codigo, then a case-insensitive match on nome, and last a new carrier.
	 */
	private Operadora getOperadora(String valor, Map<String, Operadora> operadoras) {
		if (valor.isEmpty())
			return null;
		Operadora o = operadoras.get(valor);
		if (o != null)
			return o;
		o = operadoraRepository.findFirstByCodigo(valor);
		if (o == null)
			o = operadoraRepository.findFirstByNomeIgnoreCase(valor);
		// The new carrier takes the raw text as both codigo and nome. It is saved at once, so it
		// stays even if the import later fails.
		if (o == null) {
			o = new Operadora();
			o.setCodigo(valor);
			o.setNome(valor);
			o.setAbreviacao(getAbreviacao(valor));
			o = operadoraRepository.save(o);
		}
		// The cache key is the raw text, so "vivo" and "VIVO" are looked up separately even when
		// both resolve to the same row by name.
		operadoras.put(valor, o);
		return o;
	}

	/**
	 * Returns the first enum constant, in declaration order, whose name appears in the normalized,
	 * upper-cased text. OUTRA is never chosen, and the result is null when nothing matches.
	 */
	private OperadoraEnum getAbreviacao(String nome) {
		String n = StringUtil.normalize(nome).toUpperCase();
		for (OperadoraEnum e : OperadoraEnum.values()) {
			if (e != OperadoraEnum.OUTRA && n.contains(e.name()))
				return e;
		}
		return null;
	}

	/**
	 * Each failed pattern throws, and the exception is swallowed. Text that no pattern parses, an
	 * empty field included, returns null.
	 */
	private LocalDateTime toDateTime(String valor) {
		for (DateTimeFormatter f : FORMATOS) {
			try {
				return LocalDateTime.parse(valor, f);
			} catch (Exception e) {
				// tenta o proximo formato
			}
		}
		for (DateTimeFormatter f : FORMATOS_DATA) {
			try {
				return LocalDate.parse(valor, f).atStartOfDay();
			} catch (Exception e) {
				// tenta o proximo formato
			}
		}
		return null;
	}
}
