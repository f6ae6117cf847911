/*
 * Serves the Prospect BI screens: it pages and counts uploaded files within the user hierarchy,
 * reads and deletes their items, and looks up stored documents. It also exports prospects to a
 * CSV. A daily quota ties the export to getLimit: gerarArquivo records each export's size, and
 * getLimit subtracts today's sizes for the estrutura from the LIMITE_PROSPECT_BI setting.
 */
package br.com.quabedex.app.features.vivo.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiDTO;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiEstrutura;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiExport;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiItens;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiEstruturaRepository;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiExportRepository;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiFileRepository;
import br.com.quabedex.app.features.vivo.repository.VivoProspectBiItensRepository;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VivoProspectBiService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private VivoProspectBiExportRepository exportRepository;

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private VivoProspectBiEstruturaRepository biRepository;

	@Autowired
	private VivoProspectBiFileRepository fileRepository;

	@Autowired
	private VivoProspectBiItensRepository biItensRepository;
	
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	/**
	 * A null or empty fileName lists every file of the hierarchy.
	 */
	public List<VivoProspectBiFile> getFileByHierarquia(EstruturaUsuario eu, String fileName, Pageable pageable) {
		// Contains matches anywhere in the name, so "abc" finds "xabcy.csv"; the hierarchy is
		// resolved again on each call.
		if (fileName != null && !fileName.isEmpty())
			return fileRepository.findByEstruturaUsuarioIdInAndFileNameContains(hierarquiaService.getHierarquia(eu), fileName, pageable);
		return fileRepository.findByEstruturaUsuarioIdIn(hierarquiaService.getHierarquia(eu), pageable);
	}
	
	
	/**
	 * Uses the same hierarchy and fileName filters as getFileByHierarquia, so it counts exactly
	 * the rows that query pages through.
	 */
	public long countFileByHierarquia(EstruturaUsuario eu, String fileName) {
		if (fileName != null && !fileName.isEmpty())
			return fileRepository.countByEstruturaUsuarioIdInAndFileNameContains(hierarquiaService.getHierarquia(eu), fileName);
		return fileRepository.countByEstruturaUsuarioIdIn(hierarquiaService.getHierarquia(eu));
	}
	
	/**
	 * Removes only the file row; its items are removed separately through deleteItens.
	 */
	public void deleteFile(VivoProspectBiFile file) {
		fileRepository.delete(file);
	}

	/**
	 * Spring Data derived deletes need an active transaction, which this annotation opens when the
	 * caller has none.
	 */
	@Transactional
	public void deleteItens(VivoProspectBiFile file) {
		biItensRepository.deleteByVivoProspectBiFile(file);
	}
	
	/**
	 * Filters by the flag stored at that upload, not by the document's current flag.
	 */
	public List<VivoProspectBiItens> getItens(VivoProspectBiFile file, Integer flag) {
		return biItensRepository.findByVivoProspectBiFileAndFlagDisp(file, flag);
	}

	public VivoProspectBiEstrutura getByCpfCnpj(Estrutura e, String cpfCnpj) {
		return biRepository.findByEstruturaAndCpfCnpj(e, cpfCnpj);
	}

	/**
	 * Exports still allowed today for the estrutura of eu, counting exports made by any of its
	 * users.
	 */
	public Integer getLimit(EstruturaUsuario eu) {

		Integer limiteTotal = configurationsService.get(ConfigurationEnum.LIMITE_PROSPECT_BI)
				.getIntValue();

		int processados = 0;

		List<VivoProspectBiExport> procs = exportRepository.findByDataHoraBetweenAndEstruturaUsuarioEstrutura(
				LocalDate.now().atStartOfDay(), DateTimeUtil.getEndOfDay(), eu.getEstrutura());

		for (VivoProspectBiExport proc : procs) {
			processados += proc.getQuantidade();
		}

		// Example: a limit of 1000 with exports of 300 and 200 today returns 500; once exports
		// exceed the limit the result is negative.
		return limiteTotal - processados;
	}

	/**
	 * Builds the CSV in memory, records the export against today's quota, then uploads the text
	 * under a random .csv name and returns StorageUtil's result.
	 */
	public String gerarArquivo(EstruturaUsuario eu, List<VivoProspectBiDTO> lista) {

		try {

			StringBuilder sb = new StringBuilder();

			sb.append("DOCUMENTO;").append("CEP;").append("NUMERO;").append("TELEFONE").append("\n");

			for (VivoProspectBiDTO m : lista) {

				String n = StringUtil.numbersOnly(m.getNumero());

				// A number that yields no digits is written as SN.
				if (n.isEmpty()) {
					n = "SN";
				}

				// Each row gets a fresh value from TelefoneUtil.getRandomPhone(true), not a phone
				// taken from the DTO.
				sb.append(m.getCnpj()).append(";").append(m.getCep()).append(";").append(n)
						.append(";").append(TelefoneUtil.getRandomPhone(true)).append("\n");
			}

			VivoProspectBiExport vb = new VivoProspectBiExport();
			vb.setDataHora(LocalDateTime.now());
			vb.setEstruturaUsuario(eu);
			vb.setQuantidade(lista.size());

			// Saved before the upload, so a failed upload still leaves this quantity counted by
			// getLimit unless a surrounding transaction rolls it back.
			exportRepository.save(vb);

			// getBytes() with no argument uses the platform default charset.
			return StorageUtil.uploadObjectInputStream(HashUtil.getUUI() + ".csv",
					new ByteArrayInputStream(sb.toString().getBytes()));

		} catch (Exception e) {
			// Any failure, the save included, becomes a BusinessException that carries the
			// original message.
			throw new BusinessException("Erro ao gerar arquivo+ " + e.getMessage());
		}

	}

}
