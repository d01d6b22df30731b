package com.nexus.desktop.ui.components;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;

/**
 * Small outline glyphs drawn on a 24x24 grid and scaled to the requested size.
 *
 * <p>Every call returns a new node, because a node can only have one parent and callers rebuild
 * icons freely (the feed tabs make a new one on every selection change). The result is a fixed
 * size-by-size pane, so it centres in the fixed chips callers put it in.
 */
public final class Icons {

    private static final int DEFAULT_SIZE = 16;
    private static final String DEFAULT_COLOR = "#64748b";
    private static final double DEFAULT_STROKE = 2;

    /** Used for any name not listed below, including null. */
    private static final String FALLBACK = "M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16z";

    private static final Map<String, String> PATHS = Map.ofEntries(
            Map.entry("archive", "M3 4h18v4H3z M5 8v12h14V8 M10 12h4"),
            Map.entry("archiveRestore", "M3 4h18v4H3z M5 8v12h14V8 M12 18v-6 M9 14l3-3 3 3"),
            Map.entry("arrow", "M5 12h14 M13 6l6 6-6 6"),
            Map.entry("bell", "M6 16v-5a6 6 0 0 1 12 0v5l2 2H4z M10 20a2 2 0 0 0 4 0"),
            Map.entry("book", "M5 3h14v18H7a2 2 0 0 1-2-2z M5 19a2 2 0 0 1 2-2h12 M9 7h6"),
            Map.entry("bookmark", "M6 3h12v18l-6-4-6 4z"),
            Map.entry("brain", "M12 5a3 3 0 0 0-6 1a3 3 0 0 0-2 5a3 3 0 0 0 2 5a3 3 0 0 0 6 2z"
                    + " M12 5a3 3 0 0 1 6 1a3 3 0 0 1 2 5a3 3 0 0 1-2 5a3 3 0 0 1-6 2 M12 5v14"),
            Map.entry("chart", "M4 20h16 M7 16v-5 M12 16V6 M17 16v-8"),
            Map.entry("check", "M5 12l5 5 9-10"),
            Map.entry("download", "M12 4v11 M7 10l5 5 5-5 M5 20h14"),
            Map.entry("edit", "M4 20h4L19 9l-4-4L4 16z M13 7l4 4"),
            Map.entry("eye", "M2 12c3-5 6.5-7 10-7c3.5 0 7 2 10 7c-3 5-6.5 7-10 7c-3.5 0-7-2-10-7z"
                    + " M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z"),
            Map.entry("eyeOff", "M2 12c3-5 6.5-7 10-7c3.5 0 7 2 10 7c-3 5-6.5 7-10 7c-3.5 0-7-2-10-7z"
                    + " M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z M3 3l18 18"),
            Map.entry("file", "M6 3h8l5 5v13H6z M14 3v5h5 M9 13h6 M9 17h6"),
            Map.entry("folder", "M3 6h6l2 2h10v11H3z"),
            Map.entry("gear", "M12 6a6 6 0 1 0 0 12a6 6 0 1 0 0-12z M12 10a2 2 0 1 0 0 4a2 2 0 1 0 0-4z"
                    + " M12 2v4 M12 18v4 M2 12h4 M18 12h4 M4.9 4.9l2.9 2.9 M16.2 16.2l2.9 2.9"
                    + " M4.9 19.1l2.9-2.9 M16.2 7.8l2.9-2.9"),
            Map.entry("lock", "M5 11h14v10H5z M8 11V7a4 4 0 0 1 8 0v4"),
            Map.entry("mail", "M3 5h18v14H3z M3 6l9 7 9-7"),
            Map.entry("message", "M4 4h16v12H9l-5 4z"),
            Map.entry("reply", "M9 7l-5 5 5 5 M4 12h11a5 5 0 0 1 5 5v2"),
            Map.entry("share", "M18 3a3 3 0 1 0 0 6a3 3 0 1 0 0-6z M6 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z"
                    + " M18 15a3 3 0 1 0 0 6a3 3 0 1 0 0-6z M8.6 10.5l6.8-4 M8.6 13.5l6.8 4"),
            Map.entry("shield", "M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z"),
            Map.entry("star", "M12 3l2.8 5.7 6.2.9-4.5 4.4 1.1 6.2L12 17.3l-5.6 2.9 1.1-6.2L3 9.6l6.2-.9z"),
            Map.entry("tag", "M3 3h8l10 10-8 8L3 11z M7.5 6a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z"),
            Map.entry("trophy", "M8 4h8v6a4 4 0 0 1-8 0z M8 6H5a3 3 0 0 0 3 4 M16 6h3a3 3 0 0 1-3 4"
                    + " M12 14v4 M8 21h8 M9 18h6v3H9z"),
            Map.entry("upvote", "M12 4l8 9h-5v7H9v-7H4z"),
            Map.entry("users", "M9 11a4 4 0 1 0 0-8a4 4 0 1 0 0 8z M2 21c0-4 3-6 7-6c4 0 7 2 7 6"
                    + " M16 3.5a4 4 0 0 1 0 7.5 M19 15c2 .8 3 2.8 3 6"),
            Map.entry("view", "M2 12c3-5 6.5-7 10-7c3.5 0 7 2 10 7c-3 5-6.5 7-10 7c-3.5 0-7-2-10-7z"
                    + " M12 10a2 2 0 1 0 0 4a2 2 0 1 0 0-4z"),
            Map.entry("zap", "M13 2L4 14h7l-1 8 9-12h-7z"));

    private Icons() {}

    /**
     * Default 16 px grey glyph. It also carries the {@code nexus-icon-default} class, so the dark
     * theme can recolour it; glyphs with an explicit colour keep that colour.
     */
    public static Node node(String name) {
        Pane box = (Pane) node(name, DEFAULT_SIZE, DEFAULT_COLOR, DEFAULT_STROKE);
        box.getChildren().get(0).getStyleClass().add("nexus-icon-default");
        return box;
    }

    /**
     * The stroke width is in grid units (24 = full size), so it scales with the glyph. An unknown
     * or null name gives a plain circle rather than failing.
     */
    public static Node node(String name, int size, String colorHex, double strokeWidth) {
        String content = name == null ? FALLBACK : PATHS.getOrDefault(name, FALLBACK);
        SVGPath path = new SVGPath();
        path.setContent(content);
        path.setFill(null);
        path.setStroke(parseColor(colorHex));
        path.setStrokeWidth(strokeWidth);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        path.getStyleClass().add("nexus-icon-glyph");
        return fixedBox(path, size);
    }

    /** The four-colour "G" mark used on the Google sign-in button. */
    public static Node googleLogo(int size) {
        Group mark = new Group(
                arc(40, 100, "#EA4335"),
                arc(140, 80, "#FBBC05"),
                arc(220, 100, "#34A853"),
                arc(320, 40, "#4285F4"));
        Line bar = new Line(12, 12, 19.2, 12);
        bar.setStroke(Color.web("#4285F4"));
        bar.setStrokeWidth(3.4);
        bar.setStrokeLineCap(StrokeLineCap.BUTT);
        mark.getChildren().add(bar);
        return fixedBox(mark, size);
    }

    private static Arc arc(double startAngle, double length, String colorHex) {
        Arc arc = new Arc(12, 12, 7.5, 7.5, startAngle, length);
        arc.setType(ArcType.OPEN);
        arc.setFill(null);
        arc.setStroke(Color.web(colorHex));
        arc.setStrokeWidth(3.4);
        arc.setStrokeLineCap(StrokeLineCap.BUTT);
        return arc;
    }

    /**
     * Scaling from the origin keeps the 24-unit grid aligned with the box, and the box's own size
     * is what layout sees.
     */
    private static Pane fixedBox(Node content, int size) {
        double scale = size / 24.0;
        content.getTransforms().add(new Scale(scale, scale, 0, 0));
        Pane box = new Pane(content);
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        box.getStyleClass().add("nexus-icon");
        return box;
    }

    private static Color parseColor(String colorHex) {
        try {
            return colorHex == null ? Color.web(DEFAULT_COLOR) : Color.web(colorHex);
        } catch (IllegalArgumentException e) {
            return Color.web(DEFAULT_COLOR);
        }
    }
}
