/*
 * Renders a range input inside a wrapper div, with an optional label and with thumb-label and
 * marker data flags on the wrapper.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Slider/range component. */
public final class JSlider implements JvComponent {
    /**
     * Nothing ties these values together, so min, max, value and step are written as given, even
     * when value lies outside min to max.
     */
    private double min=0, max=100, value=0, step=1;
    private String color="primary", name="", label="";
    private boolean thumbLabel=false, markers=false;
    private JSlider(){}
    public static JSlider create(){return new JSlider();}
    public JSlider min(double v){this.min=v;return this;}
    public JSlider max(double v){this.max=v;return this;}
    public JSlider value(double v){this.value=v;return this;}
    public JSlider step(double v){this.step=v;return this;}
    public JSlider color(String c){this.color=c;return this;}
    public JSlider name(String n){this.name=n;return this;}
    public JSlider label(String l){this.label=l;return this;}
    public JSlider thumbLabel(boolean t){this.thumbLabel=t;return this;}
    public JSlider markers(boolean m){this.markers=m;return this;}
    @Override public RenderNode renderNode(){
        RenderNode wrap=RenderNode.element("div").css("j-slider").css("j-slider--"+color);
        if(!label.isEmpty()) wrap.child(RenderNode.element("label").css("j-slider__label").textChild(label));
        // Numbers go through fmt, so a max of 100.0 is written as 100 and a step of 0.5 stays 0.5.
        RenderNode input=RenderNode.element("input").css("j-slider__native").attr("type","range")
                .attr("min",fmt(min)).attr("max",fmt(max)).attr("value",fmt(value)).attr("step",fmt(step));
        // An empty name leaves the name attribute off, so the input is not submitted with a form.
        if(!name.isEmpty()) input.attr("name",name);
        if(thumbLabel) wrap.attr("data-thumb-label","true");
        if(markers) wrap.attr("data-markers","true");
        wrap.child(input); return wrap;
    }
    // Whole numbers are written without a decimal part
    private static String fmt(double d){return d==Math.floor(d)?String.valueOf((long)d):String.valueOf(d);}
}
