/*
 * Holds the data for one dashboard box: the box itself, its detail and summary lists, and a view
 * object, as mutable fields with plain getters and setters and no logic.
 */
package br.com.quabedex.app.features.dashboard.dto;

import br.com.quabedex.app.features.dashboard.DashBoardBoxView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelDetalhamentoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelResumoDTO;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;

import java.util.List;

public class DashBoardDTO {
    private ProducaoPainelBox box;
    /**
     * Three of the four fields are package-private rather than private, so code in this package
     * can reach them without the accessors; the getters hand out the stored lists themselves.
     */
    List<ProducaoPainelDetalhamentoDTO> detalhamento;
    List<ProducaoPainelResumoDTO> resumo;
    DashBoardBoxView boxView;

    public DashBoardBoxView getBoxView() {
        return boxView;
    }

    public void setBoxView(DashBoardBoxView boxView) {
        this.boxView = boxView;
    }

    public ProducaoPainelBox getBox() {
        return box;
    }

    public void setBox(ProducaoPainelBox box) {
        this.box = box;
    }

    public List<ProducaoPainelDetalhamentoDTO> getDetalhamento() {
        return detalhamento;
    }

    public void setDetalhamento(List<ProducaoPainelDetalhamentoDTO> detalhamento) {
        this.detalhamento = detalhamento;
    }

    public List<ProducaoPainelResumoDTO> getResumo() {
        return resumo;
    }

    public void setResumo(List<ProducaoPainelResumoDTO> resumo) {
        this.resumo = resumo;
    }

}
