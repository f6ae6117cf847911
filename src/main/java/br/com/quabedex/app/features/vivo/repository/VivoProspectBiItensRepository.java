/*
 * Spring Data repository for upload items, which are queried and deleted by their file.
 */
package br.com.quabedex.app.features.vivo.repository;

import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiItens;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VivoProspectBiItensRepository
		extends JpaRepository<VivoProspectBiItens, Long>, Serializable {

	List<VivoProspectBiItens> findByVivoProspectBiFile(VivoProspectBiFile file);

	List<VivoProspectBiItens> findByVivoProspectBiFileAndFlagDisp(VivoProspectBiFile file,
			Integer flag);

	/**
	 * A derived delete loads the matching items and removes them, and it must run inside a
	 * transaction.
	 */
	void deleteByVivoProspectBiFile(VivoProspectBiFile file);

}
