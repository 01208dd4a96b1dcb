/*
 * Carries theme inputs to the compiler and normalizes them on construction. Each string token
 * falls back to a default when null or blank and is trimmed otherwise.
 */
package io.melsaren.nativeui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record AndroidNativeThemeTokens(String primary, String secondary, String tertiary, String error, String radius, String density, String fontFamily, boolean dark, Map<String, String> colors) {

  public AndroidNativeThemeTokens {
    primary = text(primary, "#0F766E");
    secondary = text(secondary, "#475569");
    tertiary = text(tertiary, "#2563EB");
    error = text(error, "#B91C1C");
    radius = text(radius, "sm");
    density = text(density, "comfortable");
    fontFamily = text(fontFamily, "sans");
    // The copy keeps the caller's iteration order and is unaffected by later changes to the
    // caller's map; null becomes empty.
    colors = Collections.unmodifiableMap(new LinkedHashMap<>(colors == null ? Map.of() : colors));
  }

  public static AndroidNativeThemeTokens minimal() {
    // Passes "Inter", which the compiler maps to "sans-serif", whereas a null font would fall back
    // to "sans".
    return new AndroidNativeThemeTokens("#0F766E", "#475569", "#2563EB", "#B91C1C", "sm", "comfortable", "Inter", false, Map.of());
  }

  private static String text(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value.trim();
  }
}
