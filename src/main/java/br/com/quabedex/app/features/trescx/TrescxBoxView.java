/*
 * Builds a fixed-width card that summarizes one extension's call activity from a
 * TrescxLogResumoDTO. The extension is a centered title, followed by the user login, the call
 * counts and the talk, ring and total durations. Each of these sits in a span with a dotted
 * light-grey border. All content is added once, from the constructor.
 */
package br.com.quabedex.app.features.trescx;

import br.com.quabedex.app.features.layout.Border;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.trescx.dto.TrescxLogResumoDTO;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

public class TrescxBoxView extends FlexBoxLayout
{
    private static final long serialVersionUID = 1L;
    private final TrescxLogResumoDTO dto;

    public TrescxBoxView(TrescxLogResumoDTO dto)
    {
        this.dto = dto;
        setBox();
    }

    /**
     * Each call appends a full new set of children to this layout. The DTO's count getters must
     * not return null, since toString is called on them directly.
     */
    public void setBox()
    {
        setFlexDirection(FlexLayout.FlexDirection.COLUMN);
        setWidth("180px");
        UIUtils.setShadow(Shadow.S, this);
        setPaddingS();
        setBorder(Border.Style.SOLID, "1px", Color.AQUAMARINE);


        // The wrapper gives the title span the full card width, so centered text spans the whole
        // box.
        FlexBoxLayout boxStatus = new FlexBoxLayout();
        boxStatus.setWidthFull();

        Span titulo = new Span(dto.getRamal());
        titulo.setWidthFull();
        UIUtils.setTextColor(TextColor.TERTIARY, titulo);
        UIUtils.setTextAlign(TextAlign.CENTER, titulo);

        boxStatus.add(titulo);
        this.add(boxStatus);
        // A break-wrap span, together with setTextWrap below, lets long logins wrap inside the
        // 180px width.
        Span labelUsuario = UIUtils.createBreakWrapSpan(dto.getLoginUsuario());
        labelUsuario.getStyle().set("border-style", "dotted");
        labelUsuario.getStyle().set("border-width", "1px");
        labelUsuario.getStyle().set("border-color", "#DDD7D7");


        Span spanQuantidade = new Span("Ligações " + dto.getQuantidade().toString());
        spanQuantidade.getStyle().set("border-style", "dotted");
        spanQuantidade.getStyle().set("border-width", "1px");
        spanQuantidade.getStyle().set("border-color", "#DDD7D7");

        Span spanQtdeFalado = new Span("Ligações Falando " + dto.getQuantosFalados().toString());
        spanQtdeFalado.getStyle().set("border-style", "dotted");
        spanQtdeFalado.getStyle().set("border-width", "1px");
        spanQtdeFalado.getStyle().set("border-color", "#DDD7D7");


        // Duration values pass through DateTimeUtil.secondsToTime before display.
        Span spanTalking = new Span("Tempo Falando " + DateTimeUtil.secondsToTime(dto.getTalking()));
        spanTalking.getStyle().set("border-style", "dotted");
        spanTalking.getStyle().set("border-width", "1px");
        spanTalking.getStyle().set("border-color", "#DDD7D7");


        Span spanRing = new Span("Chamando " + DateTimeUtil.secondsToTime(dto.getRing()));
        spanRing.getStyle().set("border-style", "dotted");
        spanRing.getStyle().set("border-width", "1px");
        spanRing.getStyle().set("border-color", "#DDD7D7");


        Span spanTotal = new Span("Total " + DateTimeUtil.secondsToTime(dto.getTempoTotal()));
        spanTotal.getStyle().set("border-style", "dotted");
        spanTotal.getStyle().set("border-width", "1px");
        spanTotal.getStyle().set("border-color", "#DDD7D7");

        UIUtils.setTextWrap(labelUsuario);

        // Display order differs from creation order: ring time is shown before talk time.
        this.add(labelUsuario, spanQuantidade, spanQtdeFalado, spanRing, spanTalking, spanTotal);
    }
}
