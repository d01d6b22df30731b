/*
 * Shows the groups the user can browse in a table, with an optional row of featured cards above
 * it, and lets the user filter, join or open each group. The constructor builds the columns,
 * stacks the featured section and the table in one VBox, and adds the search field to the toolbar
 * (plus a create button for lecturers). It then calls load, which fetches the browsable envelope
 * on a background thread. Back on the FX thread, load stores the full list in allGroups, rebuilds
 * the featured cards and reapplies the current search text. Join buttons in table rows and on
 * featured cards both go through handleJoin, which reloads after a successful join.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.InitialsAvatar;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Lists browsable course/discussion groups with a featured-card row, a search filter and
 * join/open actions.
 */
public final class GroupBrowseScreen extends BorderPane {

    /**
     * Supplies the root pane, toolbar, table, status text and the back and refresh buttons that
     * the rest of this screen wires up.
     */
    private final ListScreenView<GroupService.BrowsableGroupDto> view =
            new ListScreenView<>("Browse Groups", true);
    private final TextField searchField = new TextField();
    private final FlowPane featuredCards = new FlowPane(12, 12);
    /**
     * Starts hidden and unmanaged, so it takes no layout space until a load returns at least one
     * featured group.
     */
    private final VBox featuredSection = new VBox(10);
    private VBox contentBox;

    /**
     * Holds the unfiltered result of the last successful load; applySearch always filters from
     * this, so typing never triggers a request. It starts empty, so a search typed before the
     * first load shows no rows.
     */
    private List<GroupService.BrowsableGroupDto> allGroups = List.of();

    public GroupBrowseScreen() {
        setCenter(view.getRoot());
        buildColumns();

        Label featuredHeader = new Label("Featured Groups");
        featuredHeader.getStyleClass().add("dashboard-card-title");
        featuredCards.getStyleClass().add("nexus-featured-row");
        featuredSection.getChildren().addAll(featuredHeader, featuredCards);
        featuredSection.setManaged(false);
        featuredSection.setVisible(false);

        // The featured block and the table are stacked in a VBox placed in the
        // ListScreenView root's centre.
        contentBox = new VBox(18, featuredSection, view.getTable());
        VBox.setVgrow(view.getTable(), Priority.ALWAYS);
        view.getRoot().setCenter(contentBox);

        Button createButton = new Button("Create Group");
        createButton.getStyleClass().add("nexus-btn-primary");
        createButton.setOnAction(e -> showCreateDialog());

        searchField.setPromptText("Search groups…");
        searchField.setPrefWidth(220);
        // Refilters the local list on every keystroke.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applySearch(newVal));
        // Assumes the root's top node is an HBox; inserting at index 1 places the search field
        // right after the toolbar's first child.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().add(1, searchField);
        // Only lecturers get the create button; GroupCreationDialog relies on its callers to hide
        // it from other users.
        if (RoleGuard.isLecturer()) {
            toolbar.getChildren().add(createButton);
        }

        NavigationController.get().wireBack(view.getBackButton());
        view.getRefreshButton().setOnAction(e -> load());
        load();
    }

    private void buildColumns() {
        TableColumn<GroupService.BrowsableGroupDto, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(220);
        // The graphic carries both the avatar and the name, so the text is cleared to avoid
        // drawing the name twice. Empty or null rows clear both because cells are reused.
        name.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) { setGraphic(null); setText(null); return; }
                HBox box = new HBox(8, new InitialsAvatar(value), new Label(value));
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box); setText(null);
            }
        });

        TableColumn<GroupService.BrowsableGroupDto, String> description = new TableColumn<>("Description");
        description.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().description() == null ? "" : c.getValue().description()));
        description.setPrefWidth(320);

        TableColumn<GroupService.BrowsableGroupDto, String> type = new TableColumn<>("Type");
        type.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().groupType()));
        type.setPrefWidth(100);
        // Only the exact value course gets the info style; any other type, including null, is
        // neutral.
        type.setCellFactory(col -> BadgeLabel.cell(value -> "course".equals(value) ? "info" : "neutral"));

        TableColumn<GroupService.BrowsableGroupDto, String> policy = new TableColumn<>("Join Policy");
        policy.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().joinPolicy()));
        policy.setPrefWidth(130);
        policy.setCellFactory(col -> BadgeLabel.cell(value -> {
            // A null policy is mapped to the empty string because a switch on a null String
            // throws; unknown values fall through to neutral.
            String s = switch (value == null ? "" : value) {
                case "open" -> "success";
                case "enrollment_key" -> "info";
                case "invite_only" -> "warning";
                default -> "neutral";
            };
            return s;
        }));

        TableColumn<GroupService.BrowsableGroupDto, String> role = new TableColumn<>("Your Role");
        role.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().roleInGroup() == null ? "-" : c.getValue().roleInGroup()));
        role.setPrefWidth(100);

        // Void column: its cells read their row straight from the table items by index instead of
        // from a cell value.
        TableColumn<GroupService.BrowsableGroupDto, Void> action = new TableColumn<>("");
        action.setPrefWidth(90);
        // Each cell builds its two buttons once and swaps which one is shown as the cell is reused
        // for different rows.
        action.setCellFactory(col -> new TableCell<>() {
            private final Button joinButton = new Button("Join");
            private final Button openButton = new Button("Open");
            {
                joinButton.getStyleClass().add("nexus-btn-secondary");
                joinButton.setOnAction(e -> {
                    // getIndex indexes into the table's current items, which are the filtered
                    // list, so the clicked row maps to the right group.
                    GroupService.BrowsableGroupDto group = getTableView().getItems().get(getIndex());
                    handleJoin(group);
                });
                openButton.getStyleClass().add("nexus-btn-secondary");
                openButton.setOnAction(e -> {
                    GroupService.BrowsableGroupDto group = getTableView().getItems().get(getIndex());
                    NavigationController.get().navigate(
                            new GroupDetailScreen(group.id(), RoleGuard.isLecturer() ? "lecturer" : "student"));
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setGraphic(null); return; }
                GroupService.BrowsableGroupDto group = getTableView().getItems().get(getIndex());
                // A non-null roleInGroup means the user is already a member, so Open is shown;
                // otherwise Join.
                setGraphic(group.roleInGroup() != null ? openButton : joinButton);
            }
        });

        view.getTable().getColumns().addAll(name, description, type, policy, role, action);
    }

    private void load() {
        view.setStatus("Loading...");
        // Disabled while the request runs so refresh cannot start overlapping loads; both
        // completion handlers re-enable it.
        view.getRefreshButton().setDisable(true);
        Task<ApiResponse<GroupService.BrowsableGroupEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<GroupService.BrowsableGroupEnvelope> call() {
                return GroupService.get().browsable();
            }
        };
        // Task completion handlers run on the FX thread, so the UI can be changed directly here.
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            ApiResponse<GroupService.BrowsableGroupEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                // Puts contentBox back as the root's centre before the table and featured row are
                // refreshed.
                view.getRoot().setCenter(contentBox);
                allGroups = response.getBody().data();
                updateFeatured(response.getBody().featured());
                // Reapplies the current search text so an active filter survives a reload; this
                // also replaces the status with the row count.
                applySearch(searchField.getText());
            } else {
                view.setStatus(response.isNetworkError()
                        ? "Offline - browsing groups requires a connection."
                        : "Could not load groups.");
            }
        });
        task.setOnFailed(e -> { view.getRefreshButton().setDisable(false); view.setStatus("Could not load groups."); });
        new Thread(task, "load-browsable-groups").start();
    }

    private void applySearch(String query) {
        // Example: a query of " Bio " becomes "bio" and matches a group named Biology 101, or one
        // whose description mentions biology. Locale.ROOT keeps case folding the same in every
        // locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // An empty query shows every group; a null name or description simply never matches.
        List<GroupService.BrowsableGroupDto> filtered = q.isEmpty()
                ? allGroups
                : allGroups.stream().filter(g -> (g.name() != null && g.name().toLowerCase(Locale.ROOT).contains(q))
                        || (g.description() != null && g.description().toLowerCase(Locale.ROOT).contains(q))).toList();
        view.getTable().getItems().setAll(filtered);
        view.setStatus(filtered.isEmpty() ? "No groups to join" : filtered.size() + " group(s)");
    }

    /**
     * Used by both the table's Join button and the featured cards' Join button.
     */
    private void handleJoin(GroupService.BrowsableGroupDto group) {
        String enrollmentKey = null;
        // Only enrollment_key groups prompt for a key. Cancelling or entering only whitespace
        // returns before any request, and every other policy sends a null key.
        if ("enrollment_key".equals(group.joinPolicy())) {
            TextInputDialog keyDialog = new TextInputDialog();
            keyDialog.setTitle("Enrollment key required");
            keyDialog.setHeaderText("Enter the enrollment key for \"" + group.name() + "\"");
            Dialogs.theme(keyDialog);
            Optional<String> result = keyDialog.showAndWait();
            if (result.isEmpty() || result.get().isBlank()) return;
            enrollmentKey = result.get().trim();
        }
        // Copied into a final local because enrollmentKey is reassigned and so cannot be captured
        // by the task's anonymous class.
        final String finalKey = enrollmentKey;
        view.setStatus("Joining...");
        Task<ApiResponse<GroupService.JoinGroupResult>> task = new Task<>() {
            @Override protected ApiResponse<GroupService.JoinGroupResult> call() {
                return GroupService.get().join(group.id(), finalKey);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<GroupService.JoinGroupResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                // Shows the server's message, then reloads so the joined group's row switches from
                // Join to Open.
                Platform.runLater(this::load);
            } else {
                // Prefers the offline text, then the server's error message, then a generic one.
                view.setStatus(response.isNetworkError()
                        ? "Offline - could not join."
                        : response.getErrorMessage() != null ? response.getErrorMessage() : "Could not join group.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not join group."));
        new Thread(task, "join-group").start();
    }

    /**
     * Opens the course-group creation dialog; the list is reloaded after a successful create.
     */
    private void showCreateDialog() {
        // The dialog runs its onCreated callback on a background thread: the cached groups are
        // pulled there and the reload is sent back to the FX thread.
        GroupCreationDialog.show(view::setStatus, () -> {
            com.nexus.desktop.services.CacheService.get().pullCourseGroupsNow();
            Platform.runLater(this::load);
        });
    }

    /**
     * Clearing first stops repeated loads from stacking duplicate cards; a null or empty list
     * hides the whole section and leaves the cards empty.
     */
    private void updateFeatured(java.util.List<GroupService.BrowsableGroupDto> featured) {
        featuredCards.getChildren().clear();
        boolean hasFeatured = featured != null && !featured.isEmpty();
        featuredSection.setManaged(hasFeatured);
        featuredSection.setVisible(hasFeatured);
        if (!hasFeatured) return;
        for (GroupService.BrowsableGroupDto group : featured) {
            featuredCards.getChildren().add(featuredCard(group));
        }
    }

    /** Richer card surface for featured groups (initials tile + type badge + description + member count). */
    private Node featuredCard(GroupService.BrowsableGroupDto group) {
        // Any type other than course, including null, is styled and labelled as a discussion.
        boolean isCourse = "course".equals(group.groupType());
        Label initials = new Label(initialsOf(group.name()));
        initials.getStyleClass().add(isCourse ? "nexus-featured-badge-course" : "nexus-featured-badge-discussion");
        Label typeBadge = new Label(isCourse ? "Course" : "Discussion");
        typeBadge.getStyleClass().add(isCourse ? "nexus-badge-success" : "nexus-badge-info");
        StackPane banner = new StackPane(initials);
        banner.getStyleClass().add(isCourse ? "nexus-featured-banner-course" : "nexus-featured-banner-discussion");
        StackPane.setAlignment(initials, Pos.CENTER_LEFT);
        banner.setPadding(new Insets(0, 0, 0, 16));

        Label nameLabel = new Label(group.name() == null ? "Untitled group" : group.name());
        nameLabel.getStyleClass().add("nexus-featured-name");
        nameLabel.setWrapText(true);
        Label descLabel = new Label(group.description() == null || group.description().isBlank()
                ? "No description." : group.description());
        descLabel.getStyleClass().add("nexus-featured-desc");
        descLabel.setWrapText(true);

        // A missing count shows as 0; the plural suffix is dropped only for exactly one, giving "1
        // member" but "0 members".
        int members = group.participantsCount() == null ? 0 : group.participantsCount().intValue();
        Label membersLabel = new Label(members + " member" + (members == 1 ? "" : "s"));
        membersLabel.getStyleClass().add("nexus-inline-muted");

        // The growing spacer pushes the action button to the right edge of the footer.
        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        Button actionButton;
        // Uses the same membership rule as the table's action column: members get Open, everyone
        // else gets Join.
        if (group.roleInGroup() != null) {
            actionButton = new Button("Open");
            actionButton.setOnAction(e -> NavigationController.get().navigate(
                    new GroupDetailScreen(group.id(), RoleGuard.isLecturer() ? "lecturer" : "student")));
        } else {
            actionButton = new Button("Join");
            actionButton.setOnAction(e -> handleJoin(group));
        }
        actionButton.getStyleClass().add("nexus-btn-secondary");
        HBox footer = new HBox(8, membersLabel, footerSpacer, actionButton);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(6, typeBadge, nameLabel, descLabel, footer);
        body.setPadding(new Insets(14));

        VBox card = new VBox(banner, body);
        card.getStyleClass().add("nexus-featured-card");
        // Width bounds let the FlowPane wrap the cards while keeping each between 165 and 210
        // wide.
        card.setPrefWidth(190);
        card.setMinWidth(165);
        card.setMaxWidth(210);
        return card;
    }

    /**
     * Example: "  intro to biology " is trimmed and split on whitespace into intro, to and
     * biology, giving IT, because at most two letters are taken. Null or blank names give ?.
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder out = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && out.length() < 2) out.append(Character.toUpperCase(word.charAt(0)));
        }
        return out.length() > 0 ? out.toString() : "?";
    }
}
