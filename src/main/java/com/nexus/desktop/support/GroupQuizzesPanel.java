/*
 * Shows one group's quizzes from the local cache and keeps them in step with the server, as a flat
 * list for managers or as status sections for students. The constructor builds the toolbar and
 * scroll area, paints the cached quizzes at once, then queues a background pull. When the pull
 * succeeds, the cache is read again and the whole content box is rebuilt. loadFromCache picks the
 * lecturer or the student renderer by canManage. Both renderers build each row's meta text with
 * quizMetaLine, which reads extra fields from the quiz's raw JSON. The status label and refresh
 * button are shared by the cache load and the sync task.
 */
package com.nexus.desktop.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.lecturer.LecturerQuizDetailScreen;
import com.nexus.desktop.lecturer.LecturerQuizResultsScreen;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.student.StudentQuizDetailScreen;
import com.nexus.desktop.student.StudentQuizResultScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.EmptyStateView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

/**
 * Quizzes of a single group.  Adapts to the caller's role:
 *
 * <ul>
 *   <li>Managers — list of the group's cached quizzes with a status pill,
 *       <em>Open</em> and <em>Results</em> actions per row, plus
 *       <em>Manage all</em> and <em>New quiz</em> (the builder with the
 *       group pre-selected) in the toolbar.</li>
 *   <li>Students — bucketed Available / Upcoming / Completed / Missed list
 *       cached for the enrolled course.</li>
 * </ul>
 */
public final class GroupQuizzesPanel extends BorderPane {

    /**
     * Sets the order of the student sections and is also the full set of bucket keys that are
     * recognised; a quiz whose bucket is not listed here goes to the extra "All" section.
     */
    private static final List<String> BUCKET_ORDER = List.of(
            "available", "upcoming", "completed", "missed"
    );
    /**
     * Looked up with getOrDefault, so a key missing here, such as "All", is shown as its own raw
     * text.
     */
    private static final Map<String, String> BUCKET_LABELS = Map.of(
            "available", "Available",
            "upcoming",  "Upcoming",
            "completed", "Completed",
            "missed",    "Missed"
    );
    /**
     * Looked up with a default of "", so the "All" section shows an empty subtitle.
     */
    private static final Map<String, String> BUCKET_SUBS = Map.of(
            "available", "Open now. Start before the closing time.",
            "upcoming",  "Not open yet. Check back when they begin.",
            "completed", "Quizzes you have already submitted.",
            "missed",    "Closed, expired, or out of attempts."
    );

    /**
     * Used for the cache read, the server pull, the builder's group pre-selection and the student
     * detail screen.
     */
    private final long    groupId;
    /**
     * Fixed at construction: the toolbar buttons and the render path both depend on it, and
     * nothing switches them afterwards.
     */
    private final boolean canManage;

    /**
     * Written by loadFromCache (quiz count or "No quizzes yet") and by the sync handlers; after a
     * successful sync the sync text replaces the count because it is set after the reload.
     */
    private final Label   statusLabel   = new Label("Loading...");
    private final Button  refreshButton = new Button("Refresh");
    /**
     * Cleared and refilled on every cache load, so it only ever holds one render.
     */
    private final VBox    contentBox    = new VBox(16);

    public GroupQuizzesPanel(long groupId, boolean canManage) {
        this.groupId   = groupId;
        this.canManage = canManage;
        // Runs after both fields are assigned because buildToolbar reads canManage and groupId.
        setTop(buildToolbar());

        VBox wrapper = new VBox(contentBox);
        wrapper.setPadding(new Insets(16));

        ScrollPane scroll = new ScrollPane(wrapper);
        scroll.setFitToWidth(true);
        // With fit-to-height off, content taller than the viewport keeps its height, so the
        // vertical scrollbar appears when needed.
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setPannable(true);
        scroll.getStyleClass().add("nexus-dashboard-scroll");
        setCenter(scroll);

        refreshButton.setOnAction(e -> syncAndRefresh());
        // The cached data is painted synchronously so the panel has content before any network
        // call finishes.
        loadFromCache();
        // runLater queues the first sync on the FX thread to run after the constructor has
        // returned.
        Platform.runLater(this::syncAndRefresh);
    }

    // ── Toolbar ────────────────────────────────────────────────────────────────

    private HBox buildToolbar() {
        Label title = new Label("Course Quizzes");
        title.getStyleClass().add("nexus-screen-title");
        Label sub = new Label(canManage
                ? "Create, publish, review, and analyze course quizzes."
                : "Available quizzes and your attempt status.");
        sub.getStyleClass().add("nexus-toolbar-status");
        sub.setWrapText(true);
        VBox titleBox = new VBox(2, title, sub);

        // The spacer takes all spare width, pushing the status, Refresh and action buttons to the
        // right edge.
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar;
        if (canManage) {
            Button manageAll = new Button("Manage all");
            manageAll.getStyleClass().add("nexus-btn-secondary");
            // Opens the same builder as New quiz, but without the groupId argument.
            manageAll.setOnAction(e ->
                    NavigationController.get().navigate(new LecturerQuizBuilderScreen()));

            Button newQuiz = new Button("New quiz");
            newQuiz.getStyleClass().add("nexus-btn-primary");
            newQuiz.setOnAction(e ->
                    NavigationController.get().navigate(new LecturerQuizBuilderScreen(groupId)));

            bar = new HBox(10, titleBox, spacer, statusLabel, refreshButton,
                    manageAll, newQuiz);
        } else {
            bar = new HBox(10, titleBox, spacer, statusLabel, refreshButton);
        }
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12));
        bar.getStyleClass().add("nexus-toolbar");
        return bar;
    }

    // ── Data load ──────────────────────────────────────────────────────────────

    private void loadFromCache() {
        contentBox.getChildren().clear();
        List<CachedQuiz> quizzes = CacheService.get().getCachedQuizzes(groupId);
        // An empty cache returns early for both roles, so students see one empty state and no
        // bucket sections.
        if (quizzes.isEmpty()) {
            contentBox.getChildren().add(new EmptyStateView(
                    "QZ", "No quizzes created yet.",
                    canManage
                            ? "Create the first quiz for this course and publish it when questions are ready."
                            : "Lecturer-created quizzes for this course will appear here."
            ));
            statusLabel.setText("No quizzes yet");
            return;
        }

        if (canManage) {
            renderLecturerList(quizzes);
        } else {
            renderStudentBuckets(quizzes);
        }
        // The count covers every cached quiz, including any that fall into the student "All"
        // section.
        statusLabel.setText(quizzes.size() + " quiz(zes)");
    }

    // ── Lecturer list view ─────────────────────────────────────────────────────

    private void renderLecturerList(List<CachedQuiz> quizzes) {
        // One formatter is built per render and shared by all rows.
        DateTimeFormatter fmt = dateTimeFormatter();
        VBox list = new VBox(8);
        for (CachedQuiz q : quizzes) {
            list.getChildren().add(lecturerRow(q, fmt));
        }
        contentBox.getChildren().add(list);
    }

    /**
     * Each button's lambda captures its own q, so Open and Results navigate to that row's quiz by
     * serverId and title.
     */
    private HBox lecturerRow(CachedQuiz q, DateTimeFormatter fmt) {
        StackPane icon = quizIcon();

        Label title = new Label(q.title());
        title.getStyleClass().add("nexus-card-title");
        // Text and tone come from the same raw status: null gives "Draft" with the neutral tone,
        // and "ACTIVE" gives "Active" with the success tone because both helpers lowercase first.
        Label statusPill = new Label(prettyStatus(q.status()));
        statusPill.getStyleClass().add(quizStatusTone(q.status()));
        statusPill.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");
        HBox titleRow = new HBox(8, title, statusPill);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Passing true leaves out the attempts-allowed part.
        Label meta = new Label(quizMetaLine(q, fmt, true));
        meta.getStyleClass().add("nexus-toolbar-status");
        meta.setWrapText(true);

        VBox body = new VBox(2, titleRow, meta);
        body.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(body, Priority.ALWAYS);

        HBox actions = new HBox(8);
        actions.setAlignment(Pos.CENTER_RIGHT);

        Button open = new Button("Open");
        open.getStyleClass().add("nexus-btn-primary");
        open.setOnAction(e ->
                NavigationController.get().navigate(new LecturerQuizDetailScreen(q.serverId(), q.title())));
        actions.getChildren().add(open);

        Button results = new Button("Results");
        results.getStyleClass().add("nexus-btn-secondary");
        results.setOnAction(e ->
                NavigationController.get().navigate(new LecturerQuizResultsScreen(q.serverId(), q.title())));
        actions.getChildren().add(results);

        HBox row = new HBox(12, icon, body, actions);
        row.getStyleClass().add("nexus-card");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12));
        return row;
    }

    // ── Student bucket view ────────────────────────────────────────────────────

    private void renderStudentBuckets(List<CachedQuiz> quizzes) {
        // Every key is seeded with an empty list in BUCKET_ORDER, so all four sections exist even
        // when empty, and containsKey doubles as the validity check.
        Map<String, List<CachedQuiz>> buckets = new java.util.LinkedHashMap<>();
        for (String key : BUCKET_ORDER) buckets.put(key, new ArrayList<>());
        List<CachedQuiz> unbucketed = new ArrayList<>();
        for (CachedQuiz q : quizzes) {
            String bucket = q.studentBucket();
            // The match is exact and case-sensitive: a null bucket, "Available" or an unlisted
            // value goes to unbucketed.
            if (bucket != null && buckets.containsKey(bucket)) {
                buckets.get(bucket).add(q);
            } else {
                unbucketed.add(q);
            }
        }

        DateTimeFormatter fmt = dateTimeFormatter();
        // All four sections are always added, each followed by a separator.
        for (String key : BUCKET_ORDER) {
            List<CachedQuiz> items = buckets.get(key);
            VBox section = buildBucketSection(key, items, fmt);
            contentBox.getChildren().add(section);
            contentBox.getChildren().add(new Separator());
        }
        // Leftover quizzes get an "All" section after the last separator; otherwise the trailing
        // separator is removed so the list does not end with a rule.
        if (!unbucketed.isEmpty()) {
            // Under the key "All" the header reads "All" and the subtitle is empty. studentRow's
            // switch also falls to its default, so these rows show "Unavailable".
            VBox section = buildBucketSection("All", unbucketed, fmt);
            contentBox.getChildren().add(section);
        } else if (!contentBox.getChildren().isEmpty()
                && contentBox.getChildren().get(contentBox.getChildren().size() - 1) instanceof Separator) {
            contentBox.getChildren().remove(contentBox.getChildren().size() - 1);
        }
    }

    /**
     * Builds a header (label, count badge, subtitle) above either the quiz rows or a placeholder;
     * the key drives the lookups and the row actions.
     */
    private VBox buildBucketSection(String key, List<CachedQuiz> items, DateTimeFormatter fmt) {
        Label header = new Label(BUCKET_LABELS.getOrDefault(key, key));
        header.getStyleClass().add("nexus-card-title");
        // For an empty bucket the badge shows 0.
        Label count = new Label(String.valueOf(items.size()));
        count.getStyleClass().add("nexus-badge-neutral");
        count.setStyle("-fx-padding: 1 8; -fx-font-size: 11px;");
        Label sub = new Label(BUCKET_SUBS.getOrDefault(key, ""));
        sub.getStyleClass().add("nexus-toolbar-status");
        sub.setWrapText(true);

        HBox headerRow = new HBox(8, header, count);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        VBox head = new VBox(2, headerRow, sub);

        VBox rows = new VBox(8);
        // Empty buckets keep their section and show a placeholder; only "available" gets its own
        // hint text.
        if (items.isEmpty()) {
            rows.getChildren().add(new EmptyStateView(
                    "QZ",
                    "Nothing here yet.",
                    "available".equals(key)
                            ? "Active quizzes you can start will show up here."
                            : "Quizzes will move into this section automatically."
            ));
        } else {
            for (CachedQuiz q : items) {
                rows.getChildren().add(studentRow(q, key, fmt));
            }
        }
        VBox section = new VBox(8, head, rows);
        section.setPadding(new Insets(0, 0, 8, 0));
        return section;
    }

    /**
     * The actions come from the bucket key passed in, i.e. the section the row is drawn in, not
     * from q.studentBucket() directly.
     */
    private HBox studentRow(CachedQuiz q, String bucket, DateTimeFormatter fmt) {
        StackPane icon = quizIcon();

        Label title = new Label(q.title());
        title.getStyleClass().add("nexus-card-title");
        HBox titleRow = new HBox(8, title);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Passing false adds the attempts-allowed part for students.
        Label meta = new Label(quizMetaLine(q, fmt, false));
        meta.getStyleClass().add("nexus-toolbar-status");
        meta.setWrapText(true);

        VBox body = new VBox(2, titleRow, meta);
        body.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(body, Priority.ALWAYS);

        HBox actions = new HBox(8);
        actions.setAlignment(Pos.CENTER_RIGHT);
        // Only "completed" and "available" get buttons. "upcoming" gets a label, and every other
        // key, including "missed" and "All", gets the "Unavailable" label.
        switch (bucket) {
            case "completed" -> {
                Button view = new Button("View result");
                view.getStyleClass().add("nexus-btn-secondary");
                view.setOnAction(e -> NavigationController.get()
                        .navigate(new StudentQuizResultScreen(q.serverId())));
                actions.getChildren().add(view);
            }
            case "available" -> {
                Button start = new Button("Start quiz");
                start.getStyleClass().add("nexus-btn-primary");
                start.setOnAction(e -> NavigationController.get()
                        .navigate(new StudentQuizDetailScreen(groupId, q.serverId())));
                actions.getChildren().add(start);
            }
            case "upcoming" -> {
                Label muted = new Label("Not yet open");
                muted.getStyleClass().add("nexus-badge-neutral");
                muted.setStyle("-fx-padding: 4 10;");
                actions.getChildren().add(muted);
            }
            default -> {
                Label muted = new Label("Unavailable");
                muted.getStyleClass().add("nexus-badge-neutral");
                muted.setStyle("-fx-padding: 4 10;");
                actions.getChildren().add(muted);
            }
        }

        HBox row = new HBox(12, icon, body, actions);
        row.getStyleClass().add("nexus-card");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12));
        return row;
    }

    // ── Shared widgets ─────────────────────────────────────────────────────────

    private static StackPane quizIcon() {
        // Min and max are both 36, so the chip keeps a fixed square size and is not stretched by
        // the row's HBox.
        StackPane chip = new StackPane();
        chip.getStyleClass().add("nexus-badge-neutral");
        chip.setStyle("-fx-background-radius: 8; -fx-border-radius: 8;");
        chip.setMinSize(36, 36);
        chip.setMaxSize(36, 36);
        chip.setAlignment(Pos.CENTER);
        SVGPath icon = new SVGPath();
        icon.setContent("M9 11h6 M9 15h4 M5 3h14v18H5z");
        chip.getChildren().add(icon);
        return chip;
    }

    /**
     * Built fresh on each call. The zone is required to format an Instant with date fields, and
     * the English locale keeps month abbreviations the same whatever the system locale.
     */
    private static DateTimeFormatter dateTimeFormatter() {
        return DateTimeFormatter.ofPattern("MMM d, yyyy 'at' HH:mm")
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneId.systemDefault());
    }

    /**
     * Known statuses match case-insensitively. The default keeps the original casing and only
     * upper-cases the first letter: "pending" becomes "Pending", and "PENDING" stays "PENDING".
     */
    private static String prettyStatus(String status) {
        if (status == null || status.isBlank()) return "Draft";
        return switch (status.toLowerCase(Locale.ROOT)) {
            case "draft"     -> "Draft";
            case "scheduled" -> "Scheduled";
            case "active"    -> "Active";
            case "closed"    -> "Closed";
            case "archived"  -> "Archived";
            default          -> Character.toUpperCase(status.charAt(0)) + status.substring(1);
        };
    }

    /**
     * Unlike prettyStatus, a blank status is not caught here; it reaches the default and gets the
     * neutral tone, the same as "draft".
     */
    private static String quizStatusTone(String status) {
        if (status == null) return "nexus-badge-neutral";
        return switch (status.toLowerCase(Locale.ROOT)) {
            case "active"    -> "nexus-badge-success";
            case "scheduled" -> "nexus-badge-info";
            case "closed"    -> "nexus-badge-warning";
            case "archived"  -> "nexus-badge-danger";
            default          -> "nexus-badge-neutral";
        };
    }

    /**
     * Build the meta line shown under each quiz row.  Combines the question
     * count and schedule window from the cached raw JSON with the duration
     * and (for students) attempts allowed; when none are present, falls back
     * to the last update time or a dash.
     */
    private static String quizMetaLine(CachedQuiz q, DateTimeFormatter fmt, boolean lecturer) {
        // Each part adds the " · " separator only when something is already in the builder, so
        // there is never a leading separator. A lecturer row with 10 questions, 30 minutes and no
        // dates reads "10 questions · 30 min".
        StringBuilder sb = new StringBuilder();

        // Singular only for exactly 1: 1 gives "1 question", 0 gives "0 questions".
        Integer questions = readInt(q, "questions_count");
        if (questions != null) {
            sb.append(questions).append(questions == 1 ? " question" : " questions");
        }
        // Duration comes from the typed field on CachedQuiz, not from the raw JSON.
        Integer duration = q.durationMinutes();
        if (duration != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(duration).append(" min");
        }
        // A blank or missing value is skipped. A value formatIso cannot parse is shown as it
        // stands after "Opens".
        String startAt = readString(q, "start_at");
        if (startAt != null && !startAt.isBlank()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("Opens ").append(formatIso(startAt, fmt));
        }
        String closeAt = readString(q, "close_at");
        if (closeAt != null && !closeAt.isBlank()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("Closes ").append(formatIso(closeAt, fmt));
        }
        if (!lecturer) {
            Integer allowed = q.attemptsAllowed();
            if (allowed != null) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append("Attempts allowed: ").append(allowed);
            }
        }
        // The updated-time fallback is used only when no other part was added; with no update time
        // either, the line is a single dash.
        if (sb.length() == 0) {
            Instant updated = q.updatedAt();
            if (updated != null) sb.append("Updated ").append(fmt.format(updated));
            else sb.append("—");
        }
        return sb.toString();
    }

    /**
     * Parses the whole raw JSON on every call, so one meta line can parse it up to three times. A
     * parse error or a missing or null field gives null. A non-numeric value goes through
     * Jackson's asInt coercion, which yields 0 when it cannot parse.
     */
    private static Integer readInt(CachedQuiz q, String field) {
        if (q.rawJson() == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(q.rawJson());
            JsonNode f = node.get(field);
            return (f == null || f.isNull()) ? null : f.asInt();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup as readInt. Jackson's asText gives "" for an object or array value, which the
     * caller's isBlank check then skips.
     */
    private static String readString(CachedQuiz q, String field) {
        if (q.rawJson() == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(q.rawJson());
            JsonNode f = node.get(field);
            return (f == null || f.isNull()) ? null : f.asText();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Instant.parse needs a full ISO instant. Anything it rejects, such as a date without a time,
     * is returned unchanged rather than dropped.
     */
    private static String formatIso(String iso, DateTimeFormatter fmt) {
        try {
            Instant inst = Instant.parse(iso);
            return fmt.format(inst);
        } catch (Exception e) {
            return iso;
        }
    }

    // ── Sync ───────────────────────────────────────────────────────────────────

    private void syncAndRefresh() {
        // Runs on the FX thread before the task starts, so the button is disabled for the whole
        // pull and the Refresh button cannot start a second one.
        statusLabel.setText("Syncing...");
        refreshButton.setDisable(true);

        // The pull runs off the FX thread; its Boolean result tells success from a handled
        // failure.
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() {
                return CacheService.get().pullQuizzesForGroup(groupId);
            }
        };
        // Runs on the FX thread. The cache is reloaded even when the pull returned false, and the
        // sync message is set after loadFromCache so it replaces the count text.
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            loadFromCache();
            statusLabel.setText(Boolean.TRUE.equals(task.getValue())
                    ? "Quizzes up to date." : "Sync failed.");
        });
        // Runs when call() throws. The content is not reloaded, so the panel keeps showing what it
        // had.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Sync failed.");
        });
        new Thread(task, "sync-quizzes").start();
    }
}
