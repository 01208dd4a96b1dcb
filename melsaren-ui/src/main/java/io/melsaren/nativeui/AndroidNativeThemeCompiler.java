/*
 * Turns theme tokens into three Android resource XML strings, one each for colors, dimensions and
 * styles. compile builds an ordered color map first and renders it. The map holds a fixed palette
 * picked by the dark flag, followed by custom entries. The dimension and style documents are
 * filled in from the tokens through formatted text blocks. The styles refer to color and dimen
 * names that only the other two documents define, so renaming a resource in one place means
 * renaming it in the others.
 */
package io.melsaren.nativeui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class AndroidNativeThemeCompiler {

  /**
   * Used with matches(), so the whole trimmed string must be '#' plus exactly 3, 4, 6 or 8 hex
   * digits; "#0F766E" passes, while "0F766E" and "#12345" fail.
   */
  private static final Pattern ANDROID_HEX_COLOR = Pattern.compile("#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

  /**
   * The compiler keeps no state besides the static pattern, so one instance can compile any number
   * of token sets.
   */
  public AndroidNativeThemeResources compile(AndroidNativeThemeTokens tokens) {
    AndroidNativeThemeTokens normalized = Objects.requireNonNull(tokens, "tokens");
    Map<String, String> colors = colors(normalized);
    return new AndroidNativeThemeResources(colorsXml(colors), dimensXml(normalized), stylesXml(normalized));
  }

  private Map<String, String> colors(AndroidNativeThemeTokens tokens) {
    // Insertion order fixes the order of entries in the XML. A custom key that overwrites a
    // built-in entry keeps that entry's original position.
    LinkedHashMap<String, String> colors = new LinkedHashMap<>();
    putColor(colors, "melsaren_color_primary", tokens.primary(), "#0F766E");
    // Value and fallback are the same literal, so the entry is always written exactly as given.
    putColor(colors, "melsaren_color_on_primary", "#FFFFFF", "#FFFFFF");
    putColor(colors, "melsaren_color_secondary", tokens.secondary(), "#475569");
    putColor(colors, "melsaren_color_tertiary", tokens.tertiary(), "#2563EB");
    putColor(colors, "melsaren_color_error", tokens.error(), "#B91C1C");
    putColor(colors, "melsaren_color_on_error", "#FFFFFF", "#FFFFFF");
    // Both branches write the same seven names, so the styles find every referenced color in
    // either mode.
    if (tokens.dark()) {
      putColor(colors, "melsaren_color_surface", "#111827", "#111827");
      putColor(colors, "melsaren_color_surface_variant", "#1E293B", "#1E293B");
      putColor(colors, "melsaren_color_on_surface", "#F8FAFC", "#F8FAFC");
      putColor(colors, "melsaren_color_on_surface_muted", "#CBD5E1", "#CBD5E1");
      putColor(colors, "melsaren_color_outline", "#334155", "#334155");
      putColor(colors, "melsaren_color_secondary_container", "#1E293B", "#1E293B");
      putColor(colors, "melsaren_color_on_secondary_container", "#E2E8F0", "#E2E8F0");
    } else {
      putColor(colors, "melsaren_color_surface", "#FFFFFF", "#FFFFFF");
      putColor(colors, "melsaren_color_surface_variant", "#F8FAFC", "#F8FAFC");
      putColor(colors, "melsaren_color_on_surface", "#16181D", "#16181D");
      putColor(colors, "melsaren_color_on_surface_muted", "#64748B", "#64748B");
      putColor(colors, "melsaren_color_outline", "#D7DDE7", "#D7DDE7");
      putColor(colors, "melsaren_color_secondary_container", "#E2E8F0", "#E2E8F0");
      putColor(colors, "melsaren_color_on_secondary_container", "#0F172A", "#0F172A");
    }
    // Custom keys get the same "melsaren_color_" prefix. A key such as "primary" therefore replaces
    // the built-in entry of that name rather than adding a new one.
    for (Map.Entry<String, String> custom : tokens.colors().entrySet()) {
      String name = colorResourceName(custom.getKey());
      // The empty fallback turns an invalid custom color into "", which the check below skips
      // instead of writing.
      String value = androidColor(custom.getValue(), "");
      // Keys that normalize to the same name collide, and the later one wins; "Brand Blue" and
      // "brand-blue" both become melsaren_color_brand_blue.
      if (!name.isBlank() && !value.isBlank()) {
        colors.put(name, value);
      }
    }
    return colors;
  }

  /**
   * Names and values are both escaped before they are placed inside the attribute and the element
   * text.
   */
  private String colorsXml(Map<String, String> colors) {
    StringBuilder out = new StringBuilder();
    out.append("<resources>\n");
    for (Map.Entry<String, String> color : colors.entrySet()) {
      out.append("  <color name=\"").append(escapeXml(color.getKey())).append("\">").append(escapeXml(color.getValue())).append("</color>\n");
    }
    out.append("</resources>\n");
    return out.toString();
  }

  private String dimensXml(AndroidNativeThemeTokens tokens) {
    // Only "dense", in any case, selects the compact scale; the default "comfortable" and any
    // other value select the larger one.
    boolean dense = "dense".equalsIgnoreCase(tokens.density());
    String radius = radius(tokens.radius());
    // Placeholders fill xs, sm, md, lg, xl, density padding and shape radius in that order:
    // 2/6/12/18/24/12 when dense, else 4/8/16/24/32/16, then the mapped radius. The other radius
    // and type sizes are fixed.
    return """
      <resources>
        <dimen name="melsaren_space_xs">%sdp</dimen>
        <dimen name="melsaren_space_sm">%sdp</dimen>
        <dimen name="melsaren_space_md">%sdp</dimen>
        <dimen name="melsaren_space_lg">%sdp</dimen>
        <dimen name="melsaren_space_xl">%sdp</dimen>
        <dimen name="melsaren_density_padding">%sdp</dimen>
        <dimen name="melsaren_radius_xs">4dp</dimen>
        <dimen name="melsaren_radius_sm">6dp</dimen>
        <dimen name="melsaren_radius_md">8dp</dimen>
        <dimen name="melsaren_radius_lg">12dp</dimen>
        <dimen name="melsaren_shape_radius">%sdp</dimen>
        <dimen name="melsaren_type_display_large">57sp</dimen>
        <dimen name="melsaren_type_headline_large">32sp</dimen>
        <dimen name="melsaren_type_title_medium">16sp</dimen>
        <dimen name="melsaren_type_body_medium">14sp</dimen>
        <dimen name="melsaren_type_label_large">14sp</dimen>
      </resources>
      """.formatted(dense ? "2" : "4", dense ? "6" : "8", dense ? "12" : "16", dense ? "18" : "24", dense ? "24" : "32", dense ? "12" : "16", radius);
  }

  private String stylesXml(AndroidNativeThemeTokens tokens) {
    // A light theme sets windowLightStatusBar to true and uses the Light parent. A dark theme sets
    // it to false and uses the plain Material parent.
    String parent = tokens.dark() ? "@android:style/Theme.Material.NoActionBar" : "@android:style/Theme.Material.Light.NoActionBar";
    String lightStatusBar = tokens.dark() ? "false" : "true";
    // The font is escaped once and reused. Arguments follow placeholder order: parent, font, light
    // status bar, then font for the Text, Button, Input and Choice styles.
    String fontFamily = escapeXml(androidFontFamily(tokens.fontFamily()));
    return """
      <resources>
        <style name="AppTheme" parent="%s">
          <item name="android:fontFamily">%s</item>
          <item name="android:windowLightStatusBar">%s</item>
          <item name="android:statusBarColor">@color/melsaren_color_surface_variant</item>
          <item name="android:navigationBarColor">@color/melsaren_color_surface</item>
          <item name="android:windowActionModeOverlay">true</item>
        </style>

        <style name="MelsarenNativeText">
          <item name="android:fontFamily">%s</item>
          <item name="android:textColor">@color/melsaren_color_on_surface</item>
          <item name="android:textSize">@dimen/melsaren_type_body_medium</item>
        </style>

        <style name="MelsarenNativeButton">
          <item name="android:fontFamily">%s</item>
          <item name="android:backgroundTint">@color/melsaren_color_primary</item>
          <item name="android:textColor">@color/melsaren_color_on_primary</item>
          <item name="android:minHeight">48dp</item>
          <item name="android:paddingLeft">@dimen/melsaren_space_md</item>
          <item name="android:paddingRight">@dimen/melsaren_space_md</item>
        </style>

        <style name="MelsarenNativeInput">
          <item name="android:fontFamily">%s</item>
          <item name="android:textColor">@color/melsaren_color_on_surface</item>
          <item name="android:textColorHint">@color/melsaren_color_on_surface_muted</item>
          <item name="android:backgroundTint">@color/melsaren_color_outline</item>
        </style>

        <style name="MelsarenNativeChoice">
          <item name="android:fontFamily">%s</item>
          <item name="android:textColor">@color/melsaren_color_on_surface</item>
          <item name="android:buttonTint">@color/melsaren_color_primary</item>
          <item name="android:paddingTop">@dimen/melsaren_space_xs</item>
          <item name="android:paddingBottom">@dimen/melsaren_space_xs</item>
        </style>

        <style name="MelsarenNativeCard">
          <item name="android:background">@color/melsaren_color_surface_variant</item>
          <item name="android:padding">@dimen/melsaren_space_md</item>
        </style>
      </resources>
      """.formatted(parent, fontFamily, lightStatusBar, fontFamily, fontFamily, fontFamily, fontFamily);
  }

  /**
   * An entry is always written: an invalid value is replaced by the fallback rather than dropped.
   */
  private static void putColor(Map<String, String> colors, String name, String value, String fallback) {
    colors.put(name, androidColor(value, fallback));
  }

  /**
   * Trims before matching: " #abc " returns "#abc", while null or "red" return the fallback.
   */
  private static String androidColor(String value, String fallback) {
    if (value == null) {
      return fallback;
    }
    String normalized = value.trim();
    if (ANDROID_HEX_COLOR.matcher(normalized).matches()) {
      return normalized;
    }
    return fallback;
  }

  private static String colorResourceName(String value) {
    // Lowercases, turns each run of other characters into one underscore, collapses repeats, then
    // strips edge underscores: "  Brand Blue!" becomes "brand_blue". Non-ASCII letters also become
    // underscores.
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_").replaceAll("^_+|_+$", "");
    if (normalized.isBlank()) {
      return "";
    }
    // Edge underscores are already gone, so this catches a leading digit: "2nd" becomes
    // melsaren_color_c_2nd.
    if (!Character.isLetter(normalized.charAt(0))) {
      normalized = "c_" + normalized;
    }
    return "melsaren_color_" + normalized;
  }

  private static String radius(String value) {
    // Matching ignores case and surrounding spaces. "sm" and any unknown value fall to 6, the same
    // size as melsaren_radius_sm.
    return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
      case "xs" -> "4";
      case "md" -> "8";
      case "lg" -> "12";
      default -> "6";
    };
  }

  /**
   * Null or blank gives "sans". Values starting with '@' are returned unchanged, and Inter or
   * Roboto map to "sans-serif". Other names made only of letters, digits, spaces, '_', '.' or '-'
   * pass through, and anything else, such as "Comic<Sans", gives "sans".
   */
  private static String androidFontFamily(String value) {
    if (value == null || value.isBlank()) {
      return "sans";
    }
    String normalized = value.trim();
    if (normalized.startsWith("@font/") || normalized.startsWith("@")) {
      return normalized;
    }
    if ("Inter".equalsIgnoreCase(normalized) || "Roboto".equalsIgnoreCase(normalized)) {
      return "sans-serif";
    }
    if (normalized.matches("[A-Za-z0-9 _.-]+")) {
      return normalized;
    }
    return "sans";
  }

  /**
   * Replaces the five XML special characters with entities and copies every other character; the
   * value must not be null.
   */
  private static String escapeXml(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&apos;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }
}
