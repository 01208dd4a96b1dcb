/*
 * Turns an icon definition into a repeatable decorative sigil, either as a RenderNode tree or as
 * an SVG markup string. generate hashes version and token into a 32-character hex seed. Fixed
 * slices of that seed, together with the definition's geometry, symmetry, color role and polarity,
 * pick the symmetry, density, ring count, four-color HSL palette and jittered node positions.
 * render and svg each call generate and then draw the same layers in the same order on a 24-unit
 * viewBox: rings, web lines, polarity mark, node dots, then center dot and halo. A change to one
 * drawing path has to be mirrored in the other to keep the outputs alike.
 */
package io.melsaren.ui.icons.fabric;

import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generates deterministic geometric sigils from an icon's geometry/symmetry/polarity
 * metadata, either as a render-node tree or as an inline SVG string.
 */
public final class FabricSigilGenerator {

  /**
   * Only static methods are offered; no instances are made.
   */
  private FabricSigilGenerator() {}

  /**
   * A point in the 24x24 viewBox with a dot radius; generateNodes only ever sets the type to
   * "entropy".
   */
  public record Node(double x, double y, double size, String type) {}

  /**
   * All values derived from one definition; palette holds exactly four hsl() strings, and accent
   * is the first of them.
   */
  public record Sigil(
      String token,
      String seed,
      int symmetry,
      List<String> palette,
      double density,
      List<Node> nodes,
      int rings,
      String accent) {}

  public static Sigil generate(FabricIconDefinition definition) {
    String token = definition.token();
    // Keying on version as well as token means a version change reshuffles every seed-derived
    // value for that token.
    String seed = hashSeed(definition.version() + ":" + token);
    // Base symmetry is 3 to 6, plus 0 to 2 from the seed, so symmetry ranges from 3 to 8.
    int symmetry = baseSymmetry(definition) + (hexSlice(seed, 8, 2) % 3);
    // One seed byte mod 100 gives a density of 0.00 to 0.99, which scales ring spacing and several
    // opacities.
    double density = (hexSlice(seed, 12, 2) % 100) / 100.0;
    int rings = ringsFor(definition, seed);
    List<String> palette = generatePalette(definition, seed);
    List<Node> nodes = generateNodes(definition, seed, symmetry);
    String accent = palette.isEmpty() ? "currentColor" : palette.get(0);
    return new Sigil(token, seed, symmetry, palette, density, nodes, rings, accent);
  }

  /**
   * Builds the deterministic sigil as a render-node element tree.
   */
  public static RenderNode render(FabricIconDefinition definition) {
    Sigil sigil = generate(definition);
    // Each attribute here has a twin in svg(); the two css() classes become its single class
    // attribute.
    RenderNode svg = RenderNode.element("svg")
        .attr("viewBox", "0 0 24 24")
        .attr("xmlns", "http://www.w3.org/2000/svg")
        .css("j-fabric-icon__svg")
        .css("j-fabric-sigil")
        .attr("fill", "none")
        .attr("stroke", "currentColor")
        .attr("stroke-width", "1.4")
        .attr("stroke-linecap", "round")
        .attr("stroke-linejoin", "round")
        .attr("aria-hidden", "true")
        .attr("focusable", "false")
        .attr("data-fabric-token", definition.token())
        .attr("data-fabric-version", definition.version())
        .attr("data-fabric-mode", "expanded")
        .attr("data-fabric-geometry", definition.geometry())
        .attr("data-fabric-seed", sigil.seed())
        .attr("data-fabric-accent", sigil.accent());

    for (int i = 0; i < sigil.rings(); i++) {
      // Rings spread outward and spread further at higher density: ring 2 at density 0.5 gives 4 +
      // 4.8 + 1.2 = 10, written as "10".
      double radius = 4.0 + i * 2.4 + i * sigil.density() * 1.2;
      // Each outer ring fades by 0.1, denser sigils are more opaque, and 0.08 is the floor; ring 3
      // at density 0 gives 0.15.
      double opacity = Math.max(0.08, 0.45 - i * 0.1 + sigil.density() * 0.15);
      RenderNode ring = RenderNode.element("circle")
          .attr("cx", "12")
          .attr("cy", "12")
          .attr("r", fmt(radius))
          .attr("fill", "none")
          .attr("stroke", sigil.palette().get(0))
          .attr("stroke-width", "0.6")
          .attr("stroke-opacity", fmt(opacity));
      // Odd-indexed rings are dashed, so solid and dashed rings alternate from the center outward.
      if ((i % 2) == 1) {
        ring.attr("stroke-dasharray", "0.6 0.8");
      }
      svg.child(ring);
    }

    List<Node> entropy = sigil.nodes().stream()
        .filter(n -> "entropy".equals(n.type()))
        .toList();
    if (entropy.size() >= 2) {
      String webColor = sigil.palette().get(1 % sigil.palette().size());
      String webOpacity = fmt(0.12 + sigil.density() * 0.18);
      for (int j = 0; j < entropy.size(); j++) {
        Node a = entropy.get(j);
        // Each node links to the node two places ahead, wrapping at the end; with six nodes, 4
        // joins 0 and 5 joins 1.
        Node b = entropy.get((j + 2) % entropy.size());
        svg.child(RenderNode.element("line")
            .attr("x1", fmt(a.x()))
            .attr("y1", fmt(a.y()))
            .attr("x2", fmt(b.x()))
            .attr("y2", fmt(b.y()))
            .attr("stroke", webColor)
            .attr("stroke-opacity", webOpacity)
            .attr("stroke-width", "0.4"));
      }
    }

    // The polarity mark goes after the web and before the dots, so the dots sit on top of it.
    appendPolarityNodes(svg, definition, sigil.palette().get(0));

    for (int k = 0; k < entropy.size(); k++) {
      Node n = entropy.get(k);
      svg.child(RenderNode.element("circle")
          .attr("cx", fmt(n.x()))
          .attr("cy", fmt(n.y()))
          .attr("r", fmt(n.size()))
          .attr("fill", sigil.palette().get(k % sigil.palette().size()))
          .attr("fill-opacity", fmt(0.55 + sigil.density() * 0.35)));
    }

    // The solid center dot is drawn first, and the wider 12%-opacity halo is laid over it.
    svg.child(RenderNode.element("circle")
        .attr("cx", "12").attr("cy", "12").attr("r", "1.6")
        .attr("fill", sigil.palette().get(0)));
    svg.child(RenderNode.element("circle")
        .attr("cx", "12").attr("cy", "12").attr("r", "3.2")
        .attr("fill", sigil.palette().get(0))
        .attr("fill-opacity", "0.12"));
    return svg;
  }

  /**
   * switch on a null String throws, so polarity must be non-null; unknown polarities add no mark.
   */
  private static void appendPolarityNodes(RenderNode svg, FabricIconDefinition def, String color) {
    switch (def.polarity()) {
      case "constructive":
        svg.child(line("12", "8", "12", "16", color, "0.85"));
        svg.child(line("8", "12", "16", "12", color, "0.85"));
        break;
      case "destructive":
        svg.child(line("9", "9", "15", "15", color, "0.9"));
        svg.child(line("15", "9", "9", "15", color, "0.9"));
        break;
      case "transformative":
        svg.child(RenderNode.element("path")
            .attr("d", "M8 13c2-2 6-2 8 0").attr("stroke", color).attr("stroke-opacity", "0.8"));
        break;
      case "protective":
        svg.child(RenderNode.element("path")
            .attr("d", "M12 7l4 1.4v3.4c0 2.3-1.6 3.8-4 4.6-2.4-.8-4-2.3-4-4.6V8.4L12 7Z")
            .attr("stroke", color).attr("stroke-opacity", "0.8"));
        break;
      case "temporal":
        svg.child(line("12", "10", "12", "12", color, "0.85"));
        svg.child(line("12", "12", "13.4", "12.8", color, "0.85"));
        break;
      case "authoritative":
        svg.child(line("12", "7", "12", "17", color, "0.85"));
        svg.child(line("8", "10", "16", "10", color, "0.85"));
        break;
      default:
        break;
    }
  }

  private static RenderNode line(String x1, String y1, String x2, String y2,
                                 String color, String opacity) {
    return RenderNode.element("line")
        .attr("x1", x1).attr("y1", y1).attr("x2", x2).attr("y2", y2)
        .attr("stroke", color).attr("stroke-opacity", opacity);
  }

  /**
   * The same drawing as render, built as text. Token, version and geometry are escaped because
   * they come from the definition. Seed and palette values are emitted as is, since the code here
   * only produces hex digits and hsl() text.
   */
  public static String svg(FabricIconDefinition definition) {
    Sigil sigil = generate(definition);
    StringBuilder out = new StringBuilder();
    out.append("<svg viewBox=\"0 0 24 24\" xmlns=\"http://www.w3.org/2000/svg\"")
        .append(" class=\"j-fabric-icon__svg j-fabric-sigil\"")
        .append(" fill=\"none\"")
        .append(" stroke=\"currentColor\"")
        .append(" stroke-width=\"1.4\"")
        .append(" stroke-linecap=\"round\"")
        .append(" stroke-linejoin=\"round\"")
        .append(" aria-hidden=\"true\" focusable=\"false\"")
        .append(" data-fabric-token=\"").append(escape(definition.token())).append("\"")
        .append(" data-fabric-version=\"").append(escape(definition.version())).append("\"")
        .append(" data-fabric-mode=\"expanded\"")
        .append(" data-fabric-geometry=\"").append(escape(definition.geometry())).append("\"")
        .append(" data-fabric-seed=\"").append(sigil.seed()).append("\"")
        .append(" data-fabric-accent=\"").append(sigil.accent()).append("\"")
        .append('>');

    for (int i = 0; i < sigil.rings(); i++) {
      double radius = 4.0 + i * 2.4 + i * sigil.density() * 1.2;
      // Same falloff as in render, but the 0.08 floor is applied when the value is appended.
      double opacity = 0.45 - i * 0.1 + sigil.density() * 0.15;
      out.append("<circle cx=\"12\" cy=\"12\" r=\"").append(fmt(radius))
          .append("\" fill=\"none\" stroke=\"").append(sigil.palette().get(0))
          .append("\" stroke-width=\"0.6\" stroke-opacity=\"").append(fmt(Math.max(0.08, opacity))).append('"');
      if ((i % 2) == 1) {
        out.append(" stroke-dasharray=\"0.6 0.8\"");
      }
      out.append(" />");
    }

    List<Node> entropy = sigil.nodes().stream()
        .filter(n -> "entropy".equals(n.type()))
        .toList();
    if (entropy.size() >= 2) {
      for (int j = 0; j < entropy.size(); j++) {
        Node a = entropy.get(j);
        Node b = entropy.get((j + 2) % entropy.size());
        out.append("<line x1=\"").append(fmt(a.x())).append("\" y1=\"").append(fmt(a.y()))
            .append("\" x2=\"").append(fmt(b.x())).append("\" y2=\"").append(fmt(b.y()))
            .append("\" stroke=\"").append(sigil.palette().get(1 % sigil.palette().size()))
            .append("\" stroke-opacity=\"").append(fmt(0.12 + sigil.density() * 0.18))
            .append("\" stroke-width=\"0.4\" />");
      }
    }

    // Layer order matches render so both outputs stack alike.
    appendPolarity(out, definition, sigil.palette().get(0));

    for (int k = 0; k < entropy.size(); k++) {
      Node n = entropy.get(k);
      String fill = sigil.palette().get(k % sigil.palette().size());
      out.append("<circle cx=\"").append(fmt(n.x())).append("\" cy=\"").append(fmt(n.y()))
          .append("\" r=\"").append(fmt(n.size())).append("\" fill=\"").append(fill)
          .append("\" fill-opacity=\"").append(fmt(0.55 + sigil.density() * 0.35)).append("\" />");
    }

    out.append("<circle cx=\"12\" cy=\"12\" r=\"1.6\" fill=\"").append(sigil.palette().get(0)).append("\" />");
    out.append("<circle cx=\"12\" cy=\"12\" r=\"3.2\" fill=\"").append(sigil.palette().get(0)).append("\" fill-opacity=\"0.12\" />");
    out.append("</svg>");
    return out.toString();
  }

  /**
   * String twin of appendPolarityNodes; coordinates and opacities must match it case for case.
   */
  private static void appendPolarity(StringBuilder out, FabricIconDefinition def, String color) {
    switch (def.polarity()) {
      case "constructive" -> {
        out.append("<line x1=\"12\" y1=\"8\" x2=\"12\" y2=\"16\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
        out.append("<line x1=\"8\" y1=\"12\" x2=\"16\" y2=\"12\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
      }
      case "destructive" -> {
        out.append("<line x1=\"9\" y1=\"9\" x2=\"15\" y2=\"15\" stroke=\"").append(color).append("\" stroke-opacity=\"0.9\" />");
        out.append("<line x1=\"15\" y1=\"9\" x2=\"9\" y2=\"15\" stroke=\"").append(color).append("\" stroke-opacity=\"0.9\" />");
      }
      case "transformative" -> out.append("<path d=\"M8 13c2-2 6-2 8 0\" stroke=\"").append(color).append("\" stroke-opacity=\"0.8\" />");
      case "protective" -> out.append("<path d=\"M12 7l4 1.4v3.4c0 2.3-1.6 3.8-4 4.6-2.4-.8-4-2.3-4-4.6V8.4L12 7Z\" stroke=\"").append(color).append("\" stroke-opacity=\"0.8\" />");
      case "temporal" -> {
        out.append("<line x1=\"12\" y1=\"10\" x2=\"12\" y2=\"12\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
        out.append("<line x1=\"12\" y1=\"12\" x2=\"13.4\" y2=\"12.8\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
      }
      case "authoritative" -> {
        out.append("<line x1=\"12\" y1=\"7\" x2=\"12\" y2=\"17\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
        out.append("<line x1=\"8\" y1=\"10\" x2=\"16\" y2=\"10\" stroke=\"").append(color).append("\" stroke-opacity=\"0.85\" />");
      }
      default -> {
      }
    }
  }

  /**
   * h1 is the 32-bit FNV-1a hash of the input; h2 runs the same loop with the offset and prime
   * swapped, giving a second, different 32-bit value. A null input hashes as an empty string.
   */
  private static String hashSeed(String input) {
    int h1 = 0x811c9dc5;
    int h2 = 0x01000193;
    String safe = input == null ? "" : input;
    for (int i = 0; i < safe.length(); i++) {
      int c = safe.charAt(i);
      h1 ^= c;
      h1 *= 0x01000193;
      h2 ^= c;
      h2 *= 0x811c9dc5;
    }
    // Unsigned hex drops leading zeros, so padding keeps each half at exactly 8 characters and
    // every seed slice offset valid.
    String a = leftPad(Integer.toUnsignedString(h1, 16), 8);
    String b = leftPad(Integer.toUnsignedString(h2, 16), 8);
    // The 16-character a+b is repeated to fill 32 characters, so positions 16 to 31 repeat 0 to
    // 15; generateNodes reads only positions 0 to 27.
    return (a + b + a + b).substring(0, 32);
  }

  /**
   * For example, "1a2b3" padded to 8 becomes "0001a2b3"; longer or equal values are returned
   * unchanged.
   */
  private static String leftPad(String value, int size) {
    if (value.length() >= size) return value;
    return "0".repeat(size - value.length()) + value;
  }

  /**
   * Reads length hex digits from start as an unsigned number; two digits give 0 to 255.
   */
  private static int hexSlice(String seed, int start, int length) {
    return Integer.parseInt(seed.substring(start, start + length), 16);
  }

  /**
   * Geometry wins when known; otherwise the symmetry label decides, and anything unrecognised
   * falls to 4.
   */
  private static int baseSymmetry(FabricIconDefinition def) {
    return switch (def.geometry()) {
      case "radial", "expansion" -> 6;
      case "orbit", "layered" -> 5;
      case "frame", "seal", "vector", "shield", "split" -> 4;
      case "branching" -> 3;
      case "collapse" -> 3;
      default -> baseSymmetryFromLegacy(def);
    };
  }

  private static int baseSymmetryFromLegacy(FabricIconDefinition def) {
    return switch (def.symmetry()) {
      case "radial" -> 6;
      case "orbital" -> 5;
      case "balanced" -> 4;
      case "broken" -> 3;
      case "partial" -> 4;
      case "mirror" -> 4;
      default -> 4;
    };
  }

  /**
   * Base 1 to 3 plus the low bit of one seed digit gives 1 to 4 rings; "orbit" gives 3 or 4.
   */
  private static int ringsFor(FabricIconDefinition def, String seed) {
    int base = switch (def.geometry()) {
      case "orbit", "layered" -> 3;
      case "collapse" -> 1;
      case "vector", "split", "branching" -> 1;
      default -> switch (def.symmetry()) {
        case "orbital" -> 3;
        case "broken" -> 1;
        default -> 2;
      };
    };
    return base + (hexSlice(seed, 14, 1) % 2);
  }

  private static List<String> generatePalette(FabricIconDefinition def, String seed) {
    // Identity-class tokens take their hue directly from the token fingerprint,
    // with no role offset or rotation. All other tokens use the role hue below.
    String fingerprint = CspColor.fingerprint(def.token());
    // Saturation lands in 55 to 79 and lightness in 55 to 69, so the derived colors stay between
    // 35 and 77 in both.
    int saturation = 55 + (hexSlice(seed, 4, 2) % 25);
    int lightness = 55 + (hexSlice(seed, 6, 2) % 15);

    int baseHue;
    if (isIdentityClass(def)) {
      baseHue = parseHue(fingerprint);
    } else {
      baseHue = roleHue(def.colorRole());
      // Stable seed offset keeps variance deterministic per token.
      baseHue = (baseHue + (hexSlice(seed, 0, 2) % 24) - 12 + 360) % 360;
    }

    // Base hue, a 30-degree neighbour, its complement, and the complement's neighbour, each a
    // little less saturated and lighter.
    return List.of(
        hsl(baseHue, saturation, lightness),
        hsl((baseHue + 30) % 360, saturation - 5, lightness + 5),
        hsl((baseHue + 180) % 360, saturation - 15, lightness + 8),
        hsl((baseHue + 210) % 360, saturation - 20, lightness + 4)
    );
  }

  /**
   * Whether a token's hue should derive from its fingerprint (true) or from its
   * role (false). Non-curated tokens with a neutral or informational color role
   * take the fingerprint hue; everything else keeps the role rotation.
   */
  private static boolean isIdentityClass(FabricIconDefinition def) {
    // A curated token always keeps the role hue, whatever its color role.
    if (def.curated()) return false;
    return "neutral".equals(def.colorRole()) || "informational".equals(def.colorRole());
  }

  /** Stable fallback hue per color role. */
  private static int roleHue(String role) {
    // A null role is treated as empty and gets the default 210.
    return switch (role == null ? "" : role) {
      case "constructive" -> 142;   // green
      case "destructive" -> 0;      // red
      case "transformative" -> 38;  // amber/orange
      case "informational" -> 190;  // cyan
      case "protective" -> 218;     // blue
      case "temporal" -> 268;       // violet
      case "authoritative" -> 45;   // gold
      case "verified" -> 210;       // steel blue
      case "private" -> 230;        // indigo
      default -> 210;               // neutral steel
    };
  }

  /**
   * Extracts the hue component from a {@code hsl(H, S%, L%)} string produced by
   * {@code CspColor.fingerprint}.
   */
  private static int parseHue(String hsl) {
    int open = hsl.indexOf('(');
    int comma = hsl.indexOf(',');
    // Missing or misordered delimiters fall back to 210, the same neutral hue roleHue uses.
    if (open < 0 || comma < 0 || comma <= open) return 210;
    try {
      return Integer.parseInt(hsl.substring(open + 1, comma).trim());
    } catch (NumberFormatException e) {
      return 210;
    }
  }

  private static String hsl(int hue, int saturation, int lightness) {
    return "hsl(" + hue + ", " + saturation + "%, " + lightness + "%)";
  }

  /**
   * Nodes are spaced evenly around the center 12,12 with small per-node jitter in angle, distance
   * and size.
   */
  private static List<Node> generateNodes(FabricIconDefinition def, String seed, int symmetry) {
    // Symmetry 3 gives 6 nodes, 4 gives 8, and 5 or more is capped at 10.
    int count = Math.max(4, Math.min(10, symmetry * 2));
    List<Node> nodes = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // The jitter adds 0 to 0.145 radians to the even spacing, so nodes never pass their
      // neighbours' slots.
      double angle = (2 * Math.PI * i / count) + ((hexSlice(seed, (i * 2) % 28, 2) % 30) / 200.0);
      // The distance is 6.5 to about 8.57, so every node stays inside the 24-unit viewBox: x and y
      // lie between about 3.43 and 20.57.
      double radius = 6.5 + ((hexSlice(seed, (8 + i * 2) % 28, 2) % 30) / 14.0);
      double x = 12.0 + radius * Math.cos(angle);
      double y = 12.0 + radius * Math.sin(angle);
      // Dot radius is 0.4 plus 0 to 4 steps of 0.18, that is 0.4 to 1.12.
      double size = 0.4 + (hexSlice(seed, (12 + i) % 28, 1) % 5) * 0.18;
      nodes.add(new Node(x, y, size, "entropy"));
    }
    // The returned list cannot be modified.
    return List.copyOf(nodes);
  }

  /**
   * Whole values print without decimals (10.0 becomes "10"); others are rounded to two places,
   * such as 19.571 becoming "19.57".
   */
  private static String fmt(double v) {
    if (v == Math.floor(v) && !Double.isInfinite(v)) {
      return Integer.toString((int) v);
    }
    // Locale.ROOT keeps the decimal point a period under any default locale, which SVG numbers
    // need.
    return String.format(Locale.ROOT, "%.2f", v);
  }

  /**
   * Covers the characters that can break a double-quoted attribute value; null becomes an empty
   * value.
   */
  private static String escape(String value) {
    if (value == null) return "";
    return value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace("\"", "&quot;");
  }
}
