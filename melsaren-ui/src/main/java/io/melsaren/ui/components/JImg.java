/*
 * Renders an img inside a wrapper div. When a ratio is set, the wrapper gets a padding-bottom
 * percentage derived from that ratio.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.Locale;

/** Responsive image with an optional aspect ratio and fit hint. */
public final class JImg implements JvComponent {

  private final String src;
  private String alt          = "";
  private String fit          = "cover";
  private double ratioW       = 0;
  private double ratioH       = 0;
  private int width           = 0;
  private int height          = 0;

  private JImg(String src) { this.src = src; }

  public static JImg create(String src) { return new JImg(src); }

  public JImg alt(String a) { alt = a; return this; }
  public JImg fit(String f) { fit = f; return this; }
  public JImg ratio(double w, double h) { ratioW = w; ratioH = h; return this; }
  public JImg width(int px) { width = px; return this; }
  public JImg height(int px) { height = px; return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode wrap = RenderNode.element("div").css("j-img-wrap");
    // Both ratio parts must be positive, so a zero or negative side skips the padding. Example:
    // ratio(16, 9) gives 9 / 16 * 100 = 56.25, written as padding-bottom:56.2500%.
    if (ratioW > 0 && ratioH > 0) {
      double padBottom = (ratioH / ratioW) * 100.0;
      // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
      wrap.attr("style", "padding-bottom:" + String.format(Locale.ROOT, "%.4f", padBottom) + "%");
    }

    RenderNode img = RenderNode.element("img")
        .css("j-img")
        .attr("src", src)
        .attr("alt", alt)
        .attr("data-fit", fit)
        .attr("loading", "lazy");

    // Width and height attributes are written only for positive values.
    if (width > 0) img.attr("width", String.valueOf(width));
    if (height > 0) img.attr("height", String.valueOf(height));

    return wrap.child(img);
  }
}
