/*
 * Builds a forum feed screen for students and lecturers: a scrolling column of topic cards under a
 * compose bar, beside a collapsible rail of categories, tags, cached groups and quizzes. Feed data
 * always goes server to cache to screen: refreshTopicsFromServer pulls the feed for the current
 * tab, category and tag through SyncService on a daemon thread, and loadFromCache then rebuilds
 * every card from TopicCacheService. Card and compose actions each run a background Task and, on
 * success, start a quiet refresh so card counts come back from the server. Filter state lives in
 * three fields, and a category and a tag are never selected together.
 */
package com.nexus.desktop.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.models.CachedTopic;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.TopicCacheService;
import com.nexus.desktop.services.TopicModerationService;
import com.nexus.desktop.services.TopicShareService;
import com.nexus.desktop.services.TopicUpvoteService;
import com.nexus.desktop.support.GroupDetailScreen;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.sync.SyncService;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.Icons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Topic feed with For You / Active / Saved / Archived tabs, a compose bar,
 * and a sidebar rail with categories, popular tags, groups and quizzes.
 */
public final class StudentTopicsListScreen extends BorderPane {

    /**
     * Group id passed to every topic detail screen opened from this feed and written into offline
     * draft payloads.
     */
    private static final long ALL_TOPICS_GROUP_ID = 0L;

    /**
     * Shared list chrome that supplies the title bar, the refresh and back buttons and the status
     * line. The constructor replaces both its center and its top.
     */
    private final ListScreenView<CachedTopic> view = new ListScreenView<>("Topics", true);

    /** Vertical card container for the feed. */
    private final VBox feedCardsBox = new VBox(0);
    /**
     * Scroller for the compose bar and cards. Its vertical value drives the header collapse in
     * onHeaderScroll.
     */
    private final ScrollPane feedScroll = new ScrollPane();

    /** Feed-specific tab buttons. */
    private final ToggleButton forYouTabButton  = new ToggleButton("For You");
    private final ToggleButton activeTabButton  = new ToggleButton("Active");
    private final ToggleButton savedTabButton   = new ToggleButton("Saved");
    private final ToggleButton archivedTabButton = new ToggleButton("Archived");

    private final long groupId = ALL_TOPICS_GROUP_ID;

    // Categories panel
    private final Label allTopicsCountLabel = new Label();
    /**
     * One row per server category. Each row stores its id under the node property categoryId,
     * which updateCategoryActiveStates reads back to decide which row to highlight.
     */
    private final VBox categoriesListBox = new VBox(2);
    /**
     * Pseudo-category row that clears both the category and the tag filter. It starts styled
     * active because no filter is set when the screen opens.
     */
    private final HBox allTopicsRow = new HBox();

    // Tags panel
    private final FlowPane tagsFlowPane = new FlowPane(6, 6);

    // Current filter state
    private String currentTab = "active";
    /**
     * Null means no category filter. Choosing a tag sets this back to null.
     */
    private Long selectedCategoryId = null;
    /**
     * Null means no tag filter. Choosing a category, including All topics, sets this back to null.
     */
    private String selectedTagSlug = null;

    /**
     * Feed and rail side by side. It becomes the list view's center.
     */
    private HBox contentRow;
    /**
     * Holds the list view's original top bar plus the feed tab row, so collapsing it hides both
     * together.
     */
    private VBox headerStack;
    /**
     * Current header state, so setHeaderCollapsed only changes layout when the state really
     * changes.
     */
    private boolean headerCollapsed;
    /**
     * Downward scroll added up since the last upward move, in vvalue units, which run from 0 to 1
     * by default.
     */
    private double headerScrollAccDown;
    /**
     * Upward scroll added up since the last downward move, in the same units.
     */
    private double headerScrollAccUp;
    /** Incremented for each feed pull; only the latest pull's result is applied. */
    private long refreshGeneration;

    /**
     * Builds the whole screen, then starts the category, tag and feed loads. A user who is neither
     * student nor lecturer gets only the access-denied view, and nothing below is built or wired.
     * The list view's own top bar must still be in place when headerStack takes it, because it is
     * read back from getTop.
     */
    public StudentTopicsListScreen(Long initialGroupId) {
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }

        // The list view's root hosts everything. Its own center is swapped for contentRow further
        // down.
        setCenter(view.getRoot());

        // ------------------------------------------------------------------ //
        // Build the feed ScrollPane
        // ------------------------------------------------------------------ //
        feedScroll.getStyleClass().add("nexus-topic-feed");
        // Fitting to width lets each card bind its width to feedCardsBox, so long titles wrap
        // instead of forcing horizontal scrolling.
        feedScroll.setFitToWidth(true);
        feedScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        feedScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        feedCardsBox.setPadding(new Insets(6, 16, 6, 16));
        feedCardsBox.setSpacing(12);

        // The compose bar lives inside the scroll content, so it scrolls away with the cards
        // rather than staying pinned.
        Node composeBar = buildComposeBar();
        VBox.setMargin(composeBar, new Insets(0, 16, 0, 16));
        VBox scrollContent = new VBox(10, composeBar, feedCardsBox);
        feedScroll.setContent(scrollContent);

        // Growing in both directions lets the feed take all space the rail leaves. The rail is
        // capped at 320 px wide.
        VBox.setVgrow(feedScroll, Priority.ALWAYS);
        HBox.setHgrow(feedScroll, Priority.ALWAYS);

        // ------------------------------------------------------------------ //
        // Sidebar rail (categories, tags, groups, quizzes)
        // ------------------------------------------------------------------ //
        Node sidebarRail = buildSidebarRail();

        // ------------------------------------------------------------------ //
        // Two-column layout: feed | rail
        // ------------------------------------------------------------------ //
        contentRow = new HBox(16, feedScroll, sidebarRail);
        // Replaces the list view's own center.
        view.getRoot().setCenter(contentRow);

        // ------------------------------------------------------------------ //
        // Feed tab row
        // ------------------------------------------------------------------ //
        ToggleGroup tabGroup = new ToggleGroup();
        // Only one tab can be selected at a time. Clicking the selected tab deselects it, but its
        // action then calls switchTab with the same key, which returns at once.
        forYouTabButton.setToggleGroup(tabGroup);
        activeTabButton.setToggleGroup(tabGroup);
        savedTabButton.setToggleGroup(tabGroup);
        archivedTabButton.setToggleGroup(tabGroup);

        // The tone strings only choose the selected icon color and a style class. The keys passed
        // to switchTab are separate strings, for example for_you for this tab.
        configureFeedTabButton(forYouTabButton, "zap", "for-you");
        configureFeedTabButton(activeTabButton, "message", "active");
        configureFeedTabButton(savedTabButton, "bookmark", "saved");
        configureFeedTabButton(archivedTabButton, "archive", "archived");

        // Matches the initial currentTab of active, so the highlighted tab and the first pull
        // agree.
        activeTabButton.setSelected(true);

        // These keys are passed to SyncService as the feed name and also pick the empty-state
        // texts.
        forYouTabButton.setOnAction(e -> switchTab("for_you"));
        activeTabButton.setOnAction(e -> switchTab("active"));
        savedTabButton.setOnAction(e -> switchTab("saved"));
        archivedTabButton.setOnAction(e -> switchTab("archived"));

        HBox tabRow = new HBox(4, forYouTabButton, activeTabButton, savedTabButton, archivedTabButton);
        tabRow.getStyleClass().add("nexus-feed-tabs");

        // The cast expects the list view's header to be an HBox. After this line, hiding
        // headerStack hides the title bar and the tabs at once.
        headerStack = new VBox(0, (HBox) view.getRoot().getTop(), tabRow);
        view.getRoot().setTop(headerStack);
        // Installed only after headerStack is assigned, because the listener ends in
        // setHeaderCollapsed, which uses it.
        installHeaderScrollCollapse();

        // Wire events
        view.getRefreshButton().setOnAction(e -> refreshTopicsFromServer(true));
        NavigationController.get().wireBack(view.getBackButton());

        // Load initial data
        loadCategoriesPanel();
        loadTagsPanel();
        showCachedThenRefresh();
    }

    /**
     * Listens to the feed scroller's vertical position, passing both the old and the new value so
     * the step size can be measured.
     */
    private void installHeaderScrollCollapse() {
        feedScroll.vvalueProperty().addListener((obs, oldY, newY) ->
                onHeaderScroll(oldY.doubleValue(), newY.doubleValue()));
    }

    /**
     * Hides the header after a sustained downward scroll and shows it after a shorter upward one,
     * so small jitter does not make it flicker. For example, three downward steps of 0.012 add up
     * to 0.036, which passes 0.030 and collapses the header. A single 0.015 step back up passes
     * 0.012 and restores it.
     */
    private void onHeaderScroll(double oldY, double newY) {
        final double topThreshold = 0.010;
        final double downThreshold = 0.030;
        final double upThreshold = 0.012;

        double dy = newY - oldY;
        // Within 1% of the top, the header always shows and both totals reset, however the user
        // got there.
        if (newY <= topThreshold) {
            headerScrollAccDown = 0;
            headerScrollAccUp = 0;
            setHeaderCollapsed(false);
            return;
        }
        // Each direction zeroes the other total, so only an unbroken run in one direction counts
        // toward its threshold.
        if (dy > 0) {
            headerScrollAccDown += dy;
            headerScrollAccUp = 0;
            if (headerScrollAccDown > downThreshold) setHeaderCollapsed(true);
        } else if (dy < 0) {
            headerScrollAccUp += -dy;
            headerScrollAccDown = 0;
            if (headerScrollAccUp > upThreshold) setHeaderCollapsed(false);
        }
    }

    /**
     * Sets both visible and managed, so a hidden header also gives up its layout space and the
     * feed grows into it.
     */
    private void setHeaderCollapsed(boolean collapsed) {
        if (collapsed == headerCollapsed) return;
        headerCollapsed = collapsed;
        headerStack.setVisible(!collapsed);
        headerStack.setManaged(!collapsed);
    }

    // ======================================================================
    // Compose bar
    // ======================================================================

    private Node buildComposeBar() {
        // Builds the "start a topic" bar above the cards. The Tag and Category actions open the
        // create dialog with focus on that field. The Post button, and a click anywhere else on
        // the bar, open it with focus on the title.
        String authorName = UserSession.get().getName();
        String authorAvatarUrl = UserSession.get().getAvatarUrl();
        Node avatar = AvatarNodes.topic(initialsOf(authorName), authorAvatarUrl, authorName);
        avatar.getStyleClass().add("nexus-compose-avatar");

        Label prompt = new Label("Start a new topic...");
        prompt.getStyleClass().add("nexus-compose-prompt");
        prompt.setMaxWidth(Double.MAX_VALUE);

        // The click is consumed, here and in composeAction, so it stops before reaching the bar's
        // own handler and cannot open a second dialog.
        Node tagBtn = composeAction("tag", "Tag", e -> {
            e.consume();
            showNewTopicDialog("tags");
        });
        Node categoryBtn = composeAction("folder", "Category", e -> {
            e.consume();
            showNewTopicDialog("category");
        });
        Button postButton = new Button("Post");
        postButton.getStyleClass().add("nexus-compose-post");
        postButton.setOnAction(e -> {
            e.consume();
            showNewTopicDialog();
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actionsRow = new HBox(12, tagBtn, categoryBtn, spacer, postButton);
        actionsRow.getStyleClass().add("nexus-compose-actions");

        VBox rightColumn = new VBox(4, prompt, actionsRow);
        rightColumn.getStyleClass().add("nexus-compose-right");
        HBox.setHgrow(rightColumn, Priority.ALWAYS);

        HBox bar = new HBox(10, avatar, rightColumn);
        bar.getStyleClass().add("nexus-compose-bar");
        bar.setAlignment(Pos.TOP_LEFT);
        bar.setCursor(Cursor.HAND);
        // The isConsumed check skips clicks a child action already handled, so one click opens one
        // dialog.
        bar.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.isConsumed()) return;
            e.consume();
            showNewTopicDialog();
        });
        return bar;
    }

    /**
     * Builds one icon-and-label action. Its handler consumes the click before calling onClick, so
     * parent handlers never see it.
     */
    private Node composeAction(String iconName, String label, java.util.function.Consumer<MouseEvent> onClick) {
        Node icon = Icons.node(iconName, 13, "#1d4ed8", 2.1);
        StackPane iconPill = new StackPane(icon);
        iconPill.getStyleClass().add("nexus-compose-icon");
        Label text = new Label(label);
        text.getStyleClass().add("nexus-compose-action-label");
        HBox action = new HBox(6, iconPill, text);
        action.getStyleClass().add("nexus-compose-action");
        action.setAlignment(Pos.CENTER_LEFT);
        action.setCursor(Cursor.HAND);
        action.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            e.consume();
            onClick.accept(e);
        });
        return action;
    }

    /** Builds a single feed card node from a CachedTopic. */
    private Node buildTopicCard(CachedTopic topic) {
        // Builds one card from a cached topic. Fields beyond the record come from its raw JSON,
        // which may be missing or unparsable; then every optional part falls back to a default or
        // hides. Lookups go through textOf and intOf, which turn camelCase names into snake_case
        // keys, so authorRole reads author_role.
        JsonNode extra = parseRawJson(topic.rawJson());

        // ---- Author row ---------------------------------------------------
        String authorName = topic.authorName() == null ? "Unknown" : topic.authorName();
        Label nameLabel = new Label(authorName);
        nameLabel.getStyleClass().add("nexus-topic-meta-name");

        // Role badge
        Label roleBadge = new Label();
        roleBadge.getStyleClass().add("nexus-topic-role-badge");
        // Upper-cases the first letter and lower-cases the rest: a role of LECTURER shows as
        // Lecturer.
        String role = textOf(extra, "authorRole");
        if (role != null && !role.isBlank()) {
            roleBadge.setText(Character.toUpperCase(role.charAt(0)) + role.substring(1).toLowerCase());
        } else {
            // Hiding and unmanaging the badge leaves no gap between the name and the dot.
            roleBadge.setVisible(false);
            roleBadge.setManaged(false);
        }

        Label dotLabel = new Label("·");
        dotLabel.getStyleClass().add("nexus-topic-meta-dot");

        Label timeLabel = new Label(formatRelativeTime(topic.updatedAt()));
        timeLabel.getStyleClass().add("nexus-topic-meta-time");

        HBox metaRow = new HBox(6, nameLabel, roleBadge, dotLabel, timeLabel);
        metaRow.setAlignment(Pos.CENTER_LEFT);

        // ---- Title ---------------------------------------------------------
        Label titleLabel = new Label(topic.title());
        titleLabel.getStyleClass().add("nexus-topic-title");
        titleLabel.setWrapText(true);
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        // ---- Body preview --------------------------------------------------
        String preview = textOf(extra, "preview");
        Label previewLabel = new Label(preview == null ? "" : preview);
        previewLabel.getStyleClass().add("nexus-topic-preview");
        previewLabel.setWrapText(true);
        previewLabel.setMaxWidth(Double.MAX_VALUE);
        // Only a missing or null preview key hides the label. An empty preview string still shows
        // an empty label.
        previewLabel.setVisible(preview != null);
        previewLabel.setManaged(preview != null);

        // ---- Featured image -------------------------------------------------
        ImageView coverView = new ImageView();
        coverView.getStyleClass().add("nexus-topic-cover");
        coverView.setFitWidth(560);
        coverView.setFitHeight(160);
        coverView.setPreserveRatio(false);
        coverView.setSmooth(true);
        String coverUrl = textOf(extra, "coverImageUrl");
        if (coverUrl != null && !coverUrl.isBlank()) {
            // Loads in the background (last argument), scaled to 560x160 without keeping the
            // ratio, so building the card does not wait on the network.
            coverView.setImage(new Image(coverUrl, 560, 160, false, true, true));
        } else {
            coverView.setVisible(false);
            coverView.setManaged(false);
        }

        // ---- Badges row ----------------------------------------------------
        FlowPane badgeRow = new FlowPane(6, 6);
        // A missing status counts as published, both for the badge and for the archived check
        // below.
        String status = topic.status() == null ? "published" : topic.status();
        badgeRow.getChildren().add(statusBadge(status));
        String category = textOf(extra, "category");
        if (category != null) badgeRow.getChildren().add(badge(category, "nexus-topic-badge-cat"));
        // Each element of the tags array becomes a chip with its text prefixed by #.
        JsonNode tags = extra == null ? null : extra.get("tags");
        if (tags != null && tags.isArray()) {
            for (JsonNode tag : tags) badgeRow.getChildren().add(badge("#" + tag.asText(), "nexus-topic-badge-tag"));
        }

        // ---- Reaction icons row ---------------------------------------------
        int upvotes   = intOf(extra, "upvotesCount", 0);
        int replies   = intOf(extra, "replyCount", 0);
        int views     = intOf(extra, "viewsCount", 0);
        int downloads = intOf(extra, "exportsCount", 0);
        int shares    = intOf(extra, "sharesCount", 0);
        // The upvoted flag only controls the highlight on the upvote icon.
        boolean upvoted = extra != null && extra.hasNonNull("upvoted") && extra.get("upvoted").asBoolean(false);

        // Edit and archive are only shown to the topic's author.
        boolean isArchived = "archived".equalsIgnoreCase(status);
        boolean isOwner = isOwnerOf(topic);
        // Captured once, so every lambda on this card targets the same server id.
        long topicId = topic.serverId();

        // Upvoting is also how a topic gets saved: the Saved tab's empty state tells users to
        // upvote.
        HBox upvoteAction = iconAction("upvote", String.valueOf(upvotes), "Upvote / Save", upvoted,
                e -> toggleUpvoteOnCard(topicId, e));
        // The tooltip chooses singular or plural: 1 gives "1 reply", 3 gives "3 replies".
        HBox replyAction = iconAction("reply", String.valueOf(replies), replies + (replies == 1 ? " reply" : " replies"), false,
                e -> {
                    e.consume();
                    openTopicDetail(topicId);
                });
        // Views, exports and shares use the compact form from formatCount. Upvotes and replies
        // show the full number.
        HBox viewAction = iconAction("view", formatCount(views), "Views", false,
                e -> {
                    e.consume();
                    openTopicDetail(topicId);
                });

        HBox downloadAction = iconAction("download", formatCount(downloads), "Export PDF", false,
                e -> { e.consume(); exportTopicPdf(topicId, topic.title()); });

        HBox shareAction = iconAction("share", formatCount(shares), "Share", false,
                e -> { e.consume(); showShareMenu(topicId, (Node) e.getSource()); });

        FlowPane actionRow = new FlowPane(16, 8, upvoteAction, replyAction, viewAction, downloadAction, shareAction);
        actionRow.getStyleClass().add("nexus-topic-actions");
        actionRow.setAlignment(Pos.CENTER_LEFT);

        // Owner-only edit and archive actions go after a separator region, at the end of the same
        // action row.
        if (isOwner) {
            Region separator = new Region();
            separator.getStyleClass().add("nexus-topic-icon-separator");
            HBox.setMargin(separator, new Insets(0, 8, 0, 8));
            HBox editAction = iconAction("edit", "", "Edit", false,
                    e -> {
                        e.consume();
                        showEditTopicDialog(topicId, topic);
                    });
            // The icon and tooltip follow the archived state the card was built with, and the
            // handler passes that same state on.
            HBox archiveAction = iconAction(isArchived ? "archiveRestore" : "archive", "",
                    isArchived ? "Restore" : "Archive", false,
                    e -> {
                        e.consume();
                        toggleArchiveOnCard(topicId, isArchived);
                    });
            actionRow.getChildren().addAll(separator, editAction, archiveAction);
        }

        // ---- Avatar ----------------------------------------------------------
        Node avatar = AvatarNodes.topic(initialsOf(authorName), textOf(extra, "authorAvatarUrl"), authorName);

        // ---- Right content column ------------------------------------------
        VBox body = new VBox(4, metaRow, titleLabel, previewLabel, coverView, badgeRow, actionRow);
        HBox.setHgrow(body, Priority.ALWAYS);

        // ---- Card container ------------------------------------------------
        HBox card = new HBox(12, avatar, body);
        card.getStyleClass().add("nexus-topic-card");
        card.setPadding(new Insets(16));
        card.setAlignment(Pos.TOP_LEFT);
        // The card's width is bound to the feed box's width minus 32, which matches the box's 16
        // px left and right padding. Cards therefore fill the column exactly and resize with it.
        card.maxWidthProperty().bind(feedCardsBox.widthProperty().subtract(32));
        card.prefWidthProperty().bind(feedCardsBox.widthProperty().subtract(32));
        card.setCursor(Cursor.HAND);

        // Clicking empty space on the card opens the detail screen. The icon actions consume their
        // clicks, so using them does not also navigate.
        card.setOnMouseClicked(e -> NavigationController.get().navigate(new StudentTopicDetailScreen(ALL_TOPICS_GROUP_ID, topicId)));

        return card;
    }

    /** A small icon button with optional count, used under each feed card. */
    private HBox iconAction(String iconName, String count, String tooltip, boolean active, java.util.function.Consumer<MouseEvent> onClick) {
        // An active action draws its icon in the accent blue and adds the active style classes. A
        // null or empty count leaves only the icon, which the owner's edit and archive actions
        // rely on.
        Node icon = Icons.node(iconName, 11, active ? "#1d4ed8" : "#536471", 1.4);
        HBox button = new HBox(4, icon);
        button.getStyleClass().add("nexus-topic-icon-action");
        if (active) button.getStyleClass().add("nexus-topic-icon-action-active");
        if (count != null && !count.isEmpty()) {
            Label countLabel = new Label(count);
            countLabel.getStyleClass().add("nexus-topic-icon-count");
            if (active) countLabel.getStyleClass().add("nexus-topic-icon-count-active");
            button.getChildren().add(countLabel);
        }
        if (tooltip != null && !tooltip.isBlank()) {
            Tooltip.install(button, new Tooltip(tooltip));
        }
        button.setCursor(Cursor.HAND);
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            e.consume();
            onClick.accept(e);
        });
        return button;
    }

    /**
     * The style is picked by the exact status string. Any other value, for example pending, gets
     * the published style but keeps its own text, shown as Pending.
     */
    private Label statusBadge(String status) {
        String s = switch (status) {
            case "draft"    -> "nexus-topic-badge-draft";
            case "archived" -> "nexus-topic-badge-archived";
            default         -> "nexus-topic-badge-published";
        };
        String text = Character.toUpperCase(status.charAt(0)) + status.substring(1);
        return badge(text, s);
    }

    /**
     * Every badge shares the base style class plus one variant class.
     */
    private Label badge(String text, String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().addAll("nexus-topic-badge", styleClass);
        return label;
    }

    // ======================================================================
    // Real backend actions
    // ======================================================================

    private void toggleUpvoteOnCard(long topicId, MouseEvent e) {
        // Toggles the upvote through TopicUpvoteService on a daemon thread. The card is not
        // changed in place: on success, a quiet refresh rebuilds every card with the server's
        // count and upvoted flag.
        Task<ApiResponse<TopicUpvoteService.UpvoteResult>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicUpvoteService.UpvoteResult> call() {
                return TopicUpvoteService.get().toggle(topicId);
            }
        };
        task.setOnSucceeded(ev -> {
            ApiResponse<TopicUpvoteService.UpvoteResult> response = task.getValue();
            // A network error gets the offline wording. Other failures get the generic wording.
            if (!response.isSuccess()) {
                view.setStatus(response.isNetworkError() ? "Offline - upvoting needs a connection." : "Could not update your upvote.");
                return;
            }
            refreshTopicsFromServer(false);
        });
        task.setOnFailed(ev -> view.setStatus("Could not update your upvote."));
        startDaemon(task, "toggle-upvote-card");
    }

    /**
     * The status is shown before the task starts, and the success handler replaces it.
     */
    private void toggleArchiveOnCard(long topicId, boolean currentlyArchived) {
        view.setStatus(currentlyArchived ? "Restoring topic..." : "Archiving topic...");
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override
            protected ApiResponse<Void> call() {
                // Chooses restore or archive from the state the card showed when it was built.
                return currentlyArchived
                        ? TopicModerationService.get().unarchiveTopic(topicId)
                        : TopicModerationService.get().archiveTopic(topicId);
            }
        };
        task.setOnSucceeded(ev -> {
            ApiResponse<Void> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(currentlyArchived ? "Topic restored." : "Topic archived.");
                refreshTopicsFromServer(false);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - can't do that right now." : "Could not update the topic.");
            }
        });
        task.setOnFailed(ev -> view.setStatus("Could not update the topic."));
        startDaemon(task, "toggle-archive-card");
    }

    /**
     * Asks for the target file first, on the FX thread, and only then downloads. Cancelling the
     * chooser returns before any request is made.
     */
    private void exportTopicPdf(long topicId, String topicTitle) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save topic as PDF");
        // Every character other than letters, digits, hyphen and underscore becomes a hyphen. For
        // example, "Week 3: Recap" suggests Week-3--Recap-thread.pdf.
        String safeName = topicTitle == null ? "topic" : topicTitle.replaceAll("[^a-zA-Z0-9-_]", "-");
        chooser.setInitialFileName(safeName + "-thread.pdf");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF files", "*.pdf"));
        // Before the screen is in a scene, the chooser has no owner window.
        Window window = getScene() == null ? null : getScene().getWindow();
        File target = chooser.showSaveDialog(window);
        if (target == null) return;

        view.setStatus("Exporting PDF...");
        Task<ApiResponse<byte[]>> task = new Task<>() {
            @Override
            protected ApiResponse<byte[]> call() {
                return TopicShareService.get().exportPdf(topicId);
            }
        };
        task.setOnSucceeded(ev -> {
            ApiResponse<byte[]> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                try {
                    // Writes the downloaded bytes on the FX thread, creating the file or
                    // overwriting it. An I/O failure is shown in the status line and skips the
                    // refresh.
                    Files.write(target.toPath(), response.getBody());
                    view.setStatus("Saved to " + target.getName());
                    // Refreshes so that card counts are read again from the server.
                    refreshTopicsFromServer(false);
                } catch (IOException ex) {
                    view.setStatus("Could not save file: " + ex.getMessage());
                }
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - PDF export requires a connection." : "Could not export PDF.");
            }
        });
        task.setOnFailed(ev -> view.setStatus("Could not export PDF."));
        startDaemon(task, "export-pdf-card");
    }

    /**
     * Three platform items share through the server, then a separator, then the copy-link item.
     * Each item calls back with the same topic id.
     */
    private void showShareMenu(long topicId, Node anchor) {
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(shareMenuItem("WhatsApp", "whatsapp", topicId));
        menu.getItems().add(shareMenuItem("X / Twitter", "twitter", topicId));
        menu.getItems().add(shareMenuItem("Facebook", "facebook", topicId));
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem copyLink = new MenuItem("Copy Link");
        copyLink.setOnAction(e -> copyTopicLink(topicId));
        menu.getItems().add(copyLink);
        menu.show(anchor, javafx.geometry.Side.BOTTOM, 0, 0);
    }

    private MenuItem shareMenuItem(String label, String platform, long topicId) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> shareToPlatform(topicId, platform));
        return item;
    }

    /**
     * Asks TopicShareService for a share URL for the given platform key and opens it in the system
     * browser. A response without a body or URL counts as a failure.
     */
    private void shareToPlatform(long topicId, String platform) {
        view.setStatus("Preparing share link...");
        Task<ApiResponse<TopicShareService.ShareUrlResult>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicShareService.ShareUrlResult> call() {
                return TopicShareService.get().share(topicId, platform);
            }
        };
        task.setOnSucceeded(ev -> {
            ApiResponse<TopicShareService.ShareUrlResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null && response.getBody().url() != null) {
                openInBrowser(response.getBody().url());
                view.setStatus("Opened " + platform + " in your browser.");
                refreshTopicsFromServer(false);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - sharing requires a connection." : "Could not prepare share link.");
            }
        });
        task.setOnFailed(ev -> view.setStatus("Could not prepare share link."));
        startDaemon(task, "share-topic-card");
    }

    /**
     * Fetches the topic link from the server, then puts the URL on the system clipboard inside the
     * success handler, which runs on the FX thread.
     */
    private void copyTopicLink(long topicId) {
        Task<ApiResponse<TopicShareService.ShareUrlResult>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicShareService.ShareUrlResult> call() {
                return TopicShareService.get().logCopyLink(topicId);
            }
        };
        task.setOnSucceeded(ev -> {
            ApiResponse<TopicShareService.ShareUrlResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null && response.getBody().url() != null) {
                ClipboardContent content = new ClipboardContent();
                content.putString(response.getBody().url());
                Clipboard.getSystemClipboard().setContent(content);
                view.setStatus("Link copied to clipboard.");
                refreshTopicsFromServer(false);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not copy link." : "Could not copy link.");
            }
        });
        task.setOnFailed(ev -> view.setStatus("Could not copy link."));
        startDaemon(task, "copy-topic-link-card");
    }

    /**
     * Opens the URL with AWT Desktop when browsing is supported. Otherwise it shows the URL in the
     * status line so the user can open it by hand.
     */
    private void openInBrowser(String url) {
        if (url == null) return;
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            } else {
                view.setStatus("Open this URL manually: " + url);
            }
        } catch (IOException ex) {
            view.setStatus("Could not open browser: " + ex.getMessage());
        }
    }

    /**
     * Opens this topic in the full page view (StudentTopicDetailScreen).
     */
    private void openTopicDetail(long topicId) {
        NavigationController.get().navigate(new StudentTopicDetailScreen(ALL_TOPICS_GROUP_ID, topicId));
    }

    // ======================================================================
    // Edit Topic Dialog (from card action bar)
    // ======================================================================

    private void showEditTopicDialog(long topicId, CachedTopic topic) {
        // Fields start from the cached topic. Tags are joined with ", " and the content box is
        // seeded from the cached body.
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

        TextField tagsField = new TextField();
        // Tags from the JSON array are joined with a comma and a space, so the save sends them
        // back in the same comma-separated form.
        JsonNode tags = extra == null ? null : extra.get("tags");
        if (tags != null && tags.isArray()) {
            StringBuilder tagText = new StringBuilder();
            for (JsonNode tag : tags) {
                if (tagText.length() > 0) tagText.append(", ");
                tagText.append(tag.asText());
            }
            tagsField.setText(tagText.toString());
        }

        ComboBox<String> statusBox = new ComboBox<>();
        statusBox.getItems().addAll("published", "draft", "archived");
        // The edit dialog also offers archived, so an owner can archive or restore from here as
        // well as from the card.
        statusBox.setValue(topic.status() != null ? topic.status() : "published");

        TextArea contentField = new TextArea(openingBodyOf(extra));
        contentField.setPrefRowCount(6);
        contentField.setWrapText(true);

        grid.add(new Label("Title:"), 0, 0);
        grid.add(titleField, 1, 0);
        grid.add(new Label("Tags (comma separated):"), 0, 1);
        grid.add(tagsField, 1, 1);
        grid.add(new Label("Status:"), 0, 2);
        grid.add(statusBox, 1, 2);
        grid.add(new Label("Content:"), 0, 3);
        grid.add(contentField, 1, 3);

        dialog.getDialogPane().setContent(grid);
        com.nexus.desktop.ui.Dialogs.theme(dialog);

        // Only the Save button sends the update. Cancel, or closing the window, does nothing.
        dialog.showAndWait().ifPresent(response -> {
            if (response != saveButtonType) return;
            view.setStatus("Saving topic...");
            Task<ApiResponse<Void>> task = new Task<>() {
                @Override
                protected ApiResponse<Void> call() {
                    // Sends title, content, tags text and status as edited. The fourth argument is
                    // passed as null.
                    return TopicModerationService.get().updateTopic(
                            topicId,
                            titleField.getText(),
                            contentField.getText(),
                            null,
                            tagsField.getText(),
                            statusBox.getValue()
                    );
                }
            };
            task.setOnSucceeded(ev -> {
                ApiResponse<Void> saveResponse = task.getValue();
                if (saveResponse.isSuccess()) {
                    view.setStatus("Topic updated.");
                    refreshTopicsFromServer(false);
                } else {
                    view.setStatus(saveResponse.isNetworkError() ? "Offline - can't edit right now." : "Could not save changes.");
                }
            });
            task.setOnFailed(ev -> view.setStatus("Could not save changes."));
            startDaemon(task, "edit-topic-card");
        });
    }

    /**
     * Returns the body key from the raw JSON, or an empty string, so the TextArea never starts
     * with null.
     */
    private static String openingBodyOf(JsonNode extra) {
        String body = textOf(extra, "body");
        return body == null ? "" : body;
    }

    /**
     * Ownership is decided by comparing the session user's display name with the topic's author
     * name, ignoring case. With no author name or no session name, nobody is the owner, so edit
     * and archive stay hidden.
     */
    private static boolean isOwnerOf(CachedTopic topic) {
        if (topic == null || topic.authorName() == null) return false;
        String currentName = UserSession.get().getName();
        return currentName != null && currentName.equalsIgnoreCase(topic.authorName());
    }

    // ======================================================================
    // Utilities
    // ======================================================================

    private static String formatCount(int n) {
        // Numbers below 1,000 show as they are. 1,500 becomes 1.5k and 2,345,678 becomes 2.3M,
        // always with a dot because of Locale.ROOT. Rounding can push a value just under a million
        // to 1000.0k, as 999,999 does.
        if (n < 1_000)     return String.valueOf(n);
        if (n < 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fk", n / 1000.0);
        return String.format(java.util.Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }

    /**
     * Daemon threads keep pending background calls from holding the JVM open after the window
     * closes.
     */
    private static void startDaemon(Task<?> task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Null, blank or invalid JSON all give null, which every reader below treats as "no extra
     * data".
     */
    private static JsonNode parseRawJson(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return null;
        try {
            return JsonMapper.get().readTree(rawJson);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Inserts an underscore before each capital that follows a lowercase letter or digit, then
     * lower-cases everything: coverImageUrl becomes cover_image_url.
     */
    private static String toSnakeCase(String camelCase) {
        return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * A missing key or JSON null gives null. Any other value, numbers included, comes back as its
     * text form.
     */
    private static String textOf(JsonNode node, String field) {
        String snakeField = toSnakeCase(field);
        if (node == null || !node.hasNonNull(snakeField)) return null;
        return node.get(snakeField).asText();
    }

    /**
     * Takes the first letter of each of the first two words, upper-cased: " jo ann smith " gives
     * JA. Null or blank input gives ?.
     */
    static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.length() == 0 ? "?" : initials.toString();
    }

    /**
     * A missing or null key gives the fallback. A value that cannot be read as an int also gives
     * it, so "abc" yields the fallback.
     */
    private static int intOf(JsonNode node, String field, int fallback) {
        String snakeField = toSnakeCase(field);
        if (node == null || !node.hasNonNull(snakeField)) return fallback;
        return node.get(snakeField).asInt(fallback);
    }

    /**
     * Steps down through units using integer division, and a time in the future counts as "just
     * now". Examples: 10 days is 1w ago and 34 days is 4w ago. At 40 days the week count is 5, so
     * it falls through to months, giving 1mo ago. 400 days gives 1y ago.
     */
    private String formatRelativeTime(Instant time) {
        if (time == null) return "";
        Instant now = Instant.now();
        long seconds = Duration.between(time, now).getSeconds();
        if (seconds < 0) seconds = 0;
        if (seconds < 60) return "just now";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        long days = hours / 24;
        if (days < 7) return days + "d ago";
        long weeks = days / 7;
        if (weeks < 5) return weeks + "w ago";
        long months = days / 30;
        if (days < 365) return months + "mo ago";
        long years = days / 365;
        return years + "y ago";
    }

    // ======================================================================
    // Data loading
    // ======================================================================

    private void loadFromCache() {
        // Paints the feed from the local cache on the FX thread. The list is shown as it is; no
        // tab, category or tag filter is applied here. An empty cache shows the empty state where
        // the cards go, so the compose bar and the rail stay usable.
        List<CachedTopic> topics = TopicCacheService.get().getAllCachedTopics();
        if (topics.isEmpty()) {
            // The subtitle depends on the tab, so an empty Saved tab explains how topics get
            // saved.
            feedCardsBox.getChildren().setAll(new EmptyStateView("TP", "No topics yet", emptyStateSubtitleForTab(currentTab)));
        } else {
            feedCardsBox.getChildren().setAll(topics.stream().map(this::buildTopicCard).toList());
        }
        // The All topics count changes only while no category or tag is selected, so a filtered
        // pull does not overwrite it.
        if (selectedCategoryId == null && selectedTagSlug == null) {
            allTopicsCountLabel.setText(String.valueOf(topics.size()));
        }
        // Shows "N topic(s)" as a baseline. The refresh handler may replace it with a "live"
        // status right after.
        view.setStatus(topics.isEmpty() ? emptyStateTitleForTab(currentTab) : topics.size() + " topic(s)");
    }

    /**
     * Styles one tab and swaps its icon for a new node on each selection change: the tone's color
     * when selected, grey otherwise. The light or dark palette is read only once, when the button
     * is configured.
     */
    private static void configureFeedTabButton(ToggleButton button, String iconName, String tone) {
        boolean dark = com.nexus.desktop.ui.ThemeManager.get().isDark();
        String idleColor = dark ? "#94a3b8" : "#64748b";
        String selectedColor = switch (tone) {
            case "for-you" -> dark ? "#d8b4fe" : "#7c3aed";
            case "active" -> dark ? "#7dd3fc" : "#0284c7";
            case "saved" -> dark ? "#86efac" : "#16a34a";
            case "archived" -> dark ? "#cbd5e1" : "#64748b";
            default -> dark ? "#c7d2fe" : "#4f46e5";
        };
        button.setGraphic(Icons.node(iconName, 14, idleColor, 1.8));
        button.setContentDisplay(ContentDisplay.LEFT);
        button.setGraphicTextGap(6);
        button.getStyleClass().add("nexus-feed-tab");
        button.getStyleClass().add("nexus-feed-tab-" + tone);
        button.selectedProperty().addListener((obs, was, isSelected) ->
                button.setGraphic(Icons.node(iconName, 14, isSelected ? selectedColor : idleColor, 1.8)));
    }

    /**
     * Unknown keys, including active, fall back to the general title.
     */
    private static String emptyStateTitleForTab(String tab) {
        return switch (tab) {
            case "saved" -> "No saved topics yet";
            case "archived" -> "No archived topics";
            case "for_you" -> "No recommendations right now";
            default -> "No topics yet";
        };
    }

    /**
     * Unknown keys, including active, fall back to the general subtitle.
     */
    private static String emptyStateSubtitleForTab(String tab) {
        return switch (tab) {
            case "saved" -> "Upvote a topic to save it here for later.";
            case "archived" -> "Archived topics will appear here.";
            case "for_you" -> "Keep taking part in discussions, replying to topics, saving useful posts, opening course resources, and completing activities. Nexus will use those interactions to shape better For You recommendations.";
            default -> "No topics on the forum yet.";
        };
    }

    /**
     * Re-selecting the current tab does nothing. Otherwise the cards are cleared at once, so the
     * old tab's topics never sit under the new tab, and a manual pull starts. The category and tag
     * filters carry over.
     */
    private void switchTab(String tab) {
        if (tab.equals(currentTab)) return;
        currentTab = tab;
        feedCardsBox.getChildren().clear();
        view.setStatus("Loading " + tab + " topics...");
        refreshTopicsFromServer(true);
    }

    /**
     * Returns early only when the same category is chosen again and no tag is active. Choosing a
     * category always drops the tag filter. Null means the All topics row.
     */
    private void selectCategory(Long categoryId) {
        if (Objects.equals(categoryId, selectedCategoryId) && selectedTagSlug == null) return;
        selectedCategoryId = categoryId;
        selectedTagSlug = null;
        updateCategoryActiveStates();
        updateTagActiveStates();
        feedCardsBox.getChildren().clear();
        view.setStatus("Loading topics...");
        refreshTopicsFromServer(true);
    }

    /**
     * Returns early only when the same tag is chosen again and no category is active. Choosing a
     * tag always drops the category filter. A tag filter is cleared through the All topics row,
     * which calls selectCategory(null).
     */
    private void selectTag(String tagSlug) {
        if (Objects.equals(tagSlug, selectedTagSlug) && selectedCategoryId == null) return;
        selectedTagSlug = tagSlug;
        selectedCategoryId = null;
        updateCategoryActiveStates();
        updateTagActiveStates();
        feedCardsBox.getChildren().clear();
        view.setStatus("Loading topics...");
        refreshTopicsFromServer(true);
    }

    /**
     * Clears and rebuilds every highlight. All topics is active only with no filter at all, and
     * while a tag is selected no category row is highlighted.
     */
    private void updateCategoryActiveStates() {
        allTopicsRow.getStyleClass().removeAll("nexus-cat-row-active");
        if (selectedCategoryId == null && selectedTagSlug == null) {
            allTopicsRow.getStyleClass().add("nexus-cat-row-active");
        }
        for (Node node : categoriesListBox.getChildren()) {
            node.getStyleClass().removeAll("nexus-cat-row-active");
            // Rows without the property read as null and stay unhighlighted.
            Long rowCategoryId = (Long) node.getProperties().get("categoryId");
            if (rowCategoryId != null && rowCategoryId.equals(selectedCategoryId)) {
                node.getStyleClass().add("nexus-cat-row-active");
            }
        }
    }

    /**
     * Clears every chip's highlight, then marks the chip whose stored slug equals the selected
     * one.
     */
    private void updateTagActiveStates() {
        for (Node node : tagsFlowPane.getChildren()) {
            node.getStyleClass().removeAll("nexus-tag-chip-active");
            String rowTagSlug = (String) node.getProperties().get("tagSlug");
            if (rowTagSlug != null && rowTagSlug.equals(selectedTagSlug)) {
                node.getStyleClass().add("nexus-tag-chip-active");
            }
        }
    }

    /**
     * Paints the cache synchronously, then pulls quietly. A failed quiet pull leaves the cached
     * cards and status as they are.
     */
    private void showCachedThenRefresh() {
        loadFromCache();
        refreshTopicsFromServer(false);
    }

    /**
     * Pulls the feed for the filters as they are now, then repaints from cache. Each call
     * increments refreshGeneration. A task whose number is no longer current returns without
     * touching the UI, so an older, slower pull cannot overwrite a newer tab's result. The refresh
     * button stays disabled until the latest pull finishes.
     */
    public void refreshTopicsFromServer(boolean manual) {
        view.setStatus(manual ? "Refreshing topics..." : "Checking for new topics...");
        view.getRefreshButton().setDisable(true);
        long generation = ++refreshGeneration;
        // Filters are copied into locals so later clicks cannot change what this pull asks for.
        String tab = currentTab;
        Long categoryId = selectedCategoryId;
        String tagSlug = selectedTagSlug;

        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() {
                // The filter values are captured on the FX thread when the refresh starts.
                return SyncService.get().pullGeneralFeed(tab, categoryId, tagSlug);
            }
        };

        // Runs on the FX thread once the pull returns. The generation check comes before anything
        // else, including re-enabling the button.
        task.setOnSucceeded(e -> {
            if (generation != refreshGeneration) return;
            view.getRefreshButton().setDisable(false);
            loadFromCache();
            // A true result reports the live count. A false result only gets the offline message
            // on a manual refresh, though the cache was repainted either way.
            if (Boolean.TRUE.equals(task.getValue())) {
                view.setStatus(TopicCacheService.get().getAllCachedTopics().size() + " topic(s) - live");
            } else if (manual) {
                view.setStatus("Offline - showing latest saved topics.");
            }
        });

        // A thrown exception skips the repaint. Only a manual refresh reports it.
        task.setOnFailed(e -> {
            if (generation != refreshGeneration) return;
            view.getRefreshButton().setDisable(false);
            if (manual) {
                view.setStatus("Offline - showing latest saved topics.");
            }
        });

        Thread thread = new Thread(task, "refresh-topics");
        thread.setDaemon(true);
        thread.start();
    }

    // ======================================================================
    // Builders
    // ======================================================================

    /** Called externally to open the New Topic dialog. */
    public void openNewTopicDialog() {
        showNewTopicDialog();
    }

    /**
     * Builds the categories card and the popular tags section. Rows and chips arrive later from
     * loadCategoriesPanel and loadTagsPanel. It must run only once, because allTopicsRow and the
     * boxes are fields and a JavaFX node can have only one parent.
     */
    private Node buildCategoriesPanel() {
        VBox panel = new VBox(16);
        panel.getStyleClass().add("dashboard-card");
        panel.setPadding(new Insets(18));
        panel.setPrefWidth(270);
        panel.setMinWidth(230);
        panel.setMaxWidth(320);

        Label header = new Label("Categories");
        header.getStyleClass().add("dashboard-card-title");

        allTopicsRow.getStyleClass().add("nexus-cat-row");
        allTopicsRow.getStyleClass().add("nexus-cat-row-active");
        allTopicsRow.setAlignment(Pos.CENTER_LEFT);
        allTopicsRow.setCursor(Cursor.HAND);
        Label allTopicsLabel = new Label("All topics");
        allTopicsLabel.getStyleClass().add("nexus-cat-name");
        Region allTopicsSpacer = new Region();
        HBox.setHgrow(allTopicsSpacer, Priority.ALWAYS);
        allTopicsCountLabel.getStyleClass().add("nexus-cat-count");
        allTopicsRow.getChildren().addAll(allTopicsLabel, allTopicsSpacer, allTopicsCountLabel);
        // Null selects All topics and clears any tag as well.
        allTopicsRow.setOnMouseClicked(e -> selectCategory(null));

        categoriesListBox.getStyleClass().add("nexus-cat-list");
        ScrollPane scroll = new ScrollPane(categoriesListBox);
        scroll.setFitToWidth(true);
        // The category list scrolls inside a fixed 260 px height, so long lists do not push the
        // tags section down.
        scroll.setPrefHeight(260);
        scroll.getStyleClass().add("nexus-cat-scroll");

        VBox categoriesSection = new VBox(8, header, allTopicsRow, scroll);

        Label tagsHeader = new Label("Popular Tags");
        tagsHeader.getStyleClass().add("dashboard-card-title");
        tagsFlowPane.getStyleClass().add("nexus-tag-flow");
        VBox tagsSection = new VBox(10, tagsHeader, tagsFlowPane);

        Separator divider = new Separator();
        divider.getStyleClass().add("nexus-cat-divider");

        panel.getChildren().addAll(categoriesSection, divider, tagsSection);
        return panel;
    }

    /**
     * Wraps the three cards in their own scroller under a toggle button. Collapsing hides the
     * scroller and shrinks the rail to a 44 px icon-only strip. Expanding restores 230–320 px and
     * the label. The scroller's visibility is the only record of the state.
     */
    private Node buildSidebarRail() {
        Node categoriesPanel = buildCategoriesPanel();
        Node groupsSummary = buildGroupsSummaryCard();
        Node quizzesSummary = buildQuizzesSummaryCard();
        VBox railContent = new VBox(16, categoriesPanel, groupsSummary, quizzesSummary);

        ScrollPane railScroll = new ScrollPane(railContent);
        railScroll.setFitToWidth(true);
        railScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        railScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        railScroll.getStyleClass().add("nexus-rail-scroll");

        Button toggle = new Button("Hide panel");
        toggle.getStyleClass().add("nexus-rail-toggle");
        Node collapseIcon = Icons.node("arrow", 15, "#475569", 2.0);
        toggle.setGraphic(collapseIcon);
        toggle.setContentDisplay(ContentDisplay.LEFT);
        toggle.setGraphicTextGap(8);
        toggle.setMaxWidth(Double.MAX_VALUE);

        VBox rail = new VBox(10, toggle, railScroll);
        rail.setPrefWidth(270);
        rail.setMinWidth(230);
        rail.setMaxWidth(320);
        VBox.setVgrow(railScroll, Priority.ALWAYS);

        toggle.setOnAction(e -> {
            boolean collapsing = railScroll.isVisible();
            railScroll.setVisible(!collapsing);
            railScroll.setManaged(!collapsing);
            toggle.setText(collapsing ? "" : "Hide panel");
            toggle.setContentDisplay(collapsing ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT);
            rail.setPrefWidth(collapsing ? 44 : 270);
            rail.setMinWidth(collapsing ? 44 : 230);
            rail.setMaxWidth(collapsing ? 44 : 320);
        });

        return rail;
    }

    /**
     * Reads only the local cache when the screen is built, so groups synced later show only after
     * the screen is rebuilt. At most four groups are listed. Each row opens the group in lecturer
     * or student mode, depending on the current role.
     */
    private VBox buildGroupsSummaryCard() {
        CacheService cache = CacheService.get();
        List<CachedCourseGroup> groups = cache.getCachedCourseGroups();
        VBox card = summaryCard("Your Groups");

        if (groups.isEmpty()) {
            card.getChildren().add(summaryEmptyRow("No cached groups yet."));
        } else {
            groups.stream().limit(4).forEach(group -> card.getChildren().add(listRow(
                    group.name() == null ? "Untitled group" : group.name(),
                    formatLabel(group.roleInGroup()),
                    () -> NavigationController.get().navigate(new GroupDetailScreen(group.serverId(), RoleGuard.isLecturer() ? "lecturer" : "student"))
            )));
        }

        card.getChildren().add(summaryLink("View all groups", StudentCourseGroupsScreen::new));
        return card;
    }

    /**
     * Collects cached quizzes across every cached group, sorts them by due date with undated ones
     * last, and lists the first four. A published or active status gets the success badge. A blank
     * status reads Available.
     */
    private VBox buildQuizzesSummaryCard() {
        CacheService cache = CacheService.get();
        List<CachedCourseGroup> groups = cache.getCachedCourseGroups();
        List<CachedQuiz> quizzes = groups.stream()
                .flatMap(group -> cache.getCachedQuizzes(group.serverId()).stream())
                .sorted(Comparator.comparing(CachedQuiz::dueAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        VBox card = summaryCard("Quizzes");

        if (quizzes.isEmpty()) {
            card.getChildren().add(summaryEmptyRow("No cached quizzes yet."));
        } else {
            quizzes.stream().limit(4).forEach(quiz -> {
                Label status = new Label(quiz.status() == null || quiz.status().isBlank() ? "Available" : formatLabel(quiz.status()));
                status.getStyleClass().add("published".equalsIgnoreCase(quiz.status()) || "active".equalsIgnoreCase(quiz.status()) ? "nexus-badge-success" : "nexus-badge-neutral");
                card.getChildren().add(listRowWithBadge(
                        quiz.title() == null ? "Untitled quiz" : quiz.title(),
                        status,
                        () -> NavigationController.get().navigate(new StudentQuizDetailScreen(quiz.groupId(), quiz.serverId()))
                ));
            });
        }

        // The link goes to the lecturer's quiz builder or the student's quiz list, depending on
        // the current role.
        card.getChildren().add(summaryLink("View all quizzes",
                RoleGuard.isLecturer() ? LecturerQuizBuilderScreen::new : StudentMyQuizzesScreen::new));
        return card;
    }

    /**
     * Upper-cases the heading with Locale.ROOT, so results do not depend on the user's locale.
     */
    private VBox summaryCard(String heading) {
        Label headingLabel = new Label(heading.toUpperCase(java.util.Locale.ROOT));
        headingLabel.getStyleClass().add("nexus-dashboard-section");
        VBox card = new VBox(8, headingLabel);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        return card;
    }

    private Label summaryEmptyRow(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("nexus-inline-muted");
        return label;
    }

    /**
     * The target screen is built only when the link is clicked, through the supplier.
     */
    private Hyperlink summaryLink(String text, java.util.function.Supplier<Node> screenSupplier) {
        Hyperlink link = new Hyperlink(text);
        link.setOnAction(e -> NavigationController.get().navigate(screenSupplier.get()));
        return link;
    }

    /**
     * Row with a wrapped title over a meta line. A click anywhere on it runs onOpen.
     */
    private Node listRow(String title, String meta, Runnable onOpen) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-message-title");
        titleLabel.setWrapText(true);
        Label metaLabel = new Label(meta);
        metaLabel.getStyleClass().add("nexus-message-meta");
        VBox copy = new VBox(2, titleLabel, metaLabel);
        HBox row = new HBox(copy);
        row.getStyleClass().add("nexus-message-card");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(Cursor.HAND);
        row.setOnMouseClicked(e -> onOpen.run());
        return row;
    }

    /**
     * Row with the title taking the spare width and the badge at its right edge.
     */
    private Node listRowWithBadge(String title, Label badge, Runnable onOpen) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-message-title");
        titleLabel.setWrapText(true);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        HBox row = new HBox(8, titleLabel, badge);
        row.getStyleClass().add("nexus-message-card");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(Cursor.HAND);
        row.setOnMouseClicked(e -> onOpen.run());
        return row;
    }

    /**
     * Turns snake or kebab case into title case: in_progress becomes In Progress, and
     * TEACHING-ASSISTANT becomes Teaching Assistant. Null or blank gives Item. Runs of spaces are
     * kept as they are.
     */
    private String formatLabel(String value) {
        if (value == null || value.isBlank()) return "Item";
        String cleaned = value.replace('_', ' ').replace('-', ' ').trim();
        StringBuilder out = new StringBuilder(cleaned.length());
        boolean upper = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isWhitespace(c)) {
                out.append(c);
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return out.toString();
    }

    /**
     * Fetches the categories once on a daemon thread and replaces all rows, then reapplies
     * highlighting so an earlier selection still shows. Failure leaves the list as it was, with no
     * message.
     */
    private void loadCategoriesPanel() {
        Task<ApiResponse<TopicModerationService.CategoryListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicModerationService.CategoryListEnvelope> call() {
                return TopicModerationService.get().listCategories();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicModerationService.CategoryListEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                Platform.runLater(() -> {
                    categoriesListBox.getChildren().clear();
                    for (TopicModerationService.Category category : response.getBody().data()) {
                        categoriesListBox.getChildren().add(categoryRow(category));
                    }
                    updateCategoryActiveStates();
                });
            }
        });
        Thread thread = new Thread(task, "load-topics-categories");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fetches the tags once on a daemon thread and replaces all chips, then reapplies highlighting
     * so an already selected tag stays marked. Failure leaves the chips as they were.
     */
    private void loadTagsPanel() {
        Task<ApiResponse<TopicModerationService.TagListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicModerationService.TagListEnvelope> call() {
                return TopicModerationService.get().listTags();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicModerationService.TagListEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                Platform.runLater(() -> {
                    tagsFlowPane.getChildren().clear();
                    for (TopicModerationService.Tag tag : response.getBody().data()) {
                        tagsFlowPane.getChildren().add(tagChip(tag));
                    }
                    updateTagActiveStates();
                });
            }
        });
        Thread thread = new Thread(task, "load-topics-tags");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stores the id as a node property for highlighting. A missing topic count shows 0. The spacer
     * never grows, so the name label takes the spare width and wraps.
     */
    private Node categoryRow(TopicModerationService.Category category) {
        HBox row = new HBox();
        row.getStyleClass().add("nexus-cat-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(Cursor.HAND);
        row.getProperties().put("categoryId", category.id());
        Label nameLabel = new Label(category.name());
        nameLabel.getStyleClass().add("nexus-cat-name");
        nameLabel.setWrapText(true);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.NEVER);
        Label countLabel = new Label(String.valueOf(category.topicsCount() == null ? 0L : category.topicsCount()));
        countLabel.getStyleClass().add("nexus-cat-count");
        row.getChildren().addAll(nameLabel, spacer, countLabel);
        row.setOnMouseClicked(e -> selectCategory(category.id()));
        return row;
    }

    /**
     * Shows the tag's name, but filtering and highlighting use its slug.
     */
    private Node tagChip(TopicModerationService.Tag tag) {
        Label chip = new Label("#" + tag.name());
        chip.getStyleClass().add("nexus-tag-chip");
        chip.setCursor(Cursor.HAND);
        chip.getProperties().put("tagSlug", tag.slug());
        chip.setOnMouseClicked(e -> selectTag(tag.slug()));
        return chip;
    }

    /**
     * Builds the create dialog and blocks until it closes. A focusField of "tags" or "category"
     * puts the first focus there, and the category box also opens its list. Anything else focuses
     * the title. Categories load into the combo in the background, so its list can be empty at
     * first.
     */
    private void showNewTopicDialog(String focusField) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create New Topic");
        dialog.setHeaderText("Post a new topic to the forum");

        ButtonType postButtonType = new ButtonType("Post", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(postButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField titleField = new TextField();
        titleField.setPromptText("Title");
        titleField.setPrefWidth(320);
        TextArea bodyField = new TextArea();
        bodyField.setPromptText("Write your content here...");
        bodyField.setPrefRowCount(6);
        bodyField.setWrapText(true);

        ComboBox<TopicModerationService.Category> categoryBox = new ComboBox<>();
        categoryBox.setPromptText("No category");
        loadCategoriesInto(categoryBox);
        TextField tagsField = new TextField();
        tagsField.setPromptText("comma, separated, tags");
        ComboBox<String> statusBox = new ComboBox<>();
        statusBox.getItems().addAll("published", "draft");
        statusBox.setValue("published");

        Label coverLabel = new Label("No cover image chosen");
        Button coverButton = new Button("Choose cover image...");
        // A one-element array lets the chooser's lambda record the picked file in a variable the
        // post handler can read later.
        File[] chosenCover = new File[1];
        coverButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Choose a cover image");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png", "*.webp"));
            // The chooser is owned by the dialog's owner window.
            File file = chooser.showOpenDialog(dialog.getOwner());
            if (file != null) {
                chosenCover[0] = file;
                coverLabel.setText(file.getName());
            }
        });
        HBox coverRow = new HBox(8, coverButton, coverLabel);
        coverRow.setAlignment(Pos.CENTER_LEFT);

        VBox linksBox = new VBox(6);
        // Each "+ Add link" press appends a title/URL pair here and a matching row to linksBox.
        // Rows are never removed.
        List<TextField[]> linkFields = new ArrayList<>();
        Button addLinkButton = new Button("+ Add link");
        addLinkButton.setOnAction(e -> {
            TextField linkTitle = new TextField();
            linkTitle.setPromptText("Link title");
            linkTitle.setPrefWidth(140);
            TextField linkUrl = new TextField();
            linkUrl.setPromptText("https://example.com/resource");
            linkUrl.setPrefWidth(180);
            linkFields.add(new TextField[]{linkTitle, linkUrl});
            linksBox.getChildren().add(new HBox(6, linkTitle, linkUrl));
        });

        grid.add(new Label("Title:"), 0, 0);
        grid.add(titleField, 1, 0);
        grid.add(new Label("Content:"), 0, 1);
        grid.add(bodyField, 1, 1);
        grid.add(new Label("Category:"), 0, 2);
        grid.add(categoryBox, 1, 2);
        grid.add(new Label("Tags:"), 0, 3);
        grid.add(tagsField, 1, 3);
        grid.add(new Label("Status:"), 0, 4);
        grid.add(statusBox, 1, 4);
        grid.add(new Label("Cover image:"), 0, 5);
        grid.add(coverRow, 1, 5);
        grid.add(new Label("Links:"), 0, 6);
        grid.add(new VBox(6, linksBox, addLinkButton), 1, 6);

        dialog.getDialogPane().setContent(grid);
        com.nexus.desktop.ui.Dialogs.theme(dialog);
        // Deferred until the dialog has been shown, so the focus request applies to a window that
        // is on screen.
        dialog.setOnShown(e -> Platform.runLater(() -> {
            if ("tags".equals(focusField)) {
                tagsField.requestFocus();
            } else if ("category".equals(focusField)) {
                categoryBox.requestFocus();
                categoryBox.show();
            } else {
                titleField.requestFocus();
            }
        }));

        dialog.showAndWait().ifPresent(response -> {
            if (response != postButtonType) return;
            String title = titleField.getText();
            String body = bodyField.getText();
            // A blank title or body drops the post without any message, after the dialog has
            // closed.
            if (title == null || title.isBlank() || body == null || body.isBlank()) return;
            Long categoryId = categoryBox.getValue() != null ? categoryBox.getValue().id() : null;
            String tags = tagsField.getText();
            String status = statusBox.getValue();

            List<String[]> links = new ArrayList<>();
            for (TextField[] pair : linkFields) {
                links.add(new String[]{pair[0].getText(), pair[1].getText()});
            }
            // A cover image, or any link with a non-blank URL, counts as an attachment. Link rows
            // with a blank URL do not count, but they are still passed along whenever something
            // else selects the online path.
            boolean hasAttachments = chosenCover[0] != null
                    || links.stream().anyMatch(l -> l[1] != null && !l[1].isBlank());

            // Topics with attachments go straight to the server. Plain topics go into the offline
            // draft queue and are synced from there.
            if (hasAttachments) {
                createTopicWithAttachments(title, body, categoryId, tags, status, chosenCover[0], links);
            } else {
                saveTopicDraft(title, body, categoryId, tags, status);
            }
        });
    }

    private void showNewTopicDialog() {
        showNewTopicDialog(null);
    }

    /**
     * Fills the dialog's category combo from the server on a daemon thread. On failure the combo
     * stays empty, so the topic posts without a category.
     */
    private void loadCategoriesInto(ComboBox<TopicModerationService.Category> categoryBox) {
        Task<ApiResponse<TopicModerationService.CategoryListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<TopicModerationService.CategoryListEnvelope> call() {
                return TopicModerationService.get().listCategories();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<TopicModerationService.CategoryListEnvelope> catResponse = task.getValue();
            if (catResponse.isSuccess() && catResponse.getBody() != null) {
                Platform.runLater(() -> categoryBox.getItems().setAll(catResponse.getBody().data()));
            }
        });
        Thread catThread = new Thread(task, "load-categories");
        catThread.setDaemon(true);
        catThread.start();
    }

    /**
     * Posts the topic, cover and links in one server call. It cannot be queued offline, so a
     * network error says a live connection is needed.
     */
    private void createTopicWithAttachments(String title, String body, Long categoryId, String tags, String status,
                                            File coverImage, List<String[]> links) {
        view.setStatus("Posting topic...");
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override
            protected ApiResponse<Void> call() {
                return TopicModerationService.get().createTopicWithAttachments(
                        title, body, categoryId, tags, status, coverImage, links);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Topic posted.");
                refreshTopicsFromServer(false);
            } else {
                view.setStatus(response.isNetworkError()
                        ? "Offline - topics with a cover image or links need a live connection."
                        : "Could not post the topic.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not post the topic."));
        Thread createThread = new Thread(task, "create-topic-with-attachments");
        createThread.setDaemon(true);
        createThread.start();
    }

    /**
     * Queues the topic as a DRAFT_TOPIC pending action with a JSON payload, then syncs on a
     * background thread and repaints from cache. The category and tags keys are added only when
     * set, and a null status becomes published. Any failure to serialise or save shows its message
     * in the status line.
     */
    private void saveTopicDraft(String title, String body, Long categoryId, String tags, String status) {
        try {
            Map<String, Object> payload = new HashMap<>();
            // The payload mixes key styles: groupId is camelCase, while category_id is snake case.
            payload.put("groupId", ALL_TOPICS_GROUP_ID);
            payload.put("title", title);
            payload.put("content", body);
            if (categoryId != null) {
                payload.put("category_id", categoryId);
            }
            if (tags != null && !tags.isBlank()) {
                payload.put("tags", tags);
            }
            payload.put("status", status == null ? "published" : status);

            String payloadJson = JsonMapper.get().writeValueAsString(payload);
            CacheService.get().saveOfflineDraft(PendingActionType.DRAFT_TOPIC, payloadJson);

            view.setStatus("Saved draft offline. Syncing...");
            // A plain, non-daemon thread that runs syncNow and then repaints on the FX thread.
            // This repaint does not check refreshGeneration.
            new Thread(() -> {
                CacheService.get().syncNow();
                Platform.runLater(this::loadFromCache);
            }).start();
        } catch (Exception ex) {
            view.setStatus("Failed to save draft: " + ex.getMessage());
        }
    }

}
