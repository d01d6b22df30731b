/*
 * Shows one discussion topic to a student or lecturer. At the top is a hero card built from the
 * topic's raw JSON. Below it is the reply thread read from the local cache, and a reply composer
 * is pinned to the bottom. The constructor draws the cached replies at once, then starts two
 * background pulls, one for replies and one for topic detail; each success draws the screen again
 * through renderThread. renderThread keeps the last reply list, so sort-tab clicks redraw without
 * reading the cache again. Every action runs its service call in a JavaFX Task on a daemon thread
 * and reports through the view's status line. The first cached reply counts as the opening post;
 * the rest are shown flat or as a tree by parent_id.
 */
package com.nexus.desktop.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.models.CachedReply;
import com.nexus.desktop.models.CachedTopic;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.TopicCacheService;
import com.nexus.desktop.services.TopicModerationService;
import com.nexus.desktop.services.TopicShareService;
import com.nexus.desktop.services.TopicUpvoteService;
import com.nexus.desktop.support.DetailScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.sync.SyncService;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.DashboardScrollPane;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Student view of a single topic: the real reply thread (original post →
 * reply+ → nested replies) with 4-level local indentation, topic moderation
 * actions, upvote/export/share, and reply/quote/report composer.
 */
public final class StudentTopicDetailScreen extends BorderPane {

    /**
     * Depth at which nested cards stop moving further right. Deeper replies still appear, but at
     * the same indent as depth 4.
     */
    private static final int MAX_INDENT_DEPTH = 4;
    /**
     * Left margin per depth level. With the cap, a card is indented at most 4 × 28 = 112px; for
     * example, depth 2 gives 56px.
     */
    private static final int INDENT_PX = 28;

    /**
     * OLDEST keeps the cached order, NEWEST reverses it, and THREADED nests replies under their
     * parent_id.
     */
    private enum SortMode { OLDEST, NEWEST, THREADED }

    /**
     * Shared screen frame. Its root BorderPane holds the feed in the centre and the composer at
     * the bottom, and its status line shows every progress, success and error message on this
     * screen.
     */
    private final DetailScreenView<CachedReply> view =
            new DetailScreenView<>("Topic", false);
    /**
     * Emptied and refilled in full on each renderThread call; cards are never updated in place.
     */
    private final VBox feedBox = new VBox(14);
    private final DashboardScrollPane feedScroll = new DashboardScrollPane(feedBox);

    private final TextArea replyInput = new TextArea();
    private final Button replyButton = new Button("Post Reply");
    private final Button clearReplyButton = new Button("Clear");

    private final Label replyingToLabel = new Label();
    private final Button cancelReplyButton = new Button("Cancel");
    /**
     * Shown above the composer only while a reply target is set; setReplyingTo switches its
     * visibility and text.
     */
    private final HBox replyingToRowRef = new HBox(8, replyingToLabel, cancelReplyButton);

    /**
     * These topic-level buttons are built once and placed into each new hero card. Their handlers
     * are therefore wired only once, and buildHeroTitleRow and toggleUpvote can both rewrite their
     * labels.
     */
    private final Button upvoteButton = new Button("▲ Upvote");
    private final Button exportPdfButton = new Button("Export PDF");
    private final Button shareButton = new Button("Share");
    private final Button editTopicButton = new Button("Edit");
    private final Button archiveButton = new Button("Archive");
    private final Button participationButton = new Button("Toggle Participation");
    private final Button reportTopicButton = new Button("Report");

    /**
     * Filled once by buildSortTabs. The same row is placed into the replies header on every
     * render, so the active-tab styling carries over.
     */
    private final HBox sortTabsRow = new HBox(4);

    /**
     * Null or 0 means the topic was opened outside a course group. In that case the participation
     * button stays hidden even for lecturers.
     */
    private Long groupId;
    private long topicId;
    /**
     * Last known topic title, used only for the suggested PDF filename. renderThread updates it
     * whenever a topic is found.
     */
    private String topicTitle = "topic";
    /**
     * serverId of the reply that the next post will be nested under. Null means the next post is a
     * top-level reply.
     */
    private Long replyingToPostId;
    /**
     * Reply list from the last render. Sort-tab clicks and successful detail pulls draw from this
     * list again without reading the cache.
     */
    private List<CachedReply> lastLoadedReplies = List.of();
    /** The topic as the last successful detail pull cached it; later feed pulls replace or drop that row. */
    private volatile CachedTopic detailTopic;
    /**
     * Threaded view is the default, and buildSortTabs marks that tab as active at start.
     */
    private SortMode currentSortMode = SortMode.THREADED;

    /**
     * Only students and lecturers get the screen. Anyone else sees the access-denied view, and the
     * early return leaves the ids, handlers and pulls unset. The sort tabs and composer must exist
     * before the first render, because renderThread places the tab row and the composer must be in
     * place. Cached replies are drawn at once, then both server pulls run in parallel.
     */
    public StudentTopicDetailScreen(Long groupId, long topicId) {
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }
        this.groupId = groupId;
        this.topicId = topicId;

        setCenter(view.getRoot());
        view.getRoot().setCenter(feedScroll);
        VBox.setVgrow(feedScroll, Priority.ALWAYS);
        feedBox.setPadding(new Insets(16));
        feedBox.getStyleClass().add("nexus-topic-feed");
        // Refresh is hidden. New data arrives only through the background pulls started here and
        // after each action succeeds.
        view.getRefreshButton().setVisible(false);
        view.getRefreshButton().setManaged(false);

        buildSortTabs();
        buildComposer();

        NavigationController.get().wireBack(view.getBackButton());

        upvoteButton.setOnAction(e -> toggleUpvote());
        upvoteButton.getStyleClass().add("nexus-btn-secondary");
        exportPdfButton.setOnAction(e -> exportPdf());
        exportPdfButton.getStyleClass().add("nexus-btn-secondary");
        shareButton.setOnAction(e -> showShareMenu());
        shareButton.getStyleClass().add("nexus-btn-secondary");
        editTopicButton.setOnAction(e -> showEditTopicDialog());
        editTopicButton.getStyleClass().add("nexus-btn-secondary");
        archiveButton.setOnAction(e -> toggleArchive());
        archiveButton.getStyleClass().add("nexus-btn-secondary");
        participationButton.setOnAction(e -> toggleParticipation());
        participationButton.getStyleClass().add("nexus-btn-secondary");
        reportTopicButton.setOnAction(e -> showReportDialog("topic", topicId));
        reportTopicButton.getStyleClass().add("nexus-btn-secondary");
        // Owner and lecturer buttons start hidden. updateTopicActionVisibility shows them once a
        // topic is known.
        editTopicButton.setVisible(false);
        editTopicButton.setManaged(false);
        archiveButton.setVisible(false);
        archiveButton.setManaged(false);
        participationButton.setVisible(false);
        participationButton.setManaged(false);

        // Synchronous render from the local cache, so something shows even offline. The two pulls
        // below replace it only when they succeed.
        loadRepliesFromCache();
        refreshRepliesFromServer();
        refreshTopicDetailFromServer();
    }

    /* ── Sort tabs shown in the replies header ────────────────────────── */

    private void buildSortTabs() {
        // One tab per sort mode, in enum order: Oldest, Newest, Threaded.
        for (SortMode mode : SortMode.values()) {
            Button tab = new Button(sortModeLabel(mode));
            tab.getStyleClass().add("nexus-sort-tab");
            if (mode == currentSortMode) tab.getStyleClass().add("nexus-sort-tab-active");
            // A click clears the active style from all tabs, marks this one, and redraws the
            // stored replies in the new order. No server call is made, so a click with no data
            // loaded shows the same empty state.
            tab.setOnAction(e -> {
                currentSortMode = mode;
                for (Node child : sortTabsRow.getChildren()) {
                    child.getStyleClass().remove("nexus-sort-tab-active");
                }
                tab.getStyleClass().add("nexus-sort-tab-active");
                renderThread(lastLoadedReplies);
            });
            sortTabsRow.getChildren().add(tab);
        }
    }

    private static String sortModeLabel(SortMode mode) {
        return switch (mode) {
            case OLDEST -> "Oldest";
            case NEWEST -> "Newest";
            case THREADED -> "Threaded";
        };
    }

    /* ── Composer pinned to the bottom ────────────────────────────────── */

    private void buildComposer() {
        replyingToLabel.getStyleClass().add("nexus-composer-replying-to-text");
        cancelReplyButton.getStyleClass().add("nexus-composer-cancel");
        replyingToRowRef.getStyleClass().add("nexus-composer-replying-to");
        replyingToRowRef.setAlignment(Pos.CENTER_LEFT);
        replyingToRowRef.setVisible(false);
        replyingToRowRef.setManaged(false);

        // Cancel drops only the reply target, so the next post goes top-level. Text already typed
        // stays in the box.
        cancelReplyButton.setOnAction(e -> setReplyingTo(null, null));

        replyInput.setPromptText("Write a reply...");
        replyInput.setPrefRowCount(3);
        replyInput.setWrapText(true);
        replyInput.getStyleClass().add("nexus-composer-input");
        HBox.setHgrow(replyInput, Priority.ALWAYS);

        // The inline style takes priority over the class's stylesheet colours, giving Post Reply a
        // filled look beside the plain Clear button.
        replyButton.getStyleClass().addAll("nexus-btn-secondary");
        replyButton.setStyle("-fx-background-color: #1D4ED8; -fx-text-fill: #FFFFFF; -fx-border-color: #1D4ED8;");
        clearReplyButton.getStyleClass().add("nexus-btn-secondary");

        HBox composerActions = new HBox(8, clearReplyButton, replyButton);
        composerActions.getStyleClass().add("nexus-composer-actions");
        composerActions.setAlignment(Pos.CENTER_RIGHT);

        VBox composerBox = new VBox(8, replyingToRowRef, replyInput, composerActions);
        composerBox.getStyleClass().add("nexus-composer-box");

        VBox bottomBox = new VBox(composerBox);
        bottomBox.setPadding(new Insets(12, 16, 16, 16));
        view.getRoot().setBottom(bottomBox);

        // Text shorter than 3 characters after trimming is refused, and focus returns to the box.
        // For example, "  hi " trims to "hi" (2) and is refused. Text that passes is sent
        // untrimmed, with the current reply target as parent.
        replyButton.setOnAction(e -> {
            String text = replyInput.getText();
            if (text == null || text.trim().length() < 3) {
                view.setStatus("Reply must be at least 3 characters.");
                replyInput.requestFocus();
                return;
            }
            postReply(text, replyingToPostId);
        });

        // Clear wipes both the typed text and the reply target, leaving the composer ready for a
        // fresh top-level reply.
        clearReplyButton.setOnAction(e -> {
            replyInput.clear();
            setReplyingTo(null, null);
        });
    }

    /* ── Owner / participation / lock visibility ──────────────────────── */

    private void updateTopicActionVisibility(CachedTopic topic) {
        // A null topic means no cached or pulled topic yet. The buttons keep their earlier state,
        // which is hidden on first load.
        if (topic == null) return;
        // Ownership is decided by comparing the author's display name with the session name,
        // ignoring case. No user id is compared.
        boolean isOwner = topic.authorName() != null
                && topic.authorName().equalsIgnoreCase(UserSession.get().getName());
        editTopicButton.setVisible(isOwner);
        editTopicButton.setManaged(isOwner);
        archiveButton.setVisible(isOwner);
        archiveButton.setManaged(isOwner);
        // The label names the action the next click will perform, which toggleArchive decides the
        // same way from the status.
        archiveButton.setText("archived".equals(topic.status()) ? "Restore" : "Archive");

        // The participation toggle shows only for lecturers, and only when the screen was opened
        // with a nonzero group id.
        boolean isLecturer = RoleGuard.isLecturer() && groupId != null && groupId != 0L;
        participationButton.setVisible(isLecturer);
        participationButton.setManaged(isLecturer);

        // An archived or locked topic disables the whole composer. Existing reply cards keep their
        // Reply, Quote and Edit links.
        boolean isReadOnly = "archived".equals(topic.status()) || isLockedStatus(topic);
        replyInput.setDisable(isReadOnly);
        replyButton.setDisable(isReadOnly);
        clearReplyButton.setDisable(isReadOnly);
    }

    /**
     * The lock flag comes from the topic's raw JSON. Missing, null or unparseable JSON counts as
     * unlocked.
     */
    private boolean isLockedStatus(CachedTopic topic) {
        JsonNode extra = parseRawJson(topic.rawJson());
        if (extra == null) return false;
        // Read directly under its snake_case key rather than through textOf. asBoolean(false)
        // turns a non-boolean value into false.
        return extra.hasNonNull("is_locked") && extra.get("is_locked").asBoolean(false);
    }

    /** Pulls the topic detail (lock flag, upvote state, counts) and
     *  re-renders when the pull succeeds. */
    private void refreshTopicDetailFromServer() {
        // Runs on a worker thread. detailTopic is replaced only when the pull reports success;
        // otherwise the earlier value stays. The field is volatile because the FX thread reads it
        // in renderThread.
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() {
                boolean pulled = SyncService.get().pullTopicDetail(topicId);
                if (pulled) detailTopic = TopicCacheService.get().findTopicById(topicId);
                return pulled;
            }
        };
        // On success, the stored replies are drawn again so the hero card shows the fresh counts,
        // lock state and upvote state, and the feed cache is then refreshed. A false result or a
        // failed task changes nothing and shows no message.
        task.setOnSucceeded(e -> {
            if (Boolean.TRUE.equals(task.getValue())) {
                renderThread(lastLoadedReplies);
                refreshFeedCacheInBackground();
            }
        });
        // Daemon threads do not keep the JVM running at exit, so a pending pull cannot hold the
        // app open.
        Thread thread = new Thread(task, "pull-topic-detail");
        thread.setDaemon(true);
        thread.start();
    }

    /** Refreshes the cached general feed in the background so the topics
     *  list reflects this topic's latest state. */
    private void refreshFeedCacheInBackground() {
        // Fire and forget: the result and any exception are ignored, and nothing on this screen is
        // redrawn from it.
        Thread feedRefresh = new Thread(() ->
                SyncService.get().pullGeneralFeed("active", null, null), "refresh-feed-cache");
        feedRefresh.setDaemon(true);
        feedRefresh.start();
    }

    /**
     * The pull's boolean result is not checked. Success always reloads the cache, so a false
     * result still redraws the saved replies. Only an exception shows the offline message.
     */
    private void refreshRepliesFromServer() {
        view.setStatus("Checking for new replies...");
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() {
                return SyncService.get().pullRepliesForTopic(topicId);
            }
        };
        task.setOnSucceeded(e -> loadRepliesFromCache());
        task.setOnFailed(e -> view.setStatus("Offline - showing latest saved replies."));
        Thread thread = new Thread(task, "refresh-replies");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A null postId hides the row and makes the next post top-level. A null author name shows a
     * generic "this reply" label.
     */
    private void setReplyingTo(Long postId, String authorName) {
        replyingToPostId = postId;
        boolean active = postId != null;
        replyingToRowRef.setVisible(active);
        replyingToRowRef.setManaged(active);
        if (active) {
            replyingToLabel.setText("Replying to " + (authorName == null ? "this reply" : authorName));
            replyInput.requestFocus();
        }
    }

    /* ── The OP hero card at the top of the feed ──────────────────────── */

    private VBox buildHeroCard(CachedTopic topic, String replyOpeningBody) {
        JsonNode extra = topic == null ? null : parseRawJson(topic.rawJson());
        VBox hero = new VBox(12);
        hero.getStyleClass().add("nexus-hero-card");

        String coverUrl = textOf(extra, "coverImageUrl");
        if (coverUrl != null) {
            // The Image constructor throws for a malformed URL, and the letter tile is shown
            // instead. Loading errors after that happen in the background and do not land here.
            try {
                // Background-loaded preview, decoded at most 220px tall.
                Image coverImage = new Image(coverUrl, 0, 220, true, true, true);
                ImageView cover = new ImageView(coverImage);
                cover.setPreserveRatio(true);
                cover.setFitWidth(600);
                hero.getChildren().add(cover);
            } catch (Exception ignored) {
                hero.getChildren().add(buildCoverLetterTile(topic));
            }
        } else if (topic != null && topic.title() != null && !topic.title().isBlank()) {
            hero.getChildren().add(buildCoverLetterTile(topic));
        }

        hero.getChildren().add(buildHeroTitleRow(topic, extra));
        hero.getChildren().add(buildHeroAuthorRow(topic, extra));

        // Body order: first the opening reply's text, then the JSON preview, then an empty label.
        Label bodyLabel = new Label(replyOpeningBody != null ? replyOpeningBody
                : (textOf(extra, "preview") == null ? "" : textOf(extra, "preview")));
        bodyLabel.setWrapText(true);
        bodyLabel.getStyleClass().add("nexus-hero-body");
        hero.getChildren().add(bodyLabel);

        hero.getChildren().add(buildStatsRow(extra));
        hero.getChildren().add(buildBadgeRow(topic, extra));

        // buildResourceGrid returns null when there are no links or references, and the section is
        // then left out.
        VBox resources = buildResourceGrid(extra);
        if (resources != null) hero.getChildren().add(resources);
        return hero;
    }

    /**
     * Besides building the title row, this writes the counts from the raw JSON onto the shared
     * buttons, so every render replaces whatever label toggleUpvote last set. For example,
     * upvotes_count 5 with upvoted true gives "▲ Upvoted (5)". Missing counts show 0.
     */
    private HBox buildHeroTitleRow(CachedTopic topic, JsonNode extra) {
        Label titleLabel = new Label(topic != null ? topic.title() : "Topic #" + topicId);
        titleLabel.getStyleClass().add("nexus-hero-title-text");
        titleLabel.setWrapText(true);

        int exportCount = intOf(extra, "exportsCount", 0);
        int shareCount = intOf(extra, "sharesCount", 0);
        int upvoteCount = intOf(extra, "upvotesCount", 0);
        boolean upvoted = extra != null && extra.hasNonNull("upvoted") && extra.get("upvoted").asBoolean(false);
        exportPdfButton.setText("Export PDF (" + exportCount + ")");
        shareButton.setText("Share (" + shareCount + ")");
        upvoteButton.setText((upvoted ? "▲ Upvoted" : "▲ Upvote") + " (" + upvoteCount + ")");
        // Removing the class first stops it from being added twice across repeated renders.
        upvoteButton.getStyleClass().remove("nexus-btn-upvoted");
        if (upvoted) upvoteButton.getStyleClass().add("nexus-btn-upvoted");

        // FlowPane wraps the buttons onto more lines on narrow windows. Hidden unmanaged buttons
        // take no space.
        FlowPane actionGrid = new FlowPane(8, 6,
                upvoteButton, reportTopicButton, exportPdfButton, shareButton, editTopicButton, archiveButton,
                participationButton);
        actionGrid.getStyleClass().add("nexus-hero-action-grid");
        actionGrid.setAlignment(Pos.TOP_RIGHT);

        // The growing spacer pushes the action grid to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox titleRow = new HBox(16, titleLabel, spacer, actionGrid);
        titleRow.getStyleClass().add("nexus-hero-title-row");
        return titleRow;
    }

    /**
     * The "Unknown" fallback also feeds the avatar initials, so a missing author still gets an
     * avatar.
     */
    private HBox buildHeroAuthorRow(CachedTopic topic, JsonNode extra) {
        String authorName = topic != null && topic.authorName() != null ? topic.authorName() : "Unknown";
        Label startedByLabel = new Label("Started by");
        startedByLabel.getStyleClass().add("nexus-hero-author-meta");
        Label authorNameLabel = new Label(authorName);
        authorNameLabel.getStyleClass().add("nexus-hero-author-name");
        // The updatedAt time is shown as "Published", so an edited topic shows its last update
        // time. A null time leaves the label empty.
        Label publishedLabel = new Label(topic != null && topic.updatedAt() != null
                ? "· Published " + formatRelativeTime(topic.updatedAt()) : "");
        publishedLabel.getStyleClass().add("nexus-hero-author-meta");

        HBox metaLine = new HBox(6, startedByLabel, authorNameLabel, publishedLabel);
        metaLine.setAlignment(Pos.CENTER_LEFT);

        HBox authorRow = new HBox(10,
                AvatarNodes.topic(StudentTopicsListScreen.initialsOf(authorName),
                        textOf(extra, "authorAvatarUrl"), authorName),
                metaLine);
        authorRow.getStyleClass().add("nexus-hero-author-row");
        return authorRow;
    }

    /**
     * The reply count comes from the JSON reply_count field, not from the length of the loaded
     * thread, so the two can differ. Links and references are counted by array size, and a field
     * that is not an array counts as 0.
     */
    private HBox buildStatsRow(JsonNode extra) {
        int replies = intOf(extra, "replyCount", 0);
        int links = extra != null && extra.get("links") != null && extra.get("links").isArray()
                ? extra.get("links").size() : 0;
        int references = extra != null && extra.get("references") != null && extra.get("references").isArray()
                ? extra.get("references").size() : 0;
        int upvotes = intOf(extra, "upvotesCount", 0);

        // The singular is used only for exactly 1, so 0 reads "0 Replies".
        HBox row = new HBox(28,
                statBox(String.valueOf(replies), replies == 1 ? "Reply" : "Replies"),
                statBox(String.valueOf(links), "Links"),
                statBox(String.valueOf(references), "References"),
                statBox(String.valueOf(upvotes), upvotes == 1 ? "Upvote" : "Upvotes"));
        row.getStyleClass().add("nexus-hero-stats");
        return row;
    }

    private VBox statBox(String value, String label) {
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("nexus-stat-value");
        Label captionLabel = new Label(label);
        captionLabel.getStyleClass().add("nexus-stat-label");
        VBox box = new VBox(2, valueLabel, captionLabel);
        box.getStyleClass().add("nexus-stat-box");
        return box;
    }

    /**
     * The status pill is added only when a topic is known. The category shows as its own badge,
     * and each tag is prefixed with "#", so "java" shows as "#java".
     */
    private FlowPane buildBadgeRow(CachedTopic topic, JsonNode extra) {
        FlowPane badgeRow = new FlowPane(6, 6);
        badgeRow.getStyleClass().add("nexus-hero-badges");
        if (topic != null) badgeRow.getChildren().add(statusPill(topic));
        String category = textOf(extra, "category");
        if (category != null) badgeRow.getChildren().add(badge(category, "nexus-topic-badge-cat"));
        JsonNode tags = extra == null ? null : extra.get("tags");
        if (tags != null && tags.isArray()) {
            for (JsonNode tag : tags) {
                badgeRow.getChildren().add(badge("#" + tag.asText(), "nexus-topic-badge-tag"));
            }
        }
        if (badgeRow.getChildren().isEmpty() && topic != null) {
            badgeRow.getChildren().add(badge("No tags", "nexus-topic-badge-tag"));
        }
        return badgeRow;
    }

    /**
     * The switch is on the label from statusPillLabel. Any label not listed, such as a capitalised
     * unknown status, gets the active style.
     */
    private Label statusPill(CachedTopic topic) {
        String label = statusPillLabel(topic);
        String styleClass = switch (label) {
            case "Archived" -> "nexus-status-archived";
            case "Locked" -> "nexus-status-locked";
            case "Draft" -> "nexus-status-draft";
            case "Active", "Published" -> "nexus-status-active";
            default -> "nexus-status-active";
        };
        Label pill = new Label(label);
        pill.getStyleClass().add(styleClass);
        return pill;
    }

    /**
     * Lock takes priority over archived, which takes priority over the stored status. Null, blank
     * or "published" show as Active, and "draft" shows as Draft. Any other status has only its
     * first letter capitalised; for example, "pending_review" becomes "Pending_review".
     */
    private String statusPillLabel(CachedTopic topic) {
        if (topic == null) return "Active";
        if (isLockedStatus(topic)) return "Locked";
        if ("archived".equals(topic.status())) return "Archived";
        String status = topic.status();
        if (status == null || status.isBlank() || "published".equals(status)) return "Active";
        if ("draft".equals(status)) return "Draft";
        return Character.toUpperCase(status.charAt(0)) + status.substring(1);
    }

    /** A fixed-colour tile containing the first letter of the topic title,
     *  shown in place of a cover image. */
    private StackPane buildCoverLetterTile(CachedTopic topic) {
        // A null topic or title uses "?" as the tile letter. The letter is upper-cased with the
        // root locale, so the result does not depend on the user's language settings.
        String title = topic != null && topic.title() != null ? topic.title() : "?";
        String letter = title.substring(0, 1).toUpperCase(Locale.ROOT);

        Label letterLabel = new Label(letter);
        letterLabel.setFont(Font.font("System", FontWeight.BOLD, 28));
        letterLabel.setTextFill(Color.WHITE);

        // The tile is a fixed 56px square with a fixed fill, whatever the title; only the letter
        // changes.
        Rectangle bg = new Rectangle(56, 56);
        bg.setArcWidth(12);
        bg.setArcHeight(12);
        bg.setFill(Color.web("#0f766e"));

        StackPane tile = new StackPane(bg, letterLabel);
        tile.getStyleClass().add("nexus-cover-letter-tile");
        tile.setPrefSize(56, 56);
        tile.setMaxSize(56, 56);
        tile.setMinSize(56, 56);
        return tile;
    }

    /**
     * Returns null when there is nothing to list, so the caller leaves the section out. Each link
     * card shows the URL's host below its title. Each reference card shows a fixed "PDF document"
     * caption.
     */
    private VBox buildResourceGrid(JsonNode extra) {
        if (extra == null) return null;
        JsonNode links = extra.get("links");
        JsonNode references = extra.get("references");
        boolean hasLinks = links != null && links.isArray() && links.size() > 0;
        boolean hasReferences = references != null && references.isArray() && references.size() > 0;
        if (!hasLinks && !hasReferences) return null;

        VBox box = new VBox(8);
        box.getStyleClass().add("nexus-resources-box");
        Label heading = new Label("Resources");
        heading.getStyleClass().add("nexus-resources-heading");
        Label subtitle = new Label("Links and PDFs shared with this topic");
        subtitle.getStyleClass().add("nexus-resources-subtitle");
        box.getChildren().addAll(heading, subtitle);

        if (hasLinks) {
            for (JsonNode link : links) {
                // Entries without a title or name get a generic label. Entries without a URL get a
                // disabled title link.
                String title = link.hasNonNull("title") ? link.get("title").asText() : "Link";
                String url = link.hasNonNull("url") ? link.get("url").asText() : null;
                box.getChildren().add(resourceCard("L", title, hostnameOf(url), url));
            }
        }
        if (hasReferences) {
            for (JsonNode ref : references) {
                String name = ref.hasNonNull("name") ? ref.get("name").asText() : "File";
                String url = ref.hasNonNull("url") ? ref.get("url").asText() : null;
                box.getChildren().add(resourceCard("PDF", name, "PDF document", url));
            }
        }
        return box;
    }

    private static String hostnameOf(String url) {
        if (url == null || url.isBlank()) return "Link";
        try {
            return URI.create(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    private HBox resourceCard(String iconText, String title, String subtitle, String url) {
        Label iconLabel = new Label(iconText);
        iconLabel.getStyleClass().add("nexus-resource-icon");

        Hyperlink titleLink = new Hyperlink(title);
        titleLink.getStyleClass().add("nexus-resource-title");
        // Only a card with a URL opens it in the browser. Without one, the title is shown but
        // cannot be clicked.
        if (url != null) {
            titleLink.setOnAction(e -> openInBrowser(url));
        } else {
            titleLink.setDisable(true);
        }

        Label subtitleLabel = new Label(subtitle == null ? "" : subtitle);
        subtitleLabel.getStyleClass().add("nexus-resource-subtitle");
        VBox textBox = new VBox(2, titleLink, subtitleLabel);

        HBox row = new HBox(10, iconLabel, textBox);
        row.getStyleClass().add("nexus-resource-card");
        return row;
    }

    /* ── A reply/post card with actions, nested by depth ──────────────── */

    private HBox buildReplyCard(CachedReply reply, int depth) {
        Label authorLabel = new Label(reply.authorName() == null ? "Unknown" : reply.authorName());
        authorLabel.getStyleClass().add("nexus-reply-author");
        Label timeLabel = new Label(reply.updatedAt() != null
                ? "· " + formatRelativeTime(reply.updatedAt()) : "· pending");
        timeLabel.getStyleClass().add("nexus-reply-time");

        HBox metaLine = new HBox(6, authorLabel, timeLabel);
        metaLine.setAlignment(Pos.CENTER_LEFT);

        HBox metaRow = new HBox(10,
                AvatarNodes.topic(StudentTopicsListScreen.initialsOf(reply.authorName()),
                        textOf(parseRawJson(reply.rawJson()), "authorAvatarUrl"),
                        reply.authorName()),
                metaLine);
        metaRow.getStyleClass().add("nexus-reply-meta-row");

        Label bodyLabel = new Label(reply.body() == null ? "" : reply.body());
        bodyLabel.setWrapText(true);
        bodyLabel.getStyleClass().add("nexus-reply-body");

        // Every card gets an edit area, but only the Edit link on the user's own replies ever
        // reveals it.
        TextArea editArea = new TextArea(reply.body());
        editArea.setWrapText(true);
        editArea.setPrefRowCount(3);
        editArea.getStyleClass().add("nexus-composer-input");
        editArea.setVisible(false);
        editArea.setManaged(false);

        HBox actionRow = buildReplyActionRow(reply, bodyLabel, editArea);

        VBox replyBody = new VBox(6, metaRow, bodyLabel, editArea, actionRow);
        replyBody.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(replyBody, Priority.ALWAYS);

        HBox card = new HBox(12, replyBody);
        card.getStyleClass().add("nexus-reply-card");

        int indent = Math.min(depth, MAX_INDENT_DEPTH) * INDENT_PX;
        VBox.setMargin(card, new Insets(0, 0, 0, indent));
        return card;
    }

    /**
     * Reply and Quote appear on every card. The user's own replies also get Edit, Save changes,
     * Cancel and Delete. Everyone else's replies get a Report link instead.
     */
    private HBox buildReplyActionRow(CachedReply reply, Label bodyLabel, TextArea editArea) {
        Hyperlink replyLink = new Hyperlink("Reply");
        replyLink.getStyleClass().add("nexus-reply-action");
        // The reply's serverId becomes the parentId of the next post, which is how the new reply
        // lands under this one in the threaded view.
        replyLink.setOnAction(e -> setReplyingTo(reply.serverId(), reply.authorName()));

        Hyperlink quoteLink = new Hyperlink("Quote");
        quoteLink.getStyleClass().add("nexus-reply-action");
        quoteLink.setOnAction(e -> quoteReply(reply));

        HBox actionRow = new HBox(14, replyLink, quoteLink);
        actionRow.getStyleClass().add("nexus-reply-actions");

        boolean ownReply = reply.authorName() != null
                && reply.authorName().equalsIgnoreCase(UserSession.get().getName());
        if (ownReply) {
            Hyperlink editLink = new Hyperlink("Edit");
            editLink.getStyleClass().add("nexus-reply-action");
            Hyperlink saveLink = new Hyperlink("Save changes");
            saveLink.getStyleClass().add("nexus-reply-action");
            saveLink.setVisible(false);
            saveLink.setManaged(false);
            Hyperlink cancelLink = new Hyperlink("Cancel");
            cancelLink.getStyleClass().add("nexus-reply-action");
            cancelLink.setVisible(false);
            cancelLink.setManaged(false);

            // Switches the card into edit mode and reloads the stored body. Any unsaved text from
            // an earlier edit is thrown away.
            editLink.setOnAction(e -> {
                bodyLabel.setVisible(false);
                bodyLabel.setManaged(false);
                editArea.setText(reply.body());
                editArea.setVisible(true);
                editArea.setManaged(true);
                editLink.setVisible(false);
                editLink.setManaged(false);
                saveLink.setVisible(true);
                saveLink.setManaged(true);
                cancelLink.setVisible(true);
                cancelLink.setManaged(true);
            });
            // Leaves edit mode without saving. The edit area keeps its text, but the next Edit
            // click replaces it with the stored body.
            cancelLink.setOnAction(e -> {
                bodyLabel.setVisible(true);
                bodyLabel.setManaged(true);
                editArea.setVisible(false);
                editArea.setManaged(false);
                editLink.setVisible(true);
                editLink.setManaged(true);
                saveLink.setVisible(false);
                saveLink.setManaged(false);
                cancelLink.setVisible(false);
                cancelLink.setManaged(false);
            });
            // Save does not leave edit mode itself. The card changes only when a successful save
            // pulls the replies again and the whole thread is rebuilt.
            saveLink.setOnAction(e -> saveReplyEdit(reply.serverId(), editArea.getText()));

            Hyperlink deleteLink = new Hyperlink("Delete");
            deleteLink.getStyleClass().addAll("nexus-reply-action", "nexus-reply-action-danger");
            deleteLink.setOnAction(e -> confirmDeleteReply(reply.serverId()));

            actionRow.getChildren().addAll(editLink, saveLink, cancelLink, deleteLink);
        } else {
            Hyperlink reportLink = new Hyperlink("Report");
            reportLink.getStyleClass().add("nexus-reply-action");
            reportLink.setOnAction(e -> showReportDialog("post", reply.serverId()));
            actionRow.getChildren().add(reportLink);
        }
        return actionRow;
    }

    /** Inserts a blockquote of the target reply into the composer and makes
     *  that reply the parent of the new one. */
    private void quoteReply(CachedReply reply) {
        String quotedAuthor = reply.authorName() == null ? "Unknown" : reply.authorName();
        String quotedBody = reply.body() == null ? "" : reply.body();
        replyInput.setText("> " + quotedAuthor + " wrote:\n> "
                + quotedBody.replace("\n", "\n> ") + "\n\n");
        setReplyingTo(reply.serverId(), quotedAuthor);
        replyInput.positionCaret(replyInput.getText().length());
    }

    /**
     * A blank edit is ignored silently, with no status message. On success only the replies are
     * pulled again, and the reload redraws the thread with the saved text.
     */
    private void saveReplyEdit(long postId, String newBody) {
        if (newBody == null || newBody.isBlank()) return;
        view.setStatus("Saving edit...");
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override protected ApiResponse<Void> call() {
                return TopicModerationService.get().updateReply(postId, newBody);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Reply updated.");
                refreshRepliesFromServer();
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - can't edit right now."
                        : "Could not save the edit.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not save the edit."));
        Thread thread = new Thread(task, "edit-reply");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * showAndWait blocks until the user chooses. Only Yes deletes; Cancel or closing the dialog
     * does nothing.
     */
    private void confirmDeleteReply(long postId) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete this reply? This can't be undone.", ButtonType.YES, ButtonType.CANCEL);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(button -> {
            if (button == ButtonType.YES) deleteReply(postId);
        });
    }

    /**
     * A successful delete pulls both the replies and the topic detail, so the thread and the hero
     * counts both update.
     */
    private void deleteReply(long postId) {
        view.setStatus("Deleting reply...");
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override protected ApiResponse<Void> call() {
                return TopicModerationService.get().deleteReply(postId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Reply deleted.");
                refreshRepliesFromServer();
                refreshTopicDetailFromServer();
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - can't delete right now."
                        : "Could not delete the reply.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not delete the reply."));
        Thread thread = new Thread(task, "delete-reply");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * contentType is "topic" for the topic and "post" for a reply; any value other than "topic"
     * titles the dialog as a reply. The chosen reason code is sent as is, with null as the fourth
     * argument. Dismissing the dialog sends nothing.
     */
    private void showReportDialog(String contentType, long contentId) {
        ChoiceDialog<String> dialog = new ChoiceDialog<>("spam",
                List.of("spam", "offensive_language", "harassment", "academic_misconduct",
                        "misinformation", "other"));
        dialog.setTitle("Report " + (contentType.equals("topic") ? "topic" : "reply"));
        dialog.setHeaderText("Why are you reporting this?");
        dialog.setContentText("Reason:");
        dialog.showAndWait().ifPresent(reason -> {
            view.setStatus("Submitting report...");
            Task<ApiResponse<Void>> task = new Task<>() {
                @Override protected ApiResponse<Void> call() {
                    return TopicModerationService.get().report(contentType, contentId, reason, null);
                }
            };
            task.setOnSucceeded(e -> {
                ApiResponse<Void> response = task.getValue();
                view.setStatus(response.isSuccess() ? "Report submitted. Thank you."
                        : response.isNetworkError() ? "Offline - can't report right now."
                        : "Could not submit the report.");
            });
            task.setOnFailed(e -> view.setStatus("Could not submit the report."));
            Thread thread = new Thread(task, "report-content");
            thread.setDaemon(true);
            thread.start();
        });
    }

    /* ── Owner actions: edit topic, archive/restore ───────────────────── */

    private void showEditTopicDialog() {
        CachedTopic topic = findTopicInCache();
        if (topic == null) {
            view.setStatus("Topic not loaded yet — try Refresh first.");
            return;
        }
        JsonNode extra = parseRawJson(topic.rawJson());

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Topic");
        ButtonType saveButtonType = new ButtonType("Save changes", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField titleField = new TextField(topic.title());
        TextField categoryNameField = new TextField(textOf(extra, "category"));
        TextField tagsField = new TextField();
        JsonNode tags = extra == null ? null : extra.get("tags");
        if (tags != null && tags.isArray()) {
            // Tags are joined with ", " to prefill the field; for example, ["java","fx"] becomes
            // "java, fx".
            StringBuilder tagText = new StringBuilder();
            for (JsonNode tag : tags) {
                if (tagText.length() > 0) tagText.append(", ");
                tagText.append(tag.asText());
            }
            tagsField.setText(tagText.toString());
        }
        ComboBox<String> statusBox = new ComboBox<>();
        statusBox.getItems().addAll("published", "draft", "archived");
        // A null status prefills as "published".
        statusBox.setValue(topic.status() != null ? topic.status() : "published");
        // The content field is prefilled from the rawJson "body", or left empty when there is
        // none.
        TextArea contentField = new TextArea(openingBodyOf(topic));
        contentField.setPrefRowCount(6);
        contentField.setWrapText(true);

        grid.add(new Label("Title:"), 0, 0); grid.add(titleField, 1, 0);
        grid.add(new Label("Category (name shown, unchanged here):"), 0, 1); grid.add(categoryNameField, 1, 1);
        categoryNameField.setDisable(true);
        grid.add(new Label("Tags (comma separated):"), 0, 2); grid.add(tagsField, 1, 2);
        grid.add(new Label("Status:"), 0, 3); grid.add(statusBox, 1, 3);
        grid.add(new Label("Content:"), 0, 4); grid.add(contentField, 1, 4);
        dialog.getDialogPane().setContent(grid);
        Dialogs.theme(dialog);

        // Only the Save changes button proceeds. A successful save pulls the topic detail, which
        // redraws the hero card and updates the action buttons.
        dialog.showAndWait().ifPresent(response -> {
            if (response != saveButtonType) return;
            view.setStatus("Saving topic...");
            Task<ApiResponse<Void>> task = new Task<>() {
                @Override protected ApiResponse<Void> call() {
                    return TopicModerationService.get().updateTopic(topicId,
                            titleField.getText(), contentField.getText(), null,
                            tagsField.getText(), statusBox.getValue());
                }
            };
            task.setOnSucceeded(e -> {
                ApiResponse<Void> saveResponse = task.getValue();
                if (saveResponse.isSuccess()) {
                    view.setStatus("Topic updated.");
                    refreshTopicDetailFromServer();
                } else {
                    view.setStatus(saveResponse.isNetworkError() ? "Offline - can't edit right now."
                            : "Could not save changes.");
                }
            });
            task.setOnFailed(e -> view.setStatus("Could not save changes."));
            Thread thread = new Thread(task, "edit-topic");
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Returns the body from the topic's raw JSON, or an empty string when it is missing or the
     * JSON cannot be read.
     */
    private String openingBodyOf(CachedTopic topic) {
        JsonNode extra = parseRawJson(topic.rawJson());
        String body = textOf(extra, "body");
        return body != null ? body : "";
    }

    /**
     * The direction is fixed at click time from the known status; no known topic means archive. A
     * successful change pulls the topic detail, and the redraw then flips the button label and the
     * read-only state.
     */
    private void toggleArchive() {
        CachedTopic topic = findTopicInCache();
        boolean currentlyArchived = topic != null && "archived".equals(topic.status());
        view.setStatus(currentlyArchived ? "Restoring topic..." : "Archiving topic...");
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override protected ApiResponse<Void> call() {
                return currentlyArchived
                        ? TopicModerationService.get().unarchiveTopic(topicId)
                        : TopicModerationService.get().archiveTopic(topicId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(currentlyArchived ? "Topic restored." : "Topic archived.");
                refreshTopicDetailFromServer();
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - can't do that right now."
                        : "Could not update the topic.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not update the topic."));
        Thread thread = new Thread(task, "toggle-archive");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The server returns the new state, and the message reflects countsForParticipation. Nothing
     * on screen is redrawn after this call.
     */
    private void toggleParticipation() {
        view.setStatus("Updating participation...");
        Task<ApiResponse<TopicModerationService.ParticipationResult>> task = new Task<>() {
            @Override protected ApiResponse<TopicModerationService.ParticipationResult> call() {
                return TopicModerationService.get().toggleParticipation(topicId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicModerationService.ParticipationResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().countsForParticipation()
                        ? "Now counts toward participation." : "No longer counts toward participation.");
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - can't do that right now."
                        : "Could not update participation (topic may not belong to a course group).");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not update participation."));
        Thread thread = new Thread(task, "toggle-participation");
        thread.setDaemon(true);
        thread.start();
    }

    /* ── Upvote / export / share ──────────────────────────────────────── */

    private void toggleUpvote() {
        upvoteButton.setDisable(true);
        Task<ApiResponse<TopicUpvoteService.UpvoteResult>> task = new Task<>() {
            @Override protected ApiResponse<TopicUpvoteService.UpvoteResult> call() {
                return TopicUpvoteService.get().toggle(topicId);
            }
        };
        task.setOnSucceeded(e -> {
            upvoteButton.setDisable(false);
            ApiResponse<TopicUpvoteService.UpvoteResult> response = task.getValue();
            if (!response.isSuccess()) {
                view.setStatus(response.isNetworkError() ? "Offline - upvoting needs a connection."
                        : "Could not update upvote.");
                return;
            }
            TopicUpvoteService.UpvoteResult result = response.getBody();
            upvoteButton.setText((result.upvoted() ? "▲ Upvoted" : "▲ Upvote")
                    + " (" + result.count() + ")");
            upvoteButton.getStyleClass().remove("nexus-btn-upvoted");
            if (result.upvoted()) upvoteButton.getStyleClass().add("nexus-btn-upvoted");
            refreshTopicDetailFromServer();
        });
        task.setOnFailed(e -> {
            upvoteButton.setDisable(false);
            view.setStatus("Could not update upvote.");
        });
        Thread thread = new Thread(task, "toggle-upvote");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The suggested filename replaces every character outside the allowed set with "-". For
     * example, "Intro: Java 21" becomes "Intro--Java-21-thread.pdf". Cancelling the save dialog
     * returns null and nothing is downloaded. The PDF bytes come from the server, not from this
     * view.
     */
    private void exportPdf() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save topic as PDF");
        chooser.setInitialFileName(topicTitle.replaceAll("[^a-zA-Z0-9-_]", "-") + "-thread.pdf");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF files", "*.pdf"));
        // With no scene yet, the save dialog opens without an owner window.
        Window window = getScene() != null ? getScene().getWindow() : null;
        File target = chooser.showSaveDialog(window);
        if (target == null) return;

        exportPdfButton.setDisable(true);
        view.setStatus("Exporting PDF...");
        Task<ApiResponse<byte[]>> task = new Task<>() {
            @Override protected ApiResponse<byte[]> call() {
                return TopicShareService.get().exportPdf(topicId);
            }
        };
        task.setOnSucceeded(e -> {
            exportPdfButton.setDisable(false);
            ApiResponse<byte[]> response = task.getValue();
            if (!response.isSuccess()) {
                view.setStatus(response.isNetworkError() ? "Offline - PDF export requires a connection."
                        : "Could not export PDF.");
                return;
            }
            try {
                // Files.write with no options creates the file or truncates an existing one, so a
                // chosen existing file is overwritten.
                Files.write(target.toPath(), response.getBody());
                view.setStatus("Saved to " + target.getName());
            } catch (IOException ex) {
                view.setStatus("Could not save file: " + ex.getMessage());
            }
        });
        task.setOnFailed(e -> {
            exportPdfButton.setDisable(false);
            view.setStatus("Could not export PDF.");
        });
        Thread thread = new Thread(task, "export-topic-pdf");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A new menu is built on each click, anchored under the Share button: three platform entries
     * and Copy Link.
     */
    private void showShareMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(shareItem("WhatsApp", "whatsapp"));
        menu.getItems().add(shareItem("X / Twitter", "twitter"));
        menu.getItems().add(shareItem("Facebook", "facebook"));
        MenuItem copyLink = new MenuItem("Copy Link");
        copyLink.setOnAction(e -> copyLink());
        menu.getItems().add(copyLink);
        menu.show(shareButton, Side.BOTTOM, 0, 0);
    }

    private MenuItem shareItem(String label, String platform) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> shareToPlatform(platform));
        return item;
    }

    /**
     * The server prepares a share URL for the named platform, which is then opened in the browser
     * or copied to the clipboard as a fallback.
     */
    private void shareToPlatform(String platform) {
        view.setStatus("Preparing share link...");
        Task<ApiResponse<TopicShareService.ShareUrlResult>> task = new Task<>() {
            @Override protected ApiResponse<TopicShareService.ShareUrlResult> call() {
                return TopicShareService.get().share(topicId, platform);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicShareService.ShareUrlResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                openInBrowser(response.getBody().url());
                view.setStatus("Opened " + platform + " in your browser.");
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - sharing requires a connection."
                        : "Could not prepare share link.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not prepare share link."));
        Thread thread = new Thread(task, "share-topic");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The copied link comes from the server's logCopyLink response rather than being built
     * locally, so copying needs a connection.
     */
    private void copyLink() {
        Task<ApiResponse<TopicShareService.ShareUrlResult>> task = new Task<>() {
            @Override protected ApiResponse<TopicShareService.ShareUrlResult> call() {
                return TopicShareService.get().logCopyLink(topicId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicShareService.ShareUrlResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null && response.getBody().url() != null) {
                ClipboardContent content = new ClipboardContent();
                content.putString(response.getBody().url());
                Clipboard.getSystemClipboard().setContent(content);
                view.setStatus("Link copied to clipboard.");
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not copy link."
                        : "Could not copy link.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not copy link."));
        Thread thread = new Thread(task, "copy-topic-link");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only a successful browse returns early. If browsing is unsupported or throws, the URL is
     * copied to the clipboard and an information dialog shows it. A thrown error also sets the
     * status line first.
     */
    private void openInBrowser(String url) {
        if (url == null) return;
        try {
            // When browsing is unsupported, fails with an IOException or the URL is not a valid URI,
            // control falls through to the clipboard fallback below.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (IOException | IllegalArgumentException ex) {
            view.setStatus("Could not open browser: " + ex.getMessage());
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(url);
        Clipboard.getSystemClipboard().setContent(content);
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                "Couldn't open the browser automatically, so the link has been copied to your clipboard:\n\n" + url);
        Dialogs.theme(alert);
        alert.showAndWait();
    }

    /* ── Data loading ─────────────────────────────────────────────────── */

    private CachedTopic findTopicInCache() {
        // Prefers the topic from the last successful detail pull. Only before that pull succeeds
        // does this fall back to the topic cache.
        return detailTopic != null ? detailTopic : TopicCacheService.get().findTopicById(topicId);
    }

    /**
     * Reads the cache on the calling thread, which is the FX thread for the constructor and for
     * the replies pull's success handler.
     */
    private void loadRepliesFromCache() {
        List<CachedReply> replies = TopicCacheService.get().getCachedReplies(topicId);
        renderThread(replies);
    }

    private void renderThread(List<CachedReply> replies) {
        // The last list is kept so sort-tab clicks and successful topic-detail pulls can re-render
        // without reading the cache again. The topic comes from the last detail pull, or from the
        // cache until one has succeeded.
        lastLoadedReplies = replies;
        feedBox.getChildren().clear();

        CachedTopic topic = findTopicInCache();
        // The first cached reply is treated as the opening post. Its body feeds the hero card, and
        // it is left out of the reply list below.
        String openingBody = replies.isEmpty() ? null : replies.get(0).body();
        // With no known topic, the previous title stays for the PDF filename.
        if (topic != null) topicTitle = topic.title() != null ? topic.title() : "topic";

        updateTopicActionVisibility(topic);
        // When a topic is both archived and locked, the archived wording is used.
        if (topic != null && ("archived".equals(topic.status()) || isLockedStatus(topic))) {
            Label banner = new Label("archived".equals(topic.status())
                    ? "This topic is archived and read-only. Existing replies remain visible."
                    : "This topic is locked and read-only. Existing replies remain visible.");
            banner.getStyleClass().add("nexus-readonly-banner");
            banner.setMaxWidth(Double.MAX_VALUE);
            feedBox.getChildren().add(banner);
        }

        feedBox.getChildren().add(buildHeroCard(topic, openingBody));

        // With zero or one cached entry, only the opening post exists. The empty state is shown,
        // and the sort tabs and reply count are left out.
        if (replies.size() <= 1) {
            Label emptyHeading = new Label("No replies yet");
            emptyHeading.getStyleClass().add("nexus-empty-heading");
            Label emptyBody = new Label("Start the first thread below.");
            emptyBody.getStyleClass().add("nexus-empty-body");
            feedBox.getChildren().addAll(emptyHeading, emptyBody);
            view.setStatus("No replies yet");
            return;
        }

        // A view that skips the opening post; for example, 5 cached entries give "4 Replies" and a
        // status of "4 replies".
        List<CachedReply> actualReplies = replies.subList(1, replies.size());
        Label countLabel = new Label(actualReplies.size() + (actualReplies.size() == 1 ? " Reply" : " Replies"));
        countLabel.getStyleClass().add("nexus-replies-count");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox repliesHeader = new HBox(12, countLabel, spacer, sortTabsRow);
        repliesHeader.getStyleClass().add("nexus-replies-header");
        feedBox.getChildren().add(repliesHeader);

        switch (currentSortMode) {
            case OLDEST -> renderFlat(actualReplies, false);
            case NEWEST -> renderFlat(actualReplies, true);
            case THREADED -> renderAsThread(actualReplies);
        }

        view.setStatus(actualReplies.size() + (actualReplies.size() == 1 ? " reply" : " replies"));
    }

    /**
     * Every card is drawn at depth 0, so nesting is ignored. Reversing a copy keeps the stored
     * list in cache order for later renders.
     */
    private void renderFlat(List<CachedReply> actualReplies, boolean newestFirst) {
        List<CachedReply> ordered = new ArrayList<>(actualReplies);
        if (newestFirst) Collections.reverse(ordered);
        for (CachedReply reply : ordered) {
            feedBox.getChildren().add(buildReplyCard(reply, 0));
        }
    }

    /** Renders replies as a nested tree (actual parent_id links), with a
     *  collapse toggle on every expandable node. Depth is capped at
     *  {@link #MAX_INDENT_DEPTH} for indentation only — deeper replies still
     *  appear, just rendered at the same visual indent. */
    private void renderAsThread(List<CachedReply> actualReplies) {
        // Replies without a parent_id become roots. The others are grouped by parent id, and roots
        // and children both keep their cached order.
        Map<Long, List<CachedReply>> childrenByParent = new HashMap<>();
        List<CachedReply> roots = new ArrayList<>();
        for (CachedReply r : actualReplies) {
            Long parentId = parentIdOf(r);
            if (parentId == null) {
                roots.add(r);
            } else {
                childrenByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(r);
            }
        }
        for (CachedReply root : roots) {
            feedBox.getChildren().add(buildSubtree(root, 0, childrenByParent));
        }
    }

    /**
     * Recurses with depth + 1 for each child. Every node with children gets a Hide/Show link, and
     * all subtrees start expanded. The link's indent is the capped card indent plus 12; for
     * example, depth 1 gives 40px.
     */
    private Region buildSubtree(CachedReply reply, int depth,
                                Map<Long, List<CachedReply>> childrenByParent) {
        HBox card = buildReplyCard(reply, depth);
        List<CachedReply> children = childrenByParent.get(reply.serverId());
        if (children == null || children.isEmpty()) return card;

        VBox childrenBox = new VBox(10);
        for (CachedReply child : children) {
            childrenBox.getChildren().add(buildSubtree(child, depth + 1, childrenByParent));
        }

        Hyperlink toggle = new Hyperlink("Hide " + children.size()
                + (children.size() == 1 ? " reply" : " replies"));
        toggle.getStyleClass().add("nexus-collapse-toggle");
        toggle.setOnAction(e -> {
            // The new state is the opposite of the current visibility, and the label is rewritten
            // to match, for example "Show 2 replies".
            boolean nowVisible = !childrenBox.isVisible();
            childrenBox.setVisible(nowVisible);
            childrenBox.setManaged(nowVisible);
            toggle.setText((nowVisible ? "Hide " : "Show ")
                    + children.size() + (children.size() == 1 ? " reply" : " replies"));
        });

        int indent = Math.min(depth, MAX_INDENT_DEPTH) * INDENT_PX + 12;
        VBox.setMargin(toggle, new Insets(0, 0, 4, indent));

        return new VBox(6, card, toggle, childrenBox);
    }

    /**
     * The Post button stays disabled until the call ends. A failed post keeps the typed text so it
     * can be sent again. On success the composer and reply target are cleared, then replies and
     * topic detail are both pulled so the new reply and the updated count appear.
     */
    private void postReply(String body, Long parentId) {
        replyButton.setDisable(true);
        view.setStatus("Posting reply...");
        Task<ApiResponse<TopicModerationService.CreatedReplyEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<TopicModerationService.CreatedReplyEnvelope> call() {
                return TopicModerationService.get().createReply(topicId, body, parentId);
            }
        };
        task.setOnSucceeded(e -> {
            replyButton.setDisable(false);
            ApiResponse<TopicModerationService.CreatedReplyEnvelope> response = task.getValue();
            if (!response.isSuccess()) {
                view.setStatus(response.isNetworkError() ? "Offline - can't post right now."
                        : "Could not post your reply.");
                return;
            }
            TopicModerationService.CreatedReplyEnvelope envelope = response.getBody();
            if (envelope != null && envelope.data() != null) {
                view.setStatus("Reply #" + envelope.data().id() + " posted successfully.");
            } else {
                view.setStatus("Reply posted successfully.");
            }
            replyInput.clear();
            setReplyingTo(null, null);
            refreshRepliesFromServer();
            refreshTopicDetailFromServer();
        });
        task.setOnFailed(e -> {
            replyButton.setDisable(false);
            view.setStatus("Could not post your reply.");
        });
        Thread thread = new Thread(task, "post-reply");
        thread.setDaemon(true);
        thread.start();
    }

    /* ── Shared helpers ───────────────────────────────────────────────── */

    private static Long parentIdOf(CachedReply reply) {
        // A missing or JSON-null parent_id makes the reply top-level in the threaded view.
        JsonNode extra = parseRawJson(reply.rawJson());
        if (extra != null && extra.hasNonNull("parent_id")) {
            return extra.get("parent_id").asLong();
        }
        return null;
    }

    /**
     * Returns null for null, blank or unparseable JSON. Every caller treats null as having no
     * extra data and falls back to defaults.
     */
    private static JsonNode parseRawJson(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return null;
        try {
            return JsonMapper.get().readTree(rawJson);
        } catch (Exception e) {
            return null;
        }
    }

    /** rawJson keys are snake_case (e.g. reply_count, author_avatar_url)
     *  while call sites pass camelCase names, so textOf/intOf normalize. */
    private static String toSnakeCase(String camelCase) {
        // Inserts an underscore before each capital that follows a lowercase letter or digit, then
        // lower-cases everything. For example, "authorAvatarUrl" becomes "author_avatar_url".
        return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null when the node is missing or the field is absent or JSON null. Non-text values
     * come back in their text form; for example, the number 3 gives "3".
     */
    private static String textOf(JsonNode node, String field) {
        String snakeField = toSnakeCase(field);
        if (node == null || !node.hasNonNull(snakeField)) return null;
        return node.get(snakeField).asText();
    }

    /**
     * Returns the fallback when the field is missing or null, or when its value cannot be read as
     * an int.
     */
    private static int intOf(JsonNode node, String field, int fallback) {
        String snakeField = toSnakeCase(field);
        if (node == null || !node.hasNonNull(snakeField)) return fallback;
        return node.get(snakeField).asInt(fallback);
    }

    private Label badge(String text, String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().addAll("nexus-topic-badge", styleClass);
        return label;
    }

    /**
     * Times are bucketed by whole units. For example, 90 seconds gives "1m ago", 3h59m gives "3h
     * ago", and 8 days gives a month and day in the system time zone. A future instant has
     * negative seconds and shows "just now".
     */
    private static String formatRelativeTime(Instant instant) {
        if (instant == null) return "";
        Instant now = Instant.now();
        long seconds = java.time.temporal.ChronoUnit.SECONDS.between(instant, now);
        if (seconds < 60) return "just now";
        long minutes = java.time.temporal.ChronoUnit.MINUTES.between(instant, now);
        if (minutes < 60) return minutes + "m ago";
        long hours = java.time.temporal.ChronoUnit.HOURS.between(instant, now);
        if (hours < 24) return hours + "h ago";
        long days = java.time.temporal.ChronoUnit.DAYS.between(instant, now);
        if (days < 7) return days + "d ago";
        return java.time.format.DateTimeFormatter.ofPattern("MMM d", Locale.ROOT)
                .withZone(java.time.ZoneId.systemDefault()).format(instant);
    }
}
