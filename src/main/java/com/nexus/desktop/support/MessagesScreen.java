/*
 * Builds the messaging screen as a toolbar above a split view, with the conversation list on the
 * left and the open conversation on the right. The list is first filled from MessageCacheService's
 * saved copy and then replaced by a background refresh. After that, a timed poll and a
 * `message.sent` event on the user's private realtime channel keep it current. Each background
 * request runs as a JavaFX Task on its own thread, and the Task's success or failure handler
 * updates the list, status label and right pane. openConversationId is the shared state that marks
 * which row is drawn as selected, so every path that puts a conversation into the right pane also
 * sets it.
 */
package com.nexus.desktop.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.CachedRecentMessage;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.Channel;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.services.MessageCacheService;
import com.nexus.desktop.services.MessagingDirectoryService;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.ThemeManager;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.RelativeTime;

import java.awt.Desktop;
import java.net.URI;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Being a BorderPane, the screen is itself the node the caller places in a window, with the
 * toolbar in the top region and the split pane in the center.
 */
public final class MessagesScreen extends BorderPane {
    /**
     * Starting poll period only. Once the realtime socket reports a connection, the timeline's key
     * frame is replaced with a 60 second one.
     */
    private static final Duration LIST_POLL_INTERVAL = Duration.seconds(10);

    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    /**
     * Every fill replaces the whole list with setAll instead of merging, so row order is exactly
     * what the cache or server returned.
     */
    private final ListView<CachedRecentMessage> conversationList = new ListView<>();
    private final StackPane rightPane = new StackPane();
    /**
     * One timeline is reused across rate changes. Its key frames are swapped in place, so the
     * stop() call in the scene listener always reaches the running timeline.
     */
    private final Timeline listPollTimeline = new Timeline();

    /**
     * Null until a conversation is opened. ConversationCell compares each row against it to set
     * the `selected` pseudo-class, so any code that swaps rightPane to a conversation sets this
     * first.
     */
    private Long openConversationId;
    /**
     * Set only by the second constructor and cleared once the matching row has been found and
     * opened, so later list reloads leave the user's own choice alone.
     */
    private Long initialConversationId;
    /**
     * Kept after subscribing; nothing in this class unsubscribes it.
     */
    private Channel realtimeChannel;

    /**
     * Order matters here. buildLayout creates the label and list that loadCached writes into, and
     * the cached rows show at once while the network refresh runs in the background.
     */
    public MessagesScreen() {
        buildLayout();
        loadCached();
        refreshRecentMessages(false);
        startListPolling();
    }

    /**
     * Same start-up sequence as the no-argument constructor, with the target id stored first. Both
     * loadCached and the later successful refresh try to open it, and whichever sees the row first
     * opens it.
     */
    public MessagesScreen(long initialConversationId) {
        this.initialConversationId = initialConversationId;
        buildLayout();
        loadCached();
        refreshRecentMessages(false);
        startListPolling();
    }

    /**
     * Scans the current items by conversation id. If the id is not in the list, it stays set and
     * the next loadCached or successful refresh tries again. For example, when the cache lacks
     * conversation 42 but the server listing has it, the refresh's call opens it.
     */
    private void tryOpenInitialConversation() {
        if (initialConversationId == null) return;
        
        for (CachedRecentMessage msg : conversationList.getItems()) {
            if (msg.conversationId() == initialConversationId) {
                // Clear it so it doesn't auto-open again on later refreshes
                initialConversationId = null;
                openConversation(msg);
                // Selecting after opening keeps the list's own selection in step with
                // openConversationId, which openConversation already used to restyle the cells.
                conversationList.getSelectionModel().select(msg);
                break;
            }
        }
    }

    private void startListPolling() {
        // The user's private realtime channel fires `message.sent` to refresh the inbox;
        // polling (10s) stays as a fallback.
        Long userId = UserSession.get().getUserId();
        if (userId != null) {
            // The channel name is `user.` followed by the session's id, for example `user.17`.
            // Without a logged-in id no subscription is made, and only the poll keeps the list
            // fresh.
            realtimeChannel = ReverbClient.get().privateChannel("user." + userId);
            realtimeChannel.on("message.sent", data -> { if (getScene() != null) pollRecentMessages(); });
        }

        // The key frame fires once per interval, and INDEFINITE cycles make it repeat until
        // stopped.
        listPollTimeline.getKeyFrames().add(new KeyFrame(LIST_POLL_INTERVAL, e -> pollRecentMessages()));
        listPollTimeline.setCycleCount(Animation.INDEFINITE);
        listPollTimeline.play();
        // Removal from the scene is the only teardown. It stops the poll; the private channel
        // stays subscribed because the shell listens on the same channel object, and the handler
        // above ignores events while the screen is off the scene.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                listPollTimeline.stop();
            }
        });
        // Once the WebSocket connects, slow the poll down to 60s.
        ReverbClient.get().onConnect(() -> Platform.runLater(() -> {
            // Stopping before replacing the key frames restarts the cycle from zero at the new 60
            // second rate. Play is skipped when the screen is already off the scene, so a connect
            // after removal does not restart polling.
            listPollTimeline.stop();
            listPollTimeline.getKeyFrames().setAll(new KeyFrame(Duration.seconds(60), e -> pollRecentMessages()));
            if (getScene() != null) listPollTimeline.play();
        }));
    }

    /**
     * Quiet refresh used by the poll and by realtime events. Unlike refreshRecentMessages, it
     * leaves the refresh button alone and falls back to nothing. An unsuccessful or empty-bodied
     * response is dropped without touching the status label.
     */
    private void pollRecentMessages() {
        Task<ApiResponse<List<CachedRecentMessage>>> task = new Task<>() {
            @Override
            protected ApiResponse<List<CachedRecentMessage>> call() {
                return MessageCacheService.get().refreshRecentMessages();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<List<CachedRecentMessage>> response = task.getValue();
            if (response == null || !response.isSuccess() || response.getBody() == null) return;
            List<CachedRecentMessage> fresh = response.getBody();
            // An unchanged listing returns early, which avoids replacing the items, and rebuilding
            // the cells that follows, on every tick.
            if (sameListing(conversationList.getItems(), fresh)) return;
            conversationList.getItems().setAll(fresh);
            // Both this line and the full refresh write the same status wording, so the label
            // reads the same whichever path last updated the list.
            statusLabel.setText(fresh.isEmpty() ? "No recent conversations" : fresh.size() + " conversation(s) - live");
        });
        // Daemon thread, so a poll still in flight does not keep the JVM alive at exit.
        Thread thread = new Thread(task, "poll-recent-messages");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Two listings count as equal only when they have the same length and each position matches on
     * id, unread count, title, preview and update time, so a reorder counts as a change. Sender
     * name, type and raw JSON are not compared.
     */
    private static boolean sameListing(List<CachedRecentMessage> current, List<CachedRecentMessage> fresh) {
        if (current.size() != fresh.size()) return false;
        for (int i = 0; i < current.size(); i++) {
            CachedRecentMessage a = current.get(i);
            CachedRecentMessage b = fresh.get(i);
            // Id and unread count use != while the other three use Objects.equals, so a null
            // title, preview or time on both sides compares as equal.
            if (a.conversationId() != b.conversationId()
                    || a.unreadCount() != b.unreadCount()
                    || !Objects.equals(a.conversationTitle(), b.conversationTitle())
                    || !Objects.equals(a.preview(), b.preview())
                    || !Objects.equals(a.updatedAt(), b.updatedAt())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the widgets once. Toolbar buttons call the dialog and request methods below, and the
     * right pane holds a placeholder until a conversation opens.
     */
    private void buildLayout() {
        Label title = new Label("Messages");
        title.getStyleClass().add("nexus-screen-title");

        statusLabel.getStyleClass().add("nexus-toolbar-status");
        statusLabel.setText("Loading saved messages...");

        Button newMessageButton = new Button("New Message");
        newMessageButton.getStyleClass().add("nexus-btn-primary");
        newMessageButton.setOnAction(e -> showNewMessageDialog());

        Button newGroupButton = new Button("New Group");
        newGroupButton.getStyleClass().add("nexus-btn-primary");
        newGroupButton.setOnAction(e -> showNewGroupDialog());

        // Support shortcut is hidden for admins.
        Button supportButton = new Button("Contact Support");
        supportButton.getStyleClass().add("nexus-btn-secondary");
        supportButton.setOnAction(e -> startSupportConversation());
        // Clearing both visible and managed makes the hidden button give up its space in the
        // toolbar as well.
        supportButton.setVisible(!RoleGuard.isAdmin());
        supportButton.setManaged(!RoleGuard.isAdmin());

        Button openButton = new Button("Open web inbox");
        openButton.setOnAction(e -> openMessagesInBrowser());

        // The manual flag only picks a different status message; the request is the same one sent
        // at start-up.
        refreshButton.setOnAction(e -> refreshRecentMessages(true));

        Region spacer = new Region();
        // The growing spacer pushes the status label and the buttons to the right edge, with the
        // title at the left.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, title, spacer, statusLabel, newMessageButton, newGroupButton, supportButton, refreshButton, openButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        conversationList.getStyleClass().add("nexus-topic-feed");
        // The theme is read once, when the layout is built, so the inline background matches the
        // theme active at that moment.
        conversationList.setStyle(ThemeManager.get().isDark()
                ? "-fx-background-color: #0B1220; -fx-control-inner-background: #0B1220;"
                : "-fx-background-color: #FFFFFF; -fx-control-inner-background: #FFFFFF;");
        // Each cell owns its labels and reuses them across updateItem calls.
        conversationList.setCellFactory(lv -> new ConversationCell());

        rightPane.getChildren().add(new EmptyStateView(
                "",
                "Select a conversation",
                "Choose a message from the list to view the conversation."
        ));
        rightPane.getStyleClass().add("nexus-message-right-pane");

        SplitPane splitPane = new SplitPane(conversationList, rightPane);
        // The list takes about a third of the split width and the conversation the rest.
        splitPane.setDividerPositions(0.32);
        splitPane.getStyleClass().add("nexus-message-split");

        setTop(toolbar);
        setCenter(splitPane);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Reads the local cache synchronously on the calling thread. It runs at start-up and as the
     * fallback after a failed refresh. When the cache is empty, the right pane is set to an empty
     * state offering the web inbox, replacing whatever it showed.
     */
    private void loadCached() {
        List<CachedRecentMessage> messages = MessageCacheService.get().getCachedRecentMessages();
        conversationList.getItems().setAll(messages);
        statusLabel.setText(messages.isEmpty() ? "No saved messages" : messages.size() + " saved conversation(s)");
        if (messages.isEmpty()) {
            rightPane.getChildren().setAll(new EmptyStateView(
                    "",
                    "No messages saved yet",
                    "Connect to the internet to load your recent direct and group conversations.",
                    "Open web inbox",
                    this::openMessagesInBrowser
            ));
        }
        // Gives a constructor target its first chance against the cached rows before the network
        // answers.
        tryOpenInitialConversation();
    }

    /**
     * Full refresh with user feedback. The refresh button stays disabled until the task ends. A
     * success replaces the list, while an unsuccessful response or a thrown exception reloads the
     * cache.
     */
    private void refreshRecentMessages(boolean manual) {
        statusLabel.setText(manual ? "Refreshing messages..." : "Checking for recent messages...");
        refreshButton.setDisable(true);
        Task<ApiResponse<List<CachedRecentMessage>>> task = new Task<>() {
            @Override
            protected ApiResponse<List<CachedRecentMessage>> call() {
                return MessageCacheService.get().refreshRecentMessages();
            }
        };
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            ApiResponse<List<CachedRecentMessage>> response = task.getValue();
            // An unsuccessful ApiResponse is handled apart from an exception. This path keeps the
            // response's network-error flag to choose between the offline message and the general
            // one.
            if (response.isSuccess()) {
                conversationList.getItems().setAll(response.getBody());
                statusLabel.setText(response.getBody().isEmpty()
                        ? "No recent conversations"
                        : response.getBody().size() + " conversation(s) - live");
                tryOpenInitialConversation();
            } else {
                // loadCached writes its own status first; the next line overwrites it with the
                // failure reason.
                loadCached();
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - showing latest saved messages."
                        : "Could not refresh messages.");
            }
        });
        // If the task throws, re-enable the button and fall back to the cached list.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            // Same order as the unsuccessful-response branch: the cache reload sets a status, and
            // this line replaces it.
            loadCached();
            statusLabel.setText("Offline - showing latest saved messages.");
        });
        Thread thread = new Thread(task, "refresh-recent-messages");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Row renderer. As an inner class it reads conversationList and openConversationId and calls
     * openConversation on click.
     */
    private final class ConversationCell extends ListCell<CachedRecentMessage> {
        private final Label titleLabel = new Label();
        private final Label metaLabel = new Label();
        private final Label previewLabel = new Label();
        private final Label timeLabel = new Label();
        private final Label unreadBadge = new Label();
        private final StackPane avatarSlot = new StackPane();
        /**
         * These starting children are only a placeholder. updateItem sets the body to a fresh
         * header row plus the preview label on every update.
         */
        private final VBox body = new VBox(2, titleLabel, previewLabel);
        private final HBox card = new HBox(10, avatarSlot, body);

        ConversationCell() {
            titleLabel.getStyleClass().add("nexus-message-title");
            metaLabel.getStyleClass().add("nexus-message-meta");
            previewLabel.getStyleClass().add("nexus-message-preview");
            previewLabel.setWrapText(true);
            timeLabel.getStyleClass().add("nexus-message-meta");
            unreadBadge.getStyleClass().add("nexus-message-badge");
            card.getStyleClass().add("nexus-message-card");
            card.setPadding(new Insets(12));
            card.setAlignment(Pos.TOP_LEFT);
            // Body text grows to fill the row.
            HBox.setHgrow(body, Priority.ALWAYS);
            card.maxWidthProperty().bind(conversationList.widthProperty().subtract(24));
            // Keep the card within the list width so wrapped labels measure against it.
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            previewLabel.setMaxWidth(Double.MAX_VALUE);
            // Clicking anywhere on a filled cell opens its conversation, and clicking the row that
            // is already open builds a new conversation view again. Empty cells have no item, so
            // their clicks do nothing.
            setOnMouseClicked(e -> {
                CachedRecentMessage message = getItem();
                if (message != null) openConversation(message);
            });
        }

        @Override
        protected void updateItem(CachedRecentMessage message, boolean empty) {
            super.updateItem(message, empty);
            if (empty || message == null) {
                setGraphic(null);
                return;
            }
            // The type is compared ignoring case. Any other value, null included, is treated as a
            // direct conversation.
            boolean isGroup = "group".equalsIgnoreCase(message.conversationType());
            boolean isSupport = "support".equalsIgnoreCase(message.conversationType());

            // Title LEFT, relative time RIGHT of the same row.
            titleLabel.setText(message.conversationTitle());
            // A null or blank sender name counts as no sender, so no prefix is added to the
            // preview.
            String sender = message.senderName() == null || message.senderName().isBlank()
                    ? null : message.senderName();
            // A new top row and time label are built on every update, while the reused title label
            // is moved into the new row.
            HBox topRow = new HBox(8, titleLabel, relativeTimeLabel(message.updatedAt()));
            topRow.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(titleLabel, Priority.ALWAYS);

            // Group/support previews get "Sender: " prefixed; direct previews stand alone.
            previewLabel.setText((sender != null && (isGroup || isSupport) ? sender + ": " : "") + message.preview());
            avatarSlot.getChildren().setAll(buildAvatar(message, isGroup, isSupport));

            boolean unread = message.unreadCount() > 0;
            // The badge text is always set, but the badge is shown and takes layout space only
            // when the count is above zero. With 3 unread it reads `3`.
            unreadBadge.setText(String.valueOf(message.unreadCount()));
            unreadBadge.setVisible(unread);
            unreadBadge.setManaged(unread);
            HBox headerRow = new HBox(8, topRow, unreadBadge);
            headerRow.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(topRow, Priority.ALWAYS);

            body.getChildren().setAll(headerRow, previewLabel);
            // The null check comes first because, before anything is opened, there is no id to
            // match.
            boolean selected = openConversationId != null && openConversationId == message.conversationId();
            // The pseudo-class is written on every update, so a recycled cell drops the highlight
            // of the row it showed before.
            card.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), selected);
            setGraphic(card);
        }
    }

    /**
     * Groups/support render as a circular badge; a direct one-on-one uses the first
     * participant's avatar URL from the raw JSON, with initials as the label.
     */
    private Node buildAvatar(CachedRecentMessage message, boolean isGroup, boolean isSupport) {
        if (isSupport) {
            Node node = AvatarNodes.topic("NS", null);
            node.getStyleClass().add("nexus-group-avatar");
            return node;
        }
        if (isGroup) {
            Node node = AvatarNodes.topic("👥", null);
            node.getStyleClass().add("nexus-group-avatar");
            return node;
        }
        // A missing or unparseable raw JSON gives a null URL, and the avatar is built from the
        // initials alone.
        JsonNode raw = parseRawJson(message.rawJson());
        String avatarUrl = firstParticipantAvatar(raw);
        return AvatarNodes.topic(initialsOf(message.conversationTitle()), avatarUrl);
    }

    /**
     * Reads participants[0].avatar. It returns null when the JSON, the array or that field is
     * missing, when the array is empty, or when the field is JSON null.
     */
    private String firstParticipantAvatar(JsonNode raw) {
        if (raw == null) return null;
        JsonNode participants = raw.get("participants");
        if (participants == null || !participants.isArray() || participants.size() == 0) return null;
        JsonNode avatar = participants.get(0).get("avatar");
        return avatar == null || avatar.isNull() ? null : avatar.asText();
    }

    private Label relativeTimeLabel(Instant instant) {
        Label label = new Label(relativeTimeText(instant));
        label.getStyleClass().add("nexus-message-meta");
        return label;
    }

    private static String relativeTimeText(Instant instant) {
        return RelativeTime.describe(instant);
    }

    /**
     * Blank input and any parse exception both give null, so one bad cached row only loses its
     * avatar instead of breaking the list.
     */
    private static JsonNode parseRawJson(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return null;
        try {
            return JsonMapper.get().readTree(rawJson);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first letter of up to two whitespace-separated words, uppercased. For example,
     * `ada lovelace byron` gives `AL`, `Support` gives `S`, and a null or blank name gives `?`.
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() >= 2) break;
        }
        return initials.length() > 0 ? initials.toString() : "?";
    }

    /**
     * Replaces the right pane with a new conversation view each time. refresh() then re-runs
     * updateItem on the visible cells, so the highlight moves to this row.
     */
    private void openConversation(CachedRecentMessage message) {
        openConversationId = message.conversationId();
        rightPane.getChildren().setAll(new MessageConversationScreen(
                message.conversationId(),
                message.conversationTitle(),
                true
        ));
        conversationList.refresh();
    }

    private void openMessagesInBrowser() {
        // Trailing slashes are stripped before the path is added, so a base URL ending in one or
        // more `/` still gets exactly one slash before `conversations`.
        openUrl(AppConfig.get().getWebUrl().replaceAll("/+$", "") + "/conversations");
    }

    /**
     * Opens through the AWT Desktop browse action where the platform supports it. If building the
     * URI or launching throws, the status label shows the URL for the user to open by hand.
     */
    private void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                statusLabel.setText("Opening messages in browser...");
            } else {
                statusLabel.setText("Browser launch is not supported here.");
            }
        } catch (Exception ex) {
            statusLabel.setText("Open " + url + " in your browser.");
        }
    }

    /**
     * The dialog is modal. showAndWait keeps the JavaFX event loop running while waiting, so
     * search results still arrive and render inside it.
     */
    private void showNewMessageDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("New Message");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        content.setPrefWidth(420);

        TextField searchField = new TextField();
        searchField.setPromptText("Search by name or email");
        VBox resultsBox = new VBox(6);

        // Every run starts a separate lookup. Only the latest lookup's response clears resultsBox
        // and lists its matches.
        long[] searchSeq = {0};
        Runnable search = () -> {
            // Each run takes the next number. If runs 1 and 2 are both in flight, a late reply to
            // run 1 sees 2 != 1 and is dropped.
            long seq = ++searchSeq[0];
            // Null text is sent as an empty query, just as a blank field is on the automatic first
            // run.
            String query = searchField.getText() == null ? "" : searchField.getText().trim();
            Task<ApiResponse<MessagingDirectoryService.UserSearchEnvelope>> task = new Task<>() {
                @Override
                protected ApiResponse<MessagingDirectoryService.UserSearchEnvelope> call() {
                    return MessagingDirectoryService.get().searchUsers(query);
                }
            };
            task.setOnSucceeded(e -> {
                if (seq != searchSeq[0]) return;
                ApiResponse<MessagingDirectoryService.UserSearchEnvelope> response = task.getValue();
                resultsBox.getChildren().clear();
                // An empty match list shows a message. Any failed response shows one generic line,
                // with no separate offline wording.
                if (response.isSuccess() && response.getBody() != null) {
                    if (response.getBody().data().isEmpty()) {
                        resultsBox.getChildren().add(new Label("No matching people found."));
                    }
                    for (MessagingDirectoryService.UserDto user : response.getBody().data()) {
                        Label label = new Label(user.name() + " (" + user.email() + ")");
                        Region spacer = new Region();
                        HBox.setHgrow(spacer, Priority.ALWAYS);
                        Button messageButton = new Button("Message");
                        // Closes the dialog first. The conversation then starts in the background
                        // and opens in this screen's right pane.
                        messageButton.setOnAction(ev -> {
                            dialog.close();
                            startConversationWith(user);
                        });
                        HBox row = new HBox(8, label, spacer, messageButton);
                        row.setAlignment(Pos.CENTER_LEFT);
                        resultsBox.getChildren().add(row);
                    }
                } else {
                    resultsBox.getChildren().add(new Label("Could not load results."));
                }
            });
            new Thread(task, "search-messageable-users").start();
        };
        searchField.setOnAction(e -> search.run());
        Button searchButton = new Button("Search");
        searchButton.setOnAction(e -> search.run());

        content.getChildren().addAll(new HBox(8, searchField, searchButton), resultsBox);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 420);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);
        // Runs one search before the dialog shows, so it opens listing whatever an empty query
        // returns.
        search.run();
        dialog.showAndWait();
    }

    /**
     * Asks the server for a conversation with the user's id. On success it opens the conversation
     * at once, titled with the user's name, then refreshes the list so the new row appears.
     */
    private void startConversationWith(MessagingDirectoryService.UserDto user) {
        statusLabel.setText("Starting conversation with " + user.name() + "...");
        Task<ApiResponse<MessagingDirectoryService.ConversationResult>> task = new Task<>() {
            @Override
            protected ApiResponse<MessagingDirectoryService.ConversationResult> call() {
                return MessagingDirectoryService.get().startConversation(user.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<MessagingDirectoryService.ConversationResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                statusLabel.setText("Conversation started.");
                // Set before the refresh, so the new row is drawn as selected once the list
                // reloads.
                openConversationId = response.getBody().data().id();
                rightPane.getChildren().setAll(new MessageConversationScreen(
                        response.getBody().data().id(),
                        user.name(),
                        true
                ));
                refreshRecentMessages(false);
            } else {
                // The failure text prefers the offline message, then the server's error message,
                // then a generic line.
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not start conversation."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not start conversation."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not start conversation."));
        new Thread(task, "start-conversation").start();
    }

    /**
     * Same flow as starting a direct conversation, but the server picks the conversation and the
     * view gets a fixed title.
     */
    private void startSupportConversation() {
        statusLabel.setText("Opening support...");
        Task<ApiResponse<MessagingDirectoryService.ConversationResult>> task = new Task<>() {
            @Override
            protected ApiResponse<MessagingDirectoryService.ConversationResult> call() {
                return MessagingDirectoryService.get().startSupportConversation();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<MessagingDirectoryService.ConversationResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                long conversationId = response.getBody().data().id();
                statusLabel.setText("Support conversation opened.");
                openConversationId = conversationId;
                rightPane.getChildren().setAll(new MessageConversationScreen(
                        conversationId,
                        "NEXUS Support",
                        true
                ));
                refreshRecentMessages(false);
            } else {
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not open support."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not open support."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not open support."));
        Thread task_thread = new Thread(task, "start-support-conversation");
        task_thread.setDaemon(true);
        task_thread.start();
    }

    /**
     * Builds the group form. Candidates load once in the background, and filtering only hides
     * checkboxes, so ticked people stay selected even when filtered out of view.
     */
    private void showNewGroupDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("New Group");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getStyleClass().add("nexus-dialog-pane");

        VBox content = new VBox(16);
        content.setPadding(new Insets(18, 20, 18, 20));
        content.setPrefWidth(460);

        Label nameHeading = sectionHeading("GROUP NAME");
        TextField nameField = new TextField();
        nameField.setPromptText("e.g. CS 2025 Study Group");
        nameField.setPrefWidth(420);

        Label descHeading = sectionHeading("DESCRIPTION (OPTIONAL)");
        TextArea descriptionField = new TextArea();
        descriptionField.setPromptText("What's this group for?");
        descriptionField.setPrefRowCount(2);
        descriptionField.setPrefWidth(420);
        descriptionField.setWrapText(true);

        Label participantsHeading = sectionHeading("ADD PARTICIPANTS");
        TextField filterField = new TextField();
        filterField.setPromptText("Filter by name…");
        filterField.setPrefWidth(420);

        // Full list, filtered client-side as the user types.
        VBox candidatesBox = new VBox(2);
        Label loadingLabel = new Label("Loading people…");
        loadingLabel.getStyleClass().add("nexus-topic-meta");
        candidatesBox.getChildren().add(loadingLabel);

        ScrollPane candidatesScroll = new ScrollPane(candidatesBox);
        candidatesScroll.setFitToWidth(true);
        candidatesScroll.setPrefHeight(220);
        candidatesScroll.setMaxHeight(220);

        Label selectedHeading = sectionHeading("SELECTED (0)");

        // Keyed by user id in insertion order, so a person is held once and ids reach createGroup
        // in the order they were ticked.
        Map<Long, MessagingDirectoryService.UserDto> selected = new LinkedHashMap<>();
        Runnable updateSelectedCount = () -> selectedHeading.setText("SELECTED (" + selected.size() + ")");

        // Load the candidate list on open with an empty search query.
        Task<ApiResponse<MessagingDirectoryService.UserSearchEnvelope>> loadTask = new Task<>() {
            @Override
            protected ApiResponse<MessagingDirectoryService.UserSearchEnvelope> call() {
                return MessagingDirectoryService.get().searchUsers("");
            }
        };
        loadTask.setOnSucceeded(e -> {
            ApiResponse<MessagingDirectoryService.UserSearchEnvelope> response = loadTask.getValue();
            candidatesBox.getChildren().clear();
            // The detail shows either the network error message or the HTTP status plus any server
            // message, for example `HTTP 500 - ...`.
            if (!response.isSuccess()) {
                String detail = response.isNetworkError()
                        ? "Network error: " + response.getErrorMessage()
                        : ("HTTP " + response.getStatusCode()
                                + (response.getErrorMessage() != null ? " - " + response.getErrorMessage() : ""));
                Label loadErrorLabel = new Label("Could not load people. " + detail);
                loadErrorLabel.setWrapText(true);
                candidatesBox.getChildren().add(loadErrorLabel);
                return;
            }
            // A null body is treated the same as an empty list.
            if (response.getBody() == null || response.getBody().data().isEmpty()) {
                Label empty = new Label("No other people found.");
                empty.getStyleClass().add("nexus-topic-meta");
                candidatesBox.getChildren().add(empty);
                return;
            }
            for (MessagingDirectoryService.UserDto user : response.getBody().data()) {
                CheckBox box = new CheckBox(user.name() + "  (" + user.email() + ")");
                box.setUserData(user);
                // The listener keeps the map in step with each box, so the heading count always
                // equals the number of ticked boxes.
                box.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                    if (isSelected) selected.put(user.id(), user); else selected.remove(user.id());
                    updateSelectedCount.run();
                });
                candidatesBox.getChildren().add(box);
            }
        });
        new Thread(loadTask, "load-messageable-users").start();

        filterField.textProperty().addListener((obs, oldVal, newVal) -> {
            // The filter is trimmed and lower-cased with Locale.ROOT and matched as a substring of
            // the name or email. For example, `ann` keeps both `Joanne` and `Annabel` visible.
            String q = newVal == null ? "" : newVal.trim().toLowerCase(Locale.ROOT);
            for (Node node : candidatesBox.getChildren()) {
                // Children that are not user checkboxes, such as the loading or error label, are
                // skipped.
                if (!(node instanceof CheckBox box)) continue;
                Object userData = box.getUserData();
                if (!(userData instanceof MessagingDirectoryService.UserDto user)) continue;
                boolean matches = q.isEmpty()
                        || user.name().toLowerCase(Locale.ROOT).contains(q)
                        || user.email().toLowerCase(Locale.ROOT).contains(q);
                box.setVisible(matches);
                // Clearing managed as well collapses hidden rows, so the visible matches close up
                // at the top.
                box.setManaged(matches);
            }
        });

        Label errorLabel = new Label();
        errorLabel.getStyleClass().add("nexus-form-error");
        errorLabel.setWrapText(true);

        Button createButton = new Button("Create Group");
        createButton.getStyleClass().add("nexus-primary-btn");
        createButton.setMaxWidth(Double.MAX_VALUE);
        // Validates before any request is sent. The trimmed name needs at least 2 characters (`A`
        // fails, `AB` passes), and at least one box must be ticked. The button stays disabled
        // while the request runs, and createGroup re-enables it.
        createButton.setOnAction(e -> {
            String name = nameField.getText() == null ? "" : nameField.getText().trim();
            if (name.length() < 2) {
                errorLabel.setText("Group name must be at least 2 characters.");
                return;
            }
            if (selected.isEmpty()) {
                errorLabel.setText("Tick at least one other participant.");
                return;
            }
            errorLabel.setText("");
            createButton.setDisable(true);
            // List.copyOf snapshots the ticked ids, so boxes ticked while the request is in flight
            // do not change what is sent.
            createGroup(dialog, name, descriptionField.getText(), List.copyOf(selected.keySet()), errorLabel, createButton);
        });

        content.getChildren().addAll(
                nameHeading, nameField,
                descHeading, descriptionField,
                participantsHeading, filterField, candidatesScroll, selectedHeading,
                errorLabel, createButton
        );

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(500, 560);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);
        // Waits until the dialog closes, either through its Close button or after a successful
        // createGroup.
        dialog.showAndWait();
    }

    private Label sectionHeading(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("nexus-dashboard-section");
        return label;
    }

    /**
     * Sends the group request in the background. On success it closes the dialog, opens the new
     * group under the entered name and refreshes the list. On failure the dialog stays open with
     * the reason in its error label, so the user can edit and retry.
     */
    private void createGroup(Dialog<Void> dialog, String name, String description, List<Long> participantIds, Label errorLabel, Button createButton) {
        Task<ApiResponse<MessagingDirectoryService.ConversationResult>> task = new Task<>() {
            @Override
            protected ApiResponse<MessagingDirectoryService.ConversationResult> call() {
                return MessagingDirectoryService.get().createGroup(name, description, participantIds);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<MessagingDirectoryService.ConversationResult> response = task.getValue();
            // Re-enabled before the branch, so the button comes back whether or not creation
            // succeeded.
            createButton.setDisable(false);
            if (response.isSuccess() && response.getBody() != null) {
                dialog.close();
                statusLabel.setText("Group created.");
                openConversationId = response.getBody().data().id();
                rightPane.getChildren().setAll(new MessageConversationScreen(
                        response.getBody().data().id(),
                        name,
                        true
                ));
                refreshRecentMessages(false);
            } else {
                Platform.runLater(() -> errorLabel.setText(response.isNetworkError()
                        ? "Offline - could not create the group."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not create the group.")));
            }
        });
        // A thrown exception gets the same generic message and re-enabled button as a failed
        // response, leaving the form open for another try.
        task.setOnFailed(e -> {
            createButton.setDisable(false);
            Platform.runLater(() -> errorLabel.setText("Could not create the group."));
        });
        new Thread(task, "create-group").start();
    }
}
