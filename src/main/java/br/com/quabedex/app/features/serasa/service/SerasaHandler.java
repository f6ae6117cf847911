/*
 * Reads the stored Serasa query result, a JSON string, and turns selected sections into DTO sets
 * or JSON arrays for display. Each getter parses the JSON again and walks a section, then its
 * "detalhe-..." list, and maps each item's fields. A single detail object is accepted as a
 * one-item list. Any parse or field error stops the walk and returns what was collected so far, so
 * callers never see an exception. The getJson* methods wrap the DTO getters.
 */
package br.com.quabedex.app.features.serasa.service;

import br.com.quabedex.app.features.serasa.dto.SerasaChequeDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaPendenciaDTO;
import br.com.quabedex.app.features.serasa.dto.SerasaProtestoDTO;
import br.com.quabedex.app.features.serasa.model.Serasa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SerasaHandler implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The only state the handler has. Every getter re-reads serasa.getJsonResult(), so a changed
	 * result shows up on the next call.
	 */
	private final Serasa serasa;

	public SerasaHandler(Serasa serasa) {
		this.serasa = serasa;
	}
	
	/**
	 * Combines the financial pendencies and the SPC entries into one array. Both map to the same
	 * five keys, with the pendencies added first, but the order within each group follows HashSet
	 * iteration, not the source order.
	 */
	public JSONArray getJsonPendenciasAndScp() {
		Set<SerasaPendenciaDTO> pendencias = getPendencias();
		JSONArray retorno = new JSONArray();
		for (SerasaPendenciaDTO p : pendencias) 
			retorno.put( getJPend(p));
		
		Set<SerasaPendenciaDTO> spcs = getSpc();
		for (SerasaPendenciaDTO spc : spcs) 
			retorno.put( getJPend(spc));
		return retorno;
		
	}
	
	/**
	 * Shared by both sources, so an SPC entry emits "titulo" as the empty string set in getSpc.
	 */
	private JSONObject getJPend(SerasaPendenciaDTO p) {
		JSONObject j = new JSONObject();
		j.put("origem", p.getOrigem());
		j.put("contrato",p.getContrato());
		j.put("valor", p.getValor());
		j.put("dataOcorrencia", p.getDataOcorrencia());
		j.put("titulo",p.getTitulo());
		return j;
	}
	
	
	
	/**
	 * Reads "pendencia-financeira" / "detalhe-pendencia-financeira". A missing section or detail
	 * key gives an empty set rather than an error.
	 */
	public Set<SerasaPendenciaDTO> getPendencias() {
		Set<SerasaPendenciaDTO> retorno = new HashSet<>();
		
		try {
			// A null or non-JSON result throws here and is caught below, giving an empty set.
			JSONObject json = new JSONObject(serasa.getJsonResult());
			if (!json.has("pendencia-financeira")) 
				return retorno;
			
			json = json.getJSONObject("pendencia-financeira");
			if (!json.has("detalhe-pendencia-financeira")) 
				return retorno;
			
			// A single entry comes as an object instead of an array
			JSONArray arr;
			try {
				arr = json.getJSONArray("detalhe-pendencia-financeira");
			} catch (Exception e) {
				try {
					arr = new JSONArray();
					arr.put(json.getJSONObject("detalhe-pendencia-financeira"));
				} catch (Exception ex) { return retorno; }
			}
			
			for (int i=0; i < arr.length(); i++) {
				SerasaPendenciaDTO s = new SerasaPendenciaDTO();
				JSONObject item = arr.getJSONObject(i);
				s.setContrato( item.get("contrato").toString());
				// Keeps the first 10 characters, the date part. For example "2023-04-05T00:00:00"
				// becomes "2023-04-05". A value shorter than 10 characters throws and ends the
				// loop.
				s.setDataOcorrencia( item.get("data-ocorrencia").toString().substring(0, 10) );
				s.setOrigem(item.get("origem").toString());
				s.setTitulo( item.get("titulo-ocorrencia").toString() );
				s.setValor( item.get("valor-pendencia").toString() );
				retorno.add(s);
			}
			return retorno;
		} catch (Exception e) {
			return retorno;
		}
	}
	
	/**
	 * Same walk as getPendencias over "spc" / "detalhe-spc". The origin comes from
	 * "nome-associado", the date from "data-inclusao" and the amount from "valor".
	 */
	public Set<SerasaPendenciaDTO> getSpc() {
		Set<SerasaPendenciaDTO> retorno = new HashSet<>();
		
		try {
			JSONObject json = new JSONObject(serasa.getJsonResult());
			if (!json.has("spc")) 
				return retorno;
			json = json.getJSONObject("spc");
			if (!json.has("detalhe-spc")) 
				return retorno;
			
			JSONArray arr;
			try {
				arr = json.getJSONArray("detalhe-spc");
			} catch (Exception e) {
				try {
					arr = new JSONArray();
					arr.put(json.getJSONObject("detalhe-spc"));
				} catch (Exception ex) { return retorno; }
			}
			
			for (int i=0; i < arr.length(); i++) {
				SerasaPendenciaDTO s = new SerasaPendenciaDTO();
				JSONObject item = arr.getJSONObject(i);
				s.setContrato( item.get("contrato").toString());
				s.setDataOcorrencia( item.get("data-inclusao").toString().substring(0, 10) );
				s.setOrigem(item.get("nome-associado").toString());
				// This source has no title field, so "" keeps the DTO shape uniform for getJPend.
				s.setTitulo( "" );
				s.setValor( item.get("valor").toString() );
				retorno.add(s);
			}
			return retorno;
		} catch (Exception e) {
			return retorno;
		}
	}
	
	/**
	 * Emits cartorio, dataProtesto and valor for each protest. The array order follows the
	 * HashSet, not the source order.
	 */
	public JSONArray getJsonProtestos() {
		Set<SerasaProtestoDTO> protestos = getProtestos();
		JSONArray retorno = new JSONArray();
		for (SerasaProtestoDTO item : protestos)  {
			JSONObject j = new JSONObject();
			j.put("cartorio", item.getCartorio());
			j.put("dataProtesto",item.getDataProtesto());
			j.put("valor" , item.getValor());
			retorno.put( j);
		}
		return retorno;
	}
	
	/**
	 * Walks "protesto" / "detalhe-protesto". Each item needs a nested cartorio → cidade → estado
	 * chain, or the walk stops at that item.
	 */
	public Set<SerasaProtestoDTO> getProtestos() {
		Set<SerasaProtestoDTO> retorno = new HashSet<>();
		
		try {
			JSONObject json = new JSONObject(serasa.getJsonResult());
			if (!json.has("protesto")) 
				return retorno;
			
			json = json.getJSONObject("protesto");
			if (!json.has("detalhe-protesto")) 
				return retorno;
			
			JSONArray arr;
			try {
				arr = json.getJSONArray("detalhe-protesto");
			} catch (Exception e) {
				try {
					arr = new JSONArray();
					arr.put(json.getJSONObject("detalhe-protesto"));
				} catch (Exception ex) { return retorno; }
			}
			
			for (int i=0; i<arr.length(); i++) {
				SerasaProtestoDTO s = new SerasaProtestoDTO();
				JSONObject item = arr.getJSONObject(i);
				JSONObject jCartorio = item.getJSONObject("cartorio");
				// Builds "<cartorio name> <city name>-<UF>". For example "1º Tabelionato",
				// "Campinas" and "SP" become "1º Tabelionato Campinas-SP".
				String cartorio = jCartorio.get("nome")
									+" " + jCartorio.getJSONObject("cidade").get("nome") +"-"+ jCartorio.getJSONObject("cidade").getJSONObject("estado").get("sigla-uf");
				s.setCartorio(cartorio);
				
				s.setDataProtesto( item.get("data-protesto").toString().substring(0, 10));
				s.setValor(item.get("valor").toString());
				
				retorno.add(s);
			}
			return retorno;
		} catch (Exception e) {
			return retorno;
		}
	}

	/**
	 * Flattens each bounced-cheque DTO into quantidade, banco, agencia, motivo and data. The order
	 * follows the HashSet.
	 */
	public JSONArray getJsonCheques() {
		Set<SerasaChequeDTO> cheques = getCheques();
		JSONArray retorno = new JSONArray();
		for (SerasaChequeDTO item : cheques)  {
			JSONObject j = new JSONObject();
			j.put("quantidade", item.getQuantidade());
			j.put("banco",item.getBanco());
			j.put("agencia" , item.getAgencia());
			j.put("motivo", item.getMotivo());
			j.put("data", item.getData());
			retorno.put( j);
		}
		return retorno;
	}
	
	/**
	 * Walks "ccf" / "detalhe-ccf". Each item needs the ultimo-cheque.dados-bancarios.banco and
	 * motivo objects.
	 */
	public Set<SerasaChequeDTO> getCheques() {
		Set<SerasaChequeDTO> retorno = new HashSet<>();
		
		try {
			JSONObject json = new JSONObject(serasa.getJsonResult());
			if (!json.has("ccf")) 
				return retorno;
			json = json.getJSONObject("ccf");
			if (!json.has("detalhe-ccf")) 
				return retorno;
			
			JSONArray arr;
			try {
				arr = json.getJSONArray("detalhe-ccf");
			} catch (Exception e) {
				try {
					arr = new JSONArray();
					arr.put(json.getJSONObject("detalhe-ccf"));
				} catch (Exception ex) { return retorno; }
			}
			
			for (int i=0; i<arr.length(); i++) {
				SerasaChequeDTO s = new SerasaChequeDTO();
				JSONObject item = arr.getJSONObject(i);
				// getInt throws if "quantidade" cannot be read as an int. That ends the loop and
				// returns only the earlier cheques.
				s.setQuantidade( item.getInt("quantidade"));
				JSONObject jBanco = item.getJSONObject("ultimo-cheque").getJSONObject("dados-bancarios");
				s.setAgencia( jBanco.get("numero-agencia").toString() );
				// The bank is shown as "<codigo>-<nome>". For example codigo 1 and nome "BANCO X"
				// give "1-BANCO X".
				s.setBanco( jBanco.getJSONObject("banco").get("codigo").toString() +"-"+ jBanco.getJSONObject("banco").get("nome").toString() );
				s.setData( item.get("data-ultimo-cheque").toString().substring(0, 10));
				s.setMotivo( item.getJSONObject("motivo").get("descricao").toString() );
				retorno.add(s);
			}
			return retorno;
		} catch (Exception e) {
			return retorno;
		}
	}
	
	/**
	 * Unlike the other getters, there is no has() check on the detail key. A missing key fails
	 * both the array and object reads and returns an empty array.
	 */
	public JSONArray getJsonTelefones() {
		JSONArray retorno = new JSONArray();
		
		try {
			JSONObject jSerasa = new JSONObject(serasa.getJsonResult());
			if (!jSerasa.has("ultimo-telefone-informado")) 
				return retorno;
			jSerasa = jSerasa.getJSONObject("ultimo-telefone-informado");
			
			JSONArray arr;
			try {
				arr = jSerasa.getJSONArray("detalhe-ultimo-telefone-informado");
			} catch (Exception e) {
				try {
					arr = new JSONArray();
					arr.put(jSerasa.getJSONObject("detalhe-ultimo-telefone-informado"));
				} catch (Exception ex) { return retorno; }
			}
			
			for (int i=0; i<arr.length(); i++) {
				// Errors are caught per item here, so one malformed phone entry is skipped and the
				// rest are still listed.
				try {
					JSONObject j = arr.getJSONObject(i);
					if (j.has("telefone")) {
						j = j.getJSONObject("telefone");
						JSONObject jOut = new JSONObject();
						// Concatenates area code and number with no separator. "11" and
						// "912345678" become "11912345678".
						jOut.put("telefone", j.get("numero-ddd").toString() + j.get("numero").toString());
						retorno.put(jOut);
					}
				} catch (Exception e) { }
			}
			return retorno;
		} catch (Exception e) {
			return retorno;
		}
	}
	
}
