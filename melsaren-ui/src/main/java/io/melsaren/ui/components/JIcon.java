package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;
import io.melsaren.ui.icons.SymbolStyle;

/**
 * Renders a symbol font icon as a {@code <span>} element. The glyph name is used as the text
 * content.
 *
 * <p>The icon size, fill, and weight are rendered as CSS custom properties inline so the same font
 * file drives every variant.
 *
 * <pre>{@code
 * JIcon.of("home")
 * JIcon.of("search").weight(300).size(20)
 * }</pre>
 */
public final class JIcon implements JvComponent {

  private final String name;
  private SymbolStyle style  = SymbolStyle.ROUNDED;
  private boolean fill       = false;
  private int weight         = 400;
  private int size           = 24;   // CSS px
  private String color       = "";   // any CSS color value
  private String label       = "";   // aria-label; blank → aria-hidden

  private JIcon(String name) { this.name = name; }

  public static JIcon of(String name) { return new JIcon(name); }

  public JIcon style(SymbolStyle style) { this.style = style; return this; }
  public JIcon fill(boolean fill) { this.fill = fill; return this; }
  public JIcon weight(int weight) { this.weight = weight; return this; }
  public JIcon size(int size) { this.size = size; return this; }
  public JIcon color(String color) { this.color = color; return this; }
  public JIcon label(String label) { this.label = label; return this; }

  @Override
  public RenderNode renderNode() {
    // The glyph name is written as text content, and the symbol font draws it as the icon.
    RenderNode icon = RenderNode.element("span")
        .css("j-icon")
        .css(style.cssClass())
        .attr("style", styleAttr())
        .textChild(name);

    // A blank label marks the icon decorative (aria-hidden). Otherwise it becomes role img with
    // that label.
    if (label.isBlank()) {
      icon.attr("aria-hidden", "true");
    } else {
      icon.attr("role", "img").attr("aria-label", label);
    }
    return icon;
  }

  private String styleAttr() {
    StringBuilder css = new StringBuilder();
    // Fill is written as 1 or 0. For example, fill false, weight 300 and size 20 gives
    // "--jv-icon-fill: 0; --jv-icon-weight: 300; --jv-icon-size: 20;".
    css.append("--jv-icon-fill: ").append(fill ? 1 : 0).append("; ");
    css.append("--jv-icon-weight: ").append(weight).append("; ");
    // Size is written as a bare number with no unit.
    css.append("--jv-icon-size: ").append(size).append(";");
    // The color is appended verbatim, and only when it is not blank.
    if (!color.isBlank()) {
      css.append(" color: ").append(color).append(";");
    }
    return css.toString();
  }
}
