package io.melsaren.ui.components;

import io.melsaren.ui.icons.SymbolStyle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UiComponentRenderTest {

    @Test
    void componentsRenderToHtml() {
        assertEquals("<button class=\"j-button j-button--filled j-button--primary\" type=\"button\">"
                + "<span class=\"j-button__label\">Save</span></button>", JButton.of("Save").renderHtml());

        String link = JButton.of("Notes").variant(" Outlined ").color("#ff0000").size("Large Size")
                .to("/notes").exact().target("_blank").attr("data-test", "").attr("class", "extra").renderHtml();
        assertEquals("<a class=\"j-button j-button--outlined j-button--outline j-button--size-large-size extra\""
                + " style=\"--j-button-color: #ff0000\" href=\"/notes\" data-jv-router data-jv-router-exact"
                + " target=\"_blank\" rel=\"noopener noreferrer\" data-test>"
                + "<span class=\"j-button__label\">Notes</span></a>", link);

        assertTrue(JChip.of("New").color("Primary Dark").renderHtml().contains("j-chip--primary-dark"));
        assertTrue(JIcon.of("home").style(SymbolStyle.SHARP).renderHtml().contains("j-icon material-symbols-sharp"));
    }

    @Test
    void supportRulesNormalizeTokensAndTellColoursFromTones() {
        assertThrows(IllegalArgumentException.class, () -> JCarouselControl.at("middle"));

        String cssColour = JFlowEdge.of("a", "b").color("rgb(1, 2, 3)").renderHtml();
        assertTrue(cssColour.contains("stroke=\"rgb(1, 2, 3)\""));
        String tone = JFlowEdge.of("a", "b").color("Negative").renderHtml();
        assertTrue(tone.contains("j-flow-edge--negative"));
        assertFalse(tone.contains("stroke="));
    }
}
