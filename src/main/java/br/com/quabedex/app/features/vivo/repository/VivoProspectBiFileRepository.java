/*
 * Spring Data repository for uploaded files; each finder has a matching count, so callers can page
 * results and also show a total.
 */
package br.com.quabedex.app.features.vivo.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface VivoProspectBiFileRepository
		extends JpaRepository<VivoProspectBiFile, Long>, Serializable {

	List<VivoProspectBiFile> findByEstruturaUsuarioEstrutura(Estrutura e);

	/**
	 * hierarquia holds EstruturaUsuario ids, and a file matches when the id of its uploader is
	 * among them.
	 */
	List<VivoProspectBiFile> findByEstruturaUsuarioIdIn(Set<Long> hierarquia, Pageable pageable);

	long countByEstruturaUsuarioIdIn(Set<Long> hierarquia);

	List<VivoProspectBiFile> findByEstruturaUsuarioIdInAndFileNameContains(Set<Long> hierarquia, String fileName, Pageable pageable);

	long countByEstruturaUsuarioIdInAndFileNameContains(Set<Long> hierarquia, String fileName);

}
