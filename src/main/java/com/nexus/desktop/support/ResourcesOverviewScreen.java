/*
 * Shows every course group the user belongs to as a card listing that group's resources, behind a
 * student-or-lecturer role check. A background task pulls course groups into the cache and returns
 * the course-group entries; on success the cards are rebuilt, and one further background task per
 * group pulls and reads that group's cached resources. Each card registers its count label and
 * list box in two maps keyed by group server id, which is how those later results find their card.
 * Refresh reruns the whole load.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.CachedResource;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.net.URI;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Aggregate resources view shown in the Resources sidebar entry for students and lecturers.
 *
 * <p>Pulls the user's course groups, then loads the resources cached for each group and
 * renders one card per group listing its resources. Links are opened in the browser.
 */
public final class ResourcesOverviewScreen extends BorderPane {

    private final Label statsLabel = new Label();
    private final VBox groupsBox = new VBox(14);
    private final Button refreshButton = new Button("Refresh");
    /**
     * Both maps are keyed by group server id, filled by buildGroupCard and cleared on each render;
     * a resource result whose id is missing from them is dropped.
     */
    private final java.util.Map<Long, VBox> groupListBoxes = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<Long, Label> groupCountLabels = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Formats as abbreviated English month, day and four-digit year; the zone lets it format
     * values that carry no zone of their own, such as instants, in the system default zone.
     */
    private final DateTimeFormatter fmt = DateTimeFormatter
            .ofPattern("MMM d, yyyy")
            .withLocale(Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());

    public ResourcesOverviewScreen() {
        // Other roles get only the denial view: no header is set and nothing is loaded.
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }

        setTop(buildHeader());
        setCenter(new LoadingView("Loading resources..."));

        refreshButton.setOnAction(e -> load());
        load();
    }

    private HBox buildHeader() {
        Label title = new Label("Resources");
        title.getStyleClass().add("nexus-screen-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        statsLabel.getStyleClass().add("nexus-toolbar-status");
        statsLabel.setText("Loading...");

        HBox bar = new HBox(10, title, spacer, statsLabel, refreshButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12));
        bar.getStyleClass().add("nexus-toolbar");
        return bar;
    }

    private void load() {
        // Stays disabled until the task finishes either way, so Refresh cannot start overlapping
        // group loads.
        refreshButton.setDisable(true);

        Task<List<CachedCourseGroup>> task = new Task<>() {
            @Override protected List<CachedCourseGroup> call() {
                CacheService.get().pullCourseGroupsNow();
                // The pull is made before reading the cache, and only entries where isCourseGroup
                // holds are kept.
                return CourseGroupCacheService.get().getCachedCourseGroups().stream()
                        .filter(CachedCourseGroup::isCourseGroup)
                        .toList();
            }
        };

        // Task success and failure handlers run on the JavaFX application thread, so they may
        // touch the scene directly.
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            renderGroups(task.getValue());
        });
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            setCenter(new EmptyStateView("!", "Could not load resources",
                    "Something went wrong loading your course groups."));
        });

        new Thread(task, "load-resources-overview-groups").start();
    }

    private void renderGroups(List<CachedCourseGroup> groups) {
        groupsBox.getChildren().clear();
        // Clearing the maps first means resource results still arriving from an earlier load find
        // no entry for groups no longer shown and are ignored.
        groupListBoxes.clear();
        groupCountLabels.clear();

        if (groups.isEmpty()) {
            setCenter(new EmptyStateView("R", "No course groups yet",
                    "Files and links from the course groups you belong to will appear here "
                            + "once you join one."));
            // The empty case sets both counts to zero itself because no per-group load will run to
            // update them.
            statsLabel.setText("0 groups \u00b7 0 resources");
            return;
        }

        for (CachedCourseGroup group : groups) {
            groupsBox.getChildren().add(buildGroupCard(group));
        }

        groupsBox.setPadding(new Insets(16));
        ScrollPane scroll = new ScrollPane(groupsBox);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.getStyleClass().add("nexus-dashboard-scroll");
        setCenter(scroll);

        statsLabel.setText(groups.size() + " " + (groups.size() == 1 ? "group" : "groups"));

        // Resource loads start only after every card is built, so each result finds its list box
        // and count label already registered.
        for (CachedCourseGroup group : groups) {
            loadGroupResources(group.serverId());
        }
    }

    private VBox buildGroupCard(CachedCourseGroup group) {
        Label name = new Label(group.name());
        name.getStyleClass().add("nexus-card-title");

        Label count = new Label("Loading...");
        count.getStyleClass().add("nexus-toolbar-status");
        groupCountLabels.put(group.serverId(), count);

        VBox headerCopy = new VBox(2, name, count);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button openGroup = new Button("Open group");
        openGroup.getStyleClass().add("nexus-btn-secondary");
        openGroup.setOnAction(e -> {
            // Open the group screen with its resources tab selected.
            GroupDetailScreen screen = new GroupDetailScreen(
                    group.serverId(),
                    RoleGuard.isLecturer() ? "lecturer" : "student");
            screen.openResourcesTabOnLoad();
            NavigationController.get().navigate(screen);
        });

        HBox header = new HBox(12, headerCopy, spacer, openGroup);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox list = new VBox(0);
        groupListBoxes.put(group.serverId(), list);

        VBox card = new VBox(10, header, list);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(14));
        return card;
    }

    private void loadGroupResources(long groupId) {
        Task<List<CachedResource>> task = new Task<>() {
            @Override protected List<CachedResource> call() {
                CacheService.get().pullResourcesForGroup(groupId);
                return CacheService.get().getCachedResources(groupId);
            }
        };
        task.setOnSucceeded(e -> applyGroupResources(groupId, task.getValue()));
        // A failed pull still shows what the cache already holds for the group; the update is
        // queued with runLater to run on a later FX pulse.
        task.setOnFailed(e -> Platform.runLater(() ->
                applyGroupResources(groupId, CacheService.get().getCachedResources(groupId))));
        new Thread(task, "load-group-resources-" + groupId).start();
    }

    private void applyGroupResources(long groupId, List<CachedResource> resources) {
        VBox list = groupListBoxes.get(groupId);
        Label count = groupCountLabels.get(groupId);
        // Missing entries mean the cards were rebuilt or cleared since this task started, so the
        // stale result is dropped.
        if (list == null || count == null) return;

        count.setText(resources.size() + " " + (resources.size() == 1 ? "resource" : "resources"));
        list.getChildren().clear();

        if (resources.isEmpty()) {
            Label empty = new Label("No resources have been uploaded for this course group yet.");
            empty.getStyleClass().add("nexus-toolbar-status");
            empty.setWrapText(true);
            empty.setPadding(new Insets(10, 0, 0, 0));
            list.getChildren().add(empty);
        } else {
            // Spacing and top padding go on the list only when it holds rows; the empty message
            // carries its own padding instead.
            list.setSpacing(8);
            list.setPadding(new Insets(10, 0, 0, 0));
            for (CachedResource r : resources) {
                list.getChildren().add(ResourcesScreenBase.buildRowShell(r, fmt, ResourcesOverviewScreen::openInBrowser));
            }
        }

        // The total is read from the cache for every shown group, so groups still loading count
        // whatever they already had cached; two groups with 3 and 1 cached resources show "2
        // groups · 4 resources".
        int totalResources = groupListBoxes.keySet().stream()
                .mapToInt(id -> CacheService.get().getCachedResources(id).size())
                .sum();
        statsLabel.setText(groupListBoxes.size() + " "
                + (groupListBoxes.size() == 1 ? "group" : "groups") + " \u00b7 "
                + totalResources + " " + (totalResources == 1 ? "resource" : "resources"));
    }

    private static void openInBrowser(String url) {
        // Null or blank links are ignored, and on platforms without browse support nothing
        // happens.
        if (url == null || url.isBlank()) return;
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                // A malformed URI or a failed browse is swallowed below, so clicking such a link
                // does nothing visible.
                java.awt.Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception ignored) {}
    }
}
