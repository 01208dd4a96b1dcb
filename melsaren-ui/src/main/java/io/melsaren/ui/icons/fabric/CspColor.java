/*
 * Derives HSL colour strings from text and from icon definitions. classify sorts each character
 * into a Category, and each category owns a hue band plus a fixed saturation and lightness. of
 * colours one character, and fingerprint colours a whole string by its most frequent category.
 * semanticPalette builds four related colours from a definition's colour role and a seed hashed
 * from its version and token. For definitions that are not curated and whose role is neutral or
 * informational, it takes the accent hue from the token's fingerprint, read back with parseHue.
 */
package io.melsaren.ui.icons.fabric;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CspColor {
    private CspColor() {}

    /**
     * start and width give the hue band [start, start + width). NULL has width 0, so its hue is
     * always 0, and with saturation 0 it renders as a dark grey.
     */
    public enum Category {
        IDENTITY(0, 120, 65, 60),
        QUANTITY(120, 80, 65, 60),
        ACTION(200, 60, 65, 60),
        CONTAINER(260, 60, 65, 60),
        OTHER(320, 40, 65, 60),
        NULL(0, 0, 0, 34);

        public final int start;
        public final int width;
        public final int saturation;
        public final int lightness;

        Category(int start, int width, int saturation, int lightness) {
            this.start = start;
            this.width = width;
            this.saturation = saturation;
            this.lightness = lightness;
        }
    }

    /**
     * hue keeps one decimal place, while css carries the hue rounded to a whole number. code is
     * the character's numeric value.
     */
    public record Token(
        char character,
        int code,
        Category category,
        double hue,
        int saturation,
        int lightness,
        String css
    ) {}

    public record SemanticPalette(String primary, String secondary, String accent, String muted) {}

    public static Category classify(char ch) {
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
            return Category.IDENTITY;
        if (ch >= '0' && ch <= '9')
            return Category.QUANTITY;
        if ("+-*/=&|!^~%".indexOf(ch) >= 0)
            return Category.ACTION;
        if ("{}[]()<>.,;:'\"` ".indexOf(ch) >= 0)
            return Category.CONTAINER;
        // Space is already in the CONTAINER set, so only newline, tab and carriage return reach
        // NULL.
        if (ch != ' ' && ch != '\n' && ch != '\t' && ch != '\r')
            return Category.OTHER;
        return Category.NULL;
    }

    /**
     * For 'A' (65): 65 × 137.508 = 8938.02, and 8938.02 mod 120 = 58.02, so the hue is 58.0 and
     * css is hsl(58, 65%, 60%).
     */
    public static Token of(char ch) {
        Category cat = classify(ch);
        // golden-angle step spreads neighbouring codes across the category's hue band
        double hue =
            cat.width > 0
                ? cat.start + ((ch * 137.508) % cat.width)
                : 0;
        String css = String.format(Locale.ROOT, "hsl(%d, %d%%, %d%%)",
            (int) Math.round(hue), cat.saturation, cat.lightness);
        return new Token(ch, ch, cat, Math.round(hue * 10) / 10.0,
            cat.saturation, cat.lightness, css);
    }

    /**
     * Empty or null text gets a fixed mid-grey. NULL characters count toward neither the category
     * tallies nor charSum.
     */
    public static String fingerprint(String text) {
        if (text == null || text.isEmpty())
            return "hsl(0, 0%, 50%)";
        Map<Category, Integer> counts = new LinkedHashMap<>();
        int charSum = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            Category cat = classify(ch);
            if (cat == Category.NULL)
                continue;
            counts.merge(cat, 1, Integer::sum);
            charSum += ch;
        }
        // Only a strictly larger count replaces the leader, so a tie goes to the category that
        // first appeared in the text. If every character is NULL, OTHER wins with charSum 0,
        // giving hsl(320, 40%, 60%).
        Category dominant = Category.OTHER;
        int max = 0;
        for (Map.Entry<Category, Integer> e : counts.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                dominant = e.getKey();
            }
        }
        double hue =
            dominant.width > 0
                ? dominant.start + ((charSum * 137.508) % dominant.width)
                : 0;
        return String.format(Locale.ROOT, "hsl(%d, %d%%, %d%%)",
            (int) Math.round(hue),
            dominant.saturation, dominant.lightness);
    }

    public static Category dominantCategory(String text) {
        if (text == null || text.isEmpty())
            return Category.OTHER;
        Map<Category, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < text.length(); i++) {
            Category cat = classify(text.charAt(i));
            if (cat == Category.NULL)
                continue;
            counts.merge(cat, 1, Integer::sum);
        }
        Category dominant = Category.OTHER;
        int max = 0;
        for (Map.Entry<Category, Integer> e : counts.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                dominant = e.getKey();
            }
        }
        return dominant;
    }

    public static SemanticPalette semanticPalette(FabricIconDefinition definition) {
        String token = definition == null ? "" : definition.token();
        String role = definition == null
            ? "neutral"
            : definition.colorRole();
        // The seed is recomputed from version and token rather than read from the definition, so a
        // custom seed on the record does not affect the colours.
        int seed = FabricIconDefinition.versionedSeed(
            definition == null ? "v2" : definition.version(),
            token
        );
        int hue = roleHue(role);
        // Bits 0-3 shift the hue by -7..8, bits 4-7 give saturation 62..77, and bits 8-11 give
        // lightness 50..65. For a destructive role with nibbles 4, 3 and 2, primary is hsl(357,
        // 65%, 52%), secondary hsl(15, 55%, 60%) and muted hsl(357, 37%, 72%).
        int hueShift = (seed & 0b1111) - 7;
        int sat = 62 + ((seed >>> 4) & 0b1111);
        int light = 50 + ((seed >>> 8) & 0b1111);
        int accentHue =
            isIdentityClass(definition)
                ? parseHue(fingerprint(token))
                : (hue + 32 + ((seed >>> 12) & 0b1111)) % 360;

        return new SemanticPalette(
            hsl((hue + hueShift + 360) % 360, sat, light),
            hsl((hue + hueShift + 18 + 360) % 360,
                Math.max(45, sat - 10), Math.min(72, light + 8)),
            hsl(accentHue, Math.max(45, sat - 5), Math.min(74, light + 10)),
            hsl((hue + hueShift + 360) % 360,
                Math.max(30, sat - 28), Math.min(80, light + 20))
        );
    }

    /**
     * null and unknown roles fall back to 210, the same hue as verified.
     */
    public static int roleHue(String role) {
        return switch (role == null ? "" : role) {
            case "constructive" -> 142;
            case "destructive" -> 0;
            case "transformative" -> 38;
            case "informational" -> 190;
            case "protective" -> 218;
            case "temporal" -> 268;
            case "authoritative" -> 45;
            case "verified" -> 210;
            case "private" -> 230;
            default -> 210;
        };
    }

    /**
     * Reads the integer between '(' and the first ','. For example, "hsl(58, 65%, 60%)" gives 58;
     * any other shape gives 210.
     */
    public static int parseHue(String hsl) {
        int open = hsl == null ? -1 : hsl.indexOf('(');
        int comma = hsl == null ? -1 : hsl.indexOf(',');
        if (open < 0 || comma < 0 || comma <= open)
            return 210;
        try {
            return Integer.parseInt(hsl.substring(open + 1, comma).trim());
        } catch (NumberFormatException ignored) {
            return 210;
        }
    }

    private static boolean isIdentityClass(FabricIconDefinition definition) {
        if (definition == null || definition.curated())
            return false;
        return "neutral".equals(definition.colorRole())
            || "informational".equals(definition.colorRole());
    }

    private static String hsl(int hue, int saturation, int lightness) {
        return "hsl(" + hue + ", " + saturation + "%, " + lightness + "%)";
    }
}
