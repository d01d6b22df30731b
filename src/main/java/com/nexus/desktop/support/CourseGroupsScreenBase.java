/*
 * Builds a course groups screen with a tab area and a sidebar. The tab area holds an "All Groups"
 * browse tab and a "My Groups" table filled from the local course group cache. The sidebar shows
 * platform stats, popular tags and recently created groups. The constructor wires the table,
 * search field, refresh and create buttons and sidebar, then loads the cached rows and starts
 * background fetches. Searching re-filters the in-memory snapshot `allCachedGroups`, while refresh
 * pulls from the backend, reloads that snapshot and reapplies the current search. Sidebar labels
 * are kept as fields so the background fetches can overwrite their placeholder values later.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.services.TopicModerationService;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.InitialsAvatar;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Search + refresh on top of the cached course groups list.
 */
public class CourseGroupsScreenBase extends BorderPane {

    /**
     * Created before the role check, so it exists even when access is denied, but in that case
     * none of its parts are wired or shown.
     */
    private final ListScreenView<CachedCourseGroup> view;
    private final TextField searchField = new TextField();

    // Sidebar tiles (label nodes so we can update values after load).
    private final Label totalGroupsLabel = new Label("-");
    private final Label discussionCountLabel = new Label("-");
    private final Label courseCountLabel = new Label("-");
    private final Label myGroupsCountLabel = new Label("-");
    private final Label myGroupsQuickActionTitle = new Label("My Groups");
    private final FlowPane sidebarTagsFlow = new FlowPane(6, 6);
    private final VBox recentlyCreatedBox = new VBox(4);

    /**
     * Last snapshot read from the cache. It starts as an empty list so `applySearch` works before
     * any load, and `loadFromCache` replaces it as a whole rather than editing it.
     */
    private List<CachedCourseGroup> allCachedGroups = List.of();

    /**
     * `openRequested` receives the chosen group whenever a row is clicked or its Open button is
     * pressed.
     */
    protected CourseGroupsScreenBase(boolean roleOk, String screenName, java.util.function.Consumer<CachedCourseGroup> openRequested) {
        this.view = new ListScreenView<>("My Groups", false);
        // On a failed role check the screen shows only the access-denied view: no columns, no
        // cache read and no network fetches are started.
        if (!roleOk) {
            setCenter(RoleGuard.accessDeniedView(screenName));
            return;
        }
        buildColumns(openRequested);

        view.getRefreshButton().setOnAction(e -> syncAndRefresh());

        // Group creation button, shown to lecturers only.
        javafx.scene.control.Button createGroupBtn = new javafx.scene.control.Button("Create Group");
        createGroupBtn.getStyleClass().add("nexus-btn-primary");
        // After a group is created, the callback pulls course groups into the cache, then
        // schedules `loadFromCache` through `Platform.runLater` so the table reload runs on the FX
        // application thread.
        createGroupBtn.setOnAction(e -> GroupCreationDialog.show(view::setStatus,
                () -> {
                    CacheService.get().pullCourseGroupsNow();
                    javafx.application.Platform.runLater(this::loadFromCache);
                }));
        searchField.setPromptText("Search my groups…");
        searchField.setPrefWidth(220);
        // Every text change re-filters the cached snapshot in memory; typing never touches the
        // cache or the network.
        searchField.textProperty().addListener((obs, o, v) -> applySearch(v));
        // The cast relies on the list view's top node being an `HBox`; inserting at index 1 places
        // the search field right after its first child.
        javafx.scene.layout.HBox topBar = (javafx.scene.layout.HBox) view.getRoot().getTop();
        topBar.getChildren().add(1, searchField);
        if (RoleGuard.isLecturer()) {
            // The button is appended at the end of the bar. It is created for every role because
            // the sidebar's quick action fires it.
            topBar.getChildren().add(createGroupBtn);
        }

        // Clicking anywhere on a filled row opens that group, while empty filler rows below the
        // data are ignored.
        view.getTable().setRowFactory(tv -> {
            TableRow<CachedCourseGroup> row = new TableRow<>();
            row.setOnMouseClicked(ev -> { if (!row.isEmpty()) openRequested.accept(row.getItem()); });
            return row;
        });

        Tab myGroupsTab = new Tab("My Groups", view.getRoot());
        myGroupsTab.setClosable(false);

        Tab allGroupsTab = new Tab("All Groups", new GroupBrowseScreen());
        allGroupsTab.setClosable(false);

        // "All Groups" is listed first, so it is the tab selected when the screen opens.
        TabPane tabs = new TabPane(allGroupsTab, myGroupsTab);
        tabs.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.layout.HBox.setHgrow(tabs, javafx.scene.layout.Priority.ALWAYS);

        // The sidebar receives the tab pane and "My Groups" tab so its quick action can switch
        // tabs, and the create button so it can fire it.
        javafx.scene.layout.VBox sidebar = buildSidebar(tabs, myGroupsTab, createGroupBtn);

        javafx.scene.control.ScrollPane sidebarScroll = new javafx.scene.control.ScrollPane(sidebar);
        sidebarScroll.setFitToWidth(true);
        sidebarScroll.getStyleClass().add("nexus-cat-scroll");
        sidebarScroll.setPrefWidth(310);
        sidebarScroll.setMinWidth(270);
        sidebarScroll.setMaxWidth(360);

        javafx.scene.layout.HBox content = new javafx.scene.layout.HBox(16, tabs, sidebarScroll);
        setCenter(content);

        // The cache read runs synchronously here, whereas the stats are fetched on a background
        // thread; the tag fetch has already been started inside `buildSidebar`.
        loadFromCache();
        loadSidebarStats();
    }

    // ── Sidebar ──────────────────────────────────────────────────────────────

    private javafx.scene.layout.VBox buildSidebar(TabPane tabs, Tab myGroupsTab,
            javafx.scene.control.Button createGroupBtn) {
        javafx.scene.layout.VBox sidebar = new javafx.scene.layout.VBox(16);
        sidebar.setPadding(new javafx.geometry.Insets(2, 4, 16, 2));

        // ── Card 1: Quick Actions ─────────────────────────────────────────
        javafx.scene.layout.VBox qaCard = new javafx.scene.layout.VBox(8);
        qaCard.getStyleClass().add("dashboard-card");
        qaCard.setPadding(new javafx.geometry.Insets(16));
        Label qaTitle = new Label("Quick Actions");
        qaTitle.getStyleClass().add("dashboard-card-title");
        qaCard.getChildren().add(qaTitle);

        // The lecturer-only quick action fires the toolbar button, so both entry points run the
        // same dialog and reload.
        if (RoleGuard.isLecturer()) {
            qaCard.getChildren().add(sidebarActionRow("Create a Group",
                    "Start a new course group", () -> createGroupBtn.fire()));
        }
        // The field label is passed rather than a string so `loadSidebarStats` can later rewrite
        // it with the joined-group count.
        qaCard.getChildren().add(sidebarActionRow(myGroupsQuickActionTitle,
                "Groups you've joined", () -> tabs.getSelectionModel().select(myGroupsTab)));

        // ── Card 2: Platform Overview ──────────────────────────────────
        javafx.scene.layout.VBox poCard = new javafx.scene.layout.VBox(8);
        poCard.getStyleClass().add("dashboard-card");
        poCard.setPadding(new javafx.geometry.Insets(16));
        Label poTitle = new Label("Platform Overview");
        poTitle.getStyleClass().add("dashboard-card-title");
        poCard.getChildren().addAll(
                poTitle,
                statRow("Total Groups",   totalGroupsLabel),
                statRow("Discussion",     discussionCountLabel),
                statRow("Course",         courseCountLabel),
                statRow("Joined",         myGroupsCountLabel));

        // ── Card 3: Popular Tags ──────────────────────────────────────────
        javafx.scene.layout.VBox tagsCard = new javafx.scene.layout.VBox(10);
        tagsCard.getStyleClass().add("dashboard-card");
        tagsCard.setPadding(new javafx.geometry.Insets(16));
        Label tagsTitle = new Label("Popular Tags");
        tagsTitle.getStyleClass().add("dashboard-card-title");
        sidebarTagsFlow.getStyleClass().add("nexus-tag-flow");
        tagsCard.getChildren().addAll(tagsTitle, sidebarTagsFlow);
        // Starts the background tag fetch while the card is built; the chips appear when it
        // completes.
        loadSidebarTags();

        // ── Card 4: Recently Created ──────────────────────────────────────
        javafx.scene.layout.VBox rcCard = new javafx.scene.layout.VBox(8);
        rcCard.getStyleClass().add("dashboard-card");
        rcCard.setPadding(new javafx.geometry.Insets(16));
        Label rcTitle = new Label("Recently Created");
        rcTitle.getStyleClass().add("dashboard-card-title");
        recentlyCreatedBox.getStyleClass().add("nexus-cat-list");
        rcCard.getChildren().addAll(rcTitle, recentlyCreatedBox);

        sidebar.getChildren().addAll(qaCard, poCard, tagsCard, rcCard);
        return sidebar;
    }

    private javafx.scene.Node sidebarActionRow(String text, String subtitle, Runnable onClick) {
        // Wraps the plain text in a fresh label and delegates to the label-taking overload.
        return sidebarActionRow(new javafx.scene.control.Label(text), subtitle, onClick);
    }

    /**
     * Styles the given label in place, so a caller that holds the same label can still update its
     * text after the row is built.
     */
    private javafx.scene.Node sidebarActionRow(javafx.scene.control.Label titleLabel, String subtitle,
            Runnable onClick) {
        titleLabel.getStyleClass().add("nexus-cat-name");
        javafx.scene.control.Label sub = new javafx.scene.control.Label(subtitle);
        sub.getStyleClass().add("nexus-inline-muted");
        javafx.scene.layout.VBox textBox = new javafx.scene.layout.VBox(2, titleLabel, sub);
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(textBox);
        row.getStyleClass().add("nexus-cat-row");
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        row.setCursor(javafx.scene.Cursor.HAND);
        row.setOnMouseClicked(e -> onClick.run());
        return row;
    }

    private javafx.scene.Node statRow(String label, Label valueLabel) {
        javafx.scene.control.Label l = new javafx.scene.control.Label(label);
        l.getStyleClass().add("nexus-cat-name");
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        // The growing spacer pushes the value label to the right edge of the row.
        javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        valueLabel.getStyleClass().add("nexus-cat-count");
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(l, spacer, valueLabel);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return row;
    }

    /** Fetches live group stats from the backend and populates the sidebar cards. */
    private void loadSidebarStats() {
        // Runs the stats request off the FX thread so the screen stays responsive while it waits.
        javafx.concurrent.Task<com.nexus.desktop.api.ApiResponse<GroupService.SidebarStatsDto>> task =
                new javafx.concurrent.Task<>() {
                    @Override protected com.nexus.desktop.api.ApiResponse<GroupService.SidebarStatsDto> call() {
                        return GroupService.get().sidebarStats();
                    }
                };
        task.setOnSucceeded(e -> {
            com.nexus.desktop.api.ApiResponse<GroupService.SidebarStatsDto> r = task.getValue();
            // On an unsuccessful or empty response the labels keep their "-" placeholders and no
            // retry is made.
            if (!r.isSuccess() || r.getBody() == null) return;
            GroupService.SidebarStatsDto s = r.getBody();
            javafx.application.Platform.runLater(() -> {
                totalGroupsLabel.setText(String.valueOf(s.totalGroups()));
                discussionCountLabel.setText(String.valueOf(s.discussionCount()));
                courseCountLabel.setText(String.valueOf(s.courseCount()));
                myGroupsCountLabel.setText(String.valueOf(s.myGroupsCount()));
                // For example, a `myGroupsCount` of 3 makes the quick action read "My Groups (3)".
                myGroupsQuickActionTitle.setText("My Groups (" + s.myGroupsCount() + ")");

                // Existing rows are cleared first so each load replaces the list rather than
                // appending to it.
                recentlyCreatedBox.getChildren().clear();
                if (s.recentlyCreated().isEmpty()) {
                    Label none = new Label("No groups yet.");
                    none.getStyleClass().add("nexus-inline-muted");
                    recentlyCreatedBox.getChildren().add(none);
                } else {
                    for (GroupService.RecentGroupDto rc : s.recentlyCreated()) {
                        recentlyCreatedBox.getChildren().add(recentGroupRow(rc));
                    }
                }
            });
        });
        Thread t = new Thread(task, "load-groups-sidebar-stats");
        // Marked daemon so this fetch does not keep the JVM alive when the application exits.
        t.setDaemon(true);
        t.start();
    }

    private javafx.scene.Node recentGroupRow(GroupService.RecentGroupDto gr) {
        // A null name is shown as "Untitled group", and a null participant count is shown as 0.
        Label name = new Label(gr.name() == null ? "Untitled group" : gr.name());
        name.getStyleClass().add("nexus-message-title");
        name.setWrapText(true);
        // For example, 12 participants and group type "course" give "12 member(s) · Course"; any
        // other type, including null, reads "Discussion".
        int members = gr.participantsCount() == null ? 0 : gr.participantsCount();
        Label meta = new Label(members + " member(s) · "
                + ("course".equals(gr.groupType()) ? "Course" : "Discussion"));
        meta.getStyleClass().add("nexus-message-meta");
        VBox body = new VBox(2, name, meta);
        HBox row = new HBox(body);
        row.getStyleClass().add("nexus-message-card");
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return row;
    }

    private void loadSidebarTags() {
        javafx.concurrent.Task<com.nexus.desktop.api.ApiResponse<TopicModerationService.TagListEnvelope>> task =
                new javafx.concurrent.Task<>() {
                    @Override protected com.nexus.desktop.api.ApiResponse<TopicModerationService.TagListEnvelope> call() {
                        return TopicModerationService.get().listTags();
                    }
                };
        task.setOnSucceeded(e -> {
            com.nexus.desktop.api.ApiResponse<TopicModerationService.TagListEnvelope> r = task.getValue();
            // As with the stats, a failed or empty response leaves the tag area unchanged.
            if (!r.isSuccess() || r.getBody() == null) return;
            javafx.application.Platform.runLater(() -> {
                sidebarTagsFlow.getChildren().clear();
                // Each returned tag becomes a "#name" chip, in the order the response lists them.
                for (TopicModerationService.Tag t : r.getBody().data()) {
                    Label chip = new Label("#" + t.name());
                    chip.getStyleClass().add("nexus-tag-chip");
                    sidebarTagsFlow.getChildren().add(chip);
                }
            });
        });
        Thread t = new Thread(task, "load-groups-sidebar-tags");
        t.setDaemon(true);
        t.start();
    }

    private void buildColumns(java.util.function.Consumer<CachedCourseGroup> openRequested) {
        TableColumn<CachedCourseGroup, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(200);
        name.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing both text and graphic for empty or null cells stops a reused cell from
                // keeping an earlier row's avatar.
                if (empty || item == null) {
                    setGraphic(null); setText(null);
                } else {
                    javafx.scene.layout.HBox cell = new javafx.scene.layout.HBox(8,
                            new InitialsAvatar(item), new Label(item));
                    cell.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    setGraphic(cell);
                    setText(null);
                }
            }
        });

        TableColumn<CachedCourseGroup, String> type = new TableColumn<>("Type");
        // Only the exact value "course" maps to "Course"; every other value, including null, is
        // labelled "Discussion".
        type.setCellValueFactory(c -> new SimpleStringProperty(
                "course".equals(c.getValue().groupType()) ? "Course" : "Discussion"));
        type.setPrefWidth(90);
        type.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); }
                else {
                    Label lbl = new Label(item);
                    // The badge style follows the mapped label: "Course" gets the info style,
                    // everything else the neutral style.
                    lbl.getStyleClass().add("Course".equals(item) ? "nexus-badge-info" : "nexus-badge-neutral");
                    setGraphic(lbl);
                }
            }
        });

        TableColumn<CachedCourseGroup, String> desc = new TableColumn<>("Description");
        desc.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().description()));
        desc.setPrefWidth(280);

        TableColumn<CachedCourseGroup, String> owner = new TableColumn<>("Lecturer");
        owner.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().ownerName() == null ? "-" : c.getValue().ownerName()));
        owner.setPrefWidth(140);

        TableColumn<CachedCourseGroup, String> members = new TableColumn<>("Members");
        members.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().participantsCount() == null ? "-" : String.valueOf(c.getValue().participantsCount())));
        members.setPrefWidth(80);

        TableColumn<CachedCourseGroup, String> role = new TableColumn<>("Your Role");
        role.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().roleInGroup()));
        role.setPrefWidth(100);

        // The value type is `Void` because this column carries no data; its cells only host the
        // Open button.
        TableColumn<CachedCourseGroup, Void> action = new TableColumn<>("");
        action.setPrefWidth(90);
        action.setCellFactory(col -> new TableCell<>() {
            // Each cell keeps one button and reuses it as the cell is moved between rows.
            private final javafx.scene.control.Button openBtn = new javafx.scene.control.Button("Open");
            {
                openBtn.getStyleClass().add("nexus-btn-secondary");
                // The click stops at the button so the row's click handler does not open the group a second time.
                openBtn.setOnMouseClicked(javafx.scene.input.MouseEvent::consume);
                openBtn.setOnAction(e -> {
                    // The group is looked up by the cell's current index at click time, so a
                    // reused cell opens the row it now shows.
                    CachedCourseGroup g = getTableView().getItems().get(getIndex());
                    openRequested.accept(g);
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show no button, so filler rows have nothing to click.
                setGraphic(empty ? null : openBtn);
            }
        });

        view.getTable().getColumns().addAll(name, type, desc, owner, members, role, action);
    }

    private void loadFromCache() {
        // Reads the cache on the calling thread, then reapplies whatever is in the search box so
        // the filter survives a reload.
        allCachedGroups = CourseGroupCacheService.get().getCachedCourseGroups();
        applySearch(searchField.getText());
    }

    private void applySearch(String query) {
        // The query is normalised: null becomes empty, then it is trimmed and lower-cased with the
        // root locale. For example, "  Algo " becomes "algo", which matches a name like "Intro to
        // Algorithms".
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        // An empty query shows the whole snapshot; otherwise a group matches if its non-null name
        // or description contains the query.
        List<CachedCourseGroup> filtered = q.isEmpty() ? allCachedGroups
                : allCachedGroups.stream()
                .filter(g -> (g.name() != null && g.name().toLowerCase(java.util.Locale.ROOT).contains(q))
                        || (g.description() != null && g.description().toLowerCase(java.util.Locale.ROOT).contains(q)))
                .toList();
        // The empty state tells two cases apart: no cached groups at all, or cached groups that
        // the search excluded.
        if (filtered.isEmpty()) {
            view.showEmpty(new EmptyStateView("G",
                    allCachedGroups.isEmpty() ? "No groups yet" : "No matches",
                    allCachedGroups.isEmpty()
                            ? "Groups you belong to will appear here once you're back online."
                            : "No groups match your search."));
        } else {
            view.showTable();
            // Table items are replaced wholesale with the filtered list.
            view.getTable().getItems().setAll(filtered);
        }
        // For example, four matches give "4 group(s)".
        view.setStatus(filtered.isEmpty() ? "No groups" : filtered.size() + " group(s)");
    }

    private void syncAndRefresh() {
        view.setStatus("Syncing...");
        // The refresh button stays disabled until the task succeeds or fails, which prevents
        // overlapping syncs.
        view.getRefreshButton().setDisable(true);
        Task<Boolean> task = new Task<>() {
            // The pull runs on a separate thread; its Boolean result decides the status message.
            @Override protected Boolean call() { return CacheService.get().pullCourseGroupsNow(); }
        };
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            // The cache is reloaded even when the pull reports false, so the table shows whatever
            // the cache currently holds.
            loadFromCache();
            // Only a result of exactly `TRUE` counts as up to date; false or null shows "Sync
            // failed."
            view.setStatus(Boolean.TRUE.equals(task.getValue()) ? "Groups up to date."
                    : "Sync failed.");
        });
        // If the task throws, the button is re-enabled and the status is set, but the cache is not
        // reloaded.
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            view.setStatus("Sync failed.");
        });
        new Thread(task, "sync-course-groups").start();
    }
}
