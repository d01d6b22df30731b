/*
 * Renders one admin operations module as a desktop screen: load() fetches
 * /admin/operations/<moduleKey> on a background Task, and rebuildFromData() turns the returned
 * data object into a toolbar, metric tiles, charts and record cards. The static factories fix the
 * module key, title, subtitle and fallback web path. The key then selects the endpoint, extra
 * toolbar buttons, filter rows, insight text and per-record actions. Each write runs in its own
 * Task, reports into statusLabel and calls load() again after a success. Field-held controls
 * survive repeated build() calls, so filter choices outlive reloads, and loadGeneration drops
 * stale responses.
 */
package com.nexus.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.services.ApiService;
import com.nexus.desktop.support.MessageConversationScreen;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AnalyticsVisuals;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.ModerationPipelineFlow;
import com.nexus.desktop.ui.components.StatCardTile;

import java.util.List;
import java.util.Locale;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The center slot holds one of four things at a time: the access-denied view, a LoadingView before
 * the first data arrives, an ErrorStateView after a failed load, or the scrolling module content.
 * The top slot holds the toolbar once build() has run.
 */
public final class AdminWebConsoleScreen extends BorderPane {

    /**
     * The key is used as the last path segment of the operations endpoint and is compared by
     * string in every per-module branch. A key that matches no branch still loads, using the
     * default layout, insight text, group label and tone.
     */
    private final String moduleKey;
    /**
     * The title is shown until a load succeeds, after which the server's "title" replaces it in
     * the toolbar. The intro block keeps showing the fallback title and subtitle.
     */
    private final String fallbackTitle;
    private final String fallbackSubtitle;
    /**
     * Used by openWebConsole until the first successful load, and afterwards whenever the server
     * data has no "webPath".
     */
    private final String fallbackWebPath;

    private final Label titleLabel = new Label();
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    private final Button webButton = new Button("Open Web Console");
    /**
     * These panes are fields, not locals, because build() runs again on every successful load.
     * Their children are cleared and refilled in rebuildFromData and populateVisuals, and they are
     * placed into each new layout.
     */
    private final FlowPane statsPane = new FlowPane(12, 12);
    /**
     * The log filter controls are fields so that a rebuild moves the same controls, with their
     * current text and selections, into the new filter row. logFilterQuery reads them on each
     * load.
     */
    private final javafx.scene.control.TextField logSearchField = new javafx.scene.control.TextField();
    private final javafx.scene.control.ComboBox<String> logActionFilter = new javafx.scene.control.ComboBox<>();
    private final javafx.scene.control.ComboBox<String> logSourceFilter = new javafx.scene.control.ComboBox<>();
    /**
     * These maps are keyed by the server's filter key and hold the display label. The combo boxes
     * show only labels, so logFilterQuery maps a chosen label back to its key with these maps.
     */
    private final java.util.Map<String, String> logActionLabels = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, String> logSourceLabels = new java.util.LinkedHashMap<>();
    /**
     * Recommendation filter controls and label maps. They follow the same key-to-label scheme as
     * the log filters and are read by recommendationFilterQuery.
     */
    private final javafx.scene.control.ComboBox<String> recAlgorithmFilter = new javafx.scene.control.ComboBox<>();
    private final javafx.scene.control.ComboBox<String> recStatusFilter = new javafx.scene.control.ComboBox<>();
    private final java.util.Map<String, String> recAlgorithmLabels = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, String> recStatusLabels = new java.util.LinkedHashMap<>();
    private final FlowPane visualsPane = new FlowPane(14, 14);
    private final VBox itemsBox = new VBox(10);
    /**
     * The pipeline pane is placed only in the moderation-overview layout and is filled by
     * renderPipeline.
     */
    private final VBox pipelinePane = new VBox();
    /**
     * Holds the "data" node of the last successful load, and stays null until then. load() uses
     * null to decide whether to show a LoadingView, and openWebConsole uses it to choose the web
     * path.
     */
    private JsonNode currentData;
    /**
     * A counter that load() increments for each request. A task's handlers apply their result only
     * if their captured value still equals this field.
     */
    private long loadGeneration;

    /**
     * Returns early for non-admins, so build() and load() never run and the screen shows only the
     * denied view. For admins, build() lays out the screen first, and load() then swaps in a
     * LoadingView until data arrives.
     */
    public AdminWebConsoleScreen(String moduleKey, String title, String subtitle, String webPath) {
        this.moduleKey = moduleKey;
        this.fallbackTitle = title;
        this.fallbackSubtitle = subtitle;
        this.fallbackWebPath = webPath;

        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }

        build();
        load();
    }

    /**
     * Each factory pairs a module key with its title, subtitle and fallback web path. The key
     * picks the /admin/operations/<key> endpoint, and the web path is used only for browser
     * handoff.
     */
    public static AdminWebConsoleScreen topics() {
        return new AdminWebConsoleScreen("topics", "Topic Management", "Pin, feature, lock, hide, archive, restore, and escalate platform topics.", "/admin/topics");
    }

    public static AdminWebConsoleScreen groups() {
        return new AdminWebConsoleScreen("groups", "Course Groups", "Review groups, membership, and archive state.", "/admin/groups");
    }

    public static AdminWebConsoleScreen quizzes() {
        return new AdminWebConsoleScreen("quizzes", "Quiz Oversight", "Inspect and archive assessments across the system.", "/admin/quizzes");
    }

    public static AdminWebConsoleScreen notices() {
        return new AdminWebConsoleScreen("notices", "New Announcement", "Create targeted platform announcements and review recent delivery.", "/admin/notices/create");
    }

    public static AdminWebConsoleScreen categoriesAndTags() {
        return new AdminWebConsoleScreen("taxonomy", "Categories, Tags & Keywords", "Maintain discovery taxonomy and moderation keywords.", "/admin/keywords");
    }

    public static AdminWebConsoleScreen recommendationOps() {
        return new AdminWebConsoleScreen("recommendations", "Recommendation Ops", "Inspect recommendation records and tune recommendation operations.", "/admin/recommendations/operations-center");
    }

    public static AdminWebConsoleScreen auditAndLogs() {
        return new AdminWebConsoleScreen("audit", "Audit & Logs", "Inspect activity logs, moderation history, and review trails.", "/admin/audit");
    }

    public static AdminWebConsoleScreen moderationPolicy() {
        return new AdminWebConsoleScreen("moderation-policy", "Moderation Policy", "Review moderation thresholds and AI moderation behavior.", "/admin/moderation/config");
    }

    public static AdminWebConsoleScreen archiveRecovery() {
        return new AdminWebConsoleScreen("archive", "Archive & Recovery", "Review archived content and restore eligible records.", "/admin/recovery");
    }

    public static AdminWebConsoleScreen desktopDistribution() {
        return new AdminWebConsoleScreen("desktop-release", "Desktop Distribution", "Review the Windows desktop download page and release handoff.", "/desktop/windows");
    }

    public static AdminWebConsoleScreen moderationOverview() {
        return new AdminWebConsoleScreen("moderation-overview", "Moderation Overview", "High-level moderation health across the platform.", "/admin/moderation/overview");
    }

    public static AdminWebConsoleScreen moderationLogs() {
        return new AdminWebConsoleScreen("moderation-logs", "Moderation Logs", "Immutable audit trail of every moderation decision.", "/admin/moderation/logs");
    }

    public static AdminWebConsoleScreen notifications() {
        return new AdminWebConsoleScreen("notifications", "Notifications", "Review unread notifications, system alerts, recommendation alerts, moderation alerts, and approval alerts.", "/notifications");
    }

    public static AdminWebConsoleScreen reports() {
        return new AdminWebConsoleScreen("reports", "Reports & Exports", "Access analytics exports, moderation reports, activity reports, recommendation reports, and system reports.", "/admin/analytics");
    }

    public static AdminWebConsoleScreen failedJobs() {
        return new AdminWebConsoleScreen("failed-jobs", "Failed Jobs", "Queue jobs that exhausted their retries -- retry or discard from the web console.", "/admin/queue/failed");
    }

    public static AdminWebConsoleScreen pendingJobs() {
        return new AdminWebConsoleScreen("pending-jobs", "Pending Jobs", "Queued and reserved jobs waiting to run.", "/admin/queue/pending");
    }

    public static AdminWebConsoleScreen support() {
        return new AdminWebConsoleScreen("support", "Support Inbox", "Support threads awaiting an admin reply.", "/conversations?filter=support");
    }

    public static AdminWebConsoleScreen lecturers() {
        return new AdminWebConsoleScreen("lecturers", "Lecturer Approvals", "Lecturer applications awaiting verification before they can act as staff.", "/admin/users");
    }

    public static AdminWebConsoleScreen actionSettings() {
        return new AdminWebConsoleScreen("action-settings", "Action Settings", "Customize the label, confirmation text, and success message shown for each moderation action.", "/admin/settings/actions");
    }

    public static AdminWebConsoleScreen participationLeaderboard() {
        return new AdminWebConsoleScreen("participation-leaderboard", "Overall Participation Leaderboard", "Every student ranked platform-wide by average participation across their own course groups.", "/participation-leaderboard");
    }

    /**
     * Creates a fresh toolbar and content tree around the field-held panes and controls, then
     * installs them as top and center. It runs from the constructor, from every rebuildFromData
     * and from the error view's retry, so it must tolerate being called many times.
     */
    private void build() {
        titleLabel.setText(fallbackTitle);
        titleLabel.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Button backButton = new Button("Back");
        // The back button is a new local each time, so wiring happens on every build.
        NavigationController.get().wireBack(backButton);
        refreshButton.setOnAction(e -> load());
        webButton.getStyleClass().add("nexus-btn-secondary");
        webButton.setOnAction(e -> openWebConsole());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, backButton, titleLabel, spacer, statusLabel);
        // Module-specific buttons are inserted between the status label and the shared Refresh and
        // web buttons. The "audit" and "moderation-logs" modules send Export to the same web
        // export path.
        if ("taxonomy".equals(moduleKey)) {
            Button addCategory = new Button("Add Category");
            addCategory.getStyleClass().add("nexus-btn-primary");
            addCategory.setOnAction(e -> showAddCategoryDialog());
            toolbar.getChildren().add(addCategory);
            Button addTag = new Button("Add Tag");
            addTag.getStyleClass().add("nexus-btn-primary");
            addTag.setOnAction(e -> showAddTagDialog());
            toolbar.getChildren().add(addTag);
            Button addKeyword = new Button("Add Keyword");
            addKeyword.getStyleClass().add("nexus-btn-primary");
            addKeyword.setOnAction(e -> showAddKeywordDialog());
            toolbar.getChildren().add(addKeyword);
        } else if ("notices".equals(moduleKey)) {
            Button compose = new Button("New Announcement");
            compose.getStyleClass().add("nexus-btn-primary");
            compose.setOnAction(e -> showComposeNoticeDialog());
            toolbar.getChildren().add(compose);
        } else if ("moderation-policy".equals(moduleKey)) {
            Button editPolicy = new Button("Edit Policy");
            editPolicy.getStyleClass().add("nexus-btn-primary");
            editPolicy.setOnAction(e -> showEditPolicyDialog());
            toolbar.getChildren().add(editPolicy);
        } else if ("recommendations".equals(moduleKey)) {
            Button configure = new Button("Configure");
            configure.getStyleClass().add("nexus-btn-primary");
            configure.setOnAction(e -> showRecommendationConfigDialog());
            toolbar.getChildren().add(configure);
            Button analytics = new Button("View Analytics");
            analytics.getStyleClass().add("nexus-btn-primary");
            analytics.setOnAction(e -> NavigationController.get().navigate(new AdminRecommendationAnalyticsScreen()));
            toolbar.getChildren().add(analytics);
            Button export = new Button("Export");
            export.getStyleClass().add("nexus-btn-secondary");
            export.setOnAction(e -> openWebPath("/admin/recommendations/export"));
            toolbar.getChildren().add(export);
        } else if ("audit".equals(moduleKey)) {
            Button export = new Button("Export");
            export.getStyleClass().add("nexus-btn-secondary");
            export.setOnAction(e -> openWebPath("/admin/moderation/logs/export"));
            toolbar.getChildren().add(export);
        } else if ("moderation-logs".equals(moduleKey)) {
            Button export = new Button("Export");
            export.getStyleClass().add("nexus-btn-secondary");
            export.setOnAction(e -> openWebPath("/admin/moderation/logs/export"));
            toolbar.getChildren().add(export);
        }
        // The shared buttons are added after any module buttons, so they always sit at the right
        // end of the toolbar.
        toolbar.getChildren().addAll(refreshButton, webButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        statsPane.setPadding(new Insets(0, 0, 4, 0));
        // Wrap stat tiles to the width of the screen.
        if (!statsPane.prefWrapLengthProperty().isBound()) {
            statsPane.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        }
        visualsPane.setPadding(new Insets(0, 0, 4, 0));
        // The isBound guard keeps the first width binding in place when build() runs again. The
        // pane's wrap length then follows the screen width minus a fixed margin.
        if (!visualsPane.prefWrapLengthProperty().isBound()) {
            visualsPane.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        }
        itemsBox.setPadding(new Insets(0, 0, 24, 0));
        // Moderation logs and recommendations get a filter row under the intro, and moderation
        // overview gets the pipeline pane. Its last section is headed "Latest Reports" instead of
        // "Latest Records". Every other key uses the plain layout.
        VBox content = "moderation-logs".equals(moduleKey)
                ? new VBox(16, moduleIntro(), buildLogFilters(), sectionLabel("Live Metrics"), statsPane, sectionLabel("Visual Intelligence"), visualsPane, sectionLabel("Latest Records"), itemsBox)
                : "recommendations".equals(moduleKey)
                ? new VBox(16, moduleIntro(), buildRecommendationFilters(), sectionLabel("Live Metrics"), statsPane,
                        sectionLabel("Visual Intelligence"), visualsPane, sectionLabel("Latest Records"), itemsBox)
                : "moderation-overview".equals(moduleKey)
                ? new VBox(16, moduleIntro(), pipelinePane, sectionLabel("Live Metrics"), statsPane, sectionLabel("Visual Intelligence"), visualsPane, sectionLabel("Latest Reports"), itemsBox)
                : new VBox(16, moduleIntro(), sectionLabel("Live Metrics"), statsPane, sectionLabel("Visual Intelligence"), visualsPane, sectionLabel("Latest Records"), itemsBox);
        content.setPadding(new Insets(20));
        // fitToWidth makes the content stretch to the viewport width, which lets the width
        // bindings on the flow panes take effect.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("nexus-scroll");

        // Setting center here replaces any LoadingView or ErrorStateView that load() or
        // showLoadError put there earlier.
        setTop(toolbar);
        setCenter(scroll);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Fetches the full policy first and opens the editor only after it arrives, so the dialog
     * always starts from server values. A refused response or a thrown exception only writes to
     * the status line.
     */
    private void showEditPolicyDialog() {
        Task<ApiService.ApiResult<JsonNode>> loadTask = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                return ApiService.get().get("/admin/operations/moderation-policy/full");
            }
        };
        loadTask.setOnSucceeded(e -> {
            ApiService.ApiResult<JsonNode> result = loadTask.getValue();
            // The dialog receives the "data" child. If it is missing, path() yields a missing
            // node, every field read falls back to its default, and the form opens with defaults
            // such as 0.7 and 60 minutes.
            if (result.success() && result.body() != null) renderEditPolicyDialog(result.body().path("data"));
            else statusLabel.setText("Could not load policy settings.");
        });
        loadTask.setOnFailed(e -> statusLabel.setText("Could not load policy settings."));
        new Thread(loadTask, "admin-load-policy").start();
    }

    /**
     * Builds a form from the current policy node and, on Save, posts every field back in one body.
     * Fields are never omitted, so the server always receives the full policy.
     */
    private void renderEditPolicyDialog(JsonNode current) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Moderation Policy");
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        // Each spinner's bounds are fixed here, and its initial value comes from the server or the
        // default shown in its hint. The confidence spinner ranges from 0.1 to 1.0 in steps of
        // 0.05, starting at 0.7 when the field is absent.
        Spinner<Double> confidenceThreshold = new Spinner<>(0.1, 1.0, current.path("ai_confidence_threshold").asDouble(0.7), 0.05);
        confidenceThreshold.setEditable(true);
        Spinner<Double> autoRejectThreshold = new Spinner<>(0.1, 1.0, current.path("ai_auto_reject_threshold").asDouble(0.98), 0.01);
        autoRejectThreshold.setEditable(true);
        Spinner<Integer> autoPublishTimeout = new Spinner<>(5, 10080, current.path("auto_publish_timeout_minutes").asInt(60));
        autoPublishTimeout.setEditable(true);
        Spinner<Integer> maxRetries = new Spinner<>(0, 10, current.path("max_retry_attempts").asInt(3));
        maxRetries.setEditable(true);
        Spinner<Integer> retryDelay = new Spinner<>(10, 3600, current.path("retry_delay_seconds").asInt(60));
        retryDelay.setEditable(true);
        ComboBox<String> fallbackPolicy = new ComboBox<>();
        fallbackPolicy.getItems().addAll("unreviewed", "approve", "block");
        fallbackPolicy.setValue(current.path("ai_fallback_policy").asText("unreviewed"));

        // exempt_roles is read as an array of role strings. Any role other than these three is not
        // shown, and it is not sent back, because the saved list is rebuilt from the checkboxes
        // alone.
        java.util.Set<String> exemptCurrent = new java.util.HashSet<>();
        current.path("exempt_roles").forEach(n -> exemptCurrent.add(n.asText()));
        CheckBox exemptStudent = new CheckBox("Student");
        exemptStudent.setSelected(exemptCurrent.contains("student"));
        CheckBox exemptLecturer = new CheckBox("Lecturer");
        exemptLecturer.setSelected(exemptCurrent.contains("lecturer"));
        CheckBox exemptAdmin = new CheckBox("Administrator");
        exemptAdmin.setSelected(exemptCurrent.contains("administrator"));
        CheckBox queueEnabled = new CheckBox("Enable Queue Processing");
        queueEnabled.setSelected(current.path("queue_enabled").asBoolean(true));
        CheckBox moderationEnabled = new CheckBox("Enable AI Moderation");
        moderationEnabled.setSelected(current.path("moderation_enabled").asBoolean(true));

        // All five spinners and the combo box share one width so the fields line up inside their
        // cards.
        for (Spinner<?> s : List.of(confidenceThreshold, autoRejectThreshold, autoPublishTimeout, maxRetries, retryDelay)) {
            s.setPrefWidth(240);
        }
        fallbackPolicy.setPrefWidth(240);

        Node aiAnalysis = policySection("AI Analysis", "Confidence thresholds and fallback behaviour",
                policyField("Confidence Threshold (0.1-1.0)", confidenceThreshold, "Min confidence to auto-approve. Default: 0.70"),
                policyField("Auto-Reject Threshold (0.1-1.0)", autoRejectThreshold, "Confidence required to auto-block flagged content. Default: 0.98"),
                policyField("AI Fallback Policy", fallbackPolicy, "What happens when the AI service cannot be reached."),
                policyField("Max Retry Attempts", maxRetries, "Maximum retries for failed AI requests. Default: 3"),
                policyToggle(moderationEnabled, "Disable to bypass AI analysis entirely."));
        Node publicationRules = policySection("Publication Rules", "Auto-publish timeout and role exemptions",
                policyField("Auto-Publish Timeout (min)", autoPublishTimeout, "Pending content older than this is auto-published. Default: 60 min"),
                policyField("Exempt Roles", new HBox(10, exemptStudent, exemptLecturer, exemptAdmin),
                        "Submissions from these roles skip AI moderation."));
        Node queueProcessing = policySection("Queue Processing", "Background job settings",
                policyField("Retry Delay (sec)", retryDelay, "Delay between retry attempts for failed AI requests. Default: 60"),
                policyToggle(queueEnabled, "Disable to process moderation synchronously."));

        // A wrap length of 700 lets two 320-wide cards sit side by side before the third wraps
        // below them.
        FlowPane sections = new FlowPane(16, 16, aiAnalysis, publicationRules, queueProcessing);
        sections.setPadding(new Insets(4));
        sections.setPrefWrapLength(700);
        ScrollPane scroll = new ScrollPane(sections);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(740, 560);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        // showAndWait blocks until the dialog closes. Only the Save button continues, and Cancel
        // or closing the window returns early without touching the status line.
        dialog.showAndWait().ifPresent(response -> {
            if (response != saveType) return;
            // A LinkedHashMap keeps the keys in the order they are put, so the posted body follows
            // this field order.
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("ai_confidence_threshold", confidenceThreshold.getValue());
            body.put("ai_auto_reject_threshold", autoRejectThreshold.getValue());
            body.put("auto_publish_timeout_minutes", autoPublishTimeout.getValue());
            body.put("ai_fallback_policy", fallbackPolicy.getValue());
            body.put("max_retry_attempts", maxRetries.getValue());
            body.put("retry_delay_seconds", retryDelay.getValue());
            // The list is built in the fixed order student, lecturer, administrator. If no boxes
            // are ticked, an empty list is sent.
            List<String> exempt = new java.util.ArrayList<>();
            if (exemptStudent.isSelected()) exempt.add("student");
            if (exemptLecturer.isSelected()) exempt.add("lecturer");
            if (exemptAdmin.isSelected()) exempt.add("administrator");
            body.put("exempt_roles", exempt);
            body.put("queue_enabled", queueEnabled.isSelected());
            body.put("moderation_enabled", moderationEnabled.isSelected());

            statusLabel.setText("Saving...");
            // The save goes to the same path the policy was loaded from. On success the message
            // comes from the server's "message" field, with "Policy updated." as the fallback.
            Task<ApiService.ApiResult<JsonNode>> saveTask = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/moderation-policy/full", body);
                }
            };
            saveTask.setOnSucceeded(ev -> {
                ApiService.ApiResult<JsonNode> saveResult = saveTask.getValue();
                statusLabel.setText(saveResult.success() ? text(saveResult.body(), "message", "Policy updated.")
                        : "Could not save policy.");
                // Only a save reloads, so a refusal stays in the status line.
                if (saveResult.success()) load();
            });
            saveTask.setOnFailed(ev -> statusLabel.setText("Could not save policy."));
            new Thread(saveTask, "admin-save-policy").start();
        });
    }

    /**
     * Wraps a titled card around the given field nodes. The card's preferred width is 320 and its
     * maximum is 340, so the dialog's FlowPane can fit two cards per row.
     */
    private static Node policySection(String title, String subtitle, Node... fields) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-visual-title");
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.getStyleClass().add("nexus-inline-muted");
        subtitleLabel.setWrapText(true);
        VBox card = new VBox(12, titleLabel, subtitleLabel);
        card.getChildren().addAll(fields);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setPrefWidth(320);
        card.setMaxWidth(340);
        return card;
    }

    /**
     * Stacks a bold label, the control and a wrapping muted hint, five pixels apart.
     */
    private static Node policyField(String label, Node control, String hint) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("nexus-action-title");
        Label hintLabel = new Label(hint);
        hintLabel.getStyleClass().add("nexus-inline-muted");
        hintLabel.setWrapText(true);
        return new VBox(5, labelNode, control, hintLabel);
    }

    /**
     * The same layout as policyField, except the checkbox carries its own text, so no separate
     * label is added.
     */
    private static Node policyToggle(CheckBox box, String hint) {
        Label hintLabel = new Label(hint);
        hintLabel.getStyleClass().add("nexus-inline-muted");
        hintLabel.setWrapText(true);
        return new VBox(5, box, hintLabel);
    }

    /**
     * Loads the recommendation configuration before opening its editor. It mirrors the policy
     * flow: success with a body opens the dialog, and anything else only sets the status text.
     */
    private void showRecommendationConfigDialog() {
        Task<ApiService.ApiResult<JsonNode>> loadTask = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                return ApiService.get().get("/admin/operations/recommendations/config");
            }
        };
        loadTask.setOnSucceeded(e -> {
            ApiService.ApiResult<JsonNode> result = loadTask.getValue();
            if (result.success() && result.body() != null) {
                renderRecommendationConfigDialog(result.body().path("data"));
            } else {
                statusLabel.setText("Could not load recommendation config.");
            }
        });
        loadTask.setOnFailed(e -> statusLabel.setText("Could not load recommendation config."));
        new Thread(loadTask, "admin-load-rec-config").start();
    }

    /**
     * Every spinner starts from the server value parsed with parseIntOr or parseDoubleOr, so a
     * string value such as "3600" works as well as a JSON number. On Save all eight fields are
     * posted.
     */
    private void renderRecommendationConfigDialog(JsonNode current) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Recommendation Operations Configuration");
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        // For example, a cache TTL of "3600" gives 3600, while "3600.0" or "abc" fails
        // Integer.parseInt and falls back to 3600. The spinner itself allows 60 to 86400.
        Spinner<Integer> cacheTtl = new Spinner<>(60, 86400, parseIntOr(current, "recommendation_cache_ttl_seconds", 3600));
        cacheTtl.setEditable(true);
        Spinner<Integer> defaultLimit = new Spinner<>(1, 100, parseIntOr(current, "default_recommendation_limit", 10));
        defaultLimit.setEditable(true);
        Spinner<Double> coldStartThreshold = new Spinner<>(0.0, 1.0, parseDoubleOr(current, "cold_start_confidence_threshold", 0.5), 0.05);
        coldStartThreshold.setEditable(true);
        Spinner<Integer> expirationDays = new Spinner<>(1, 90, parseIntOr(current, "recommendation_expiration_days", 14));
        expirationDays.setEditable(true);
        Spinner<Integer> ruleWeight = new Spinner<>(0, 100, parseIntOr(current, "rule_weight_percent", 50));
        ruleWeight.setEditable(true);
        Spinner<Integer> gorseWeight = new Spinner<>(0, 100, parseIntOr(current, "gorse_weight_percent", 50));
        gorseWeight.setEditable(true);
        // The server value is shown even when it is not one of the three listed options, because
        // setValue on a ComboBox does not check the item list.
        javafx.scene.control.ComboBox<String> fallbackBehavior = new javafx.scene.control.ComboBox<>();
        fallbackBehavior.getItems().addAll("rule_based_only", "hybrid_degraded", "no_recommendations");
        fallbackBehavior.setValue(text(current, "gorse_fallback_behavior", "rule_based_only"));
        Spinner<Integer> maxDisplayed = new Spinner<>(1, 100, parseIntOr(current, "max_recommendations_displayed", 10));
        maxDisplayed.setEditable(true);

        // The label sits in column 0 and its control in column 1. row++ advances only after the
        // control is placed, so each pair shares one row.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        int row = 0;
        grid.add(new Label("Cache TTL (sec):"), 0, row);
        grid.add(cacheTtl, 1, row++);
        grid.add(new Label("Default Limit:"), 0, row);
        grid.add(defaultLimit, 1, row++);
        grid.add(new Label("Cold-Start Confidence (0-1):"), 0, row);
        grid.add(coldStartThreshold, 1, row++);
        grid.add(new Label("Expiration (days):"), 0, row);
        grid.add(expirationDays, 1, row++);
        grid.add(new Label("Rule Weight (%):"), 0, row);
        grid.add(ruleWeight, 1, row++);
        grid.add(new Label("Gorse Weight (%):"), 0, row);
        grid.add(gorseWeight, 1, row++);
        grid.add(new Label("Gorse Fallback Behavior:"), 0, row);
        grid.add(fallbackBehavior, 1, row++);
        grid.add(new Label("Max Displayed:"), 0, row);
        grid.add(maxDisplayed, 1, row++);
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 420);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        // Both weight spinners are sent as entered. Nothing here checks that rule_weight_percent
        // and gorse_weight_percent add up to any total.
        dialog.showAndWait().ifPresent(response -> {
            if (response != saveType) return;
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("recommendation_cache_ttl_seconds", cacheTtl.getValue());
            body.put("default_recommendation_limit", defaultLimit.getValue());
            body.put("cold_start_confidence_threshold", coldStartThreshold.getValue());
            body.put("recommendation_expiration_days", expirationDays.getValue());
            body.put("rule_weight_percent", ruleWeight.getValue());
            body.put("gorse_weight_percent", gorseWeight.getValue());
            body.put("gorse_fallback_behavior", fallbackBehavior.getValue());
            body.put("max_recommendations_displayed", maxDisplayed.getValue());
            statusLabel.setText("Saving...");
            Task<ApiService.ApiResult<JsonNode>> saveTask = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/recommendations/config", body);
                }
            };
            saveTask.setOnSucceeded(ev -> {
                ApiService.ApiResult<JsonNode> saveResult = saveTask.getValue();
                statusLabel.setText(saveResult.success() ? text(saveResult.body(), "message", "Configuration updated.")
                        : "Could not save configuration.");
                if (saveResult.success()) load();
            });
            saveTask.setOnFailed(ev -> statusLabel.setText("Could not save configuration."));
            new Thread(saveTask, "admin-save-rec-config").start();
        });
    }

    /**
     * A field that is present but holds JSON null has the text "null", which fails to parse and
     * returns the fallback. So do fractional text such as "10.5" and numbers beyond the int range.
     */
    private static int parseIntOr(JsonNode node, String field, int fallback) {
        try {
            return node.has(field) ? Integer.parseInt(node.get(field).asText()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts. For example, "0.5" and "5e-1" both give 0.5,
     * and "null" or "" give the fallback.
     */
    private static double parseDoubleOr(JsonNode node, String field, double fallback) {
        try {
            return node.has(field) ? Double.parseDouble(node.get(field).asText()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Collects a name and an optional description and posts them to the taxonomy categories
     * endpoint. A successful response triggers load(), so the new category appears in the records
     * list.
     */
    private void showAddCategoryDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add Category");
        ButtonType addType = new ButtonType("Add", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(addType, ButtonType.CANCEL);
        TextField nameField = new TextField();
        nameField.setPromptText("Category name");
        TextArea descriptionField = new TextArea();
        descriptionField.setPromptText("Description (optional)");
        descriptionField.setPrefRowCount(3);
        VBox content = new VBox(10, new Label("Name:"), nameField, new Label("Description:"), descriptionField);
        content.setPadding(new Insets(15));
        content.setPrefWidth(360);
        dialog.getDialogPane().setContent(content);
        Dialogs.theme(dialog);
        dialog.showAndWait().ifPresent(result -> {
            if (result != addType) return;
            // Validation happens after the dialog closes, so a blank name ends the flow with a
            // status message and does not reopen the dialog.
            if (nameField.getText() == null || nameField.getText().isBlank()) {
                statusLabel.setText("Category name is required.");
                return;
            }
            statusLabel.setText("Adding...");
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("name", nameField.getText().trim());
            // The description key is left out entirely when blank, not sent as an empty string.
            if (descriptionField.getText() != null && !descriptionField.getText().isBlank()) {
                body.put("description", descriptionField.getText().trim());
            }
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/taxonomy/categories", body);
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> addResult = task.getValue();
                // On failure the server message is shown when present, otherwise a generic one.
                // Only a success reloads the module, so the refusal stays in the status line.
                statusLabel.setText(addResult.success() ? text(addResult.body(), "message", "Category added.")
                        : addResult.message() == null ? "Could not add category." : addResult.message());
                if (addResult.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not add category."));
            new Thread(task, "admin-add-category").start();
        });
    }

    /**
     * Pre-fills the form from the action node's current_name and current_description and posts to
     * the action's own api_path. Unlike the add flow, a refusal shows a fixed message, not the
     * server's message.
     */
    private void showEditCategoryDialog(JsonNode action) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Category");
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);
        TextField nameField = new TextField(text(action, "current_name", ""));
        TextArea descriptionField = new TextArea(text(action, "current_description", ""));
        descriptionField.setPrefRowCount(3);
        VBox content = new VBox(10, new Label("Name:"), nameField, new Label("Description:"), descriptionField);
        content.setPadding(new Insets(15));
        content.setPrefWidth(360);
        dialog.getDialogPane().setContent(content);
        Dialogs.theme(dialog);
        dialog.showAndWait().ifPresent(result -> {
            if (result != saveType) return;
            if (nameField.getText() == null || nameField.getText().isBlank()) {
                statusLabel.setText("Category name is required.");
                return;
            }
            String path = text(action, "api_path", "");
            // Without an api_path there is nowhere to post, so the edit is dropped silently after
            // the dialog closes.
            if (path.isBlank()) return;
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("name", nameField.getText().trim());
            if (descriptionField.getText() != null && !descriptionField.getText().isBlank()) {
                body.put("description", descriptionField.getText().trim());
            }
            statusLabel.setText("Saving...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post(path, body);
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> editResult = task.getValue();
                statusLabel.setText(editResult.success() ? text(editResult.body(), "message", "Category updated.")
                        : "Could not update category.");
                if (editResult.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not update category."));
            new Thread(task, "admin-edit-category").start();
        });
    }

    /**
     * Edits the wording shown for one moderation action. Blank optional fields are left out of the
     * body, while the label is required and the enabled flag is always sent.
     */
    private void showEditActionSettingDialog(JsonNode action) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Action Wording");
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        TextField labelField = new TextField(text(action, "current_label", ""));
        TextArea descriptionField = new TextArea(text(action, "current_description", ""));
        descriptionField.setPrefRowCount(2);
        TextField confirmTitleField = new TextField(text(action, "current_confirm_title", ""));
        TextArea confirmBodyField = new TextArea(text(action, "current_confirm_body", ""));
        confirmBodyField.setPrefRowCount(2);
        TextField confirmButtonField = new TextField(text(action, "current_confirm_button", ""));
        TextField successMessageField = new TextField(text(action, "current_success_message", ""));
        TextField durationDaysField = new TextField(text(action, "current_duration_days", ""));
        CheckBox enabledBox = new CheckBox("Enabled");
        // A missing current_enabled counts as enabled, so the box starts ticked.
        enabledBox.setSelected(action.path("current_enabled").asBoolean(true));

        VBox content = new VBox(8,
                new Label("Label:"), labelField,
                new Label("Description:"), descriptionField,
                new Label("Confirm title:"), confirmTitleField,
                new Label("Confirm body:"), confirmBodyField,
                new Label("Confirm button text:"), confirmButtonField,
                new Label("Success message:"), successMessageField,
                new Label("Duration (days, optional):"), durationDaysField,
                enabledBox);
        content.setPadding(new Insets(15));
        content.setPrefWidth(420);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 460);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        dialog.showAndWait().ifPresent(result -> {
            if (result != saveType) return;
            if (labelField.getText() == null || labelField.getText().isBlank()) {
                statusLabel.setText("Label is required.");
                return;
            }
            String path = text(action, "api_path", "");
            if (path.isBlank()) return;
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("label", labelField.getText().trim());
            putIfPresent(body, "description", descriptionField.getText());
            putIfPresent(body, "confirm_title", confirmTitleField.getText());
            putIfPresent(body, "confirm_body", confirmBodyField.getText());
            putIfPresent(body, "confirm_button", confirmButtonField.getText());
            putIfPresent(body, "success_message", successMessageField.getText());
            // The duration is sent as an integer only when the field has text. For example, " 7 "
            // gives 7, while "7.5" or "a week" stops the save with a status message and posts
            // nothing.
            if (durationDaysField.getText() != null && !durationDaysField.getText().isBlank()) {
                try {
                    body.put("duration_days", Integer.parseInt(durationDaysField.getText().trim()));
                } catch (NumberFormatException ex) {
                    statusLabel.setText("Duration must be a whole number of days.");
                    return;
                }
            }
            body.put("enabled", enabledBox.isSelected());
            statusLabel.setText("Saving...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post(path, body);
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> editResult = task.getValue();
                statusLabel.setText(editResult.success() ? text(editResult.body(), "message", "Action wording updated.")
                        : "Could not update action wording.");
                if (editResult.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not update action wording."));
            new Thread(task, "admin-edit-action-setting").start();
        });
    }

    /**
     * Adds the trimmed value only when it has visible text, so a field of spaces is omitted rather
     * than sent as "".
     */
    private static void putIfPresent(java.util.Map<String, Object> body, String key, String value) {
        if (value != null && !value.isBlank()) body.put(key, value.trim());
    }

    /**
     * Asks for a single tag name and posts it trimmed. A blank entry ends the flow without any
     * status message. On refusal the server's message is shown when there is one.
     */
    private void showAddTagDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Tag");
        dialog.setHeaderText(null);
        dialog.setContentText("Tag name:");
        Dialogs.theme(dialog);
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            statusLabel.setText("Adding...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/taxonomy/tags", java.util.Map.of("name", name.trim()));
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                statusLabel.setText(result.success() ? text(result.body(), "message", "Tag added.")
                        : result.message() == null ? "Could not add tag." : result.message());
                if (result.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not add tag."));
            new Thread(task, "admin-add-tag").start();
        });
    }

    /**
     * Posts a blacklisted keyword under the "keyword" key. Otherwise it follows the same flow as
     * adding a tag: blank input is ignored, and a success reloads the module.
     */
    private void showAddKeywordDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Blacklisted Keyword");
        dialog.setHeaderText(null);
        dialog.setContentText("Keyword:");
        Dialogs.theme(dialog);
        dialog.showAndWait().ifPresent(keyword -> {
            if (keyword.isBlank()) return;
            statusLabel.setText("Adding...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/taxonomy/keywords", java.util.Map.of("keyword", keyword.trim()));
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                statusLabel.setText(result.success() ? text(result.body(), "message", "Keyword added.")
                        : result.message() == null ? "Could not add keyword." : result.message());
                if (result.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not add keyword."));
            new Thread(task, "admin-add-keyword").start();
        });
    }

    /**
     * Opens the compose-announcement dialog directly; does nothing unless this
     * is the notices module.
     */
    public void openComposeNoticeDialogNow() {
        if ("notices".equals(moduleKey)) {
            showComposeNoticeDialog();
        }
    }

    /**
     * Composes an announcement for all users, lecturers or hand-picked recipients. The recipient
     * picker is hidden and takes no layout space until "specific" is chosen.
     */
    private void showComposeNoticeDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("New Announcement");
        ButtonType sendType = new ButtonType("Send", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendType, ButtonType.CANCEL);

        TextField titleField = new TextField();
        titleField.setPromptText("Title");
        TextArea messageField = new TextArea();
        messageField.setPromptText("Message");
        messageField.setPrefRowCount(4);
        ComboBox<String> audience = new ComboBox<>();
        audience.getItems().addAll("all", "lecturers", "specific");
        audience.setValue("all");

        TextField recipientSearch = new TextField();
        recipientSearch.setPromptText("Search by name or email");
        VBox recipientResults = new VBox(4);
        // Checkboxes are keyed by user id and kept across searches, so a recipient ticked in one
        // search stays selected after a later search replaces the visible results. Hidden
        // selections are still sent.
        java.util.Map<Long, javafx.scene.control.CheckBox> selectedRecipients = new java.util.LinkedHashMap<>();
        VBox recipientPicker = new VBox(6, recipientSearch, recipientResults);
        recipientPicker.setVisible(false);
        recipientPicker.setManaged(false);

        // Runs when Enter is pressed in the search field. An empty query is still sent, as q= with
        // nothing after it. The result list is cleared only once a response arrives.
        Runnable searchRecipients = () -> {
            String q = recipientSearch.getText() == null ? "" : recipientSearch.getText().trim();
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().get("/admin/operations/notices/recipients/search?q="
                            + java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8));
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                recipientResults.getChildren().clear();
                if (result.success() && result.body() != null) {
                    for (JsonNode user : result.body().path("data")) {
                        long id = user.path("id").asLong();
                        String label = text(user, "name", "Unknown") + " (" + text(user, "email", "") + ")";
                        // An id seen before gets its existing checkbox back, with its ticked state
                        // intact. Only the label text is refreshed.
                        CheckBox box = selectedRecipients.computeIfAbsent(id, k -> new CheckBox());
                        box.setText(label);
                        recipientResults.getChildren().add(box);
                    }
                }
            });
            new Thread(task, "admin-search-notice-recipients").start();
        };
        recipientSearch.setOnAction(e -> searchRecipients.run());
        // Visibility and managed state are switched together, so the hidden picker leaves no gap
        // in the dialog.
        audience.setOnAction(e -> {
            boolean isSpecific = "specific".equals(audience.getValue());
            recipientPicker.setVisible(isSpecific);
            recipientPicker.setManaged(isSpecific);
        });

        VBox content = new VBox(10, new Label("Title:"), titleField, new Label("Message:"), messageField,
                new Label("Audience:"), audience, recipientPicker);
        content.setPadding(new Insets(15));
        content.setPrefWidth(420);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 480);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        dialog.showAndWait().ifPresent(result -> {
            if (result != sendType) return;
            if (titleField.getText() == null || titleField.getText().isBlank()
                    || messageField.getText() == null || messageField.getText().isBlank()) {
                statusLabel.setText("Title and message are both required.");
                return;
            }
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("title", titleField.getText().trim());
            body.put("message", messageField.getText().trim());
            body.put("recipient_type", audience.getValue());
            // Only ticked ids are sent, in the order they were first seen in any search. For "all"
            // and "lecturers" no recipient_ids key is added at all.
            if ("specific".equals(audience.getValue())) {
                List<Long> ids = selectedRecipients.entrySet().stream()
                        .filter(entry -> entry.getValue().isSelected())
                        .map(java.util.Map.Entry::getKey)
                        .toList();
                if (ids.isEmpty()) {
                    statusLabel.setText("Select at least one recipient.");
                    return;
                }
                body.put("recipient_ids", ids);
            }
            statusLabel.setText("Sending...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post("/admin/operations/notices", body);
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> response = task.getValue();
                statusLabel.setText(response.success() ? text(response.body(), "message", "Announcement sent.")
                        : (response.message() == null ? "Could not send announcement." : response.message()));
                // Only a sent announcement reloads the module, so a refusal stays in the status line.
                if (response.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Could not send announcement."));
            new Thread(task, "admin-compose-announcement").start();
        });
    }

    /**
     * Builds the algorithm and status filter row. Options are fetched only while the algorithm
     * combo is empty, so later rebuilds reuse the loaded lists. If the fetch fails, the combos
     * stay empty and the next build tries again.
     */
    private Node buildRecommendationFilters() {
        HBox filters = new HBox(8);
        filters.setPadding(new Insets(0, 0, 4, 0));
        filters.setAlignment(Pos.CENTER_LEFT);
        recAlgorithmFilter.setPromptText("Any algorithm");
        recStatusFilter.setPromptText("Any status");
        if (recAlgorithmFilter.getItems().isEmpty()) {
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().get("/admin/operations/recommendations/filter-options");
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                if (result.success() && result.body() != null) {
                    // Two builds can each fetch before the first answer arrives; the last answer wins.
                    recAlgorithmFilter.getItems().clear();
                    recStatusFilter.getItems().clear();
                    // Jackson keeps object fields in document order, so the combo lists options in
                    // the order the server sent them.
                    result.body().path("data").path("algorithms").fields().forEachRemaining(entry -> {
                        recAlgorithmLabels.put(entry.getKey(), entry.getValue().asText());
                        recAlgorithmFilter.getItems().add(entry.getValue().asText());
                    });
                    result.body().path("data").path("statuses").fields().forEachRemaining(entry -> {
                        recStatusLabels.put(entry.getKey(), entry.getValue().asText());
                        recStatusFilter.getItems().add(entry.getValue().asText());
                    });
                }
            });
            new Thread(task, "admin-rec-filter-options").start();
        }
        Button apply = new Button("Apply Filters");
        apply.getStyleClass().add("nexus-btn-secondary");
        // Apply simply reloads, because load() reads the current combo values through
        // recommendationFilterQuery. Clear resets both combos to null first, so the next query has
        // no filters.
        apply.setOnAction(e -> load());
        Button clear = new Button("Clear");
        clear.setOnAction(e -> {
            recAlgorithmFilter.setValue(null);
            recStatusFilter.setValue(null);
            load();
        });
        filters.getChildren().addAll(recAlgorithmFilter, recStatusFilter, apply, clear);
        return filters;
    }

    /**
     * Turns the chosen display labels back into server keys. If two keys share a label, the first
     * in map order wins. For example, choosing "Hybrid" from {hybrid: "Hybrid"} gives
     * "&algorithm=hybrid".
     */
    private String recommendationFilterQuery() {
        StringBuilder qs = new StringBuilder();
        String algorithmLabel = recAlgorithmFilter.getValue();
        if (algorithmLabel != null) {
            recAlgorithmLabels.entrySet().stream()
                    .filter(en -> en.getValue().equals(algorithmLabel))
                    .findFirst()
                    .ifPresent(en -> qs.append("&algorithm=").append(en.getKey()));
        }
        String statusLabel = recStatusFilter.getValue();
        if (statusLabel != null) {
            recStatusLabels.entrySet().stream()
                    .filter(en -> en.getValue().equals(statusLabel))
                    .findFirst()
                    .ifPresent(en -> qs.append("&status=").append(en.getKey()));
        }
        return qs.toString();
    }

    /**
     * Builds the log search and filter row in the same way as the recommendation filters. Clear
     * also empties the search text before reloading.
     */
    private Node buildLogFilters() {
        HBox filters = new HBox(8);
        filters.setPadding(new Insets(0, 0, 4, 0));
        filters.setAlignment(Pos.CENTER_LEFT);
        logSearchField.setPromptText("Search reason/target...");
        logActionFilter.setPromptText("Any action type");
        logSourceFilter.setPromptText("Any source");
        if (logActionFilter.getItems().isEmpty()) {
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().get("/admin/operations/moderation-logs/filter-options");
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                if (result.success() && result.body() != null) {
                    // Two builds can each fetch before the first answer arrives; the last answer wins.
                    logActionFilter.getItems().clear();
                    logSourceFilter.getItems().clear();
                    result.body().path("data").path("action_types").fields().forEachRemaining(entry -> {
                        logActionLabels.put(entry.getKey(), entry.getValue().asText());
                        logActionFilter.getItems().add(entry.getValue().asText());
                    });
                    result.body().path("data").path("sources").fields().forEachRemaining(entry -> {
                        logSourceLabels.put(entry.getKey(), entry.getValue().asText());
                        logSourceFilter.getItems().add(entry.getValue().asText());
                    });
                }
            });
            new Thread(task, "admin-log-filter-options").start();
        }
        Button apply = new Button("Apply Filters");
        apply.getStyleClass().add("nexus-btn-secondary");
        apply.setOnAction(e -> load());
        Button clear = new Button("Clear");
        clear.setOnAction(e -> {
            logSearchField.clear();
            logActionFilter.setValue(null);
            logSourceFilter.setValue(null);
            load();
        });
        filters.getChildren().addAll(logSearchField, logActionFilter, logSourceFilter, apply, clear);
        return filters;
    }

    /**
     * Each filter adds a fragment starting with "&", because load() has already put a "?"
     * parameter in front of it. The search text is trimmed and URL-encoded, so "spam link" becomes
     * "&search=spam+link".
     */
    private String logFilterQuery() {
        StringBuilder qs = new StringBuilder();
        if (logSearchField.getText() != null && !logSearchField.getText().isBlank()) {
            qs.append("&search=").append(java.net.URLEncoder.encode(logSearchField.getText().trim(), java.nio.charset.StandardCharsets.UTF_8));
        }
        String actionLabel = logActionFilter.getValue();
        if (actionLabel != null) {
            logActionLabels.entrySet().stream()
                    .filter(en -> en.getValue().equals(actionLabel))
                    .findFirst()
                    .ifPresent(en -> qs.append("&action_type=").append(en.getKey()));
        }
        String sourceLabel = logSourceFilter.getValue();
        if (sourceLabel != null) {
            logSourceLabels.entrySet().stream()
                    .filter(en -> en.getValue().equals(sourceLabel))
                    .findFirst()
                    .ifPresent(en -> qs.append("&source=").append(en.getKey()));
        }
        return qs.toString();
    }

    /**
     * Runs an approve or reject call off the UI thread. Success shows the envelope's message and
     * reloads. A failed response shows its error message, or its kind when there is no message.
     */
    private void runLecturerAction(java.util.function.Supplier<com.nexus.desktop.api.ApiResponse<com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope>> call) {
        statusLabel.setText("Updating...");
        Task<com.nexus.desktop.api.ApiResponse<com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope>> task = new Task<>() {
            @Override
            protected com.nexus.desktop.api.ApiResponse<com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope> call() {
                return call.get();
            }
        };
        task.setOnSucceeded(e -> {
            com.nexus.desktop.api.ApiResponse<com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                statusLabel.setText(response.getBody().message());
                load();
            } else {
                statusLabel.setText("Failed: " + (response.getErrorMessage() != null ? response.getErrorMessage() : response.getKind()));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Action failed."));
        new Thread(task, "admin-lecturer-action").start();
    }

    private void openWebPath(String path) {
        com.nexus.desktop.ui.DesktopFeatures.openWebPath(path);
    }

    /**
     * The intro always uses the fallback title and subtitle, not the server title. Its eyebrow
     * text comes from moduleGroupLabel.
     */
    private Node moduleIntro() {
        Label eyebrow = new Label(moduleGroupLabel());
        eyebrow.getStyleClass().add("nexus-hero-kicker");
        Label heading = new Label(fallbackTitle);
        heading.getStyleClass().add("nexus-hero-title");
        Label subtitle = new Label(fallbackSubtitle);
        subtitle.getStyleClass().add("nexus-text-secondary");
        subtitle.setWrapText(true);
        VBox intro = new VBox(5, eyebrow, heading, subtitle);
        intro.getStyleClass().add("nexus-admin-module-hero");
        return intro;
    }

    /**
     * Locale.ROOT keeps the upper-casing the same whatever the user's locale, for example for the
     * letter i in some languages.
     */
    private Label sectionLabel(String text) {
        Label label = new Label(text.toUpperCase(Locale.ROOT));
        label.getStyleClass().add("nexus-dashboard-section");
        return label;
    }

    /**
     * Fetches the module on a daemon thread and keeps Refresh disabled until the newest request
     * answers. A failure of any kind goes to showLoadError, which replaces the center with an
     * error view that has a retry.
     */
    private void load() {
        statusLabel.setText("Loading latest...");
        refreshButton.setDisable(true);
        // The spinner view appears only before the first successful load, so a refresh keeps the
        // old content on screen while fetching.
        if (currentData == null) {
            setCenter(new LoadingView("Loading " + fallbackTitle + "..."));
        }
        // Only the log and recommendation modules get a query string. For example, moderation-logs
        // with search "spam" requests /admin/operations/moderation-logs?dummy=1&search=spam, while
        // topics requests /admin/operations/topics.
        String path = "/admin/operations/" + moduleKey
                + ("moderation-logs".equals(moduleKey) ? "?dummy=1" + logFilterQuery() : "")
                + ("recommendations".equals(moduleKey) ? "?dummy=1" + recommendationFilterQuery() : "");
        // Only the most recent load may apply its response.
        long generation = ++loadGeneration;
        Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                return ApiService.get().get(path);
            }
        };
        task.setOnSucceeded(e -> {
            // If Refresh fires twice, generations 1 and 2 are in flight. A late answer for 1 is
            // dropped here without re-enabling the button, which stays disabled until 2 answers.
            if (generation != loadGeneration) return;
            refreshButton.setDisable(false);
            ApiService.ApiResult<JsonNode> result = task.getValue();
            if (result.success()) {
                currentData = result.body().path("data");
                rebuildFromData();
            } else {
                showLoadError(result);
            }
        });
        task.setOnFailed(e -> {
            if (generation != loadGeneration) return;
            refreshButton.setDisable(false);
            // A thrown exception is turned into a failure result with status 0 and a generic
            // message.
            showLoadError(ApiService.ApiResult.failure(0, "Failed to load module."));
        });
        Thread thread = new Thread(task, "admin-operations-" + moduleKey);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rebuilds the whole layout, then fills it from currentData. Because build() installs the
     * scroll content as the center, this replaces any loading or error view.
     */
    private void rebuildFromData() {
        build();
        titleLabel.setText(text(currentData, "title", fallbackTitle));
        statusLabel.setText("Latest data loaded");
        if ("moderation-overview".equals(moduleKey)) {
            renderPipeline(currentData.path("pipeline"));
        }
        // Tiles are added only when "stats" is an array. Each tile gets its colour from statTone
        // and shows the raw value text, or "-" when the value is missing.
        JsonNode stats = currentData.path("stats");
        statsPane.getChildren().clear();
        if (stats.isArray()) {
            for (JsonNode stat : stats) {
                String label = text(stat, "label", "Metric");
                StatCardTile tile = new StatCardTile(label, statTone(stat), label);
                tile.setValue(text(stat, "value", "-"));
                statsPane.getChildren().add(tile);
            }
        }
        // Visuals are filled before the empty check, so the charts still appear even when there
        // are no records.
        JsonNode items = currentData.path("items");
        populateVisuals(stats, items);
        itemsBox.getChildren().clear();
        if (!items.isArray() || items.isEmpty()) {
            Label empty = new Label("No recent records for this module.");
            empty.getStyleClass().add("nexus-inline-muted");
            itemsBox.getChildren().add(empty);
            return;
        }
        for (JsonNode item : items) {
            itemsBox.getChildren().add(itemCard(item));
        }
    }

    /**
     * Every pipeline counter defaults to 0, and hasAi defaults to false, when the server omits it.
     */
    private void renderPipeline(JsonNode pipeline) {
        pipelinePane.getChildren().setAll(ModerationPipelineFlow.build(
                pipeline.path("postsToday").asLong(0),
                pipeline.path("analysesToday").asLong(0),
                pipeline.path("hasAi").asBoolean(false),
                pipeline.path("totalDecisions").asLong(0),
                pipeline.path("pendingCount").asLong(0),
                pipeline.path("logsToday").asLong(0)));
    }

    /**
     * Always adds the status mix, the readiness gauge and the insight panel. The signal chart is
     * added only when at least one stat parses to a positive number.
     */
    private void populateVisuals(JsonNode stats, JsonNode items) {
        visualsPane.getChildren().clear();
        java.util.List<AnalyticsVisuals.Bar> bars = statBars(stats);
        if (!bars.isEmpty()) {
            visualsPane.getChildren().add(AnalyticsVisuals.horizontalBars(fallbackTitle + " signal", bars));
        }
        visualsPane.getChildren().add(AnalyticsVisuals.horizontalBars("Record status mix", statusBars(items)));
        // The gauge turns green at 65 percent or more, using the unrounded value. For example, 3
        // actionable records out of 4 give 75.0, shown as "75%" in green, while 64.6 shows "65%"
        // in amber.
        double actionReadiness = actionReadinessPercent(items);
        visualsPane.getChildren().add(AnalyticsVisuals.chartCard(
                "Action readiness",
                Math.round(actionReadiness) + "% of visible records expose immediate native desktop actions.",
                AnalyticsVisuals.progressGauge(Math.round(actionReadiness) + "%", actionReadiness, actionReadiness >= 65 ? "green" : "amber")));
        visualsPane.getChildren().add(AnalyticsVisuals.insightPanel(
                "Administrator focus",
                moduleInsights(stats, items),
                insightTone()));
    }

    /** One row of the platform-wide participation leaderboard. */
    private Node contributorRow(JsonNode item) {
        // A rank of 0 or a missing rank shows "-". A role that is empty falls back to "User", and
        // any other role is capitalised, so "lecturer" shows as "Lecturer".
        int rank = item.path("rank").asInt(0);
        String name = text(item, "name", "Unknown");
        String role = text(item, "role", "user");
        double score = item.path("score").asDouble(0.0);

        Label rankLabel = new Label(rank > 0 ? String.valueOf(rank) : "-");
        rankLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 800; -fx-text-fill: #94a3b8; -fx-min-width: 22px;");

        // The avatar gets up to two initials from initialsOf and no image.
        Node avatar = AvatarNodes.topic(AdminWebConsoleScreen.initialsOf(name), null);

        Label nameLabel = new Label(name);
        nameLabel.setStyle("-fx-font-weight: 700;");
        Label roleLabel = new Label(role == null || role.isBlank() ? "User" : AdminWebConsoleScreen.capitalize(role));
        roleLabel.getStyleClass().add("nexus-inline-muted");
        VBox identity = new VBox(1, nameLabel, roleLabel);
        HBox.setHgrow(identity, Priority.ALWAYS);

        // Locale.US keeps a dot as the decimal mark, so a score of 7.26 shows as "7.3" in every
        // locale.
        Label scoreValue = new Label(String.format(java.util.Locale.US, "%.1f", score));
        scoreValue.setStyle("-fx-font-size: 15px; -fx-font-weight: 800; -fx-text-fill: #1e293b;");
        Label scoreCaption = new Label("score");
        scoreCaption.getStyleClass().add("nexus-inline-muted");
        VBox scoreBox = new VBox(0, scoreValue, scoreCaption);
        scoreBox.setAlignment(Pos.CENTER_RIGHT);

        HBox row = new HBox(12, rankLabel, avatar, identity, scoreBox);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14));
        row.getStyleClass().add("nexus-card");
        return row;
    }

    /**
     * Upper-cases only the first character and leaves the rest alone. An empty string is returned
     * as it is.
     */
    private static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Takes the first letter of each whitespace-separated word and stops at two. For example, "ada
     * lovelace king" gives "AL", "plato" gives "P", and a null or blank name gives "?".
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() == 2) break;
        }
        return initials.toString();
    }

    /**
     * The leaderboard gets compact ranking rows. Every other module gets a card with an accent
     * stripe, text, a status badge and an action row. Lecturer and support modules build their own
     * buttons from the record id, and the rest use the server's actions array.
     */
    private Node itemCard(JsonNode item) {
        if ("participation-leaderboard".equals(moduleKey)) {
            return contributorRow(item);
        }
        Label title = new Label(text(item, "title", "Untitled"));
        title.getStyleClass().add("nexus-action-title");
        title.setWrapText(true);
        Label subtitle = new Label(text(item, "subtitle", ""));
        subtitle.getStyleClass().add("nexus-action-subtitle");
        subtitle.setWrapText(true);
        Label status = new Label(text(item, "status", "record"));
        status.getStyleClass().add("nexus-message-badge");
        Label meta = new Label(text(item, "meta", ""));
        meta.getStyleClass().add("nexus-inline-muted");
        meta.setWrapText(true);
        VBox copy = new VBox(3, title, subtitle, meta);
        HBox.setHgrow(copy, Priority.ALWAYS);
        Region accent = new Region();
        // The accent class suffix is one of green, amber, red, purple, slate or blue. A record
        // with no tone counts as "neutral" and so gets slate.
        accent.getStyleClass().addAll("nexus-admin-record-accent", "nexus-admin-record-accent-" + normalizedCardTone(tone(item)));
        HBox row = new HBox(12, accent, copy, status);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox actions = new HBox(8);
        actions.getStyleClass().add("nexus-admin-record-actions");
        // Records without a positive id get no lecturer or support buttons. They fall through to
        // the generic branch, which builds buttons from the actions array.
        long itemId = item.path("id").asLong(0);
        if ("lecturers".equals(moduleKey) && itemId > 0) {
            Button approve = new Button("Approve");
            approve.getStyleClass().add("nexus-btn-primary");
            approve.setOnAction(e -> runLecturerAction(() -> com.nexus.desktop.services.AdminApiService.get().toggleLecturerVerification(itemId)));
            actions.getChildren().add(approve);
            Button reject = new Button("Reject");
            reject.getStyleClass().add("nexus-btn-secondary");
            // Rejection is confirmed first because the dialog text warns that the applicant is
            // demoted to student. Approval runs without a prompt.
            reject.setOnAction(e -> {
                String name = text(item, "title", "this lecturer");
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                        "Reject " + name + "'s lecturer application? They'll be demoted to student.",
                        ButtonType.YES, ButtonType.NO);
                confirm.setHeaderText(null);
                Dialogs.theme(confirm);
                confirm.showAndWait().ifPresent(choice -> {
                    if (choice == ButtonType.YES) {
                        runLecturerAction(() -> com.nexus.desktop.services.AdminApiService.get().rejectLecturer(itemId));
                    }
                });
            });
            actions.getChildren().add(reject);
        } else if ("support".equals(moduleKey) && itemId > 0) {
            Button open = new Button("Open & Reply");
            open.getStyleClass().add("nexus-btn-primary");
            // Opens the conversation screen for this thread id, using the record title as its
            // heading.
            open.setOnAction(e -> NavigationController.get().navigate(new MessageConversationScreen(itemId, text(item, "title", "Support"))));
            actions.getChildren().add(open);
        } else {
            JsonNode actionNodes = item.path("actions");
            if (actionNodes.isArray()) {
                for (JsonNode action : actionNodes) {
                    actions.getChildren().add(actionButton(action));
                }
            }
        }
        // An empty action row is hidden and unmanaged, so cards without actions do not keep an
        // empty gap.
        actions.setVisible(!actions.getChildren().isEmpty());
        actions.setManaged(!actions.getChildren().isEmpty());
        VBox card = new VBox(10, row, actions);
        card.getStyleClass().addAll("nexus-card", "nexus-admin-record-card");
        return card;
    }

    /**
     * Only stats whose value parses to more than zero become bars. For example, "1,204" gives a
     * bar of 1204 labelled with the raw text, while "0" or "n/a" is left out.
     */
    private java.util.List<AnalyticsVisuals.Bar> statBars(JsonNode stats) {
        java.util.List<AnalyticsVisuals.Bar> bars = new java.util.ArrayList<>();
        if (stats == null || !stats.isArray()) {
            return bars;
        }
        for (JsonNode stat : stats) {
            String label = text(stat, "label", "Metric");
            double value = numericValue(text(stat, "value", "0"));
            if (value > 0) {
                bars.add(new AnalyticsVisuals.Bar(label, value, text(stat, "value", ""), statTone(stat)));
            }
        }
        return bars;
    }

    /**
     * Status bars take these colours in turn, by the order in which each status is first seen.
     */
    private static final java.util.List<String> STATUS_BAR_TONES = java.util.List.of("blue", "purple", "amber", "green", "red", "slate");

    /**
     * Counts records per status in first-seen order, and a blank status counts as "record". For
     * example, open, closed, open gives open=2 in blue and closed=1 in purple, and a seventh
     * distinct status wraps back to blue.
     */
    private java.util.List<AnalyticsVisuals.Bar> statusBars(JsonNode items) {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                String status = text(item, "status", "record");
                counts.merge(status == null || status.isBlank() ? "record" : status, 1, Integer::sum);
            }
        }
        java.util.List<AnalyticsVisuals.Bar> bars = new java.util.ArrayList<>();
        int index = 0;
        for (java.util.Map.Entry<String, Integer> entry : counts.entrySet()) {
            bars.add(new AnalyticsVisuals.Bar(
                    entry.getKey(),
                    entry.getValue(),
                    String.valueOf(entry.getValue()),
                    STATUS_BAR_TONES.get(index % STATUS_BAR_TONES.size())));
            index++;
        }
        return bars;
    }

    /**
     * A record is actionable when its "actions" array has at least one entry. With no records the
     * result is 0, which avoids dividing by zero.
     */
    private double actionReadinessPercent(JsonNode items) {
        int total = 0;
        int actionable = 0;
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                total++;
                JsonNode actions = item.path("actions");
                if (actions.isArray() && !actions.isEmpty()) {
                    actionable++;
                }
            }
        }
        return total == 0 ? 0 : (actionable * 100.0) / total;
    }

    /**
     * The list always starts with the record count, then adds the strongest stat when there is
     * one. It ends with the module-specific lines, or the default line for any key not listed.
     */
    private java.util.List<String> moduleInsights(JsonNode stats, JsonNode items) {
        java.util.List<String> insights = new java.util.ArrayList<>();
        int itemCount = itemCount(items);
        insights.add(itemCount + " latest record(s) are available natively before opening the web console.");
        topStat(stats).ifPresent(insights::add);
        switch (moduleKey) {
            case "topics" -> {
                insights.add("Topic operations mirror web moderation actions: archive, restore, lock, hide, pin, feature, and escalate.");
                insights.add("Use the status mix to catch archived, hidden, locked, or escalated content without scanning every record.");
            }
            case "groups" -> {
                insights.add("Group oversight keeps ownership, membership, visibility, and destructive actions close to the admin workflow.");
                insights.add("Open member management from a group card when the action is exposed by the API.");
            }
            case "quizzes" -> insights.add("Quiz oversight focuses on participation, status, course ownership, and archive control.");
            case "resources" -> insights.add("Resource management highlights uploaded files, links, usage signals, uploader context, and course coverage.");
            case "messages" -> insights.add("Message monitoring surfaces conversation volume, ownership, direct/group mix, and latest messaging activity.");
            case "notifications" -> insights.add("Unread and priority notification pressure should be handled here before users report missed alerts.");
            case "reports" -> insights.add("Exports remain intentionally online-only, but the desktop now exposes every export destination as an admin record.");
            case "recommendations" -> {
                insights.add("Recommendation operations combine pipeline health, click/dismiss quality, algorithm filters, and export handoff.");
                insights.add("Filter by algorithm or status to audit stale, low-quality, or cold-start recommendation paths.");
            }
            case "audit", "moderation-logs" -> insights.add("Logs are read-first by design: search, filter, export, and inspect before applying policy changes.");
            case "moderation-overview" -> insights.add("System overview shows the platform risk posture before entering the detailed review queue.");
            case "moderation-policy" -> insights.add("Policy changes affect AI decisions and review thresholds; review the visual pressure cards before saving.");
            case "taxonomy" -> insights.add("Categories, tags, and keywords share this surface because they all shape discovery and moderation quality.");
            case "notices" -> insights.add("Announcements support all users, verified lecturers, or selected recipients from the native compose dialog.");
            case "archive" -> insights.add("Recovery and retention actions should be treated as high-risk administrative changes.");
            case "desktop-release" -> insights.add("Desktop distribution connects the public Windows handoff with the native administrator app release path.");
            case "shares" -> insights.add("Share analytics expose external reach and help identify topics spreading beyond the platform.");
            case "failed-jobs" -> insights.add("Retry and discard need the web console's uuid-keyed actions -- this list is for spotting what's failing fast; act via Open.");
            case "support" -> insights.add("A thread counts as awaiting reply the moment a requester's message is the most recent one, even after an earlier admin reply.");
            case "lecturers" -> insights.add("An application stays invisible to that lecturer's own account until approved here or on the web Users page.");
            default -> insights.add("Use Refresh for latest API data; use Open Web Console only for deep workflows not exposed natively yet.");
        }
        return insights;
    }

    /**
     * Picks the stat with the largest parsed value. Ties keep the earliest, because the comparison
     * is strict. Stats whose values parse to 0 still qualify, but if every value is negative, such
     * as "-5", nothing is chosen and the result is empty.
     */
    private java.util.Optional<String> topStat(JsonNode stats) {
        String bestLabel = null;
        String bestCaption = null;
        double bestValue = -1.0;
        if (stats != null && stats.isArray()) {
            for (JsonNode stat : stats) {
                double value = numericValue(text(stat, "value", "0"));
                if (value > bestValue) {
                    bestValue = value;
                    bestLabel = text(stat, "label", "Metric");
                    bestCaption = text(stat, "value", "-");
                }
            }
        }
        if (bestLabel == null || bestValue < 0) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(bestLabel + " is the strongest live signal at " + bestCaption + ".");
    }

    /**
     * JsonNode has no count for a non-array node, so this walks the array and returns 0 for null
     * or any non-array node.
     */
    private int itemCount(JsonNode items) {
        int count = 0;
        if (items != null && items.isArray()) {
            for (JsonNode ignored : items) {
                count++;
            }
        }
        return count;
    }

    /**
     * Strips everything except digits, dots and minus signs before parsing. For example, "1,234
     * users" gives 1234.0 and "12.5%" gives 12.5. Leftovers that do not parse, such as "1.2.3"
     * from a version string, give 0.0.
     */
    private double numericValue(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0.0;
        }
        String cleaned = raw.replaceAll("[^0-9.\\-]", "");
        if (cleaned.isBlank() || ".".equals(cleaned) || "-".equals(cleaned)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * Maps the key to the eyebrow text in the intro block. Keys not listed get "ADMIN /
     * OPERATIONS".
     */
    private String moduleGroupLabel() {
        return switch (moduleKey) {
            case "topics", "groups", "quizzes", "resources", "messages", "shares" -> "ADMIN / FORUM";
            case "taxonomy", "archive", "desktop-release" -> "ADMIN / MANAGEMENT";
            case "moderation-overview", "moderation-logs", "moderation-policy", "notices" -> "ADMIN / MODERATION";
            case "recommendations", "audit", "reports", "notifications" -> "ADMIN / INSIGHTS";
            case "failed-jobs", "support", "lecturers" -> "ADMIN / QUICK ACTIONS";
            default -> "ADMIN / OPERATIONS";
        };
    }

    /**
     * Chooses the colour of the insight panel by module. Keys not listed get blue.
     */
    private String insightTone() {
        return switch (moduleKey) {
            case "moderation-overview", "moderation-logs", "moderation-policy", "audit" -> "red";
            case "archive", "reports", "notifications" -> "amber";
            case "resources", "groups" -> "green";
            case "recommendations", "taxonomy" -> "purple";
            case "failed-jobs" -> "red";
            case "support", "lecturers" -> "amber";
            default -> "blue";
        };
    }

    /**
     * A danger tone gets the danger style. Warning and every other tone share the secondary style,
     * and runActionWithOptionalConfirmation asks for confirmation on warnings as well as dangers.
     */
    private Button actionButton(JsonNode action) {
        Button button = new Button(text(action, "label", "Run"));
        button.getStyleClass().add(switch (tone(action)) {
            case "danger" -> "nexus-btn-danger";
            case "warning" -> "nexus-btn-secondary";
            default -> "nexus-btn-secondary";
        });
        String key = text(action, "key", "");
        // The action key picks a native dialog or a web handoff. Any key not listed here,
        // including an empty one, posts straight to the action's api_path through the optional
        // confirmation.
        if ("members".equals(key)) {
            button.setOnAction(e -> showMembersDialog(action));
        } else if ("open_web".equals(key)) {
            button.setOnAction(e -> openActionWebPath(action));
        } else if ("edit".equals(key)) {
            button.setOnAction(e -> showEditValueDialog(action));
        } else if ("edit_category".equals(key)) {
            button.setOnAction(e -> showEditCategoryDialog(action));
        } else if ("edit_action_setting".equals(key)) {
            button.setOnAction(e -> showEditActionSettingDialog(action));
        } else if ("edit_policy".equals(key)) {
            button.setOnAction(e -> showEditPolicyDialog());
        } else {
            button.setOnAction(e -> runActionWithOptionalConfirmation(action));
        }
        return button;
    }

    /**
     * Tries web_path, then api_path, then meta, taking the first that is not blank. If all three
     * are blank, it opens the module's own web console.
     */
    private void openActionWebPath(JsonNode action) {
        String path = text(action, "web_path", "");
        if (path.isBlank()) {
            path = text(action, "api_path", "");
        }
        if (path.isBlank()) {
            path = text(action, "meta", "");
        }
        if (path.isBlank()) {
            openWebConsole();
            return;
        }
        openWebPath(path);
    }

    /**
     * Lists members from the action's api_path inside a modal dialog. Loading starts before
     * showAndWait, so the "Loading members..." label shows until the response replaces it. Without
     * a path, no dialog opens.
     */
    private void showMembersDialog(JsonNode action) {
        String listPath = text(action, "api_path", "");
        if (listPath.isBlank()) {
            return;
        }
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Manage Members");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        VBox list = new VBox(8);
        list.setPadding(new Insets(10));
        list.getChildren().add(new Label("Loading members..."));
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(420, 360);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        // The list is cleared only when a response or failure arrives. Each row shows name, email
        // and role.
        Runnable reload = () -> {
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().get(listPath);
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                list.getChildren().clear();
                if (!result.success() || result.body() == null) {
                    list.getChildren().add(new Label("Could not load members."));
                    return;
                }
                JsonNode members = result.body().path("data");
                if (!members.isArray() || members.isEmpty()) {
                    list.getChildren().add(new Label("No members."));
                    return;
                }
                for (JsonNode member : members) {
                    String name = text(member, "name", "Unknown");
                    String email = text(member, "email", "");
                    String role = text(member, "role", "member");
                    boolean isOwner = member.path("is_owner").asBoolean(false);
                    long userId = member.path("id").asLong(0);
                    Label info = new Label(name + " (" + email + "), " + role);
                    Region spacer = new Region();
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    HBox row = new HBox(8, info, spacer);
                    row.setAlignment(Pos.CENTER_LEFT);
                    // Owners get no Remove button, so the dialog never offers to remove a group's
                    // owner.
                    if (!isOwner) {
                        Button remove = new Button("Remove");
                        remove.getStyleClass().add("nexus-btn-danger");
                        long removeUserId = userId;
                        remove.setOnAction(ev -> removeMember(listPath, removeUserId, dialog));
                        row.getChildren().add(remove);
                    }
                    list.getChildren().add(row);
                }
            });
            task.setOnFailed(e -> {
                list.getChildren().clear();
                list.getChildren().add(new Label("Could not load members."));
            });
            new Thread(task, "admin-group-members-load").start();
        };
        reload.run();
        dialog.showAndWait();
    }

    /**
     * Builds the removal path from the list path, so a list at X and user 42 post to X/42/remove
     * with an empty body. On success the dialog closes and the whole module reloads rather than
     * the member list.
     */
    private void removeMember(String listPath, long userId, Dialog<Void> dialog) {
        String removePath = listPath + "/" + userId + "/remove";
        Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                return ApiService.get().post(removePath, java.util.Map.of());
            }
        };
        task.setOnSucceeded(e -> {
            // A refused or failed removal reports the server message and leaves the dialog open.
            ApiService.ApiResult<JsonNode> result = task.getValue();
            if (!result.success()) {
                statusLabel.setText(result.message() == null ? "Could not remove member." : result.message());
                return;
            }
            // The members dialog closes and the module reloads once the removal succeeded.
            dialog.close();
            statusLabel.setText("Member removed.");
            load();
        });
        task.setOnFailed(e -> statusLabel.setText("Could not remove member."));
        new Thread(task, "admin-remove-member").start();
    }

    /**
     * Pre-fills the field with current_value and posts whatever the user confirms, blank text
     * included, under the "value" key. Cancel gives no result, so nothing is sent.
     */
    private void showEditValueDialog(JsonNode action) {
        String currentValue = text(action, "current_value", "");
        TextInputDialog dialog = new TextInputDialog(currentValue);
        dialog.setTitle("Edit Value");
        dialog.setHeaderText(null);
        dialog.setContentText("New value:");
        Dialogs.theme(dialog);
        dialog.showAndWait().ifPresent(newValue -> {
            String path = text(action, "api_path", "");
            if (path.isBlank()) {
                return;
            }
            statusLabel.setText("Saving...");
            Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
                @Override
                protected ApiService.ApiResult<JsonNode> call() {
                    return ApiService.get().post(path, java.util.Map.of("value", newValue));
                }
            };
            task.setOnSucceeded(e -> {
                ApiService.ApiResult<JsonNode> result = task.getValue();
                statusLabel.setText(result.success() ? text(result.body(), "message", "Updated.") : "Update failed.");
                if (result.success()) load();
            });
            task.setOnFailed(e -> statusLabel.setText("Update failed."));
            new Thread(task, "admin-edit-value").start();
        });
    }

    /**
     * A blank api_path hands the action to the web console. A network error also opens the web
     * console, so the work can continue in the browser. Any other refusal shows the server
     * message.
     */
    private void runAction(JsonNode action) {
        String path = text(action, "api_path", "");
        if (path.isBlank()) {
            openWebConsole();
            return;
        }
        statusLabel.setText("Applying " + text(action, "label", "action") + "...");
        Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                return ApiService.get().post(path, java.util.Map.of());
            }
        };
        task.setOnSucceeded(e -> {
            ApiService.ApiResult<JsonNode> result = task.getValue();
            if (result.success()) {
                statusLabel.setText(text(result.body(), "message", "Action completed."));
                load();
            } else if (result.networkError()) {
                statusLabel.setText("Offline - opening web console for this action.");
                openWebConsole();
            } else {
                statusLabel.setText(result.message() == null ? "Action failed." : result.message());
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Action failed."));
        Thread thread = new Thread(task, "admin-operation-action");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only danger and warning actions ask for confirmation. Other tones, including the default
     * "neutral", run at once.
     */
    private void runActionWithOptionalConfirmation(JsonNode action) {
        String label = text(action, "label", "action");
        String tone = tone(action);
        boolean risky = "danger".equals(tone) || "warning".equals(tone);
        if (!risky) {
            runAction(action);
            return;
        }
        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle(label);
        confirm.setHeaderText(label + " this record?");
        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
        confirm.getDialogPane().setContent(new Label("This action is applied immediately and requires a live connection."));
        Dialogs.theme(confirm, true);
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                runAction(action);
            }
        });
    }

    /**
     * A network error gets a fixed offline message, whatever the server said. Otherwise the
     * result's message is used, or a generic one when it has none.
     */
    private void showLoadError(ApiService.ApiResult<?> result) {
        String message = result.networkError()
                ? "This admin module needs an internet connection for current data."
                : result.message() == null ? "Could not load admin module." : result.message();
        statusLabel.setText(message);
        // Retry rebuilds the layout before loading. The loading view appears again only if no data
        // has ever arrived.
        setCenter(new ErrorStateView(message, () -> {
            build();
            load();
        }));
    }

    /**
     * Before the first successful load, or when the data has no "webPath", the factory's fallback
     * path is opened.
     */
    private void openWebConsole() {
        String webPath = currentData == null ? fallbackWebPath : text(currentData, "webPath", fallbackWebPath);
        com.nexus.desktop.ui.DesktopFeatures.openWebPath(webPath);
    }

    /**
     * Returns the fallback for a null node, a missing field or an explicit JSON null. Otherwise it
     * returns the field's text form, so a numeric 5 becomes "5".
     */
    private static String text(JsonNode node, String field, String fallback) {
        return node != null && node.has(field) && !node.get(field).isNull() ? node.get(field).asText(fallback) : fallback;
    }

    /**
     * Records and actions without a "tone" field count as "neutral".
     */
    private static String tone(JsonNode node) {
        return text(node, "tone", "neutral");
    }

    /**
     * Maps the server's tone words to palette colours for tiles and bars. Any other tone,
     * including "neutral", becomes slate.
     */
    private static String statTone(JsonNode node) {
        return switch (tone(node)) {
            case "success" -> "green";
            case "warning" -> "amber";
            case "danger" -> "red";
            case "info" -> "blue";
            default -> "slate";
        };
    }

    /**
     * Accepts tone words or colour names, in any letter case, so "Danger" and "red" both give red.
     * A null or blank tone, or an unknown one, gives blue.
     */
    private static String normalizedCardTone(String tone) {
        if (tone == null || tone.isBlank()) {
            return "blue";
        }
        return switch (tone.toLowerCase(Locale.ROOT)) {
            case "success", "green" -> "green";
            case "warning", "amber" -> "amber";
            case "danger", "red" -> "red";
            case "purple" -> "purple";
            case "slate", "neutral" -> "slate";
            default -> "blue";
        };
    }
}
