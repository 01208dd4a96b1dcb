/*
 * Ordered trust levels L0 to L5, each holding a short code and a display label. fromCode turns a
 * stored code back into its constant.
 */
package io.melsaren.runtime.appstore;

public enum JvlStoreTrustLevel {
        L0_UNKNOWN("L0", "Unknown"),
        L1_SIGNED_PACKAGE("L1", "Signed package"),
        L2_VERIFIED_DEVELOPER("L2", "Verified developer"),
        L3_AUDITED_LAW("L3", "Audited law file"),
        L4_OPENLOGS_ENABLED("L4", "OpenLogs-enabled"),
        L5_NEXTERA_CERTIFIED("L5", "Nextera certified");

        private final String code;
        private final String label;

        JvlStoreTrustLevel(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String code() {
            return code;
        }

        public String label() {
            return label;
        }

        public static JvlStoreTrustLevel fromCode(String code) {
            for (JvlStoreTrustLevel level : values()) {
                // The match is exact and case-sensitive: "l2", null or an unknown code finds
                // nothing, and the loop ends in L0_UNKNOWN.
                if (level.code.equals(code)) {
                    return level;
                }
            }
            return L0_UNKNOWN;
        }
    }
