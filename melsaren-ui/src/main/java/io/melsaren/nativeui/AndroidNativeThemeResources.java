/*
 * Holds the three generated XML documents; the compact constructor rejects a null for any of them
 * with a NullPointerException that names the field.
 */
package io.melsaren.nativeui;

import java.util.Objects;

public record AndroidNativeThemeResources(String colorsXml, String dimensXml, String stylesXml) {

  public AndroidNativeThemeResources {
    colorsXml = Objects.requireNonNull(colorsXml, "colorsXml");
    dimensXml = Objects.requireNonNull(dimensXml, "dimensXml");
    stylesXml = Objects.requireNonNull(stylesXml, "stylesXml");
  }
}
