/*
 * Stores audio recordings for a Pedido. save decodes a base64 payload, uploads it to object
 * storage under a random name ending in ".mp3", and persists a PedidoAudio pointing at that name.
 * Lookup and deletion go only through the repository.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAudio;
import br.com.quabedex.app.features.pedido.repository.PedidoAudioRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoAudioService {

	@Autowired
	private PedidoAudioRepository repository;
	
	public List<PedidoAudio> getAudio(Pedido p){
		return repository.findByPedido(p);
	}
	
	public PedidoAudio save(EstruturaUsuario eu, String nomeArquivo, Pedido p, String audiobase64) {
		
		try {
			
			// remove o prefixo de data URL, se houver
			if (audiobase64.contains(",")) audiobase64 = audiobase64.split(",")[1];
			
			byte[] bytes = Base64.decodeBase64(audiobase64);
						
			// The name and content type are fixed to MP3 whatever the uploaded audio actually is.
			String hash = HashUtil.getUUI() + ".mp3";
			
			String contentFile = "audio/mpeg"; 
			
			StorageUtil.uploadObjectByteArray(hash, contentFile, bytes);
			
			PedidoAudio pa = new PedidoAudio();
			pa.setDataHora(LocalDateTime.now());
			pa.setEstruturaUsuario(eu);
			pa.setNomeAudio(nomeArquivo);
			pa.setPedido(p);
			pa.setHashGravacao(hash);
			
			return repository.save(pa);
			
		} catch (Exception e) {
			// Decode, upload or save failures all surface as a BusinessException carrying the
			// original message.
			throw new BusinessException(e.getMessage());
		}
	}
	
	public void delete(PedidoAudio pa) {
		// Removes only the database row; no storage call is made here.
		repository.delete(pa);
	}
	
	public void deleteByPedido(Pedido pedido) {
		repository.deleteByPedido(pedido);
	}
}
