/*
 * Keeps a user's balance and its ledger in step. validaSaldo only checks the balance. debitarValor
 * and creditarValor change the balance on the Usuario taken from the EstruturaUsuario, save it
 * through UsuarioService, then append a UsuarioFinanceiro entry. Both follow the same order, save
 * first and log second, and the entry records the amount passed in rather than the new balance.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.OperacaoFinanceiraEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioFinanceiro;
import br.com.quabedex.app.features.usuario.repository.UsuarioFinanceiroRepository;
import br.com.quabedex.commons.decimal.DecimalNumber;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsuarioFinanceiroService implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Autowired private UsuarioService usuarioService;
	@Autowired private UsuarioFinanceiroRepository usuarioFinanceiroRepository;
	
	/**
	 * Rejects the debit unless the balance would stay strictly above zero: a balance of 10.00 with
	 * a debit of 10.00 gives 0 and throws. A missing balance is first set to zero on the user
	 * object itself.
	 */
	public void validaSaldo(EstruturaUsuario eu, BigDecimal valorDebito) {
		Usuario usuario = eu.getUsuario();
		usuario.setSaldo( usuario.getSaldo()==null ? BigDecimal.ZERO : usuario.getSaldo() );
		DecimalNumber saldoUsuario = new DecimalNumber(usuario.getSaldo(), 2);
		if( saldoUsuario.minus(valorDebito).result().compareTo(BigDecimal.ZERO) <= 0) {
			throw new BusinessException("Usuário sem limite de consultas.");
		}
	}
	
	public void debitarValor(EstruturaUsuario eu, BigDecimal valorDebito, String descricao) {
		Usuario usuario = eu.getUsuario();
		// No balance check happens here; validaSaldo is the separate check.
		usuario.setSaldo(new DecimalNumber(usuario.getSaldo()).minus(valorDebito).result());
		
		usuarioService.salvar(usuario, eu);
		logFinanceiro(usuario, valorDebito, OperacaoFinanceiraEnum.DEBITO, descricao);
	}
	
	public void creditarValor(EstruturaUsuario eu, BigDecimal valorCredito, String descricao) {
		Usuario usuario = eu.getUsuario();
		usuario.setSaldo(new DecimalNumber(usuario.getSaldo()).plus(valorCredito).result());
		
		usuarioService.salvar(usuario, eu);
		logFinanceiro(usuario, valorCredito, OperacaoFinanceiraEnum.CREDITO, descricao);
	}
	
	/**
	 * Each entry is stamped with the local clock at the moment of the call.
	 */
	private void logFinanceiro(Usuario usuario, BigDecimal valor, OperacaoFinanceiraEnum operacao, String descricao) {
		UsuarioFinanceiro uf = new UsuarioFinanceiro();
		uf.setDataHora(LocalDateTime.now());
		uf.setDescricao(descricao);
		uf.setOperacao(operacao);
		uf.setValor(valor);
		uf.setUsuario(usuario);
		usuarioFinanceiroRepository.save(uf);
	}
}
