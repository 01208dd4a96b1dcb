package io.melsaren.ui.icons;

import java.util.Locale;

/**
 * Symbol font families; each maps to its font class, e.g. ROUNDED gives material-symbols-rounded.
 */
public enum SymbolStyle {
    OUTLINED,
    ROUNDED,
    SHARP;

    public String cssClass() {
        return "material-symbols-" + name().toLowerCase(Locale.ROOT);
    }
}
