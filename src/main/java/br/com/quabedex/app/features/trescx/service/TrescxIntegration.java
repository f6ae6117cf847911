/*
 * Receives a call-finished webhook, turns its request parameters into a TrescxLog and links it to
 * a pending TrescxChamada. webhook checks the token and rejects a call already logged for the same
 * extension, destination and start time. It then parses the timestamps, derives total and ring
 * durations, and uploads any attached recording. Finally it saves the log through TrescxLogService
 * and updates the first matching call. The response writer, the log being built and the recording
 * name live in fields, and erro writes failures back as JSON.
 */
package br.com.quabedex.app.features.trescx.service;

import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;
import br.com.quabedex.app.features.trescx.model.TrescxLog;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrescxIntegration implements Serializable {
	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getLogger(TrescxIntegration.class);
	
	@Autowired
	private TrescxLogService trescxLogService;
	
	@Autowired
	private TrescxChamadaService trescxChamadaService;
	
	/**
	 * Set at the start of each webhook call; erro writes through it, so erro must not run before
	 * then.
	 */
	private PrintWriter out;
	private TrescxLog trescxLog;
	/**
	 * This is a field rather than a local because the lambda over the request parts assigns it,
	 * and a lambda cannot assign a local variable.
	 */
	private String hash;
	
	/**
	 * Synchronized because out, trescxLog and hash are shared on this singleton, so concurrent
	 * calls would overwrite each other's state.
	 */
	public synchronized void webhook(ServletRequest request, ServletResponse response) {
		try {
			out = response.getWriter();
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");	
		} catch (IOException e) {
			// Without a writer no error can be reported, so the request is dropped with no
			// response body.
			return;
		}
		
		try {
			
			// A missing token parameter makes equals throw, and the outer catch reports that
			// through erro.
			String token = request.getParameter("token");
			if (!token.equals("YOUR_WEBHOOK_TOKEN")) {
				erro("Token invalido");
				return;
			}

			String ramal		= request.getParameter("ramal"); //000
			String destino 	    = request.getParameter("destino"); //00000000000
			String dataHoraInicio = request.getParameter("dataHoraInicio"); //20230103093930
			String dataHoraAtendimento = request.getParameter("dataHoraAtendimento"); 
			String dataHoraFim	= request.getParameter("dataHoraFim"); 
			String situacao     = request.getParameter("situacao"); //ATENDIDA
			String talking		= request.getParameter("talking"); 
			
			// Parsing the start time here throws if it is absent or shorter than 14 characters,
			// which ends the request through the outer catch. The three-hour shift is the same one
			// applied when the start time is stored below, so the lookup compares like with like.
			TrescxLog jaProcessado = trescxLogService.getByRamalAndDestinoAndData(ramal, destino, parseData(dataHoraInicio).minusHours(3));
			if (jaProcessado != null) {
				erro("exists");
				return;
			}
			
			trescxLog = new TrescxLog();
			// Timestamps that are absent or not exactly 14 characters are left unset instead of
			// failing the call.
			if (dataHoraFim != null && !dataHoraFim.isEmpty() && dataHoraFim.length() == 14) 
				trescxLog.setDataHoraFim(parseData(dataHoraFim).minusHours(3));
			
			if (dataHoraInicio != null && !dataHoraInicio.isEmpty() && dataHoraInicio.length() == 14) 
				trescxLog.setDataHoraInicio(parseData(dataHoraInicio).minusHours(3));
			
			if (dataHoraAtendimento != null && !dataHoraAtendimento.isEmpty() && dataHoraAtendimento.length() == 14) 
				trescxLog.setDataHoraAtendimento(parseData(dataHoraAtendimento).minusHours(3));
			
			trescxLog.setRamal(ramal);
			trescxLog.setDestino(destino);
			trescxLog.setStatus(situacao);
			
			// Total is the seconds from start to end. If either is unset, Duration.between throws,
			// the error is logged and total stays empty.
			try {
				trescxLog.setTotal(LocalTime.parse(DateTimeUtil.secondsToTime(Duration.between(trescxLog.getDataHoraInicio(), trescxLog.getDataHoraFim()).getSeconds())));	
			} catch (Exception e) {
				logger.error("TOTAL CALC " + e.getMessage());
			}
			
			// Ring time runs from start to answer, or to the end when the call was never answered.
			// For example, a call started at 09:39:30 and answered at 09:39:42 rings for 12
			// seconds.
			try {
				Long diff = ChronoUnit.SECONDS.between(trescxLog.getDataHoraInicio(), trescxLog.getDataHoraAtendimento() != null ? trescxLog.getDataHoraAtendimento() : trescxLog.getDataHoraFim());
				trescxLog.setRing(LocalTime.parse(DateTimeUtil.secondsToTime(diff.intValue())));
			} catch (Exception e) {
				logger.error("RING CALC" + e.getMessage());
			}
			
			// Fetched before the log is saved; its first element, if any, is linked to the log
			// afterwards.
			List<TrescxChamada> listachamada = trescxChamadaService.getChamadaSemLog(ramal, destino);
			
			// Reset so that a recording name from an earlier request is not attached to this call.
			hash  = null;
			
			if (talking != null && !talking.isEmpty()) {
				try {
					
					trescxLog.setTalking(LocalTime.parse(talking));//00:02:33
					((HttpServletRequest)request).getParts().forEach(e -> {
						try {
							hash = HashUtil.getUUI()  + ".wav";
							StorageUtil.uploadObjectInputStream(hash, "audio/wav", e.getInputStream());
							trescxLog.setHashGravacao(hash);
							
						} catch (Exception ex) {
							logger.error(ex.getMessage());
						}
					});
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				
			}
			
			// The returned instance is kept because TrescxLogService.save may hand back an
			// existing log instead of the one passed in.
			trescxLog = trescxLogService.save(trescxLog);
			
			if (listachamada != null && !listachamada.isEmpty()) {
				TrescxChamada chamada = listachamada.get(0);
				chamada.setTrescxLog(trescxLog);
				chamada.setHashGravacao(hash);
				trescxChamadaService.save(chamada);			
			}
			
		} catch (Exception e) {
			erro(e.getMessage());
		}
	}
	
	/**
	 * Expects at least 14 characters in yyyyMMddHHmmss order and rearranges them into yyyy-MM-dd
	 * HH:mm:ss before parsing. Shorter input makes substring throw.
	 */
	private LocalDateTime parseData(String dh) {
		String str = dh.substring(0, 4) + "-" + dh.substring(4, 6) + "-" + dh.substring(6, 8) + " " + dh.substring(8, 10) + ":" + dh.substring(10, 12) + ":" + dh.substring(12, 14);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		return LocalDateTime.parse(str, formatter);
	}

	/**
	 * Writes {"success": false, "erro": msg}. Only failures write a body; a successful webhook
	 * leaves the response empty.
	 */
	private void erro(String msg) {
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro", msg);
		out.print(jsonRetorno.toString());
	}
	
}
