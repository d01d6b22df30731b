/*
 * Builds the dashboard's JavaFX widgets: a header with a ticking clock, a strip of live signal
 * cards, summary and KPI cards, progress rings, icon chips and flat-styled tables, all from static
 * factory methods that return ready-to-add nodes. Both card grids go through responsiveGrid, which
 * attaches a width listener and refills the grid through fill whenever columnsFor picks a
 * different column count. The live header's clock Timeline is driven by scene attachment, so it
 * only runs while the section is shown. Styling comes mostly from CSS style classes; iconChip
 * alone sets an inline background.
 */
package com.nexus.desktop.ui.components;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public final class AnalyticsCommandCenter {
    /**
     * Shared formatter for the subtitle clock; the fixed English locale keeps month abbreviations
     * the same on every system locale.
     */
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);

    private AnalyticsCommandCenter() {}

    public record Example(String label, String context) {}

    public record Signal(String label, String value, String context, String latest, List<Example> examples) {}

    /**
     * Responsive grid breakpoints: number of columns used at three container
     * widths. Columns use percent-based constraints and cells may grow to the
     * column width, so cards compress instead of spilling.
     */
    public record GridBreaks(int wideColumns, double wideMinWidth,
                             int midColumns, double midMinWidth,
                             int narrowColumns) {}

    /**
     * With these values a width of 1400 gives 6 columns, 1000 gives 3 and 700 gives 1.
     */
    public static final GridBreaks LIVE_STRIP =
            new GridBreaks(6, 1320, 3, 760, 1); // 3 columns under 1320px
    /**
     * The mid threshold of 0 means any non-negative width gets at least 2 columns, so the narrow
     * count is never reached: 800 gives 3 and 500 gives 2.
     */
    public static final GridBreaks SUMMARY_GRID = new GridBreaks(3, 640, 2, 0, 2);

    /**
     * Also used as the table's fixed cell size, so the height computed in styleAsWebTable matches
     * the rows actually drawn.
     */
    private static final double ROW_HEIGHT = 42;
    private static final double HEADER_HEIGHT = 42;

    /**
     * The subtitle is set once here with the current time so it is correct before the first clock
     * tick, one second later.
     */
    public static VBox commandCenter(String title, String subtitlePrefix, String freshText,
                                     java.util.List<Signal> signals) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-live-command-title");
        Label subtitleLabel = new Label(subtitlePrefix + CLOCK.format(LocalDateTime.now()));
        subtitleLabel.getStyleClass().add("nexus-live-command-sub");
        VBox copy = new VBox(3, titleLabel, subtitleLabel);
        // A zero min width lets the text column shrink and clip instead of forcing the header
        // wider than its container; the same setting recurs on most labels and boxes below.
        copy.setMinWidth(0);
        HBox brand = new HBox(10, brandLogo(), copy);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setMinWidth(0);
        // Growing the brand box takes all spare width, which pushes the fresh pill to the right
        // edge.
        HBox.setHgrow(brand, Priority.ALWAYS);
        HBox head = new HBox(14, brand, freshPill(freshText));
        head.setAlignment(Pos.CENTER_LEFT);
        List<Node> cards = signals.stream()
                .map(AnalyticsCommandCenter::liveCard)
                .map(Node.class::cast)
                .toList();
        GridPane strip = responsiveGrid(cards, 10, LIVE_STRIP);
        VBox section = new VBox(14, head, strip);
        section.getStyleClass().add("nexus-live-command");
        // Must run after the section is built; the clock only starts once the section is placed in
        // a scene.
        startClock(section, subtitleLabel, subtitlePrefix);
        return section;
    }

    /**
     * Ticks the live clock once per second while the command center is part
     * of a scene and stops it once it leaves the scene, so multiple mounted
     * instances never accumulate running clock timelines.
     */
    private static void startClock(Node section, Label subtitleLabel, String prefix) {
        Timeline clock = new Timeline(new KeyFrame(
                Duration.seconds(1),
                e -> subtitleLabel.setText(prefix + CLOCK.format(LocalDateTime.now()))));
        clock.setCycleCount(Animation.INDEFINITE);
        // The section is new and not yet in a scene, so the first change to a non-null scene
        // starts the timeline; a section that is never shown never ticks. Re-adding after removal
        // resumes the same timeline.
        section.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                clock.stop();
            } else {
                clock.play();
            }
        });
    }

    private static Node brandLogo() {
        ImageView logo = new ImageView(new Image(
                AnalyticsCommandCenter.class
                        .getResource("/com/nexus/desktop/images/nexus-logo.png")
                        .toExternalForm()));
        // Only the height is fixed; with the ratio preserved the width follows the image's aspect.
        logo.setFitHeight(42);
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        return logo;
    }

    private static Node freshPill(String text) {
        Region dot = new Region();
        // Equal min, pref and max pin the dot at 7 by 7 so layout never stretches it.
        dot.setMinSize(7, 7);
        dot.setPrefSize(7, 7);
        dot.setMaxSize(7, 7);
        dot.getStyleClass().add("nexus-fresh-pill-dot");
        Label label = new Label(text);
        label.getStyleClass().add("nexus-fresh-pill-label");
        HBox pill = new HBox(6, dot, label);
        pill.setAlignment(Pos.CENTER_LEFT);
        pill.getStyleClass().add("nexus-fresh-pill");
        return pill;
    }

    private static VBox liveCard(Signal signal) {
        // A null label becomes an empty string, since uppercasing null would throw.
        Label label = new Label(signal.label() == null ? "" : signal.label().toUpperCase(Locale.ROOT));
        label.getStyleClass().add("nexus-live-label");
        label.setMinWidth(0);
        Label tag = new Label("LIVE");
        tag.getStyleClass().add("nexus-live-tag");
        Region headSpacer = new Region();
        // The spacer absorbs spare width so the LIVE tag sits at the right edge of the card head.
        HBox.setHgrow(headSpacer, Priority.ALWAYS);
        HBox head = new HBox(8, label, headSpacer, tag);
        head.setAlignment(Pos.CENTER_LEFT);
        Label value = new Label(signal.value());
        value.getStyleClass().add("nexus-live-value");
        value.setMinWidth(0);
        VBox.setMargin(value, new Insets(7, 0, 0, 0));
        Label context = new Label(signal.context());
        context.getStyleClass().add("nexus-live-context");
        context.setMinWidth(0);
        FlowPane meta = new FlowPane(6, 6,
                chip(signal.latest() + " latest"),
                chip(signal.examples().size() + " exact records"));
        VBox.setMargin(meta, new Insets(3, 0, 0, 0));
        Region divider = new Region();
        divider.getStyleClass().add("nexus-live-divider");
        VBox.setMargin(divider, new Insets(4, 0, 0, 0));
        VBox examples = new VBox(6);
        // An empty list shows a placeholder line so the card keeps its lower section instead of
        // collapsing.
        if (signal.examples().isEmpty()) {
            Label empty = new Label("No exact records in this range.");
            empty.getStyleClass().add("nexus-live-empty");
            empty.setMinWidth(0);
            examples.getChildren().add(empty);
        } else {
            signal.examples().stream().limit(4).forEach(example ->
                    examples.getChildren().add(exampleRow(example)));
        }
        VBox card = new VBox(6, head, value, context, meta, divider, examples);
        card.getStyleClass().add("nexus-live-card");
        card.setMinWidth(0);
        return card;
    }

    private static Node exampleRow(Example example) {
        Label label = new Label(example.label());
        label.getStyleClass().add("nexus-live-example-title");
        label.setMinWidth(0);
        Label context = new Label(example.context());
        context.getStyleClass().add("nexus-live-example-sub");
        context.setMinWidth(0);
        VBox row = new VBox(1, label, context);
        row.setMinWidth(0);
        return row;
    }

    private static Label chip(String text) {
        Label chip = new Label(text);
        chip.getStyleClass().add("nexus-live-chip");
        return chip;
    }

    /**
     * Grid whose column count adapts to the container width: percent-based
     * column constraints split the available width evenly, and each cell is
     * allowed to grow to its column width. The grid is rebuilt only when the
     * column count changes.
     */
    public static GridPane responsiveGrid(java.util.List<Node> cards, double gap, GridBreaks breaks) {
        GridPane grid = new GridPane();
        grid.setHgap(gap);
        grid.setVgap(gap);
        grid.setMinWidth(0);
        // A one-element array holds the current column count because the lambda below cannot
        // reassign a local variable.
        int[] current = {breaks.wideColumns()};
        // The first fill assumes the wide layout; the width listener corrects it once layout
        // assigns a real width.
        fill(grid, cards, breaks.wideColumns());
        grid.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            int columns = columnsFor(breaks, newWidth.doubleValue());
            // Refilling only on a change in column count avoids rebuilding the grid on every pixel
            // of resize.
            if (columns != current[0]) {
                current[0] = columns;
                fill(grid, cards, columns);
            }
        });
        return grid;
    }

    /**
     * Checks thresholds from widest down. For LIVE_STRIP, width 1320 returns 6, 1319 returns 3 and
     * 759 returns 1.
     */
    static int columnsFor(GridBreaks breaks, double width) {
        if (width >= breaks.wideMinWidth()) {
            return breaks.wideColumns();
        }
        return width >= breaks.midMinWidth() ? breaks.midColumns() : breaks.narrowColumns();
    }

    private static void fill(GridPane grid, List<Node> cards, int columns) {
        // Clearing first is required because the same card nodes are re-added; adding a node
        // already present in a parent's children list throws.
        grid.getChildren().clear();
        grid.getColumnConstraints().clear();
        for (int i = 0; i < columns; i++) {
            ColumnConstraints column = new ColumnConstraints();
            // Each column gets an equal share of the width, for example 3 columns give 33.33
            // percent each.
            column.setPercentWidth(100.0 / columns);
            column.setFillWidth(true);
            grid.getColumnConstraints().add(column);
        }
        for (int i = 0; i < cards.size(); i++) {
            Node card = cards.get(i);
            GridPane.setHgrow(card, Priority.ALWAYS);
            if (card instanceof Region region) {
                // Raising the max width lets a region stretch to fill its cell rather than
                // stopping at its preferred width.
                region.setMaxWidth(Double.MAX_VALUE);
            }
            // Cards fill row by row: with 3 columns, index 4 goes to column 1 of row 1.
            grid.add(card, i % columns, i / columns);
        }
    }

    /**
     * Applies the flat table style with uppercase headers and keeps the table
     * fully inside its card by fixing its height to the header plus all rows;
     * pass a stable row count per view so the height never changes between
     * refreshes.
     */
    public static void styleAsWebTable(TableView<?> table, int rowCount) {
        table.getStyleClass().add("nexus-table-flat");
        table.getColumns().forEach(column ->
                column.setText(column.getText() == null ? "" : column.getText().toUpperCase(Locale.ROOT)));
        table.setFixedCellSize(ROW_HEIGHT);
        // With 5 rows this gives 42 plus 5 times 42, which is 252.
        double height = HEADER_HEIGHT + rowCount * ROW_HEIGHT;
        // Setting min, pref and max to the same value pins the height so the table neither scrolls
        // nor stretches inside its card.
        table.setMinHeight(height);
        table.setPrefHeight(height);
        table.setMaxHeight(height);
    }

    /** Hyperlink styled for flat table action columns. */
    public static Hyperlink tableLink(String text, Runnable action) {
        Hyperlink link = new Hyperlink(text);
        link.getStyleClass().add("nexus-table-link");
        // The Runnable is invoked on each click; the action event itself is not passed on.
        link.setOnAction(e -> action.run());
        return link;
    }

    public record SummaryStat(String value, String label) {}

    /**
     * Summary grid: three columns on wide screens collapsing to two without
     * spilling.
     */
    public static GridPane summaryGrid(List<SummaryStat> stats) {
        List<Node> items = stats.stream()
                .map(AnalyticsCommandCenter::summaryItem)
                .toList();
        return responsiveGrid(items, 16, SUMMARY_GRID);
    }

    private static Node summaryItem(SummaryStat stat) {
        Label value = new Label(stat.value());
        value.getStyleClass().add("nexus-summary-value");
        value.setMinWidth(0);
        Label label = new Label(stat.label());
        label.getStyleClass().add("nexus-summary-label");
        // Wrapping plus centered alignment lets long labels break into lines under the value
        // instead of widening the column.
        label.setWrapText(true);
        label.setMinWidth(0);
        label.setTextAlignment(TextAlignment.CENTER);
        VBox item = new VBox(2, value, label);
        item.setAlignment(Pos.TOP_CENTER);
        item.setMinWidth(0);
        return item;
    }

    public static VBox kpiCard(String icon, String tone, String label, String value, String description) {
        // Children are appended in a fixed order of icon chip, label, value and then the optional
        // description.
        VBox card = new VBox(7, iconChip(icon, tone));
        card.getStyleClass().add("nexus-kpi-card");
        card.setMinWidth(0);
        card.getChildren().add(kpiLabel(label));
        card.getChildren().add(kpiValue(value));
        // A null description omits the row entirely rather than adding an empty label.
        if (description != null) {
            card.getChildren().add(kpiDescription(description));
        }
        return card;
    }

    /**
     * KPI card with a circular progress ring beside the label and
     * description. Pass {@code null} to show an empty ring with a dash.
     */
    public static VBox kpiRingCard(String label, String description, Integer percent) {
        // The ring sits to the left and the label and description stack to its right; unlike
        // kpiCard, the description here is always added.
        HBox row = new HBox(12, progressRing(percent), new VBox(2, kpiLabel(label), kpiDescription(description)));
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinWidth(0);
        VBox card = new VBox(row);
        card.getStyleClass().add("nexus-kpi-card");
        card.setMinWidth(0);
        return card;
    }

    /**
     * Mini circular progress ring. The arc is clamped to 0..100 while the
     * label shows the real number.
     */
    private static Node progressRing(Integer percent) {
        double size = 56;
        double thickness = 6;
        // Subtracting the stroke keeps the ring inside the box: center 28 plus radius 25 plus half
        // the 6-pixel stroke reaches exactly 56.
        double radius = (size - thickness) / 2.0;
        // Null draws an empty arc; out-of-range values are clamped, so 130 draws a full ring and
        // minus 20 draws none.
        double clamped = percent == null ? 0 : Math.max(0, Math.min(100, percent));
        Circle track = new Circle(size / 2.0, size / 2.0, radius);
        track.getStyleClass().add("nexus-kpi-ring-track");
        track.setStrokeWidth(thickness);
        // The arc starts at the top (90 degrees) and a negative length sweeps clockwise: 75
        // percent gives a sweep of minus 270 degrees.
        Arc fill = new Arc(size / 2.0, size / 2.0, radius, radius, 90, -clamped * 3.6);
        fill.setType(ArcType.OPEN);
        fill.getStyleClass().add("nexus-kpi-ring-fill");
        fill.setStrokeWidth(thickness);
        Pane canvas = new Pane(track, fill);
        canvas.setMinSize(size, size);
        canvas.setPrefSize(size, size);
        canvas.setMaxSize(size, size);
        // The label shows the unclamped value, so 130 appears as "130%", while null shows a dash.
        Label value = new Label(percent == null ? "—" : percent + "%");
        value.getStyleClass().add("nexus-kpi-ring-label");
        StackPane ring = new StackPane(canvas, value);
        ring.setMinSize(size, size);
        ring.setPrefSize(size, size);
        ring.setMaxSize(size, size);
        return ring;
    }

    public static Label kpiLabel(String text) {
        // Null text becomes an empty label instead of throwing from the uppercase call.
        Label label = new Label(text == null ? "" : text.toUpperCase(Locale.ROOT));
        label.getStyleClass().add("nexus-kpi-label");
        label.setMinWidth(0);
        return label;
    }

    public static Label kpiValue(String text) {
        Label value = new Label(text);
        value.getStyleClass().add("nexus-kpi-value");
        value.setMinWidth(0);
        return value;
    }

    public static Label kpiDescription(String text) {
        Label description = new Label(text);
        description.getStyleClass().add("nexus-kpi-desc");
        // Wrapping lets long descriptions break across lines inside the narrow card width.
        description.setWrapText(true);
        description.setMinWidth(0);
        return description;
    }

    public static Hyperlink kpiLink(String text, Runnable action) {
        Hyperlink link = new Hyperlink(text);
        link.getStyleClass().add("nexus-kpi-link");
        // The Runnable runs on each click, as in tableLink, but with the KPI link style class.
        link.setOnAction(e -> action.run());
        return link;
    }

    /** Growth indicator row (↑/↓ with comparison wording). */
    public static Label kpiChange(double change, int days) {
        // Positive values get an up arrow, negative a down arrow and zero none.
        String arrow = change > 0 ? "↑ " : change < 0 ? "↓ " : "";
        // The sign is shown by the arrow, so the magnitude is printed with the double's default
        // formatting: minus 2.5 over 7 days gives "↓ 2.5% from last 7 days", and 3 gives "3.0%".
        Label label = new Label(arrow + Math.abs(change) + "% from last " + days + " days");
        // The style class follows the same three-way sign test as the arrow, so color and arrow
        // always agree.
        label.getStyleClass().add(change > 0 ? "nexus-kpi-change-up"
                : change < 0 ? "nexus-kpi-change-down" : "nexus-kpi-change-flat");
        label.setMinWidth(0);
        return label;
    }

    public static Node iconChip(String icon, String tone) {
        // The first entry of the pair is the chip background and the second the icon color.
        String[] colors = toneColors(tone);
        StackPane chip = new StackPane(Icons.node(icon, 14, colors[1], 2));
        chip.setMinSize(30, 30);
        chip.setPrefSize(30, 30);
        chip.setMaxSize(30, 30);
        // The background is set inline from the tone rather than through a style class, with a
        // fixed corner radius of 9.
        chip.setStyle("-fx-background-color: " + colors[0] + "; -fx-background-radius: 9;");
        return chip;
    }

    private static String[] toneColors(String tone) {
        // Any tone other than the five listed names falls back to the default pair; a null tone
        // makes the string switch throw NullPointerException.
        return switch (tone) {
            case "blue" -> new String[]{"#EFF6FF", "#2563EB"};
            case "green" -> new String[]{"#ECFDF5", "#16A34A"};
            case "amber" -> new String[]{"#FFFBEB", "#D97706"};
            case "purple" -> new String[]{"#F5F3FF", "#7C3AED"};
            case "pink" -> new String[]{"#FDF2F8", "#DB2777"};
            default -> new String[]{"#F8FAFC", "#475569"};
        };
    }
}
