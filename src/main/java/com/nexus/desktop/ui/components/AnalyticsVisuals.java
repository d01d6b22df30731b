/*
 * Provides stateless static factories that build styled JavaFX nodes for dashboards: chart cards,
 * bar and line charts, an activity heatmap, a percentage gauge, horizontal bar lists and insight
 * panels. Every call creates new nodes and keeps nothing between calls. Look comes from style
 * classes, with "nexus-visual-card" on the card containers and tone names mapped to a small fixed
 * set of class suffixes by normalizedTone. The heatmap and horizontal bars scale each item against
 * a maximum and show a muted message card instead when there is nothing positive to draw.
 * chartCard wraps any node with a title, and visualGrid places finished cards in a wrapping grid.
 */
package com.nexus.desktop.ui.components;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Shared analytics visual components for JavaFX dashboards.
 */
public final class AnalyticsVisuals {

    /**
     * Private so the class is used only through its static methods.
     */
    private AnalyticsVisuals() {}

    /**
     * value sets bar length or height; caption, when non-blank, replaces the printed value; tone
     * picks the fill style suffix.
     */
    public record Bar(String label, double value, String caption, String tone) {}

    /**
     * Children are added in order title, optional subtitle, content; a null or blank subtitle adds
     * no label and no gap.
     */
    public static VBox chartCard(String title, String subtitle, Node content) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-visual-title");
        VBox card = new VBox(10, titleLabel);
        if (subtitle != null && !subtitle.isBlank()) {
            Label subtitleLabel = new Label(subtitle);
            subtitleLabel.setWrapText(true);
            subtitleLabel.getStyleClass().add("nexus-visual-subtitle");
            card.getChildren().add(subtitleLabel);
        }
        card.getChildren().add(content);
        card.getStyleClass().add("nexus-visual-card");
        return card;
    }

    /**
     * Bars with value zero or below are dropped, not drawn, so the category axis only lists
     * positive bars; everything goes into one unnamed series with the legend hidden.
     */
    public static BarChart<String, Number> barChart(String yAxisLabel, List<Bar> bars, double height) {
        CategoryAxis x = new CategoryAxis();
        NumberAxis y = new NumberAxis();
        y.setLabel(yAxisLabel);
        BarChart<String, Number> chart = new BarChart<>(x, y);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setPrefHeight(height);
        chart.getStyleClass().add("nexus-chart");

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        bars.stream()
                .filter(bar -> bar.value() > 0.0)
                .forEach(bar -> series.getData().add(new XYChart.Data<>(bar.label(), bar.value())));
        chart.getData().add(series);
        return chart;
    }

    /**
     * Multi-series line chart. {@code labels} are the category (x) axis points,
     * {@code series} maps a series key to its values per label, and
     * {@code seriesLabels} maps the same keys to a human legend label.
     */
    public static LineChart<String, Number> lineChart(
            List<String> labels, Map<String, List<Double>> series,
            Map<String, String> seriesLabels, double height) {
        // Animation and point symbols are off, so a chart rebuilt on refresh appears at once as
        // plain lines.
        CategoryAxis x = new CategoryAxis();
        NumberAxis y = new NumberAxis();
        LineChart<String, Number> chart = new LineChart<>(x, y);
        chart.setAnimated(false);
        chart.setCreateSymbols(false);
        chart.setPrefHeight(height);
        chart.getStyleClass().add("nexus-chart");

        // A null or empty series map or label list yields an empty chart that still has its axes
        // and height.
        if (series == null || series.isEmpty() || labels == null || labels.isEmpty()) {
            return chart;
        }
        for (Map.Entry<String, List<Double>> entry : series.entrySet()) {
            XYChart.Series<String, Number> line = new XYChart.Series<>();
            // Legend names come from seriesLabels when present, else from humanize, so
            // "active_users" becomes "Active Users".
            line.setName(seriesLabels.getOrDefault(entry.getKey(), humanize(entry.getKey())));
            List<Double> values = entry.getValue();
            // Stops at the shorter of labels and values: three labels with two values plot two
            // points; a null value is plotted as 0.
            for (int i = 0; i < labels.size() && i < values.size(); i++) {
                Double v = values.get(i);
                line.getData().add(new XYChart.Data<>(labels.get(i), v == null ? 0.0 : v));
            }
            chart.getData().add(line);
        }
        return chart;
    }

    /** A heatmap cell: {@code label} is shown in the tooltip, {@code value} drives intensity. */
    public record HeatmapCell(String label, int value, int weekday) {}

    /**
     * Activity heatmap. Cells are laid out as small coloured squares wrapped
     * into rows; each square's intensity is its value relative to {@code max}.
     */
    public static VBox heatmap(String title, List<HeatmapCell> cells, int max) {
        // intensity = min(1, value / max) and opacity = 0.12 + intensity * 0.88, so value 5 with
        // max 10 gives 0.56 and anything at or above max gives 1.0.
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-visual-title");

        // Squares wrap by the available width with 4 px gaps; the row length does not depend on
        // the weekday field.
        FlowPane grid = new FlowPane(4, 4);
        // An empty list or a non-positive max returns a title-and-message card instead of the
        // grid.
        if (cells == null || cells.isEmpty() || max <= 0) {
            Label empty = new Label("No activity recorded yet.");
            empty.getStyleClass().add("nexus-inline-muted");
            VBox card = new VBox(12, titleLabel, empty);
            card.getStyleClass().add("nexus-visual-card");
            return card;
        }

        for (HeatmapCell cell : cells) {
            double intensity = max > 0 ? Math.min(1.0, (double) cell.value() / (double) max) : 0.0;
            Region square = new Region();
            square.setPrefSize(16, 16);
            square.setMinSize(16, 16);
            square.getStyleClass().add("nexus-heatmap-cell");
            square.setStyle("-fx-background-color: #4338CA; -fx-opacity: "
                    + (0.12 + intensity * 0.88) + "; -fx-background-radius: 3;");
            Tooltip.install(square, new Tooltip(cell.label() + ": " + cell.value()));
            grid.getChildren().add(square);
        }

        VBox card = new VBox(12, titleLabel, grid);
        card.getStyleClass().add("nexus-visual-card");
        return card;
    }

    /**
     * Splits on underscores, skips empty pieces and upper-cases only the first letter of each,
     * leaving the rest as is: "__page_VIEWS" gives "Page VIEWS".
     */
    private static String humanize(String key) {
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * A circular progress gauge rendered as a doughnut pie chart with a centred
     * percentage label. {@code tone} selects the gauge style class.
     */
    public static javafx.scene.layout.StackPane progressGauge(String percentText, double percent, String tone) {
        // The input is clamped to 0..100, but percentText is shown unchanged, so the label and the
        // ring can disagree if the caller passes mismatched values.
        double clamped = Math.max(0, Math.min(100, percent));
        PieChart chart = new PieChart();
        chart.setLegendVisible(false);
        chart.setLabelsVisible(false);
        chart.setAnimated(false);
        chart.setPrefSize(150, 150);
        chart.setMaxSize(150, 150);
        // tone is used raw here, not passed through normalizedTone.
        chart.getStyleClass().addAll("nexus-gauge-chart", "nexus-gauge-" + tone);
        chart.getData().add(new PieChart.Data("Complete", clamped));
        // The remaining slice is at least 0.1, so at 100 (or an input of 130, clamped) the pie
        // still holds two slices.
        chart.getData().add(new PieChart.Data("Remaining", Math.max(0.1, 100 - clamped)));
        Label label = new Label(percentText);
        label.getStyleClass().add("nexus-gauge-label");
        javafx.scene.layout.StackPane gauge = new javafx.scene.layout.StackPane(chart, label);
        gauge.setAlignment(Pos.CENTER);
        return gauge;
    }

    public static VBox horizontalBars(String title, List<Bar> bars) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-visual-title");
        VBox list = new VBox(9);
        // Every row is scaled against the largest value; an empty list or a largest value of zero
        // or less shows the muted message instead.
        double max = bars.stream().mapToDouble(Bar::value).max().orElse(0);
        if (bars.isEmpty() || max <= 0) {
            Label empty = new Label("No activity recorded yet.");
            empty.getStyleClass().add("nexus-inline-muted");
            list.getChildren().add(empty);
        } else {
            bars.forEach(bar -> list.getChildren().add(barRow(bar, max)));
        }
        VBox card = new VBox(12, titleLabel, list);
        card.getStyleClass().add("nexus-visual-card");
        return card;
    }

    /**
     * Fill width is max(8, 190 * value / max): value 25 of 100 gives 47.5, while value 1 of 100
     * gives 1.9 and is raised to 8 so tiny bars stay visible.
     */
    private static Node barRow(Bar bar, double max) {
        Label label = new Label(bar.label());
        label.getStyleClass().add("nexus-bar-label");
        label.setMinWidth(120);
        label.setMaxWidth(170);
        label.setWrapText(true);

        Region track = new Region();
        track.getStyleClass().add("nexus-bar-track");
        track.setPrefWidth(190);
        track.setMaxWidth(Double.MAX_VALUE);

        Region fill = new Region();
        fill.getStyleClass().addAll("nexus-bar-fill", "nexus-bar-fill-" + normalizedTone(bar.tone()));
        fill.setPrefWidth(Math.max(8, 190 * (bar.value() / max)));
        // Capping max width at the pref width stops the StackPane from stretching the fill to the
        // track's full width.
        fill.setMaxWidth(Region.USE_PREF_SIZE);

        StackPane barStack = new StackPane(track, fill);
        barStack.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(barStack, Priority.ALWAYS);

        // Without a caption the value is printed through trimNumber, so 12.0 shows as "12".
        Label value = new Label(bar.caption() == null || bar.caption().isBlank()
                ? trimNumber(bar.value())
                : bar.caption());
        value.getStyleClass().add("nexus-bar-value");
        value.setMinWidth(68);
        value.setAlignment(Pos.CENTER_RIGHT);

        HBox row = new HBox(10, label, barStack, value);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(1, 0, 1, 0));
        return row;
    }

    /**
     * Shows at most the first six insights; null or empty input shows a placeholder line.
     */
    public static VBox insightPanel(String title, List<String> insights, String tone) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-visual-title");
        VBox list = new VBox(8);
        if (insights == null || insights.isEmpty()) {
            Label empty = new Label("No insights available yet.");
            empty.getStyleClass().add("nexus-inline-muted");
            list.getChildren().add(empty);
        } else {
            insights.stream().limit(6)
                    .forEach(text -> list.getChildren().add(insightRow(text, tone)));
        }
        VBox card = new VBox(12, titleLabel, list);
        card.getStyleClass().add("nexus-visual-card");
        return card;
    }

    private static Node insightRow(String text, String tone) {
        // The marker has no text; its look comes entirely from the tone-specific style class.
        Label marker = new Label("");
        marker.getStyleClass().addAll("nexus-insight-marker", "nexus-insight-marker-" + normalizedTone(tone));
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("nexus-insight-text");
        HBox.setHgrow(label, Priority.ALWAYS);

        HBox row = new HBox(9, marker, label);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    /**
     * Cards wrap to new rows with 14 px horizontal and vertical gaps.
     */
    public static FlowPane visualGrid(Node... nodes) {
        FlowPane pane = new FlowPane(14, 14);
        pane.getChildren().addAll(nodes);
        return pane;
    }

    /**
     * Matches case-insensitively against six known tones and returns the lower-case name; null,
     * blank or unknown tones become "blue".
     */
    private static String normalizedTone(String tone) {
        if (tone == null || tone.isBlank()) return "blue";
        return switch (tone.toLowerCase(java.util.Locale.ROOT)) {
            case "blue", "slate", "green", "amber", "red", "purple" -> tone.toLowerCase(java.util.Locale.ROOT);
            default -> "blue";
        };
    }

    /**
     * Whole numbers print without a decimal point (40.0 gives "40"); others get one decimal with a
     * dot whatever the default locale, so 3.14 gives "3.1".
     */
    private static String trimNumber(double value) {
        if (Math.rint(value) == value) return String.valueOf((long) value);
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
