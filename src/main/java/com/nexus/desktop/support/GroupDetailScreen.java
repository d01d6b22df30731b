/*
 * Shows one group fetched by id and lets the user join it, work inside it or manage it, depending
 * on flags in the returned detail and on the role string passed in. The constructor builds a fixed
 * toolbar and hero area, then load fetches the detail on a background thread; on success render
 * rebuilds the badges, join banner, tabs and hero actions from the group field. Most tabs start
 * their own background requests when built and fill in as results arrive on the JavaFX thread.
 * Actions that change the group call reloadAfter, which keeps a message and the selected tab's
 * title so render can restore both after the fresh load. render and most of its builders read
 * group, so they must not run before the first successful load.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.AnnouncementsService;
import com.nexus.desktop.services.GroupAdminService;
import com.nexus.desktop.services.GroupInvitationService;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.services.GroupTopicsService;
import com.nexus.desktop.student.StudentResourcesScreen;
import com.nexus.desktop.student.StudentTopicDetailScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/** Detail view for a single group. */
public final class GroupDetailScreen extends BorderPane
{
    /**
     * Every request on this screen is keyed by this id; it never changes for the life of the
     * screen, so showing another group means building a new screen.
     */
    private final long groupId;
    /**
     * Only compared with "lecturer" (to allow quiz editing) and "administrator" (to swap in
     * read-only participation and to hide key and danger cards); any other value, including null,
     * counts as neither.
     */
    private final String currentUserRole;

    private final Label nameLabel = new Label();
    private final Label descriptionLabel = new Label();
    /**
     * Badge strip that render clears and refills on every successful load, so badges never pile up
     * across reloads.
     */
    private final FlowPane metaRow = new FlowPane(8, 8);
    private final Label statusLabel = new Label();
    /**
     * Holds at most one join or invitation banner; buildBanners clears it first and leaves it
     * empty for members.
     */
    private final VBox bannerBox = new VBox(8);
    /**
     * Its first four children are fixed by the constructor; render appends the manager action row
     * and the quick-actions card after them and removes the previous ones through heroActionsNode
     * and quickActionsNode.
     */
    private final VBox heroBox = new VBox(8);
    /**
     * The same TabPane instance is kept across reloads; buildTabs only swaps its tabs, and render
     * places it in a fresh ScrollPane each time.
     */
    private final TabPane tabPane = new TabPane();
    private final javafx.scene.control.Button refreshButton = new javafx.scene.control.Button("Refresh");

    /**
     * These tab fields are assigned only when buildTabs creates that tab, so they stay null until
     * then; the quick-action cards and the settings button go through selectTab, which ignores
     * null.
     */
    private javafx.scene.control.Tab discussionsTab;
    private javafx.scene.control.Tab groupChatTab;
    private javafx.scene.control.Tab resourcesTab;
    private javafx.scene.control.Tab quizzesTab;
    private javafx.scene.control.Tab membersTab;
    private javafx.scene.control.Tab settingsTab;
    /**
     * Set by openResourcesTabOnLoad and consumed once by the next successful render, which then
     * selects the Resources tab after any tab restored by reloadAfter.
     */
    private boolean pendingResourcesTabSelect;
    /**
     * Set by reloadAfter and cleared by render: the action's message and the tab it ran from.
     */
    private String actionMessage;
    private String actionTab;
    /**
     * Remembered so the next render can remove exactly the node it added to heroBox before adding
     * a new one; without this, each reload would stack another card.
     */
    private javafx.scene.Node quickActionsNode;
    private javafx.scene.Node heroActionsNode;

    /**
     * Null until the first load succeeds; each successful load replaces it, and button handlers
     * read it at click time, so they always see the latest detail.
     */
    private com.nexus.desktop.services.GroupService.GroupDetailDto group;

    /** Selects the Resources tab once the group detail finishes loading. */
    public void openResourcesTabOnLoad()
    {
        // The constructor already starts load, but its success handler runs later on the JavaFX
        // thread, so calling this right after construction still takes effect on that first
        // render.
        this.pendingResourcesTabSelect = true;
    }

    /**
     * Builds the toolbar and hero skeleton once; everything that depends on the group is built
     * later by render, and the final call to load fills it in.
     */
    public GroupDetailScreen(long groupId, String currentUserRole)
    {
        this.groupId = groupId;
        this.currentUserRole = currentUserRole;

        javafx.scene.control.Button backButton = new javafx.scene.control.Button("Back");
        // The navigation controller owns what Back does; this screen only hands it the button.
        NavigationController.get().wireBack(backButton);

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label title = new Label("Group Details");
        title.getStyleClass().add("nexus-screen-title");

        statusLabel.getStyleClass().add("nexus-toolbar-status");

        HBox toolbar = new HBox(10, backButton, title, spacer, statusLabel, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");
        // Refresh reruns the whole load, which rebuilds every tab and drops any unsaved input in
        // the forms.
        refreshButton.setOnAction(e -> load());

        nameLabel.getStyleClass().add("nexus-page-heading");
        descriptionLabel.setWrapText(true);

        metaRow.getStyleClass().add("nexus-card");
        metaRow.setPadding(new Insets(12, 16, 12, 16));

        bannerBox.setPadding(new Insets(0, 0, 4, 0));

        heroBox.setPadding(new Insets(16));
        // The fixed order is name, description, badges, banner; render appends action nodes after
        // these four.
        heroBox.getChildren().addAll(nameLabel, descriptionLabel, metaRow, bannerBox);

        setTop(toolbar);
        setCenter(new LoadingView("Loading group..."));

        // Called last so every field above is set before the first response can arrive.
        load();
    }

    // ---------- load ----------

    private void load()
    {
        // Replaces whatever is in the center with a spinner, so tab contents and unsaved input are
        // dropped on every load, including reloads started by actions.
        setCenter(new LoadingView("Loading group..."));
        statusLabel.setText("Loading...");
        // Refresh stays disabled until the task finishes either way, so this button cannot start a
        // second load while one is pending.
        refreshButton.setDisable(true);

        Task<ApiResponse<GroupService.GroupDetailEnvelope>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupService.GroupDetailEnvelope> call()
            {
                // Runs off the JavaFX thread; nothing in call touches UI nodes.
                return GroupService.get().detail(groupId);
            }
        };

        // Task success and failure handlers run on the JavaFX thread, so they may change nodes
        // directly.
        task.setOnSucceeded(e ->
        {
            refreshButton.setDisable(false);
            ApiResponse<GroupService.GroupDetailEnvelope> response = task.getValue();

            // A response counts as loaded only when the call succeeded and both the body and its
            // data are present; anything else shows the error view instead of rendering.
            if (response.isSuccess() && response.getBody() != null
                    && response.getBody().data() != null)
            {
                group = response.getBody().data();
                render();
            }
            else
            {
                // A network error gets the offline wording; any other unsuccessful response gets
                // the generic message. actionMessage and actionTab are left set, so the next
                // successful render still applies them.
                setCenter(new EmptyStateView("!", "Could not load group",
                        response.isNetworkError()
                                ? "Offline - group details require a connection."
                                : "This group could not be loaded."));
                statusLabel.setText("");
            }
        });

        // Reached when call throws rather than returning an unsuccessful response.
        task.setOnFailed(e ->
        {
            refreshButton.setDisable(false);
            setCenter(new EmptyStateView("!", "Could not load group",
                    "Something went wrong loading this group."));
            statusLabel.setText("");
        });

        // Each load runs on its own new thread named for debugging; nothing cancels an earlier
        // task if loads overlap.
        new Thread(task, "load-group-detail").start();
    }

    /** Reloads after an action; its message and the tab it ran from stay in view. */
    private void reloadAfter(String message)
    {
        // Keeps the message so render shows it in place of "Loaded", since load first overwrites
        // the status label with "Loading...".
        actionMessage = message;
        // Stores the tab's title, not the Tab object, because buildTabs creates new Tab instances;
        // for example, saving from the Settings tab stores "Settings" and render reselects the new
        // tab with that title.
        actionTab = tabPane.getSelectionModel().getSelectedItem() == null
                ? null : tabPane.getSelectionModel().getSelectedItem().getText();
        load();
    }

    private void render()
    {
        // Shows the pending action message once, then the fields are cleared further down so later
        // plain refreshes show "Loaded".
        statusLabel.setText(actionMessage == null ? "Loaded" : actionMessage);
        nameLabel.setText(group.name());
        descriptionLabel.setText(group.description() == null || group.description().isBlank()
                ? "No description." : group.description());

        // Course groups are recognised only by the exact value "course"; any other groupType,
        // including null, is treated as a discussion group throughout the screen.
        boolean isCourseGroup = "course".equals(group.groupType());

        // The strip is rebuilt on each render: the type badge always appears, and each later badge
        // appears only when its field is non-null.
        metaRow.getChildren().clear();
        metaRow.getChildren().add(new com.nexus.desktop.ui.components.BadgeLabel(
                isCourseGroup ? "Course Group" : "Discussion Group", "info"));

        if (group.ownerName() != null)
        {
            metaRow.getChildren().add(new com.nexus.desktop.ui.components.BadgeLabel(
                    "Lecturer: " + group.ownerName(), "neutral"));
        }
        if (group.participantsCount() != null)
        {
            metaRow.getChildren().add(new com.nexus.desktop.ui.components.BadgeLabel(
                    group.participantsCount() + " member(s)", "neutral"));
        }
        if (group.visibility() != null)
        {
            // capitalize only upper-cases the first letter, so "invite_only" shows as
            // "Invite_only" here.
            metaRow.getChildren().add(new com.nexus.desktop.ui.components.BadgeLabel(
                    capitalize(group.visibility()), "success"));
        }
        // Boolean.TRUE.equals treats null as false, so a missing isMember flag hides this badge;
        // role text defaults to "member" when absent.
        if (Boolean.TRUE.equals(group.isMember()))
        {
            metaRow.getChildren().add(new com.nexus.desktop.ui.components.BadgeLabel(
                    "You are a " + (group.roleInGroup() == null ? "member" : group.roleInGroup()), "info"));
        }

        // Banners and tabs are rebuilt before the tab lookup, because the lookup must search the
        // newly built tabs for the saved title.
        buildBanners();
        buildTabs();
        // A title that no longer exists, for example Settings after losing manage rights, matches
        // nothing and leaves the default selection.
        tabPane.getTabs().stream().filter(t -> t.getText().equals(actionTab)).findFirst().ifPresent(this::selectTab);
        // Cleared only after a successful render, so the message and tab survive a failed reload
        // and apply to the next good one.
        actionMessage = null;
        actionTab = null;
        // The hero action row is added before the quick-actions card, and each removes its
        // previous node first, so the card always sits last in heroBox.
        buildHeroActionButtons();

        buildQuickActionsIntoHero();

        // Checked after the tab restore, so an explicit request for Resources wins over the tab
        // restored by reloadAfter; if Resources was never built, selectTab ignores the null.
        if (pendingResourcesTabSelect)
        {
            pendingResourcesTabSelect = false;
            selectTab(resourcesTab);
        }

        // heroBox and tabPane are moved into a new VBox on each render; JavaFX detaches a node
        // from its old parent when it is added to a new one.
        VBox content = new VBox(0, heroBox, tabPane);

        tabPane.setMinHeight(Region.USE_COMPUTED_SIZE);
        // A fixed preferred height lets the outer ScrollPane scroll the hero and tabs together
        // instead of squeezing the tabs into the leftover window height.
        tabPane.setPrefHeight(820);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        // With fitToHeight off, content taller than the viewport scrolls vertically, and
        // fitToWidth stops horizontal scrolling.
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setPannable(true);
        scroll.getStyleClass().add("nexus-dashboard-scroll");
        setCenter(scroll);
    }

    // ---------- banners ----------

    private void buildBanners()
    {
        // Chooses at most one banner for a non-member, checking in order: pending request,
        // invitation, enrollment-key course, invite-only, else a plain Join button.
        bannerBox.getChildren().clear();
        boolean isCourseGroup = "course".equals(group.groupType());

        // Members get no banner at all, even if other flags such as a pending request are still
        // set.
        if (Boolean.TRUE.equals(group.isMember()))
        {
            return;
        }

        // A pending request wins over an invitation, so a user with both sees only the pending
        // note.
        if (Boolean.TRUE.equals(group.hasPendingRequest()))
        {
            bannerBox.getChildren().add(bannerLabel(
                    "Enrollment request pending — awaiting lecturer approval.", "nexus-summary-row"));
            return;
        }

        if (group.myInvitationId() != null)
        {
            Label text = bannerLabel("You've been invited to join this course.", "nexus-summary-row");
            Button accept = new Button("Accept");
            accept.getStyleClass().add("nexus-btn-primary");
            Button decline = new Button("Decline");
            decline.getStyleClass().add("nexus-btn-secondary");
            // The invitation id is read from group when clicked, so a click after a reload uses
            // the newest detail.
            accept.setOnAction(e -> respondToInvitation(group.myInvitationId(), true));
            decline.setOnAction(e -> respondToInvitation(group.myInvitationId(), false));
            HBox row = new HBox(10, text, accept, decline);
            row.setAlignment(Pos.CENTER_LEFT);
            bannerBox.getChildren().add(row);
            return;
        }

        // Only course groups show the key field. A discussion group with this policy falls through
        // to the checks below and can end with the plain Join button.
        if (isCourseGroup && "enrollment_key".equals(group.joinPolicy()))
        {
            TextField keyField = new TextField();
            keyField.setPromptText("Enrollment key");
            keyField.setPrefWidth(160);
            Button join = new Button("Join");
            join.getStyleClass().add("nexus-btn-primary");
            // The key is sent exactly as typed, so empty or untrimmed text goes to the server
            // unchanged.
            join.setOnAction(e -> joinGroup(keyField.getText()));
            HBox row = new HBox(10,
                    bannerLabel("Ask your lecturer for the enrollment key to join.", "nexus-summary-row"),
                    keyField, join);
            row.setAlignment(Pos.CENTER_LEFT);
            bannerBox.getChildren().add(row);
            return;
        }

        // Example: visibility "invite_only" with policy "request" shows this note with no button;
        // the same visibility on an enrollment-key course never reaches here because the branch
        // above returns first.
        if ("invite_only".equals(group.visibility()) && !"enrollment_key".equals(group.joinPolicy()))
        {
            bannerBox.getChildren().add(bannerLabel(
                    "This group is invite-only.", "nexus-summary-row"));
            return;
        }

        // Fallback for every remaining case; the join is sent with a null key.
        Button join = new Button("Join Group");
        join.getStyleClass().add("nexus-btn-primary");
        join.setOnAction(e -> joinGroup(null));
        bannerBox.getChildren().add(join);
    }

    /**
     * Shared wrap-text label for banner rows; the style class is passed in by each caller.
     */
    private Label bannerLabel(String text, String styleClass)
    {
        Label label = new Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        return label;
    }

    /**
     * Sends the join request in the background, then reloads so the banner and tabs reflect the
     * new membership state.
     */
    private void joinGroup(String enrollmentKey)
    {
        statusLabel.setText("Joining...");
        Task<ApiResponse<GroupService.JoinGroupResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupService.JoinGroupResult> call()
            {
                return GroupService.get().join(groupId, enrollmentKey);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupService.JoinGroupResult> response = task.getValue();
            // On success the status shows the server's message; otherwise it shows offline or
            // generic wording.
            statusLabel.setText(response.isSuccess() && response.getBody() != null
                    ? response.getBody().message()
                    : (response.isNetworkError() ? "Offline - could not join." : "Could not join group."));
            // Reloads after any returned response, success or not, passing on the status text so
            // it is still visible after load overwrites it.
            reloadAfter(statusLabel.getText());
        });
        // A thrown exception only sets the status; no reload happens, so the banner stays as it
        // was.
        task.setOnFailed(e -> statusLabel.setText("Could not join group."));
        new Thread(task, "join-group-detail").start();
    }

    /**
     * One method serves both buttons; the flag picks accept or decline for the same group and
     * invitation ids.
     */
    private void respondToInvitation(long invitationId, boolean accept)
    {
        statusLabel.setText(accept ? "Accepting invitation..." : "Declining invitation...");
        Task<ApiResponse<GroupInvitationService.ActionResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupInvitationService.ActionResult> call()
            {
                // The flag is captured from the parameter, so the background thread reads no UI
                // state.
                return accept
                        ? GroupInvitationService.get().accept(groupId, invitationId)
                        : GroupInvitationService.get().decline(groupId, invitationId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupInvitationService.ActionResult> response = task.getValue();
            statusLabel.setText(response.isSuccess() && response.getBody() != null
                    ? response.getBody().message()
                    : (response.isNetworkError()
                            ? "Offline - action requires a connection."
                            : "Could not respond to invitation."));
            // As with joining, every returned response triggers a reload that keeps the resulting
            // message.
            reloadAfter(statusLabel.getText());
        });
        task.setOnFailed(e -> statusLabel.setText("Could not respond to invitation."));
        new Thread(task, "respond-invitation").start();
    }

    // ---------- tabs ----------

    private void buildTabs()
    {
        // Tabs are rebuilt from scratch on each render, and their contents are built eagerly, so
        // each successful load restarts every tab's own requests.
        tabPane.getTabs().clear();
        boolean isCourseGroup = "course".equals(group.groupType());
        boolean canManage = Boolean.TRUE.equals(group.canManage());
        boolean isLecturerRole = "lecturer".equals(currentUserRole);
        boolean isMember = Boolean.TRUE.equals(group.isMember());

        // Overview is the only tab everyone sees, members and outsiders alike.
        tabPane.getTabs().add(fixedTab("Overview", buildOverviewTab()));

        // Members and managers both get the working tabs; a manager who is not a member still sees
        // them.
        if (isMember || canManage)
        {
            discussionsTab = fixedTab("Discussions", buildDiscussionsTab(isCourseGroup, canManage));
            tabPane.getTabs().add(discussionsTab);

            groupChatTab = fixedTab("Group Chat", buildGroupChatTab());
            tabPane.getTabs().add(groupChatTab);

            resourcesTab = fixedTab("Resources", new StudentResourcesScreen(groupId));
            tabPane.getTabs().add(resourcesTab);

            if (isCourseGroup)
            {
                // Quiz editing needs both the "lecturer" role string and manage rights; a manager
                // with any other role gets the panel without that flag.
                quizzesTab = fixedTab("Quizzes",
                        new GroupQuizzesPanel(groupId, isLecturerRole && canManage));
                tabPane.getTabs().add(quizzesTab);

                tabPane.getTabs().add(fixedTab("Announcements", buildAnnouncementsTab(canManage)));

                // Three outcomes: a manager with the administrator role gets read-only insights,
                // any other manager gets the scoring form, and a non-manager sees their own score.
                tabPane.getTabs().add(fixedTab("Participation", canManage
                        ? (isAdminGovernor() ? buildAdminActivityInsights() : buildParticipationCriteriaForm())
                        : buildMyParticipationTab()));
            }
        }

        // Members, Analytics and Settings depend only on manage rights, not on membership.
        if (canManage)
        {
            membersTab = fixedTab("Members", new GroupMembersScreen(groupId));
            tabPane.getTabs().add(membersTab);

            if (isCourseGroup)
            {
                tabPane.getTabs().add(fixedTab("Analytics", buildAnalyticsTab()));
            }

            settingsTab = fixedTab("Settings", buildSettingsTab(isCourseGroup));
            tabPane.getTabs().add(settingsTab);
        }
    }

    /**
     * Every tab on this screen is built through here so none can be closed by the user.
     */
    private javafx.scene.control.Tab fixedTab(String label, javafx.scene.Node content)
    {
        javafx.scene.control.Tab tab = new javafx.scene.control.Tab(label, content);
        tab.setClosable(false);
        return tab;
    }

    // ---------- Discussions (graded) ----------

    private javafx.scene.Node buildDiscussionsTab(boolean isCourseGroup, boolean canManage)
    {
        // Graded discussions live here; the feed fills in asynchronously through loadDiscussions.
        VBox box = new VBox(14);
        box.setPadding(new Insets(16));

        VBox feed = new VBox(10);
        Label loading = new Label("Loading discussions...");
        feed.getChildren().add(loading);

        // Only managers of course groups get the create button; course students get an explanatory
        // note; discussion groups get just the feed.
        if (isCourseGroup && canManage)
        {
            Button createTopicButton = new Button("Create Graded Discussion Topic");
            createTopicButton.getStyleClass().add("nexus-btn-primary");
            createTopicButton.setOnAction(e -> openGradedDiscussionFormWindow(feed, loading));
            box.getChildren().add(createTopicButton);
            box.getChildren().add(new Separator());
        }
        else if (isCourseGroup)
        {
            Label note = new Label(
                    "Graded discussion topics are posted by your lecturer. "
                            + "Reply to any topic below to earn participation score.");
            note.getStyleClass().add("nexus-summary-row");
            note.setWrapText(true);
            note.setMaxWidth(Double.MAX_VALUE);
            box.getChildren().add(note);
            box.getChildren().add(new Separator());
        }

        box.getChildren().add(feed);
        // The loading label is handed over so the failure path can remove it; the success path
        // clears the whole feed instead.
        loadDiscussions(feed, loading);
        return new DashboardScrollPane(box);
    }

    // ---------- Group Chat (casual messaging, not graded) ----------

    private javafx.scene.Node buildGroupChatTab()
    {
        // Fixed icon text; the inline size overrides the size from the style class.
        Label iconLabel = new Label("\uD83D\uDCAC");
        iconLabel.getStyleClass().add("nexus-qa-card-icon");
        iconLabel.setStyle("-fx-font-size: 28px;");

        Label titleLabel = new Label("Group Chat");
        titleLabel.getStyleClass().add("nexus-message-title");

        Label subtitleLabel = new Label(
                "Open the Messages section to chat with members of this group. "
                        + "Chat here is not graded — use Graded Discussions for participation-scored replies.");
        subtitleLabel.getStyleClass().add("nexus-summary-row");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(Double.MAX_VALUE);

        VBox textBox = new VBox(4, titleLabel, subtitleLabel);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        // This tab shows no messages itself and makes no request; it only offers the button.
        Button openChatButton = new Button("Open Chat");
        openChatButton.getStyleClass().add("nexus-btn-primary");
        // Chat lives in the Messages screen; this tab only links there, opening the group's conversation.
        openChatButton.setOnAction(e ->
                NavigationController.get().navigate(new MessagesScreen(group.conversationId())));

        HBox bar = new HBox(16, iconLabel, textBox, openChatButton);
        bar.getStyleClass().add("nexus-card");
        bar.setPadding(new Insets(16));
        bar.setAlignment(Pos.CENTER_LEFT);

        VBox container = new VBox(bar);
        container.setPadding(new Insets(16));
        return new DashboardScrollPane(container);
    }

    // ---------- Create graded discussion topic form ----------

    private void openGradedDiscussionFormWindow(VBox feed, Label loading)
    {
        // The form is built fresh for each open, so nothing carries over between windows; the feed
        // and loading label are passed on so a successful post refreshes this screen's list.
        javafx.scene.Node formContent = buildGradedDiscussionForm(feed, loading);

        // buildGradedDiscussionForm always returns its VBox, so this cast holds as long as that
        // method keeps that return type.
        VBox form = (VBox) formContent;
        form.setPrefWidth(720);
        form.setPadding(new Insets(16));

        ScrollPane scrollPane = new ScrollPane(form);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.getStyleClass().add("edge-to-edge");

        javafx.scene.Scene scene = new javafx.scene.Scene(scrollPane);

        javafx.stage.Stage stage = new javafx.stage.Stage();
        stage.setTitle("Create Graded Discussion Topic");
        stage.setScene(scene);
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        stage.setResizable(true);

        javafx.geometry.Rectangle2D screenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // Height is the smaller of 85% of the usable screen height and 820; for example 1040 gives
        // 884, so 820 is used, while 768 gives about 653.
        double maxHeight = screenBounds.getHeight() * 0.85;
        stage.setWidth(760);
        stage.setHeight(Math.min(maxHeight, 820));
        stage.setMinWidth(600);
        stage.setMinHeight(420);

        // Without a scene the window opens unstyled and unowned, but it still opens.
        if (getScene() != null)
        {
            // The new window has its own scene, so it copies this screen's stylesheets to look the
            // same.
            scene.getStylesheets().addAll(getScene().getStylesheets());

            // The dark-theme class is added only to the form, not the scroll pane, so it applies
            // to the form and its children.
            if (com.nexus.desktop.ui.ThemeManager.get().isDark())
            {
                form.getStyleClass().add("dark-theme");
            }

            // Owning the window keeps it above the main stage and reuses its icons; the modality
            // blocks input to other windows until this one closes.
            if (getScene().getWindow() instanceof javafx.stage.Stage ownerStage)
            {
                stage.initOwner(ownerStage);
                stage.getIcons().setAll(ownerStage.getIcons());
            }
        }

        stage.show();
    }

    /**
     * Builds the whole form; the pickers keep their state in local arrays and lists that the save
     * and cancel handlers read and resetGradedDiscussionForm clears.
     */
    private javafx.scene.Node buildGradedDiscussionForm(VBox feed, Label loading)
    {
        VBox form = new VBox(12);
        form.getStyleClass().add("nexus-card");
        form.setPadding(new Insets(16));

        Label heading = new Label("Create a graded discussion topic");
        heading.getStyleClass().add("nexus-message-title");

        Label subheading = new Label(
                "Students respond to the topic and earn a score that counts toward their grade for this course group.");
        subheading.getStyleClass().add("nexus-summary-row");
        subheading.setWrapText(true);

        Label banner = new Label(
                "Posting to " + (group.name() == null ? "this course group" : group.name())
                        + ". This will appear in the course group's Graded Discussions tab only, "
                        + "and count toward participation scoring.");
        banner.getStyleClass().add("nexus-summary-row");
        banner.setWrapText(true);
        banner.setMaxWidth(Double.MAX_VALUE);
        // This local bannerBox shadows the field of the same name; the screen's join banner is not
        // touched here.
        VBox bannerBox = new VBox(banner);
        bannerBox.setStyle("-fx-background-color: #eaf3fb; -fx-background-radius: 8; -fx-padding: 10 12 10 12;");

        TextField titleField = new TextField();
        titleField.setPromptText("Enter a concise, descriptive title");
        titleField.getStyleClass().add("nexus-input");
        VBox titleBox = labeledFormField("Title", titleField, null);

        TextArea contentField = new TextArea();
        contentField.setPromptText("Write the opening discussion content here...");
        contentField.setPrefRowCount(6);
        contentField.setWrapText(true);
        contentField.getStyleClass().add("nexus-input");
        VBox contentBox = labeledFormField("Content", contentField, null);

        ComboBox<com.nexus.desktop.services.TopicModerationService.Category> categoryBox = new ComboBox<>();
        categoryBox.setPromptText("-- No category --");
        categoryBox.setMinWidth(260);
        loadCategoriesIntoForm(categoryBox);
        VBox categoryFieldBox = labeledFormField("Category (optional)", categoryBox,
                "Choose the category that best fits your topic");

        TextField tagsField = new TextField();
        tagsField.setPromptText("Type a tag and press Enter or Comma...");
        tagsField.setPrefWidth(360);
        VBox tagsBox = labeledFormField("Tags (optional)", tagsField,
                "Separate tags with a comma or space. Tags help organize content and make it easier to find");

        // One-element array so the chooser lambda can replace the chosen file, since lambdas
        // cannot reassign a captured local.
        java.io.File[] chosenCover = new java.io.File[1];
        javafx.scene.image.ImageView coverPreview = new javafx.scene.image.ImageView();
        coverPreview.setFitWidth(220);
        coverPreview.setFitHeight(120);
        coverPreview.setPreserveRatio(true);
        coverPreview.setVisible(false);
        coverPreview.setManaged(false);
        Label coverLabel = new Label("No file chosen");
        coverLabel.getStyleClass().add("nexus-summary-row");
        Button coverButton = new Button("Choose File");
        coverButton.getStyleClass().add("nexus-btn-secondary");
        coverButton.setOnAction(e ->
        {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Select a topic cover image");
            chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                    "Images", "*.png", "*.jpg", "*.jpeg", "*.webp"));
            // With no scene the chooser opens without an owner window; cancelling returns null and
            // leaves the previous choice in place.
            java.io.File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
            if (file != null)
            {
                chosenCover[0] = file;
                coverLabel.setText(file.getName());
                // The last three arguments ask for preserved ratio, smooth scaling and background
                // loading, so the preview fills in without blocking the UI.
                coverPreview.setImage(new javafx.scene.image.Image(
                        file.toURI().toString(), 220, 120, true, true, true));
                coverPreview.setVisible(true);
                coverPreview.setManaged(true);
            }
        });
        VBox coverBox = labeledFormField("Topic cover",
                new HBox(10, coverButton, coverLabel),
                "Add an image or video that helps people recognize the topic quickly");
        VBox coverSection = new VBox(8, coverBox, coverPreview);

        VBox linksList = new VBox(6);
        // Each entry pairs a title field with a URL field, in the order added; it and the rows in
        // linksList must stay in step, which the add and remove handlers both maintain.
        List<TextField[]> linkFields = new ArrayList<>();
        Button addLink = new Button("+ Add link");
        addLink.getStyleClass().add("nexus-btn-secondary");
        addLink.setOnAction(e ->
        {
            TextField linkTitle = new TextField();
            linkTitle.setPromptText("Link title");
            linkTitle.setPrefWidth(160);
            TextField linkUrl = new TextField();
            linkUrl.setPromptText("https://example.com/resource");
            linkUrl.setPrefWidth(260);
            Button remove = new Button("Remove");
            remove.getStyleClass().add("nexus-btn-secondary");
            TextField[] pair = new TextField[] { linkTitle, linkUrl };
            linkFields.add(pair);
            // Removes the exact pair by identity, then the row whose HBox holds this title field,
            // so other rows with equal text stay.
            remove.setOnAction(ev ->
            {
                linkFields.remove(pair);
                linksList.getChildren().removeIf(n ->
                        n instanceof HBox hb && hb.getChildren().contains(linkTitle));
            });
            linksList.getChildren().add(new HBox(8, linkTitle, linkUrl, remove));
        });
        VBox linksBox = labeledFormField("Reference links",
                new VBox(6, linksList, addLink),
                "Add useful links to resources, articles, or videos");

        // Replaced, not appended, on each pick: a second pick of two files drops the first pick's
        // files.
        List<java.io.File> referenceFiles = new ArrayList<>();
        Label referencesLabel = new Label("No file chosen");
        referencesLabel.getStyleClass().add("nexus-summary-row");
        Button referencesButton = new Button("Choose Files");
        referencesButton.getStyleClass().add("nexus-btn-secondary");
        referencesButton.setOnAction(e ->
        {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Select reference PDFs");
            chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PDFs", "*.pdf"));
            List<java.io.File> files = chooser.showOpenMultipleDialog(
                    getScene() == null ? null : getScene().getWindow());
            // A cancelled dialog returns null and an empty pick is ignored, so the earlier choice
            // stays.
            if (files != null && !files.isEmpty())
            {
                referenceFiles.clear();
                referenceFiles.addAll(files);
                // One file shows its name; more show a count, for example "3 files chosen".
                referencesLabel.setText(files.size() == 1
                        ? files.get(0).getName() : files.size() + " files chosen");
            }
        });
        VBox referencesBox = labeledFormField("Reference PDFs",
                new HBox(10, referencesButton, referencesLabel),
                "Upload PDFs, Word docs, or other files for this discussion");

        ComboBox<String> statusBox = new ComboBox<>();
        statusBox.getItems().addAll("Published", "Draft");
        statusBox.setValue("Published");
        statusBox.setMinWidth(180);
        VBox statusBoxField = labeledFormField("Status", statusBox,
                "Choose whether this topic is visible to students or saved as a draft");

        Button save = new Button("Save topic");
        save.getStyleClass().add("nexus-btn-primary");
        Button cancel = new Button("Cancel");
        cancel.getStyleClass().add("nexus-btn-secondary");
        Label formStatus = new Label();
        formStatus.getStyleClass().add("nexus-summary-row");

        save.setOnAction(e ->
        {
            String titleText = titleField.getText();
            String contentText = contentField.getText();
            // Title and content must contain non-whitespace text; nothing else is checked before
            // the builder runs.
            if (titleText == null || titleText.isBlank()
                    || contentText == null || contentText.isBlank())
            {
                formStatus.setText("Title and content are required.");
                return;
            }

            var selectedCategory = categoryBox.getValue();
            Long categoryId = selectedCategory == null ? null : selectedCategory.id();
            String tags = tagsField.getText();
            // Turns the combo label into the value sent, so "Published" becomes "published" and
            // "Draft" becomes "draft"; with no selection it falls back to "published".
            String statusValue = statusBox.getValue() == null
                    ? "published" : statusBox.getValue().toLowerCase().trim();
            // Link pairs are copied as plain text at click time; empty rows are included as empty
            // strings.
            List<String[]> links = new ArrayList<>();
            for (TextField[] pair : linkFields)
            {
                links.add(new String[] { pair[0].getText(), pair[1].getText() });
            }

            GroupTopicsService.GradedTopicForm payload;
            // The builder may reject the input with IllegalArgumentException; its message is shown
            // in the form and nothing is sent.
            try
            {
                payload = GroupTopicsService.GradedTopicForm.builder()
                        .title(titleText.trim())
                        .content(contentText.trim())
                        .categoryId(categoryId)
                        .tags(tags)
                        .status(statusValue)
                        .coverImage(chosenCover[0])
                        .links(links)
                        .references(new ArrayList<>(referenceFiles))
                        .build();
            }
            catch (IllegalArgumentException ex)
            {
                formStatus.setText(ex.getMessage());
                return;
            }

            formStatus.setText("Posting...");
            Task<ApiResponse<GroupTopicsService.TopicEnvelope>> task = new Task<>()
            {
                @Override
                protected ApiResponse<GroupTopicsService.TopicEnvelope> call()
                {
                    // The payload is built on the JavaFX thread before the task starts, so the
                    // background call reads no controls.
                    return GroupTopicsService.get().createRich(groupId, payload);
                }
            };
            task.setOnSucceeded(ev ->
            {
                ApiResponse<GroupTopicsService.TopicEnvelope> response = task.getValue();
                // Only isSuccess is checked here; the body is not read.
                if (response.isSuccess())
                {
                    formStatus.setText("Posted.");
                    // A successful post clears every field and picker and reloads the feed, but
                    // the window stays open for another topic.
                    resetGradedDiscussionForm(titleField, contentField, tagsField, categoryBox,
                            statusBox, coverLabel, coverPreview, chosenCover, referencesLabel,
                            referenceFiles, linkFields, linksList);
                    loadDiscussions(feed, loading);
                }
                else
                {
                    // Prefers the server's error message when present, else a generic one; offline
                    // always gets its own wording.
                    formStatus.setText(response.isNetworkError()
                            ? "Offline - could not post."
                            : (response.getErrorMessage() != null
                                    ? response.getErrorMessage() : "Could not post topic."));
                }
            });
            // A thrown exception leaves the form filled in so the user can retry.
            task.setOnFailed(ev -> formStatus.setText("Could not post topic."));
            new Thread(task, "post-graded-discussion-topic").start();
        });

        // Cancel only resets the form and clears the status; it does not close the window.
        cancel.setOnAction(e ->
        {
            resetGradedDiscussionForm(titleField, contentField, tagsField, categoryBox,
                    statusBox, coverLabel, coverPreview, chosenCover, referencesLabel,
                    referenceFiles, linkFields, linksList);
            formStatus.setText("");
        });

        HBox actions = new HBox(10, save, cancel, formStatus);
        actions.setAlignment(Pos.CENTER_LEFT);

        form.getChildren().addAll(heading, subheading, bannerBox, titleBox, contentBox,
                categoryFieldBox, tagsBox, coverSection, linksBox, referencesBox, statusBoxField, actions);
        return form;
    }

    /**
     * Fills the category combo in the background; no failure handler is set, so on any problem the
     * combo stays empty and the form still works because category is optional.
     */
    private void loadCategoriesIntoForm(
            ComboBox<com.nexus.desktop.services.TopicModerationService.Category> categoryBox)
    {
        Task<ApiResponse<com.nexus.desktop.services.TopicModerationService.CategoryListEnvelope>> task =
                new Task<>()
                {
                    @Override
                    protected ApiResponse<com.nexus.desktop.services.TopicModerationService.CategoryListEnvelope> call()
                    {
                        return com.nexus.desktop.services.TopicModerationService.get().listCategories();
                    }
                };
        task.setOnSucceeded(e ->
        {
            ApiResponse<com.nexus.desktop.services.TopicModerationService.CategoryListEnvelope> response =
                    task.getValue();
            if (response.isSuccess() && response.getBody() != null)
            {
                // The update is queued to run later on the JavaFX thread; success handlers already
                // run there.
                javafx.application.Platform.runLater(() ->
                        categoryBox.getItems().setAll(response.getBody().data()));
            }
        });
        new Thread(task, "load-categories-graded-form").start();
    }

    /**
     * Puts the form back to its starting state, clearing both the visible widgets and the backing
     * cover array, file list and link list so a later save cannot send stale values.
     */
    private void resetGradedDiscussionForm(
            TextField titleField, TextArea contentField, TextField tagsField,
            ComboBox<?> categoryBox, ComboBox<String> statusBox, Label coverLabel,
            javafx.scene.image.ImageView coverPreview, java.io.File[] chosenCover,
            Label referencesLabel, List<java.io.File> referenceFiles,
            List<TextField[]> linkFields, VBox linksList)
    {
        titleField.clear();
        contentField.clear();
        tagsField.clear();
        categoryBox.setValue(null);
        statusBox.setValue("Published");
        coverLabel.setText("No file chosen");
        coverPreview.setImage(null);
        // Hidden and unmanaged together, the empty preview takes no layout space.
        coverPreview.setVisible(false);
        coverPreview.setManaged(false);
        chosenCover[0] = null;
        referencesLabel.setText("No file chosen");
        referenceFiles.clear();
        linkFields.clear();
        linksList.getChildren().clear();
    }

    /**
     * Label above control, plus a smaller helper line only when helper text is non-blank.
     */
    private VBox labeledFormField(String label, javafx.scene.Node control, String helper)
    {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("nexus-summary-row");
        VBox box = new VBox(4, labelNode, control);
        if (helper != null && !helper.isBlank())
        {
            Label helperNode = new Label(helper);
            helperNode.getStyleClass().add("nexus-summary-row");
            helperNode.setStyle("-fx-font-size: 0.82em; -fx-text-fill: #6b7280;");
            helperNode.setWrapText(true);
            box.getChildren().add(helperNode);
        }
        return box;
    }

    /**
     * Fetches the group's topics and rebuilds the given feed; called when the tab is built and
     * again after a topic is posted.
     */
    private void loadDiscussions(VBox feed, Label loadingLabel)
    {
        Task<ApiResponse<GroupTopicsService.TopicListEnvelope>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupTopicsService.TopicListEnvelope> call()
            {
                return GroupTopicsService.get().list(groupId);
            }
        };

        task.setOnSucceeded(e ->
        {
            // The feed is rebuilt whole, so a reload after posting shows each topic once.
            feed.getChildren().clear();
            ApiResponse<GroupTopicsService.TopicListEnvelope> response = task.getValue();

            if (response.isSuccess() && response.getBody() != null)
            {
                // An empty list shows the note and the loop below then adds nothing.
                if (response.getBody().data().isEmpty())
                {
                    feed.getChildren().add(new Label("No discussions in this group yet."));
                }

                for (GroupTopicsService.GroupTopicDto topic : response.getBody().data())
                {
                    // Blank or null titles show "(untitled)"; a missing author shows "Unknown".
                    Label titleLabel = new Label(topic.title() == null || topic.title().isBlank()
                            ? "(untitled)" : topic.title());
                    titleLabel.getStyleClass().add("nexus-message-title");

                    Label meta = new Label((topic.authorName() == null ? "Unknown" : topic.authorName())
                            + " · " + topic.updatedAt());
                    meta.getStyleClass().add("nexus-summary-row");

                    VBox row = new VBox(2, titleLabel, meta);
                    row.getStyleClass().add("nexus-message-card");
                    row.setCursor(javafx.scene.Cursor.HAND);
                    // Each row opens the topic screen for its own id; the topic is captured per
                    // row.
                    row.setOnMouseClicked(ev ->
                            NavigationController.get().navigate(new StudentTopicDetailScreen(groupId, topic.id())));
                    feed.getChildren().add(row);
                }
            }
            else
            {
                // An unsuccessful response leaves only this message, because the feed was cleared
                // above.
                feed.getChildren().add(new Label(response.isNetworkError()
                        ? "Offline - could not load discussions."
                        : "Could not load discussions."));
            }
        });

        // The failure path removes just the loading label, so rows from an earlier successful load
        // stay above the error text.
        task.setOnFailed(e ->
        {
            feed.getChildren().remove(loadingLabel);
            feed.getChildren().add(new Label("Could not load discussions."));
        });

        new Thread(task, "load-group-discussions").start();
    }

    // ---------- Overview ----------

    private javafx.scene.Node buildOverviewTab()
    {
        // Overview holds three summary cards in a row and a group information card below; the
        // cards start their own requests as they are built.
        VBox page = new VBox(16);
        page.setPadding(new Insets(16));

        boolean isCourseGroup = "course".equals(group.groupType());
        boolean canManage = Boolean.TRUE.equals(group.canManage());

        // The three cards load independently, so one failing does not affect the others.
        HBox infoRow = new HBox(16,
                buildRecentAnnouncementsCard(),
                buildUpcomingActivitiesCard(isCourseGroup, canManage),
                buildCourseProgressCard());
        HBox.setHgrow(infoRow, Priority.ALWAYS);
        page.getChildren().add(infoRow);

        VBox card = new VBox(12);
        card.getStyleClass().add("nexus-card");
        card.setMaxWidth(420);
        card.setPadding(new Insets(14));

        Label cardTitle = new Label("Group Information");
        cardTitle.getStyleClass().add("nexus-card-title");
        card.getChildren().add(cardTitle);

        card.getChildren().add(summaryRow("Type",
                "course".equals(group.groupType()) ? "Course Group" : "Discussion Group"));
        card.getChildren().add(summaryRow("Visibility", capitalize(group.visibility())));
        // Underscores become spaces before capitalizing, so "enrollment_key" shows as "Enrollment
        // key"; a null policy shows "-".
        card.getChildren().add(summaryRow("Join Policy",
                group.joinPolicy() == null ? "-" : capitalize(group.joinPolicy().replace('_', ' '))));
        card.getChildren().add(summaryRow("Members",
                group.participantsCount() == null ? "-" : String.valueOf(group.participantsCount())));
        card.getChildren().add(summaryRow("Lecturer / Owner", group.ownerName()));
        card.getChildren().add(summaryRow("Created", group.createdAt()));

        // The key row appears only for managers and only when a key exists.
        if (Boolean.TRUE.equals(group.canManage()) && group.enrollmentKey() != null)
        {
            card.getChildren().add(summaryRow("Enrollment Key", group.enrollmentKey()));
        }

        page.getChildren().add(card);
        return new DashboardScrollPane(page);
    }

    /**
     * Shows up to the first three announcements in the order the server returns them.
     */
    private javafx.scene.Node buildRecentAnnouncementsCard()
    {
        VBox card = new VBox(8);
        card.getStyleClass().add("nexus-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setPrefWidth(260);
        card.setMaxWidth(Double.MAX_VALUE);

        Label title = new Label("Recent Announcements");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Course notices will appear here.");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);

        VBox list = new VBox(6);
        Label loading = new Label("Loading...");
        list.getChildren().add(loading);

        card.getChildren().addAll(title, sub, list);

        Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>> task = new Task<>()
        {
            @Override
            protected ApiResponse<AnnouncementsService.AnnouncementEnvelope> call()
            {
                return AnnouncementsService.get().groupList(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            list.getChildren().remove(loading);
            ApiResponse<AnnouncementsService.AnnouncementEnvelope> response = task.getValue();
            // An empty list takes the same branch as a failed response and shows "No announcements
            // yet."
            if (response.isSuccess() && response.getBody() != null
                    && !response.getBody().data().isEmpty())
            {
                for (AnnouncementsService.AnnouncementDto a
                        : response.getBody().data().stream().limit(3).toList())
                {
                    Label item = new Label(a.title() == null || a.title().isBlank()
                            ? "(untitled)" : a.title());
                    item.getStyleClass().add("nexus-message-title");
                    item.setWrapText(true);
                    list.getChildren().add(item);
                }
            }
            else
            {
                list.getChildren().add(new Label("No announcements yet."));
            }
        });
        task.setOnFailed(e ->
        {
            list.getChildren().remove(loading);
            list.getChildren().add(new Label("Could not load announcements."));
        });
        new Thread(task, "overview-recent-announcements").start();
        return card;
    }

    /**
     * Quiz preview: lecturers and students use different endpoints, and both filter to this group
     * on the client.
     */
    private javafx.scene.Node buildUpcomingActivitiesCard(boolean isCourseGroup, boolean canManage)
    {
        VBox card = new VBox(8);
        card.getStyleClass().add("nexus-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setPrefWidth(260);
        card.setMaxWidth(Double.MAX_VALUE);

        Label title = new Label("Upcoming Activities");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Active and scheduled quizzes for this course.");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);

        VBox list = new VBox(6);

        // Discussion groups get a fixed note and start no request.
        if (!isCourseGroup)
        {
            list.getChildren().add(new Label("Not a course group."));
            card.getChildren().addAll(title, sub, list);
            return card;
        }

        Label loading = new Label("Loading...");
        list.getChildren().add(loading);
        card.getChildren().addAll(title, sub, list);

        // Managers get the lecturer quiz list, which is not scoped to this group, hence the filter
        // below.
        if (canManage)
        {
            Task<ApiResponse<com.nexus.desktop.services.LecturerQuizBuilderService.QuizListEnvelope>> task =
                    new Task<>()
            {
                @Override
                protected ApiResponse<com.nexus.desktop.services.LecturerQuizBuilderService.QuizListEnvelope> call()
                {
                    return com.nexus.desktop.services.LecturerQuizBuilderService.get().list();
                }
            };
            task.setOnSucceeded(e ->
            {
                list.getChildren().remove(loading);
                ApiResponse<com.nexus.desktop.services.LecturerQuizBuilderService.QuizListEnvelope> response =
                        task.getValue();
                // groupId() is compared with the primitive groupId, so the boxed value is unboxed
                // and compared by value; null group ids are skipped first, then at most three
                // matches are kept.
                java.util.List<com.nexus.desktop.services.LecturerQuizBuilderService.QuizDto> matches =
                        response.isSuccess() && response.getBody() != null
                                ? response.getBody().data().stream()
                                        .filter(q -> q.groupId() != null && q.groupId() == groupId)
                                        .limit(3)
                                        .toList()
                                : java.util.List.of();
                if (matches.isEmpty())
                {
                    list.getChildren().add(new Label("No quizzes yet."));
                }
                else
                {
                    for (com.nexus.desktop.services.LecturerQuizBuilderService.QuizDto q : matches)
                    {
                        Label item = new Label(q.title() == null || q.title().isBlank()
                                ? "(untitled)" : q.title());
                        item.getStyleClass().add("nexus-message-title");
                        item.setWrapText(true);
                        list.getChildren().add(item);
                    }
                }
            });
            task.setOnFailed(e ->
            {
                list.getChildren().remove(loading);
                list.getChildren().add(new Label("Could not load quizzes."));
            });
            new Thread(task, "overview-upcoming-lecturer").start();
        }
        else
        {
            Task<ApiResponse<com.nexus.desktop.services.StudentQuizDashboardService.MyQuizzesEnvelope>> task =
                    new Task<>()
            {
                @Override
                protected ApiResponse<com.nexus.desktop.services.StudentQuizDashboardService.MyQuizzesEnvelope> call()
                {
                    return com.nexus.desktop.services.StudentQuizDashboardService.get().myQuizzes();
                }
            };
            task.setOnSucceeded(e ->
            {
                list.getChildren().remove(loading);
                ApiResponse<com.nexus.desktop.services.StudentQuizDashboardService.MyQuizzesEnvelope> response =
                        task.getValue();
                // Same filter and limit of three as the lecturer branch, applied to the student's
                // own quizzes.
                java.util.List<com.nexus.desktop.services.StudentQuizDashboardService.MyQuizDto> matches =
                        response.isSuccess() && response.getBody() != null
                                ? response.getBody().data().stream()
                                        .filter(q -> q.groupId() != null && q.groupId() == groupId)
                                        .limit(3)
                                        .toList()
                                : java.util.List.of();
                if (matches.isEmpty())
                {
                    list.getChildren().add(new Label("No quizzes yet."));
                }
                else
                {
                    for (com.nexus.desktop.services.StudentQuizDashboardService.MyQuizDto q : matches)
                    {
                        // A due date is appended only when present, for example "Midterm · due"
                        // followed by the value as received.
                        Label item = new Label((q.title() == null || q.title().isBlank()
                                ? "(untitled)" : q.title())
                                + (q.dueAt() != null ? " · due " + q.dueAt() : ""));
                        item.getStyleClass().add("nexus-message-title");
                        item.setWrapText(true);
                        list.getChildren().add(item);
                    }
                }
            });
            task.setOnFailed(e ->
            {
                list.getChildren().remove(loading);
                list.getChildren().add(new Label("Could not load quizzes."));
            });
            new Thread(task, "overview-upcoming-student").start();
        }
        return card;
    }

    /**
     * Makes no request; the card shows fixed text and a fixed percentage.
     */
    private javafx.scene.Node buildCourseProgressCard()
    {
        VBox card = new VBox(8);
        card.getStyleClass().add("nexus-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setPrefWidth(220);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label("My Course Progress");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Progress placeholders are ready for grading data.");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);
        Label placeholder = new Label("0%");
        placeholder.getStyleClass().add("nexus-screen-title");

        card.getChildren().addAll(title, sub, placeholder);
        return card;
    }

    /**
     * Adds the manager row with Invite and Settings buttons; others get nothing, after any old row
     * has been removed.
     */
    private void buildHeroActionButtons()
    {
        if (heroActionsNode != null)
        {
            heroBox.getChildren().remove(heroActionsNode);
            heroActionsNode = null;
        }

        // The previous row is removed before this check, so losing manage rights on a reload also
        // removes the buttons.
        if (!Boolean.TRUE.equals(group.canManage()))
        {
            return;
        }

        boolean isCourseGroup = "course".equals(group.groupType());

        Button inviteButton = new Button("Invite Students");
        inviteButton.getStyleClass().add("nexus-btn-secondary");
        // The dialog receives the status-label setter and a reload that keeps its message.
        inviteButton.setOnAction(e -> InviteStudentsDialog.show(groupId, group.name(),
                statusLabel::setText, () -> reloadAfter(statusLabel.getText())));
        // Discussion groups still show the invite button but disabled.
        inviteButton.setDisable(!isCourseGroup);

        Button settingsButton = new Button(isCourseGroup ? "Course Settings" : "Group Settings");
        settingsButton.getStyleClass().add("nexus-btn-primary");
        settingsButton.setOnAction(e -> selectTab(settingsTab));

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(10, spacer, inviteButton, settingsButton);
        row.setAlignment(Pos.CENTER_LEFT);
        heroActionsNode = row;

        heroBox.getChildren().add(heroActionsNode);

        // Only course groups fetch invitations; the button text changes only if the count is above
        // zero.
        if (isCourseGroup)
        {
            Task<ApiResponse<GroupInvitationService.InvitationListEnvelope>> task = new Task<>()
            {
                @Override
                protected ApiResponse<GroupInvitationService.InvitationListEnvelope> call()
                {
                    return GroupInvitationService.get().list(groupId);
                }
            };
            task.setOnSucceeded(e ->
            {
                ApiResponse<GroupInvitationService.InvitationListEnvelope> response = task.getValue();
                // The count is the size of the returned list, and any unsuccessful response counts
                // as zero; no failure handler is set, so an exception leaves the plain label.
                int pending = response.isSuccess() && response.getBody() != null
                        ? response.getBody().data().size() : 0;
                if (pending > 0)
                {
                    inviteButton.setText("Invite Students (" + pending + ")");
                }
            });
            new Thread(task, "hero-pending-invitations").start();
        }
    }

    /**
     * Managers get the manager card, non-managing members the member card, and everyone else none.
     */
    private void buildQuickActionsIntoHero()
    {
        if (quickActionsNode != null)
        {
            heroBox.getChildren().remove(quickActionsNode);
            quickActionsNode = null;
        }

        boolean isCourseGroup = "course".equals(group.groupType());
        boolean canManage = Boolean.TRUE.equals(group.canManage());
        boolean isMember = Boolean.TRUE.equals(group.isMember());

        if (canManage)
        {
            quickActionsNode = buildQuickActions(true, isCourseGroup);
            heroBox.getChildren().add(quickActionsNode);
        }
        else if (isMember)
        {
            quickActionsNode = buildQuickActions(false, isCourseGroup);
            heroBox.getChildren().add(quickActionsNode);
        }
    }

    /**
     * Each card selects one of the tab fields; the quiz card is added only for course groups,
     * matching the tabs buildTabs creates.
     */
    private javafx.scene.Node buildQuickActions(boolean manager, boolean isCourseGroup)
    {
        VBox card = new VBox(10);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));

        FlowPane grid = new FlowPane(10, 10);

        if (manager)
        {
            grid.getChildren().add(actionCard("\uD83D\uDCDD", "New Discussion Topic",
                    "Post a graded discussion", true, () -> selectTab(discussionsTab)));
            grid.getChildren().add(actionCard("\uD83D\uDCAC", "Open Group Chat",
                    "Jump into the group chat", false, () -> selectTab(groupChatTab)));
            grid.getChildren().add(actionCard("\u2B06", "Upload Resource",
                    "Share course material", false, () -> selectTab(resourcesTab)));
            if (isCourseGroup)
            {
                grid.getChildren().add(actionCard("\uD83D\uDCDA", "Create Quiz",
                        "Build a new assessment", false, () -> selectTab(quizzesTab)));
            }
            grid.getChildren().add(actionCard("\uD83D\uDC65", "Manage Members",
                    "Invite and moderate", false, () -> selectTab(membersTab)));
        }
        else
        {
            grid.getChildren().add(actionCard("\uD83D\uDCDD", "Graded Discussions",
                    "Participation-scored topics", true, () -> selectTab(discussionsTab)));
            grid.getChildren().add(actionCard("\uD83D\uDCAC", "Group Chat",
                    "Casual chat, not graded", false, () -> selectTab(groupChatTab)));
            grid.getChildren().add(actionCard("\uD83D\uDCC4", "View Resources",
                    "Course materials", false, () -> selectTab(resourcesTab)));
            if (isCourseGroup)
            {
                grid.getChildren().add(actionCard("\uD83D\uDCDA", "View Quizzes",
                        "Your assessments", false, () -> selectTab(quizzesTab)));
            }
        }

        card.getChildren().add(grid);
        return card;
    }

    /**
     * Null is ignored, covering tabs that this group's type or the user's rights never caused
     * buildTabs to create.
     */
    private void selectTab(javafx.scene.control.Tab tab)
    {
        if (tab != null)
        {
            tabPane.getSelectionModel().select(tab);
        }
    }

    /**
     * The primary flag swaps every style class to its "-primary" variant so one card can stand
     * out.
     */
    private javafx.scene.Node actionCard(String icon, String title, String subtitle,
                                         boolean primary, Runnable onClick)
    {
        Label iconLabel = new Label(icon);
        iconLabel.getStyleClass().add(primary ? "nexus-qa-card-icon-primary" : "nexus-qa-card-icon");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add(primary ? "nexus-qa-card-title-primary" : "nexus-qa-card-title");

        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.getStyleClass().add(primary ? "nexus-qa-card-subtitle-primary" : "nexus-qa-card-subtitle");
        subtitleLabel.setWrapText(true);

        VBox textBox = new VBox(2, titleLabel, subtitleLabel);
        VBox content = new VBox(8, iconLabel, textBox);
        content.getStyleClass().add(primary ? "nexus-qa-card-primary" : "nexus-qa-card");
        content.setPadding(new Insets(14));
        content.setCursor(javafx.scene.Cursor.HAND);
        content.setPrefWidth(170);
        content.setMinWidth(150);

        content.setOnMouseClicked(e -> onClick.run());
        return content;
    }

    /**
     * Fixed-width label column keeps values aligned across rows; null or blank values show "-".
     */
    private HBox summaryRow(String label, String value)
    {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("nexus-message-meta");
        labelNode.setMinWidth(140);
        labelNode.setPrefWidth(140);

        Label valueNode = new Label(value == null || value.isBlank() ? "-" : value);
        valueNode.getStyleClass().add("nexus-summary-row");
        valueNode.setWrapText(true);

        HBox row = new HBox(12, labelNode, valueNode);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Only the first character changes; for example "private" becomes "Private", and null or blank
     * becomes "-".
     */
    private static String capitalize(String value)
    {
        if (value == null || value.isBlank())
        {
            return "-";
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    // ---------- Announcements ----------

    private javafx.scene.Node buildAnnouncementsTab(boolean canManage)
    {
        // The post form appears only for managers; everyone sees the feed.
        VBox box = new VBox(14);
        box.setPadding(new Insets(16));

        Label heading = new Label("Announcements");
        heading.getStyleClass().add("nexus-page-heading");
        Label subtitle = new Label(canManage
                ? "Post updates for everyone in this course group."
                : "Updates from your lecturer appear here.");
        subtitle.getStyleClass().add("nexus-summary-row");
        box.getChildren().addAll(heading, subtitle);

        VBox feed = new VBox(10);
        Label loading = new Label("Loading announcements...");
        feed.getChildren().add(loading);

        if (canManage)
        {
            Label formTitle = new Label("Post an announcement");
            formTitle.getStyleClass().add("nexus-message-title");
            TextField titleField = new TextField();
            titleField.setPromptText("Title");
            TextArea messageField = new TextArea();
            messageField.setPromptText("Message");
            messageField.setPrefRowCount(3);
            Button post = new Button("Post announcement");
            post.getStyleClass().add("nexus-btn-primary");
            Label formStatus = new Label();

            post.setOnAction(e ->
            {
                String title = titleField.getText();
                String message = messageField.getText();
                // Both fields must be non-blank; values are trimmed only when sent.
                if (title == null || title.isBlank() || message == null || message.isBlank())
                {
                    formStatus.setText("Title and message are required.");
                    return;
                }
                formStatus.setText("Posting...");
                Task<ApiResponse<AnnouncementsService.PostResult>> task = new Task<>()
                {
                    @Override
                    protected ApiResponse<AnnouncementsService.PostResult> call()
                    {
                        // Title and message were captured before the task, and trim runs on the
                        // background thread on those strings, not on the controls.
                        return AnnouncementsService.get().post(groupId, title.trim(), message.trim());
                    }
                };
                task.setOnSucceeded(ev ->
                {
                    ApiResponse<AnnouncementsService.PostResult> response = task.getValue();
                    if (response.isSuccess())
                    {
                        formStatus.setText("Posted.");
                        titleField.clear();
                        messageField.clear();
                        // Reloads the feed on success; the reload replaces every row it showed.
                        loadAnnouncements(feed, loading);
                    }
                    else
                    {
                        // Offline and other failures both keep the typed text so it can be posted
                        // again.
                        formStatus.setText(response.isNetworkError()
                                ? "Offline - could not post."
                                : "Could not post announcement.");
                    }
                });
                task.setOnFailed(ev -> formStatus.setText("Could not post announcement."));
                new Thread(task, "post-announcement").start();
            });

            box.getChildren().addAll(formTitle, titleField, messageField, post, formStatus, new Separator());
        }

        box.getChildren().add(feed);
        loadAnnouncements(feed, loading);
        return new DashboardScrollPane(box);
    }

    /**
     * Rebuilds the announcement feed; called when the tab is built and after each successful post.
     */
    private void loadAnnouncements(VBox feed, Label loadingLabel)
    {
        Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>> task = new Task<>()
        {
            @Override
            protected ApiResponse<AnnouncementsService.AnnouncementEnvelope> call()
            {
                return AnnouncementsService.get().groupList(groupId);
            }
        };

        task.setOnSucceeded(e ->
        {
            feed.getChildren().clear();
            ApiResponse<AnnouncementsService.AnnouncementEnvelope> response = task.getValue();

            if (response.isSuccess() && response.getBody() != null)
            {
                // An empty list shows the empty-state view and the loop then adds nothing.
                if (response.getBody().data().isEmpty())
                {
                    feed.getChildren().add(new EmptyStateView(
                            "\uD83D\uDD14", "No announcements yet",
                            "When your lecturer posts an announcement for this course, it will "
                                    + "appear here. Check back later."));
                }

                for (AnnouncementsService.AnnouncementDto a : response.getBody().data())
                {
                    Label titleLabel = new Label(a.title());
                    titleLabel.getStyleClass().add("nexus-message-title");

                    Label messageLabel = new Label(a.message());
                    messageLabel.setWrapText(true);

                    Label meta = new Label((a.authorName() == null ? "Unknown" : a.authorName())
                            + " · " + a.createdAt());
                    meta.getStyleClass().add("nexus-summary-row");

                    VBox row = new VBox(2, titleLabel, messageLabel, meta);
                    row.getStyleClass().add("nexus-message-card");
                    feed.getChildren().add(row);
                }
            }
            else
            {
                feed.getChildren().add(new EmptyStateView(
                        "\uD83D\uDD14", "Could not load announcements",
                        response.isNetworkError()
                                ? "Offline — announcements need a connection to load."
                                : "We couldn't fetch announcements for this group right now."));
            }
        });

        task.setOnFailed(e ->
        {
            // As with discussions, failure removes only the loading label, so an earlier list
            // stays visible.
            feed.getChildren().remove(loadingLabel);
            feed.getChildren().add(new EmptyStateView(
                    "\uD83D\uDD14", "Could not load announcements",
                    "Something went wrong loading announcements. Try refreshing."));
        });

        new Thread(task, "load-group-announcements").start();
    }

    // ---------- My Participation (student view) ----------

    private javafx.scene.Node buildMyParticipationTab()
    {
        // Student view of their own score for this group, filled in by a single background
        // request.
        VBox box = new VBox(14);
        box.setPadding(new Insets(16));

        Label heading = new Label("My Participation");
        heading.getStyleClass().add("nexus-page-heading");
        Label subtitle = new Label("Your engagement score for this course group. The score is "
                + "built from your discussion posts, replies, and quiz performance.");
        subtitle.getStyleClass().add("nexus-summary-row");
        subtitle.setWrapText(true);
        subtitle.setMaxWidth(Double.MAX_VALUE);

        VBox summaryCard = new VBox(8);
        summaryCard.getStyleClass().add("nexus-card");
        summaryCard.setPadding(new Insets(14, 16, 14, 16));

        Label scoreTitle = new Label("Score breakdown");
        scoreTitle.getStyleClass().add("nexus-message-title");
        summaryCard.getChildren().add(scoreTitle);

        Label loading = new Label("Loading your participation score...");
        summaryCard.getChildren().add(loading);

        box.getChildren().addAll(heading, subtitle, summaryCard);

        Task<ApiResponse<GroupAdminService.MyParticipationEnvelope>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupAdminService.MyParticipationEnvelope> call()
            {
                return GroupAdminService.get().myParticipation(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            summaryCard.getChildren().remove(loading);
            ApiResponse<GroupAdminService.MyParticipationEnvelope> response = task.getValue();
            // Any unsuccessful response, missing body or missing data is treated as not yet
            // computed.
            GroupAdminService.MyParticipationData data = response.isSuccess() && response.getBody() != null
                    ? response.getBody().data() : null;

            if (data == null)
            {
                summaryCard.getChildren().add(summaryRow("Score", "Not yet computed"));
                summaryCard.getChildren().add(summaryRow("From posts", "-"));
                summaryCard.getChildren().add(summaryRow("From replies", "-"));
                summaryCard.getChildren().add(summaryRow("From quizzes", "-"));
                summaryCard.getChildren().add(summaryRow("Last computed", "-"));
                // The empty-state view goes into the outer box, below the card of dashes.
                box.getChildren().add(new EmptyStateView(
                        "\uD83D\uDCCA", "No participation score yet",
                        "Your lecturer hasn't computed participation scores for this group. "
                                + "Once they do, your score will appear here with a breakdown of "
                                + "where it came from."));
            }
            else
            {
                // Each part shows "-" when its value is null, so a partly filled record still
                // renders.
                summaryCard.getChildren().add(summaryRow("Score",
                        data.score() == null ? "-" : String.valueOf(data.score())));
                summaryCard.getChildren().add(summaryRow("From posts",
                        data.postsScore() == null ? "-" : String.valueOf(data.postsScore())));
                summaryCard.getChildren().add(summaryRow("From replies",
                        data.repliesScore() == null ? "-" : String.valueOf(data.repliesScore())));
                summaryCard.getChildren().add(summaryRow("From quizzes",
                        data.quizScore() == null ? "-" : String.valueOf(data.quizScore())));
                summaryCard.getChildren().add(summaryRow("Last computed", data.computedAt()));
            }
        });
        task.setOnFailed(e ->
        {
            summaryCard.getChildren().remove(loading);
            box.getChildren().add(new EmptyStateView(
                    "\uD83D\uDCCA", "Could not load your score",
                    "Something went wrong loading your participation score. Try refreshing."));
        });
        new Thread(task, "load-my-participation").start();

        return new DashboardScrollPane(box);
    }

    // ---------- Analytics ----------

    private javafx.scene.Node buildAnalyticsTab()
    {
        // Manager-only leaderboard; columns read the row fields through the string keys handled in
        // column.
        ListScreenView<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope.ParticipationRowDto> leaderboard =
                new ListScreenView<>("Participation Leaderboard", false);
        leaderboard.getTable().getColumns().addAll(
                column("Student", "userName"),
                column("Score", "score"),
                column("Posts", "postsScore"),
                column("Replies", "repliesScore"),
                column("Quizzes", "quizScore"));
        // The table's own Refresh reloads only the leaderboard, not the whole screen.
        leaderboard.getRefreshButton().setOnAction(e -> loadLeaderboard(leaderboard));
        loadLeaderboard(leaderboard);
        return leaderboard.getRoot();
    }

    private void loadLeaderboard(
            ListScreenView<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope.ParticipationRowDto> leaderboard)
    {
        javafx.concurrent.Task<ApiResponse<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope>> task =
                new javafx.concurrent.Task<>()
        {
            @Override
            protected ApiResponse<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope> call()
            {
                return com.nexus.desktop.services.AnalyticsApiService.get().getParticipationLeaderboard(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null)
            {
                // setAll replaces the rows, so repeated refreshes never duplicate them; the status
                // shows the row count.
                leaderboard.getTable().getItems().setAll(response.getBody().data());
                leaderboard.setStatus(response.getBody().data().size() + " student(s)");
            }
            else
            {
                leaderboard.setStatus("Could not load leaderboard.");
            }
        });
        task.setOnFailed(e -> leaderboard.setStatus("Could not load leaderboard."));
        new Thread(task, "load-leaderboard").start();
    }

    /**
     * Builds a read-only text column; the field key picks which row value to show.
     */
    private javafx.scene.control.TableColumn<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope.ParticipationRowDto, String> column(String label, String field)
    {
        javafx.scene.control.TableColumn<com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope.ParticipationRowDto, String> col =
                new javafx.scene.control.TableColumn<>(label);
        col.setCellValueFactory(c ->
        {
            String value;
            // An unknown key yields an empty cell rather than an error, so a misspelled key shows
            // a blank column.
            switch (field)
            {
                case "userName" -> value = c.getValue().userName();
                case "score" -> value = String.valueOf(c.getValue().score());
                case "postsScore" -> value = String.valueOf(c.getValue().postsScore());
                case "repliesScore" -> value = String.valueOf(c.getValue().repliesScore());
                case "quizScore" -> value = String.valueOf(c.getValue().quizScore());
                default -> value = "";
            }
            return new javafx.beans.property.SimpleStringProperty(value);
        });
        return col;
    }

    // ---------- Settings ----------

    private javafx.scene.Node buildSettingsTab(boolean isCourseGroup)
    {
        // General info and cover image are always shown; the key card and danger zone depend on
        // the role and group type.
        VBox page = new VBox(18);
        page.setPadding(new Insets(16));

        page.getChildren().add(buildGeneralInfoCard(isCourseGroup));
        page.getChildren().add(buildImageUploadCard());
        // Administrators get no key card and no danger zone, whatever the group type.
        if (!isAdminGovernor())
        {
            if (isCourseGroup)
            {
                page.getChildren().add(buildEnrollmentKeyCard());
            }
            page.getChildren().add(buildDangerZoneCard());
        }

        return new DashboardScrollPane(page);
    }

    /**
     * Exact, case-sensitive match on the role passed to the constructor.
     */
    private boolean isAdminGovernor()
    {
        return "administrator".equals(currentUserRole);
    }

    /**
     * Read-only card built only from fields already in group; it makes no request.
     */
    private javafx.scene.Node buildAdminActivityInsights()
    {
        VBox card = new VBox(10);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setMaxWidth(520);

        Label title = new Label("Course Activity");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("A read-only overview of overall activity in this course group.");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);

        card.getChildren().addAll(title, sub,
                summaryRow("Members", group.participantsCount() == null
                        ? "-" : String.valueOf(group.participantsCount())),
                summaryRow("Visibility", capitalize(group.visibility())),
                summaryRow("Status", group.archivedAt() == null ? "Active" : "Archived"),
                summaryRow("Created", group.createdAt()),
                summaryRow("Last Activity", group.updatedAt()));
        return card;
    }

    /**
     * Editable copy of the group's name, description, visibility and join policy, sent together in
     * one update.
     */
    private javafx.scene.Node buildGeneralInfoCard(boolean isCourseGroup)
    {
        VBox card = new VBox(12);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setMaxWidth(520);

        Label title = new Label("General Info");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label(isCourseGroup
                ? "Course group name, description, and visibility."
                : "Group name, description, and visibility.");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);

        TextField nameField = new TextField(group.name());
        nameField.getStyleClass().add("nexus-input");
        TextArea descField = new TextArea(group.description());
        descField.setPrefRowCount(2);
        descField.setWrapText(true);
        descField.getStyleClass().add("nexus-input");

        ComboBox<String> visibility = new ComboBox<>();
        visibility.getItems().addAll("public", "private", "invite_only");
        visibility.setValue(group.visibility());
        visibility.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> joinPolicy = new ComboBox<>();
        // Offered join policies depend on the type: course groups get enrollment_key, invite_only
        // and request, discussion groups get open and request.
        joinPolicy.getItems().addAll(isCourseGroup
                ? new String[] { "enrollment_key", "invite_only", "request" }
                : new String[] { "open", "request" });
        joinPolicy.setValue(group.joinPolicy());
        joinPolicy.setMaxWidth(Double.MAX_VALUE);

        Button save = new Button("Save changes");
        save.getStyleClass().add("nexus-btn-primary");
        Label saveStatus = new Label();
        saveStatus.getStyleClass().add("nexus-summary-row");

        save.setOnAction(e ->
        {
            saveStatus.setText("Saving...");
            save.setDisable(true);
            // Values are read here on the JavaFX thread so the background call never touches the
            // controls.
            String nameValue = nameField.getText();
            String descValue = descField.getText();
            String visibilityValue = visibility.getValue();
            String joinPolicyValue = joinPolicy.getValue();
            Task<ApiResponse<GroupService.ActionResult>> task = new Task<>()
            {
                @Override
                protected ApiResponse<GroupService.ActionResult> call()
                {
                    return GroupService.get().update(groupId, nameValue,
                            descValue, visibilityValue, joinPolicyValue);
                }
            };
            task.setOnSucceeded(ev ->
            {
                save.setDisable(false);
                ApiResponse<GroupService.ActionResult> response = task.getValue();
                saveStatus.setText(response.isSuccess() && response.getBody() != null
                        ? response.getBody().message()
                        : (response.isNetworkError() ? "Offline - could not save." : "Could not save changes."));
                // Only success reloads; since the reload rebuilds this card, the message survives
                // through the toolbar status via reloadAfter.
                if (response.isSuccess())
                {
                    reloadAfter(saveStatus.getText());
                }
            });
            task.setOnFailed(ev ->
            {
                save.setDisable(false);
                saveStatus.setText("Could not save changes.");
            });
            new Thread(task, "update-group-settings").start();
        });

        HBox fieldsRow = new HBox(16, labeled("Visibility", visibility), labeled("Join Policy", joinPolicy));
        fieldsRow.getChildren().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));

        card.getChildren().addAll(title, sub,
                labeled("Name", nameField), labeled("Description", descField),
                fieldsRow, new HBox(10, save, saveStatus));
        return card;
    }

    /**
     * Preview, choose and upload for the group's cover; upload stays disabled until a file is
     * chosen.
     */
    private javafx.scene.Node buildImageUploadCard()
    {
        VBox card = new VBox(10);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setMaxWidth(520);

        Label title = new Label("Cover Image");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Shown on the group's card in listings and dashboards.");
        sub.getStyleClass().add("nexus-summary-row");

        ImageView preview = new ImageView();
        preview.setFitWidth(220);
        preview.setFitHeight(120);
        preview.setPreserveRatio(true);
        // A URL the Image constructor rejects leaves the preview empty instead of failing the
        // whole Settings tab.
        if (group.groupImageUrl() != null)
        {
            try
            {
                preview.setImage(new Image(group.groupImageUrl(), 220, 120, true, true, true));
            }
            catch (Exception ignored) { }
        }

        Label fileLabel = new Label("No file selected.");
        fileLabel.getStyleClass().add("nexus-summary-row");
        Button choose = new Button("Choose Image...");
        choose.getStyleClass().add("nexus-btn-secondary");
        Button upload = new Button("Upload");
        upload.getStyleClass().add("nexus-btn-primary");
        upload.setDisable(true);
        Label status = new Label();
        status.getStyleClass().add("nexus-summary-row");

        // One-element array lets the chooser and upload lambdas share and reset the chosen file.
        File[] selectedFile = new File[1];

        choose.setOnAction(e ->
        {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select a cover image");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp"));
            File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
            if (file != null)
            {
                selectedFile[0] = file;
                fileLabel.setText(file.getName());
                upload.setDisable(false);
                preview.setImage(new Image(file.toURI().toString(), 220, 120, true, true, true));
            }
        });

        upload.setOnAction(e ->
        {
            // Guards against a click with no file even though the button starts disabled.
            if (selectedFile[0] == null)
            {
                return;
            }
            status.setText("Uploading...");
            upload.setDisable(true);
            Task<ApiResponse<GroupService.ImageUploadResult>> task = new Task<>()
            {
                @Override
                protected ApiResponse<GroupService.ImageUploadResult> call()
                {
                    return GroupService.get().uploadImage(groupId, selectedFile[0]);
                }
            };
            task.setOnSucceeded(ev ->
            {
                upload.setDisable(false);
                ApiResponse<GroupService.ImageUploadResult> response = task.getValue();
                // On success the selection is cleared and the screen reloads, which rebuilds this
                // card with the new image URL.
                if (response.isSuccess() && response.getBody() != null)
                {
                    status.setText(response.getBody().message());
                    selectedFile[0] = null;
                    fileLabel.setText("No file selected.");
                    reloadAfter(status.getText());
                }
                else
                {
                    status.setText(response.isNetworkError()
                            ? "Offline - could not upload image."
                            : (response.getErrorMessage() != null
                            ? response.getErrorMessage() : "Could not upload image."));
                }
            });
            task.setOnFailed(ev ->
            {
                upload.setDisable(false);
                status.setText("Could not upload image.");
            });
            new Thread(task, "upload-group-image").start();
        });

        card.getChildren().addAll(title, sub, preview,
                new HBox(10, choose, fileLabel), upload, status);
        return card;
    }

    /**
     * Shows the current key with copy and regenerate; the key text is fixed until the next reload.
     */
    private javafx.scene.Node buildEnrollmentKeyCard()
    {
        VBox card = new VBox(10);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setMaxWidth(520);

        Label title = new Label("Enrollment Key");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Students use this key to join when the join policy is set to "
                + "\"enrollment key\".");
        sub.getStyleClass().add("nexus-summary-row");
        sub.setWrapText(true);

        // A null key shows "No key set" and the Copy button below is disabled.
        Label keyValue = new Label(group.enrollmentKey() == null ? "No key set" : group.enrollmentKey());
        keyValue.setStyle("-fx-font-family: 'Consolas', 'Menlo', monospace;"
                + "-fx-font-size: 16px;"
                + "-fx-font-weight: bold;"
                + "-fx-text-fill: #1f2937;"
                + "-fx-background-color: #f3f4f6;"
                + "-fx-border-color: #d1d5db;"
                + "-fx-border-width: 1;"
                + "-fx-border-radius: 6;"
                + "-fx-background-radius: 6;"
                + "-fx-padding: 8 14 8 14;");
        // Dark mode works by exact text replacement in the style string above, so editing any of
        // those three declarations without updating the matching replace leaves that colour
        // unchanged.
        if (com.nexus.desktop.ui.ThemeManager.get().isDark())
        {
            keyValue.setStyle(keyValue.getStyle()
                    .replace("-fx-text-fill: #1f2937;", "-fx-text-fill: #f9fafb;")
                    .replace("-fx-background-color: #f3f4f6;", "-fx-background-color: #374151;")
                    .replace("-fx-border-color: #d1d5db;", "-fx-border-color: #4b5563;"));
        }

        Button copy = new Button("Copy");
        copy.getStyleClass().add("nexus-btn-secondary");
        copy.setDisable(group.enrollmentKey() == null);
        copy.setOnAction(e ->
        {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(group.enrollmentKey());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            copy.setText("Copied!");
        });

        Button regen = new Button("Regenerate");
        regen.getStyleClass().add("nexus-btn-secondary");
        // Regeneration asks first, because the old key stops working once it runs.
        regen.setOnAction(e -> confirmAndRun(
                "Regenerate the enrollment key? The old key will stop working.",
                this::runRegenKey));

        HBox row = new HBox(10, keyValue, copy, regen);
        row.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(title, sub, row);
        return card;
    }

    /**
     * Archive or restore, plus leave or delete, chosen from the group's archive and owner flags.
     */
    private javafx.scene.Node buildDangerZoneCard()
    {
        VBox card = new VBox(10);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));
        card.setMaxWidth(520);
        card.setStyle("-fx-border-color: #fca5a5; -fx-border-width: 1; -fx-border-radius: 8;");

        Label title = new Label("Danger Zone");
        title.getStyleClass().add("nexus-card-title");
        Label sub = new Label("Archiving, leaving, or deleting this group.");
        sub.getStyleClass().add("nexus-summary-row");

        HBox dangerRow = new HBox(10);
        // Exactly one of Archive or Restore appears; Archive asks for confirmation, Restore runs
        // at once.
        if (group.archivedAt() == null)
        {
            Button archive = new Button("Archive");
            archive.getStyleClass().add("nexus-btn-secondary");
            archive.setOnAction(e -> confirmAndRun("Archive this group?",
                    () -> runSimpleAction(GroupAdminService.get()::archive, "Archiving...")));
            dangerRow.getChildren().add(archive);
        }
        else
        {
            Button restore = new Button("Restore");
            restore.getStyleClass().add("nexus-btn-secondary");
            restore.setOnAction(e -> runSimpleAction(GroupAdminService.get()::restore, "Restoring..."));
            dangerRow.getChildren().add(restore);
        }

        // Owners get Delete and everyone else gets Leave; a null isOwner counts as not owner.
        if (!Boolean.TRUE.equals(group.isOwner()))
        {
            Button leave = new Button("Leave Group");
            leave.getStyleClass().add("nexus-btn-secondary");
            leave.setOnAction(e -> confirmAndRun("Leave this group?", this::runLeave));
            dangerRow.getChildren().add(leave);
        }

        if (Boolean.TRUE.equals(group.isOwner()))
        {
            Button delete = new Button("Delete Group");
            delete.getStyleClass().add("nexus-btn-danger");
            delete.setOnAction(e -> confirmAndRun(
                    "Permanently delete this group? This cannot be undone.", this::runDelete));
            dangerRow.getChildren().add(delete);
        }

        card.getChildren().addAll(title, sub, dangerRow);
        return card;
    }

    /**
     * Simple label-over-field wrapper used by the settings and participation forms.
     */
    private VBox labeled(String label, javafx.scene.Node field)
    {
        Label l = new Label(label);
        l.getStyleClass().add("nexus-summary-row");
        return new VBox(4, l, field);
    }

    // ---------- Participation criteria (course groups) ----------

    private javafx.scene.Node buildParticipationCriteriaForm()
    {
        // Manager form for the scoring weights; values are prefilled from group or from fixed
        // defaults.
        VBox box = new VBox(10);
        box.setPadding(new Insets(16));

        Label title = new Label("Participation Scoring");
        title.getStyleClass().add("nexus-message-title");

        com.nexus.desktop.services.GroupService.ParticipationCriteriaDto criteria =
                group.participationCriteria();

        // When no criteria exist every field starts from a default, for example post 5, reply 2,
        // quiz 10, view 0.5.
        TextField postWeight = new TextField(criteria == null ? "5" : String.valueOf(criteria.postWeight()));
        TextField replyWeight = new TextField(criteria == null ? "2" : String.valueOf(criteria.replyWeight()));
        TextField quizWeight = new TextField(criteria == null ? "10" : String.valueOf(criteria.quizWeight()));
        TextField viewWeight = new TextField(criteria == null ? "0.5" : String.valueOf(criteria.viewWeight()));
        TextField upvoteWeight = new TextField(criteria == null ? "1" : String.valueOf(criteria.upvoteWeight()));
        TextField shareWeight = new TextField(criteria == null ? "2" : String.valueOf(criteria.shareWeight()));
        TextField exportWeight = new TextField(criteria == null ? "1" : String.valueOf(criteria.exportWeight()));

        ComboBox<String> period = new ComboBox<>();
        period.getItems().addAll("weekly", "biweekly", "monthly");
        // With no criteria the period defaults to "weekly"; otherwise the stored value is shown as
        // is.
        period.setValue(criteria == null ? "weekly" : criteria.scoringPeriod());

        // An empty max means no maximum, matching the "No max" prompt.
        TextField maxScore = new TextField(criteria == null || criteria.maxScore() == null
                ? "" : String.valueOf(criteria.maxScore()));
        maxScore.setPromptText("No max");

        javafx.scene.control.Button save = new javafx.scene.control.Button("Save participation settings");
        save.getStyleClass().add("nexus-btn-primary");
        Label status = new Label();

        save.setOnAction(e ->
        {
            // Declared final so the background task can capture them once parsing has finished.
            final double pw;
            final double rw;
            final double qw;
            final double vw;
            final double uw;
            final double sw;
            final double ew;
            final Integer max;
            try
            {
                pw = Double.parseDouble(postWeight.getText().trim());
                rw = Double.parseDouble(replyWeight.getText().trim());
                qw = Double.parseDouble(quizWeight.getText().trim());
                vw = Double.parseDouble(viewWeight.getText().trim());
                uw = Double.parseDouble(upvoteWeight.getText().trim());
                sw = Double.parseDouble(shareWeight.getText().trim());
                ew = Double.parseDouble(exportWeight.getText().trim());
                // The max must be a whole number; for example "10.5" fails here and shows the same
                // weights message as a bad weight.
                max = maxScore.getText() == null || maxScore.getText().isBlank()
                        ? null : Integer.parseInt(maxScore.getText().trim());
            }
            catch (NumberFormatException ex)
            {
                status.setText("Weights must be numbers.");
                return;
            }
            String periodValue = period.getValue();
            status.setText("Saving...");
            Task<ApiResponse<GroupAdminService.CriteriaResult>> task = new Task<>()
            {
                @Override
                protected ApiResponse<GroupAdminService.CriteriaResult> call()
                {
                    return GroupAdminService.get().updateParticipationCriteria(
                            groupId, pw, rw, qw, vw, uw, sw, ew, periodValue, max);
                }
            };
            // Saving does not reload the screen, so group keeps the old criteria until the next
            // load.
            task.setOnSucceeded(ev ->
            {
                ApiResponse<GroupAdminService.CriteriaResult> response = task.getValue();
                status.setText(response.isSuccess() && response.getBody() != null
                        ? response.getBody().message()
                        : (response.isNetworkError() ? "Offline - could not save." : "Could not save."));
            });
            task.setOnFailed(ev -> status.setText("Could not save."));
            new Thread(task, "update-participation-criteria").start();
        });

        box.getChildren().addAll(title,
                labeled("Post Weight", postWeight), labeled("Reply Weight", replyWeight),
                labeled("Quiz Weight", quizWeight), labeled("View Weight", viewWeight),
                labeled("Upvote Weight", upvoteWeight), labeled("Share Weight", shareWeight),
                labeled("Export Weight", exportWeight),
                labeled("Scoring Period", period), labeled("Maximum Score", maxScore),
                save, status);
        return new DashboardScrollPane(box);
    }

    // ---------- shared helpers ----------

    private void confirmAndRun(String message, Runnable action)
    {
        // Yes/No dialog themed to match the app; the header is cleared so only the message shows.
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION, message,
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        confirm.setHeaderText(null);
        com.nexus.desktop.ui.Dialogs.theme(confirm);
        // showAndWait blocks until closed; closing without a choice or choosing No runs nothing.
        confirm.showAndWait().ifPresent(choice ->
        {
            if (choice == javafx.scene.control.ButtonType.YES)
            {
                action.run();
            }
        });
    }

    /**
     * Shared runner for admin calls that take only the group id; the message on the status label
     * survives the reload.
     */
    private void runSimpleAction(java.util.function.LongFunction<ApiResponse<GroupAdminService.ActionResult>> action,
                                 String busyMessage)
    {
        statusLabel.setText(busyMessage);
        Task<ApiResponse<GroupAdminService.ActionResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupAdminService.ActionResult> call()
            {
                // The function receives the group id on the background thread.
                return action.apply(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupAdminService.ActionResult> response = task.getValue();
            statusLabel.setText(response.isSuccess() && response.getBody() != null
                    ? response.getBody().message()
                    : (response.isNetworkError() ? "Offline - action requires a connection." : "Action failed."));
            // Like join, every returned response reloads, keeping the success or error text.
            reloadAfter(statusLabel.getText());
        });
        task.setOnFailed(e -> statusLabel.setText("Action failed."));
        new Thread(task, "group-admin-action").start();
    }

    /**
     * Regenerates the key, shows the new one in a blocking dialog, then reloads so the key card
     * shows it too.
     */
    private void runRegenKey()
    {
        statusLabel.setText("Regenerating key...");
        Task<ApiResponse<GroupAdminService.RegenKeyResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupAdminService.RegenKeyResult> call()
            {
                return GroupAdminService.get().regenerateKey(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupAdminService.RegenKeyResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null)
            {
                // The dialog waits for OK before the status is set and the reload starts.
                javafx.scene.control.Alert info = new javafx.scene.control.Alert(
                        javafx.scene.control.Alert.AlertType.INFORMATION,
                        "New enrollment key: " + response.getBody().enrollmentKey(),
                        javafx.scene.control.ButtonType.OK);
                info.setHeaderText("Enrollment key regenerated");
                com.nexus.desktop.ui.Dialogs.theme(info);
                info.showAndWait();
                statusLabel.setText(response.getBody().message());
                reloadAfter(statusLabel.getText());
            }
            else
            {
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - action requires a connection." : "Could not regenerate key.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not regenerate key."));
        new Thread(task, "regen-key-detail").start();
    }

    /**
     * Leaving ends access, so success syncs the cache and goes back instead of reloading.
     */
    private void runLeave()
    {
        statusLabel.setText("Leaving group...");
        Task<ApiResponse<GroupService.ActionResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupService.ActionResult> call()
            {
                return GroupService.get().leave(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupService.ActionResult> response = task.getValue();
            if (response.isSuccess())
            {
                // syncNow runs before goBack, so the previous screen can pick up the change.
                com.nexus.desktop.services.CacheService.get().syncNow();
                NavigationController.get().goBack();
            }
            else
            {
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not leave." : "Could not leave group.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not leave group."));
        new Thread(task, "leave-group").start();
    }

    /**
     * Same flow as leaving: on success sync and go back; on failure show the reason and stay.
     */
    private void runDelete()
    {
        statusLabel.setText("Deleting group...");
        Task<ApiResponse<GroupService.ActionResult>> task = new Task<>()
        {
            @Override
            protected ApiResponse<GroupService.ActionResult> call()
            {
                return GroupService.get().delete(groupId);
            }
        };
        task.setOnSucceeded(e ->
        {
            ApiResponse<GroupService.ActionResult> response = task.getValue();
            if (response.isSuccess())
            {
                com.nexus.desktop.services.CacheService.get().syncNow();
                NavigationController.get().goBack();
            }
            else
            {
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not delete." : "Could not delete group.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not delete group."));
        new Thread(task, "delete-group").start();
    }
}
