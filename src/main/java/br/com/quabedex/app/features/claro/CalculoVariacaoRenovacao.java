/*
 * Computes a renewal variation as a percentage, ((valor + valorAgregado) / valorBaseAtual - 1) *
 * 100, clamped between eComp's lower and upper limits. It returns null when valor or the base is
 * null, when the base is zero, or when the result is infinite. A null valorAgregado counts as 0.
 */
package br.com.quabedex.app.features.claro;

import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;

public class CalculoVariacaoRenovacao {

  public static Double calcular(Double valor, Double valorBaseAtual, Double valorAgregado, EstruturaComplemento eComp) {
    if (valor == null || valorBaseAtual == null || valorBaseAtual.equals(0.0)) {
      return null;
    }

    if (valorAgregado == null) {
      valorAgregado = 0.0;
    }
    // Example: valor 90, valorAgregado 10 and base 80 give 100/80 - 1 = 0.25, which becomes 25.
    // With an upper limit of 20, the method returns 20.
    Double valorRenovacaoClaro = (valor + valorAgregado) / valorBaseAtual - 1;
    valorRenovacaoClaro = valorRenovacaoClaro * 100;

    if (valorRenovacaoClaro.isInfinite()) {
      return null;
    } else if (valorRenovacaoClaro > eComp.getLimiteVariacaoClaroAcima()) {
      valorRenovacaoClaro = eComp.getLimiteVariacaoClaroAcima();
    } else if (valorRenovacaoClaro < eComp.getLimiteVariacaoClaroAbaixo()) {
      valorRenovacaoClaro = eComp.getLimiteVariacaoClaroAbaixo();
    }

    return valorRenovacaoClaro;
  }
}
