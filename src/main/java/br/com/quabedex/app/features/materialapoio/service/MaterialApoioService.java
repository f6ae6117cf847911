/*
 * Service over MaterialApoioRepository that lists, counts, fetches and deletes support materials
 * and handles uploads. An upload first stores the stream in object storage under a generated name.
 * It then saves the metadata through salvar, which requires an owner and fills in missing
 * defaults.
 */
package br.com.quabedex.app.features.materialapoio.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoio;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoioDTO;
import br.com.quabedex.app.features.materialapoio.repository.MaterialApoioRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class MaterialApoioService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private MaterialApoioRepository materialApoioRepository;

	public List<MaterialApoioDTO> getByEstruturaAndNome(EstruturaUsuario estruturaUsuario, String nome,Pageable pageable) {
		return this.materialApoioRepository.findByEstruturaAndNome(estruturaUsuario, nome,pageable);
	}

	public long countByEstruturaAndNome(EstruturaUsuario estruturaUsuario, String nome) {
		return this.materialApoioRepository.countByEstruturaAndNome(estruturaUsuario,nome);
	}

	public void delete(Long maId) {
		this.materialApoioRepository.deleteById(maId);
	}

	public void deleteByEstrutura(Estrutura estrutura) {
		this.materialApoioRepository.deleteByEstruturaUsuarioEstrutura(estrutura);
	}

	/**
	 * Optional.get throws NoSuchElementException when no material has this id.
	 */
	public MaterialApoio getById(Long id) {
		return this.materialApoioRepository.findById(id).get();
	}

	public MaterialApoio upload(EstruturaUsuario eu,String nomeArquivo,String descricao,String perfis,InputStream is) {

		try {
			var ma=new MaterialApoio();
			ma.setDataUpload(LocalDate.now());
			ma.setDescricao(descricao);
			ma.setPerfis(perfis);
			ma.setNomeArquivo(nomeArquivo);
			ma.setEstruturaUsuario(eu);
			
			var extensao=FileUtil.getExtension(nomeArquivo);
			
			// The storage name is HashUtil.getUUI plus the file's extension. It is kept as
			// hashArquivo so the stored object can be found again.
			var hash=HashUtil.getUUI()+extensao;
			ma.setHashArquivo(hash);
			
			// The object is written to storage before the row is saved. A failure in either step
			// is rethrown as a BusinessException that carries the original message.
			StorageUtil.uploadObjectInputStream(hash, is);
			return this.salvar(ma);
		}
		catch(Exception e) {
			throw new BusinessException("Erro ao gravar arquivo "+ e.getMessage());
		}
	}
	
	/**
	 * Rejects a material without an EstruturaUsuario and sets the upload date to today when it is
	 * missing. When no hash is set, it assigns one with no file extension.
	 */
	public MaterialApoio salvar(MaterialApoio ma) {
		 if(ma.getEstruturaUsuario()==null) {
			throw new BusinessException("EU obrigat\u00f3rio");
		}
		if(ma.getDataUpload()==null) {
			ma.setDataUpload(LocalDate.now());
		}
		if(ma.getHashArquivo()==null || ma.getHashArquivo().isBlank()) {
			ma.setHashArquivo(HashUtil.getUUI());
		}
		return this.materialApoioRepository.save(ma);	
	}

	
}
