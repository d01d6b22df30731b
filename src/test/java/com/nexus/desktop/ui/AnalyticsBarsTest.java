/*
 * Checks that a horizontal bar chart sizes each bar's fill against the largest value. Bars valued
 * 9 and 3 are built, given a scene, styled and laid out on the FX thread. The test then reads back
 * the widths of the fills.
 */
package com.nexus.desktop.ui;

import com.nexus.desktop.ui.components.AnalyticsVisuals;
import org.junit.jupiter.api.Test;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import static com.nexus.desktop.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The bar charts every analytics screen draws: a bar's length follows its value. */
class AnalyticsBarsTest {

    @Test
    void barsAreDrawnInProportionToTheLargestValue() {
        List<Double> widths = onFx(() -> {
            VBox card = AnalyticsVisuals.horizontalBars("Signal", List.of(
                    new AnalyticsVisuals.Bar("Tags", 9, null, "blue"),
                    new AnalyticsVisuals.Bar("Categories", 3, null, "blue")));
            new Scene(card, 600, 200);
            card.applyCss();
            card.layout();
            return card.lookupAll(".nexus-bar-fill").stream().map(n -> ((Region) n).getWidth()).toList();
        });
        // 3 is a third of 9, so the second fill must be a third as wide as the first, within one
        // pixel for layout rounding.
        assertEquals(widths.get(0) / 3, widths.get(1), 1.0);
    }
}
