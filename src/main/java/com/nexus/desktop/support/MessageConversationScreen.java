/*
 * Shows one conversation's message thread with a reply composer, running each server call in a
 * background Task and applying its result on the JavaFX thread in setOnSucceeded. The constructor
 * builds the layout, then starts the metadata fetch, the first page load and the poll timer, which
 * all run concurrently. The metadata result decides whether group-only controls appear and which
 * realtime channel is subscribed. The messages list is the shared state: paging, polling,
 * broadcasts and sending all merge into it by id, keep it ordered by creation time and call
 * renderMessages, which rebuilds every bubble and the receiptSlots map. Receipt updates then patch
 * only the tick glyphs through that map.
 */
package com.nexus.desktop.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.messages.ConversationSummaryDto;
import com.nexus.desktop.api.dto.messages.MessageDto;
import com.nexus.desktop.api.dto.messages.MessageListEnvelope;
import com.nexus.desktop.api.dto.messages.ParticipantDto;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.Channel;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.services.ConversationDetailService;
import com.nexus.desktop.services.GroupChatService;
import com.nexus.desktop.services.MessageThreadService;
import com.nexus.desktop.services.MessagingDirectoryService;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * The layout is a toolbar on top, a pinned banner above the scrolling thread in the center, and
 * the composer at the bottom. Mutable fields are changed on the JavaFX thread: background tasks
 * return results through setOnSucceeded, and broadcast handlers through Platform.runLater.
 */
public final class MessageConversationScreen extends BorderPane {
    /**
     * Shows month abbreviation, day and 24-hour time. The zone is required because an Instant
     * carries no calendar fields of its own to format.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("MMM d, HH:mm")
            .withZone(ZoneId.systemDefault());

    // Fallback poll interval used when Reverb is unavailable. Reverb-connected
    // clients throttle polling and rely on the WebSocket for realtime updates.
    private static final Duration POLL_INTERVAL = Duration.seconds(4);
    /**
     * Replaces the 4-second key frame once the realtime client reports a connection, so polling
     * becomes only a backstop for missed broadcasts.
     */
    private static final Duration POLL_INTERVAL_WITH_ECHO = Duration.minutes(2);
    /**
     * The ScrollPane vvalue runs from 0 at the top to 1 at the bottom. At 0.95 or more, the view
     * counts as following the thread and is scrolled down after new messages arrive.
     */
    private static final double NEAR_BOTTOM_THRESHOLD = 0.95;

    private final long conversationId;
    private final String title;
    private final boolean embedded;
    private final Label statusLabel = new Label("Loading messages...");
    private final Button olderButton = new Button("Load older");
    private final Button refreshButton = new Button("Refresh");
    private final Button sendButton = new Button("Send");
    private final Button excludeButton = new Button("Exclude members…");
    private final Button groupInfoButton = new Button("Group Info");
    private final Label pinnedBanner = new Label();
    private final TextArea replyInput = new TextArea();
    private final VBox messagesBox = new VBox(8);
    private final ScrollPane scrollPane = new ScrollPane(messagesBox);

    private final List<MessageDto> messages = new ArrayList<>();
    /**
     * Maps a message id to the StackPane holding its receipt ticks. Only the current user's
     * non-deleted messages get an entry. The map is cleared and refilled on every render, so
     * applyReceiptUpdates can swap one glyph without rebuilding the thread.
     */
    private final Map<Long, StackPane> receiptSlots = new HashMap<>();
    private final Timeline pollTimeline = new Timeline();
    private final Timeline typingIdleTimer = new Timeline();
    /**
     * Highest page loaded so far; "Load older" requests loadedPage + 1. Page 1 is the one loaded
     * on open and on refresh, and each following page is older.
     */
    private int loadedPage = 0;
    /**
     * Taken from the server's page meta. While loadedPage is below it, the older button is shown.
     */
    private int lastPage = 1;
    /**
     * Stays false until conversation metadata arrives. Until then, typing signals, the pin menu
     * item, the exclude picker and the group info button are all off.
     */
    private boolean isGroupConversation = false;
    /**
     * Participants from the metadata call; admin checks and the exclude picker read roles and ids
     * from here.
     */
    private List<ParticipantDto> participants = List.of();
    /**
     * Member ids picked in the exclude dialog. The set is copied into the next send request and
     * cleared only after that send succeeds.
     */
    private final Set<Long> excludedUserIds = new HashSet<>();
    /**
     * Set by subscribeRealtime; cleared and unsubscribed when the screen leaves its scene.
     */
    private Channel realtimeChannel;

    /**
     * Non-embedded form: the back button is shown and wired to navigation.
     */
    public MessageConversationScreen(long conversationId, String title) {
        this(conversationId, title, false);
    }

    public MessageConversationScreen(long conversationId, String title, boolean embedded) {
        this.conversationId = conversationId;
        // A null or blank title falls back to "Conversation" for the toolbar label.
        this.title = title == null || title.isBlank() ? "Conversation" : title;
        this.embedded = embedded;
        // Auto-stop typing indicator after a few seconds of inactivity.
        typingIdleTimer.getKeyFrames().add(new KeyFrame(Duration.seconds(3), e -> {
            if (isGroupConversation) {
                GroupChatService.get().sendTyping(conversationId, false);
            }
        }));

        // The layout must exist first, because every loader below writes into its labels, buttons
        // and message box.
        buildLayout();
        // The metadata fetch and the page-1 load run on separate threads, so their results may
        // apply in either order.
        loadConversationMeta();
        loadPage(1, false);
        startPolling();
    }

    /**
     * Polling starts at 4 seconds and drops to 2 minutes once the realtime connection is up.
     */
    private void startPolling() {
        // Fallback poll: running every POLL_INTERVAL while Reverb connects.
        pollTimeline.getKeyFrames().add(new KeyFrame(POLL_INTERVAL, e -> pollForNewMessages()));
        pollTimeline.setCycleCount(Animation.INDEFINITE);
        pollTimeline.play();

        // When the screen is removed from its scene, polling stops and the channel is released.
        // Without this, the timeline and subscription would keep working for a view no one sees.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                pollTimeline.stop();
                if (realtimeChannel != null) {
                    ReverbClient.get().unsubscribe(realtimeChannel);
                    realtimeChannel = null;
                }
            }
        });

        // Once Reverb connects, broadcasts push messages instantly; drop
        // the poll cadence down to one ping every ~2 minutes in case a
        // frame ever gets missed.
        ReverbClient.get().onConnect(() -> Platform.runLater(() -> {
            // The connect callback can arrive after the screen has left its scene. Without this
            // check, it would restart a timeline the scene listener already stopped.
            if (getScene() == null) return;
            pollTimeline.stop();
            // setAll swaps out the 4-second frame rather than adding a second one. The stop and
            // play around it make the new duration take effect.
            pollTimeline.getKeyFrames().setAll(new KeyFrame(POLL_INTERVAL_WITH_ECHO, e -> pollForNewMessages()));
            pollTimeline.play();
        }));
    }

    /**
     * Subscribe to the conversation's broadcast channel. Direct conversations
     * use a private channel; groups use a presence channel.
     * {@link #loadConversationMeta} triggers this once it knows the conversation type.
     */
    private void subscribeRealtime() {
        // The channel name carries the id; for example, conversation 42 becomes "group.42" or
        // "conversation.42". The call is made only after metadata arrives, so a failed metadata
        // call leaves the screen on 4-second polling alone.
        realtimeChannel = isGroupConversation
                ? ReverbClient.get().presenceChannel("group." + conversationId)
                : ReverbClient.get().privateChannel("conversation." + conversationId);

        // The DTO is mapped on the socket thread, but the list and nodes are changed only on the
        // JavaFX thread.
        realtimeChannel.on("message.sent", data -> {
            MessageDto message = mapBroadcastMessage(data);
            Platform.runLater(() -> appendLiveMessage(message));
        });
        realtimeChannel.on("message.receipt-updated", data -> {
            List<MessageListEnvelope.ReceiptUpdate> updates = new ArrayList<>();
            // A missing "updates" node iterates as empty. Explicit JSON nulls become null
            // timestamps, and a missing id reads as 0 from asLong.
            for (JsonNode node : data.path("updates")) {
                updates.add(new MessageListEnvelope.ReceiptUpdate(
                        node.path("id").asLong(),
                        node.path("delivered_at").isNull() ? null : node.path("delivered_at").asText(null),
                        node.path("read_at").isNull() ? null : node.path("read_at").asText(null)
                ));
            }
            Platform.runLater(() -> applyReceiptUpdates(updates));
        });
    }

    /**
     * Builds a MessageDto from the broadcast's flat fields. Missing fields become null, or 0 for
     * ids. isDeleted is false and both receipt timestamps are null, so the current user's own
     * message shows a single tick until a receipt update arrives.
     */
    private MessageDto mapBroadcastMessage(JsonNode data) {
        ParticipantDto sender = new ParticipantDto(
                data.path("sender_id").asLong(),
                data.path("sender_name").asText(null),
                data.path("sender_avatar").asText(null),
                null
        );
        return new MessageDto(
                data.path("id").asLong(),
                data.path("conversation_id").asLong(),
                sender,
                data.path("content").isNull() ? null : data.path("content").asText(null),
                false,
                data.path("type").asText(null),
                null,
                null,
                data.path("created_at").asText(null)
        );
    }

    private void appendLiveMessage(MessageDto message) {
        // The same message can arrive by broadcast, by poll and in the send response, so an id
        // already in the list is ignored.
        if (messages.stream().anyMatch(existing -> existing.id() == message.id())) {
            return;
        }
        // Measured before adding, because new content changes the scroll range and with it the
        // vvalue.
        boolean wasNearBottom = isNearBottom();
        messages.add(message);
        // The whole list is re-sorted, so an out-of-order broadcast lands in place. List.sort is
        // stable, and messages whose createdAt can't be parsed sort as EPOCH, at the top.
        messages.sort(Comparator.comparing(MessageConversationScreen::createdAtInstant));
        renderMessages();
        statusLabel.setText(messages.size() + " loaded");
        if (wasNearBottom) {
            scrollToBottom();
        }
    }

    private void pollForNewMessages() {
        // Asks only for messages newer than the largest id held. For example, ids 10, 12 and 11
        // give afterId 12, and an empty list gives 0.
        long afterId = messages.stream().mapToLong(MessageDto::id).max().orElse(0L);
        boolean wasNearBottom = isNearBottom();

        Task<ApiResponse<MessageListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<MessageListEnvelope> call() {
                return MessageThreadService.get().getAfter(conversationId, afterId);
            }
        };
        // Receipt updates are applied even when no new messages came. New messages are sorted
        // among themselves and appended after the existing ones; the whole list is not re-sorted.
        task.setOnSucceeded(e -> {
            ApiResponse<MessageListEnvelope> response = task.getValue();
            // A null or failed poll returns without touching the status label. A thrown exception
            // has no failure handler here, so it is silent too.
            if (response == null || !response.isSuccess()) {
                return;
            }
            MessageListEnvelope body = response.getBody();
            applyReceiptUpdates(body.receiptUpdates());
            List<MessageDto> incoming = body.data() == null ? List.of() : body.data();
            List<MessageDto> fresh = incoming.stream()
                    .filter(message -> messages.stream().noneMatch(existing -> existing.id() == message.id()))
                    .sorted(Comparator.comparing(MessageConversationScreen::createdAtInstant))
                    .toList();
            if (fresh.isEmpty()) {
                return;
            }
            messages.addAll(fresh);
            renderMessages();
            statusLabel.setText(messages.size() + " loaded");
            if (wasNearBottom) {
                scrollToBottom();
            }
        });

        // Daemon threads don't keep the JVM alive when the app exits. The same pattern is used by
        // the other loaders that call setDaemon.
        Thread thread = new Thread(task, "poll-new-messages");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Example: with the view scrolled to vvalue 0.97, this returns true and the caller scrolls to
     * the new bottom after adding messages.
     */
    private boolean isNearBottom() {
        return scrollPane.getVvalue() >= NEAR_BOTTOM_THRESHOLD;
    }

    private void buildLayout() {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Button backButton = new Button("Back");
        // Setting managed to false removes the hidden button from layout, so the title moves to
        // the left edge instead of leaving a gap.
        if (embedded) {
            backButton.setVisible(false);
            backButton.setManaged(false);
        } else {
            NavigationController.get().wireBack(backButton);
        }
        // Refresh reloads page 1 and replaces the list, dropping any older pages loaded before.
        refreshButton.setOnAction(e -> loadPage(1, false));
        // Older pages are prepended; the view is not scrolled, so it stays near the top.
        olderButton.setOnAction(e -> loadPage(loadedPage + 1, true));
        olderButton.getStyleClass().add("nexus-btn-secondary");
        groupInfoButton.getStyleClass().add("nexus-btn-secondary");
        groupInfoButton.setOnAction(e -> showGroupInfoDialog());
        // Shown only for group conversations (toggled in loadConversationMeta once we
        // know the conversation type).
        groupInfoButton.setVisible(false);
        groupInfoButton.setManaged(false);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The spacer grows to take all free width, pushing status and buttons to the right edge.
        HBox toolbar = new HBox(10, backButton, titleLabel, spacer, statusLabel, groupInfoButton, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("nexus-toolbar");

        messagesBox.setPadding(new Insets(14));
        messagesBox.getStyleClass().add("nexus-message-thread");
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("nexus-scroll");

        // Pinned-message banner (group conversations only). Hidden until we actually
        // load a pinned message into it. Sits above the message list.
        pinnedBanner.getStyleClass().add("nexus-pinned-banner");
        pinnedBanner.setWrapText(true);
        pinnedBanner.setMaxWidth(Double.MAX_VALUE);
        pinnedBanner.setVisible(false);
        pinnedBanner.setManaged(false);

        // Center = pinned banner stacked above the scrollable message list.
        VBox centerBox = new VBox(pinnedBanner, scrollPane);
        // Only the scroll pane grows vertically, so the banner keeps its natural height.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        replyInput.setPromptText("Write a reply...");
        replyInput.setWrapText(true);
        // Starts as a single line; the text listener below grows it.
        replyInput.setPrefRowCount(1);
        HBox.setHgrow(replyInput, Priority.ALWAYS);
        // Enter sends; Shift+Enter inserts a newline. The reply box
        // grows up to 5 lines.
        replyInput.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() != KeyCode.ENTER) return;
            event.consume();
            if (event.isShiftDown()) {
                insertAtCaret(replyInput, "\n");
            } else if (!sendButton.isDisabled()) {
                sendReply();
            }
        });
        replyInput.textProperty().addListener((obs, oldText, newText) -> {
            // Rows are the newline count plus one; for example, "a\nb\nc" gives 3. The result is
            // clamped to 1..5. Soft-wrapped lines are not counted.
            int lines = newText == null ? 1 : (int) newText.chars().filter(c -> c == '\n').count() + 1;
            replyInput.setPrefRowCount(Math.min(5, Math.max(1, lines)));
        });

        // Group-only: ping the server while typing so other members see
        // "X is typing…" via the presence channel. The 3-second
        // idle Timeline emits the stop signal if no further keystrokes arrive.
        replyInput.textProperty().addListener((obs, oldText, newText) -> {
            // Runs on every text change, including clear() after a send and emoji insertion.
            if (!isGroupConversation) return;
            // Every keystroke sends typing=true and restarts the 3-second timer. Blank text stops
            // the timer and sends typing=false if the timer was still running.
            boolean wasTyping = typingIdleTimer.getStatus() == Animation.Status.RUNNING;
            typingIdleTimer.stop();
            if (newText == null || newText.isBlank()) {
                // Clearing the box stops the signal at once instead of waiting 3 seconds. It is
                // sent only if the timer was still active, because after it fires, typing=false
                // has already gone out.
                if (wasTyping) GroupChatService.get().sendTyping(conversationId, false);
                return;
            }
            GroupChatService.get().sendTyping(conversationId, true);
            typingIdleTimer.playFromStart();
        });
        sendButton.getStyleClass().add("nexus-btn-primary");
        sendButton.setOnAction(e -> sendReply());

        // The "excluded members" picker only applies to group conversations and
        // is hidden until loadConversationMeta() can confirm the type.
        excludeButton.getStyleClass().add("nexus-btn-secondary");
        // Hidden and unmanaged here; loadConversationMeta makes it visible for groups.
        excludeButton.setOnAction(e -> openExcludePicker());
        excludeButton.setVisible(false);
        excludeButton.setManaged(false);

        // Emoji quick-insert: a small button opening a popup grid. Inserts the emoji at
        // the caret in the reply box.
        Button emojiButton = new Button("☺");
        emojiButton.getStyleClass().add("nexus-emoji-trigger");
        emojiButton.setTooltip(new Tooltip("Insert emoji"));
        emojiButton.setOnAction(e -> toggleEmojiPicker(emojiButton));

        // Paper-plane send button.
        sendButton.setText("➤");
        sendButton.getStyleClass().add("nexus-send-btn");
        sendButton.setTooltip(new Tooltip("Send"));

        replyInput.getStyleClass().add("nexus-reply-input");
        // [ replyInput | exclude (groups) | emoji | paper-plane send ]
        HBox composer = new HBox(8, replyInput, excludeButton, emojiButton, sendButton);
        composer.setAlignment(Pos.CENTER);
        composer.setPadding(new Insets(12));
        composer.getStyleClass().add("nexus-message-composer");

        setTop(toolbar);
        setCenter(centerBox);
        setBottom(composer);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Fetches the conversation header once on screen open so we know whether
     * this is a group (show {@link #excludeButton}) and who the participants
     * are (used to populate the picker). Failures are silent — the picker
     * simply stays hidden in that case so the thread is still usable.
     */
    private void loadConversationMeta() {
        // The task returns the service response. The success handler reads it on the JavaFX
        // thread.
        Task<ApiResponse<ConversationSummaryDto>> task = new Task<>() {
            @Override
            protected ApiResponse<ConversationSummaryDto> call() {
                return ConversationDetailService.get().getConversation(conversationId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ConversationSummaryDto> response = task.getValue();
            // A failed response returns before subscribeRealtime. The screen then keeps the
            // 4-second poll with no channel, and group controls stay hidden.
            if (!response.isSuccess() || response.getBody() == null) return;
            ConversationSummaryDto body = response.getBody();
            // Only a type of "group", in any case, enables group features. Every other value is
            // treated as a direct conversation.
            isGroupConversation = "group".equalsIgnoreCase(body.type());
            participants = body.participants() == null ? List.of() : body.participants();
            excludeButton.setVisible(isGroupConversation);
            excludeButton.setManaged(isGroupConversation);
            groupInfoButton.setVisible(isGroupConversation);
            groupInfoButton.setManaged(isGroupConversation);
            if (isGroupConversation) {
                // The pinned banner exists only for groups, so the detail call is skipped for
                // direct chats.
                loadPinnedMessage();
            }
            // Called once per successful metadata load, for both conversation types.
            subscribeRealtime();
        });
        Thread thread = new Thread(task, "load-conversation-meta");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds a fresh dialog each time from the current participants list and the current exclusion
     * set.
     */
    private void openExcludePicker() {
        Long myId = UserSession.get().getUserId();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Exclude members");
        dialog.setHeaderText("Choose members who should not see your next message.\nThis only applies to the message you send next.");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        VBox checkboxList = new VBox(6);
        checkboxList.setPadding(new Insets(8));
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (ParticipantDto participant : participants) {
            // Skip yourself — you can't exclude yourself from your own messages.
            if (myId != null && participant.id() == myId) continue;
            CheckBox box = new CheckBox(participant.name());
            box.setUserData(participant.id());
            // Boxes are pre-checked from the current set, so reopening shows the earlier choice.
            box.setSelected(excludedUserIds.contains(participant.id()));
            // Show a little avatar (image or initials bubble) next to each name.
            box.setGraphic(AvatarNodes.message(initialsOf(participant.name()), participant.avatar()));
            box.setContentDisplay(ContentDisplay.LEFT);
            box.setGraphicTextGap(8);
            checkBoxes.add(box);
            checkboxList.getChildren().add(box);
        }
        // Also covers a group where the current user is the only participant.
        if (checkBoxes.isEmpty()) {
            checkboxList.getChildren().add(new Label("No other members in this group."));
        }
        dialog.getDialogPane().setContent(checkboxList);
        Dialogs.theme(dialog);

        // OK replaces the whole set with the checked boxes; Cancel or closing keeps the previous
        // set. For example, two checked boxes give "Excluding 2 member(s)".
        dialog.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                excludedUserIds.clear();
                for (CheckBox box : checkBoxes) {
                    if (box.isSelected()) {
                        // The user data holds the participant id set when the box was built.
                        excludedUserIds.add((Long) box.getUserData());
                    }
                }
                excludeButton.setText(excludedUserIds.isEmpty() ? "Exclude members…" : "Excluding " + excludedUserIds.size() + " member(s)");
            }
        });
    }

    /** Group info dialog: list, remove and mute members, and add new ones. */
    private void showGroupInfoDialog() {
        // Loads the member list and the people directory on separate threads while the dialog is
        // open.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Group Info");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        content.setPrefWidth(440);

        // ── Current members ─────────────────────────────────────────────
        Label membersHeading = new Label("Members");
        membersHeading.getStyleClass().add("nexus-screen-title");
        VBox membersBox = new VBox(6);
        // Holder lets the reload closure pass itself on - used to refresh after a change.
        final Runnable[] reloadHolder = new Runnable[1];
        reloadHolder[0] = () -> {
            Task<ApiResponse<GroupChatService.MemberListEnvelope>> task = new Task<>() {
                @Override
                protected ApiResponse<GroupChatService.MemberListEnvelope> call() {
                    return GroupChatService.get().listMembers(conversationId);
                }
            };
            task.setOnSucceeded(e -> {
                ApiResponse<GroupChatService.MemberListEnvelope> response = task.getValue();
                // Cleared before either outcome, so a reload never leaves stale rows next to an
                // error.
                membersBox.getChildren().clear();
                if (!response.isSuccess() || response.getBody() == null) {
                    String detail = response.isNetworkError()
                            ? "Network error: " + response.getErrorMessage()
                            : "HTTP " + response.getStatusCode()
                                + (response.getErrorMessage() != null ? " - " + response.getErrorMessage() : "");
                    Label errorLabel = new Label("Could not load members. " + detail);
                    errorLabel.setWrapText(true);
                    membersBox.getChildren().add(errorLabel);
                    return;
                }
                // Admin status comes from the participants loaded with the conversation metadata,
                // not from this member list.
                boolean iAmAdmin = isCurrentUserGroupAdmin();
                Long myId = UserSession.get().getUserId();
                for (GroupChatService.MemberDto member : response.getBody().data()) {
                    membersBox.getChildren().add(memberRow(member, iAmAdmin, myId, reloadHolder[0]));
                }
                // Rows are added first, so this placeholder appears only when the list was empty.
                if (response.getBody().data().isEmpty()) {
                    membersBox.getChildren().add(new Label("No members returned."));
                }
            });
            new Thread(task, "load-group-members").start();
        };
        // Runs the first load immediately; later runs come from remove, mute and add callbacks.
        reloadHolder[0].run();

        // ── Add a person ────────────────────────────────────────────────
        Label addHeading = new Label("Add member");
        addHeading.getStyleClass().add("nexus-screen-title");
        TextField filterField = new TextField();
        filterField.setPromptText("Filter by name…");
        VBox candidatesBox = new VBox(2);
        Label candidatesLoading = new Label("Loading people…");
        candidatesLoading.getStyleClass().add("nexus-topic-meta");
        candidatesBox.getChildren().add(candidatesLoading);
        ScrollPane candidatesScroll = new ScrollPane(candidatesBox);
        candidatesScroll.setFitToWidth(true);
        candidatesScroll.setPrefHeight(180);
        candidatesScroll.setMaxHeight(180);
        final List<CheckBox> candidateCheckboxes = new ArrayList<>();

        Task<ApiResponse<MessagingDirectoryService.UserSearchEnvelope>> loadTask = new Task<>() {
            @Override
            protected ApiResponse<MessagingDirectoryService.UserSearchEnvelope> call() {
                // An empty query asks the directory for everyone the service returns. Narrowing is
                // then done locally by the filter field.
                return MessagingDirectoryService.get().searchUsers("");
            }
        };
        loadTask.setOnSucceeded(e -> {
            ApiResponse<MessagingDirectoryService.UserSearchEnvelope> response = loadTask.getValue();
            candidatesBox.getChildren().clear();
            // The checkbox list is reset with the box, so the filter and the add button see only
            // boxes from this load.
            candidateCheckboxes.clear();
            if (!response.isSuccess()) {
                String detail = response.isNetworkError()
                        ? "Network error: " + response.getErrorMessage()
                        : "HTTP " + response.getStatusCode()
                            + (response.getErrorMessage() != null ? " - " + response.getErrorMessage() : "");
                Label errorLabel = new Label("Could not load people. " + detail);
                errorLabel.setWrapText(true);
                candidatesBox.getChildren().add(errorLabel);
                return;
            }
            // A null body or empty data shows a placeholder; no checkboxes exist then, so "Add
            // selected" does nothing.
            if (response.getBody() == null || response.getBody().data().isEmpty()) {
                Label empty = new Label("No other people found.");
                empty.getStyleClass().add("nexus-topic-meta");
                candidatesBox.getChildren().add(empty);
                return;
            }
            for (MessagingDirectoryService.UserDto user : response.getBody().data()) {
                // Labels read as name and email; for example, "Dana  (dana@host)". The DTO stored
                // as user data feeds both the filter and the add action.
                CheckBox box = new CheckBox(user.name() + "  (" + user.email() + ")");
                box.setUserData(user);
                candidateCheckboxes.add(box);
                candidatesBox.getChildren().add(box);
            }
        });
        new Thread(loadTask, "load-messageable-users").start();

        // The query is trimmed and lowercased with Locale.ROOT, so matching doesn't depend on the
        // default locale. For example, "  AN " becomes "an", which matches a name containing
        // "Dana".
        filterField.textProperty().addListener((obs, oldVal, newVal) -> {
            String q = newVal == null ? "" : newVal.trim().toLowerCase(Locale.ROOT);
            for (CheckBox box : candidateCheckboxes) {
                Object userData = box.getUserData();
                // Skips any box whose user data is not a user DTO.
                if (!(userData instanceof MessagingDirectoryService.UserDto user)) continue;
                boolean matches = q.isEmpty()
                        || user.name().toLowerCase(Locale.ROOT).contains(q)
                        || user.email().toLowerCase(Locale.ROOT).contains(q);
                box.setVisible(matches);
                // Setting managed to false collapses hidden boxes, so matches stack without gaps.
                box.setManaged(matches);
            }
        });

        Button addSelectedButton = new Button("Add selected");
        addSelectedButton.getStyleClass().add("nexus-primary-btn");
        addSelectedButton.setMaxWidth(Double.MAX_VALUE);
        addSelectedButton.setOnAction(e -> {
            List<MessagingDirectoryService.UserDto> toAdd = candidateCheckboxes.stream()
                    .filter(CheckBox::isSelected)
                    .map(box -> (MessagingDirectoryService.UserDto) box.getUserData())
                    .toList();
            if (toAdd.isEmpty()) return;
            // addMember only starts its thread and returns, so the button is enabled again right
            // after the requests start. Each successful add triggers its own member reload.
            addSelectedButton.setDisable(true);
            // Each add runs on its own thread and refreshes the member list on success.
            for (MessagingDirectoryService.UserDto user : toAdd) {
                addMember(user.id(), reloadHolder[0]);
            }
            addSelectedButton.setDisable(false);
            // Clear the selection.
            candidateCheckboxes.forEach(box -> box.setSelected(false));
        });

        content.getChildren().addAll(
                membersHeading,
                membersBox,
                addHeading,
                filterField,
                candidatesScroll,
                addSelectedButton);

        // The outer scroll pane keeps a long member list usable within the fixed 480×520 size.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(480, 520);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);
        // showAndWait runs a nested event loop, so the member and directory tasks still apply
        // their results while the dialog is open.
        dialog.showAndWait();
    }

    /** Builds one row in the "Members" section: name + status markers + remove/leave and mute actions. */
    private HBox memberRow(GroupChatService.MemberDto member, boolean iAmAdmin, Long myId, Runnable reload) {
        // Example label: an admin who is muted and online reads "Name (admin) · muted · online".
        Label nameLabel = new Label(member.name()
                + (member.isAdmin() ? " (admin)" : "")
                + (member.isMuted() ? " · muted" : "")
                + (member.isOnline() ? " · online" : ""));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, nameLabel, spacer);
        row.setAlignment(Pos.CENTER_LEFT);

        // Compares the member id with the session user id; a null session id never matches.
        boolean isMe = myId != null && member.id() == myId;
        // Admins may remove anyone, and any member may remove themselves. The current user's row
        // says "Leave" instead of "Remove".
        if (iAmAdmin || isMe) {
            Button removeButton = new Button(isMe ? "Leave" : "Remove");
            removeButton.setOnAction(e -> {
                Task<ApiResponse<Void>> task = new Task<>() {
                    @Override
                    protected ApiResponse<Void> call() {
                        return GroupChatService.get().removeMember(conversationId, member.id());
                    }
                };
                task.setOnSucceeded(ev -> {
                    // Leaving is checked first, because after leaving, a member reload is no
                    // longer useful.
                    if (task.getValue().isSuccess() && isMe) {
                        // Having left, the user can no longer list the members: close the list
                        // and return to the inbox, which no longer shows this chat.
                        row.getScene().getWindow().hide();
                        NavigationController.get().resetTo(new MessagesScreen());
                    } else if (task.getValue().isSuccess()) {
                        reload.run();
                    } else {
                        // Errors go to the screen's status label behind the dialog, not into the
                        // dialog.
                        statusLabel.setText("Could not remove " + member.name() + ".");
                    }
                });
                new Thread(task, "remove-member").start();
            });
            row.getChildren().add(removeButton);
        }

        // Admins can mute / unmute group members (except themselves).
        if (iAmAdmin && !isMe) {
            Button muteButton = new Button(member.isMuted() ? "Unmute" : "Mute");
            muteButton.setOnAction(e -> {
                Task<ApiResponse<Void>> task = new Task<>() {
                    @Override
                    protected ApiResponse<Void> call() {
                        // The member's muted flag from the time the row was built picks the
                        // direction: muted members are unmuted, all others muted.
                        return member.isMuted()
                                ? GroupChatService.get().unmuteMember(conversationId, member.id())
                                : GroupChatService.get().muteMember(conversationId, member.id());
                    }
                };
                task.setOnSucceeded(ev -> {
                    if (task.getValue().isSuccess()) {
                        reload.run();
                    } else {
                        statusLabel.setText("Could not update mute state for " + member.name() + ".");
                    }
                });
                new Thread(task, "toggle-mute-member").start();
            });
            row.getChildren().add(muteButton);
        }
        return row;
    }

    /**
     * Runs one add request. On success, it calls the reload passed in, which rebuilds the member
     * list.
     */
    private void addMember(long userId, Runnable reload) {
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override
            protected ApiResponse<Void> call() {
                return GroupChatService.get().addMember(conversationId, userId);
            }
        };
        task.setOnSucceeded(e -> {
            if (task.getValue().isSuccess()) {
                reload.run();
            } else {
                statusLabel.setText("Could not add that person to the group.");
            }
        });
        new Thread(task, "add-member").start();
    }

    /**
     * Page 1 without prepend replaces the whole list and scrolls to the bottom. A higher page with
     * prepend merges older messages at the top and leaves the scroll position alone.
     */
    private void loadPage(int page, boolean prepend) {
        // Disables refresh, send and older while the request runs; each outcome below calls
        // setBusy(false, ...).
        setBusy(true, page == 1 ? "Loading messages..." : "Loading older messages...");
        Task<ApiResponse<MessageListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<MessageListEnvelope> call() {
                return MessageThreadService.get().getMessages(conversationId, page);
            }
        };
        task.setOnSucceeded(e -> {
            setBusy(false, null);
            ApiResponse<MessageListEnvelope> response = task.getValue();
            // On failure the current list is redrawn, so the empty placeholder or older button
            // reflects the state that is still held.
            if (!response.isSuccess()) {
                statusLabel.setText(response.isNetworkError() ? "Offline - could not load messages." : "Could not load messages.");
                renderMessages();
                return;
            }

            MessageListEnvelope body = response.getBody();
            // Copied into an ArrayList because sort mutates in place, and the body's list may be
            // unmodifiable.
            List<MessageDto> pageMessages = body.data() == null ? List.of() : new ArrayList<>(body.data());
            pageMessages.sort(Comparator.comparing(MessageConversationScreen::createdAtInstant));
            if (prepend) {
                // Ids already held are dropped. If page boundaries shift between requests,
                // messages already shown are not duplicated.
                List<MessageDto> fresh = pageMessages.stream()
                        .filter(message -> messages.stream().noneMatch(existing -> existing.id() == message.id()))
                        .toList();
                messages.addAll(0, fresh);
            } else {
                messages.clear();
                messages.addAll(pageMessages);
            }
            loadedPage = page;
            // Without meta, the current page counts as the last one. For example, loadedPage 2
            // with missing meta gives lastPage 2, and the older button hides.
            lastPage = body.meta() == null ? page : body.meta().lastPage();
            renderMessages();
            statusLabel.setText(messages.isEmpty() ? "No messages yet" : messages.size() + " loaded");
            if (!prepend) {
                scrollToBottom();
            }
        });
        // Reached when call() throws, not when the server returns an error response.
        task.setOnFailed(e -> {
            setBusy(false, null);
            statusLabel.setText("Could not load messages.");
            renderMessages();
        });

        Thread thread = new Thread(task, "load-message-thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Common emojis offered by the quick emoji popup. */
    private static final String[] COMMON_EMOJI = {
            "☺", "☹", "❤", "★", "✔", "✖", "✌", "☝", "✋", "❤",
            "☀", "☁", "⚡", "❄", "♪", "✨", "❗", "❓", "⭐", "♠",
            "♣", "♥", "♦", "♻"
    };

    /**
     * A new popup is built on every open. The field keeps the one that is showing, so the toggle
     * and each option's handler can hide it.
     */
    private Popup emojiPopup;

    private void toggleEmojiPicker(Button anchor) {
        // A second press while the popup is open just closes it.
        if (emojiPopup != null && emojiPopup.isShowing()) { emojiPopup.hide(); return; }
        FlowPane grid = new FlowPane(4, 4);
        grid.setPrefWidth(220);
        grid.setPadding(new Insets(8));
        for (String emoji : COMMON_EMOJI) {
            Button emojiOption = new Button(emoji);
            emojiOption.getStyleClass().add("nexus-emoji-option");
            // Each option inserts its emoji at the caret and closes the popup.
            emojiOption.setOnAction(e -> {
                insertAtCaret(replyInput, emoji);
                emojiPopup.hide();
            });
            grid.getChildren().add(emojiOption);
        }
        VBox popupContent = new VBox(grid);
        popupContent.getStyleClass().add("nexus-emoji-popup");
        emojiPopup = new Popup();
        emojiPopup.setAutoHide(true);
        emojiPopup.getContent().add(popupContent);
        // Placed above the anchor: the anchor's screen y, minus the popup's preferred height at
        // width 220, minus a 6-pixel gap.
        emojiPopup.show(anchor, anchor.localToScreen(0, 0).getX(),
                anchor.localToScreen(0, 0).getY() - popupContent.prefHeight(220) - 6);
    }

    /**
     * The caret is moved past the inserted text. For example, caret 3 plus a one-character emoji
     * gives caret 4. Length counts UTF-16 units, matching TextArea caret positions.
     */
    private void insertAtCaret(TextArea field, String text) {
        int caret = field.getCaretPosition();
        field.insertText(caret, text);
        field.requestFocus();
        field.positionCaret(caret + text.length());
    }

    private void sendReply() {
        // Leading and trailing whitespace is trimmed from what is sent; blank input only updates
        // the status.
        String content = replyInput.getText() == null ? "" : replyInput.getText().trim();
        if (content.isBlank()) {
            statusLabel.setText("Write a message first.");
            return;
        }

        // A snapshot is taken so picker changes during the request don't change what is sent. The
        // task thread reads an unchanging list.
        List<Long> excludedForThisMessage = List.copyOf(excludedUserIds);
        // Disabling send also blocks the Enter key path, so one message can't be submitted twice
        // while in flight.
        setBusy(true, "Sending...");
        Task<ApiResponse<MessageDto>> task = new Task<>() {
            @Override
            protected ApiResponse<MessageDto> call() {
                return MessageThreadService.get().sendMessage(conversationId, content, excludedForThisMessage);
            }
        };
        task.setOnSucceeded(e -> {
            setBusy(false, null);
            ApiResponse<MessageDto> response = task.getValue();
            // On failure the text and exclusions stay, so the user can retry as is.
            if (!response.isSuccess()) {
                statusLabel.setText(response.isNetworkError() ? "Offline - message not sent." : "Could not send message.");
                return;
            }
            replyInput.clear();
            // Reset per-message exclusions after a successful send so the next
            // message starts fresh; the user can re-open the picker if they want
            // to exclude the same people again.
            excludedUserIds.clear();
            excludeButton.setText("Exclude members…");
            // A broadcast or poll may already have added this id before the response arrived.
            // Removing it first keeps one copy, with the server's response winning.
            messages.removeIf(message -> message.id() == response.getBody().id());
            messages.add(response.getBody());
            // Sorted after adding, in case a later message was already in the list.
            messages.sort(Comparator.comparing(MessageConversationScreen::createdAtInstant));
            renderMessages();
            statusLabel.setText("Message sent");
            scrollToBottom();
        });
        task.setOnFailed(e -> {
            setBusy(false, null);
            statusLabel.setText("Could not send message.");
        });
        Thread thread = new Thread(task, "send-message");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rebuilds the thread from scratch. receiptSlots is cleared first, so receipt updates never
     * patch panes that are no longer shown.
     */
    private void renderMessages() {
        receiptSlots.clear();
        messagesBox.getChildren().clear();
        // The older button always goes first, at the top of the thread, and is hidden and
        // unmanaged once the last page is loaded.
        olderButton.setDisable(loadedPage >= lastPage);
        olderButton.setVisible(loadedPage < lastPage);
        olderButton.setManaged(loadedPage < lastPage);
        messagesBox.getChildren().add(olderButton);

        if (messages.isEmpty()) {
            Label empty = new Label("No messages in this conversation yet.");
            empty.getStyleClass().add("nexus-inline-muted");
            messagesBox.getChildren().add(empty);
            return;
        }

        for (MessageDto message : messages) {
            messagesBox.getChildren().add(messageBubble(message));
        }
    }

    /**
     * Returns one row: a centered pill for system messages, or a bubble aligned right for the
     * current user and left with an avatar for others.
     */
    private HBox messageBubble(MessageDto message) {
        // System message - centered pill row.
        if ("system".equals(message.type())) {
            Label line = new Label(message.content());
            line.getStyleClass().add("nexus-message-system-pill");
            line.setWrapText(true);
            HBox sysWrap = new HBox(line);
            sysWrap.setAlignment(Pos.CENTER);
            sysWrap.setMaxWidth(Double.MAX_VALUE);
            return sysWrap;
        }
        Long currentUserId = UserSession.get().getUserId();
        // A message counts as mine only when both the sender and the session id are known and
        // equal.
        boolean mine = message.sender() != null && currentUserId != null && message.sender().id() == currentUserId;
        String sender = mine ? "You" : message.sender() == null ? "Unknown" : message.sender().name();
        // Deleted messages, or those without content, show a fixed placeholder instead of their
        // text.
        String content = message.isDeleted() || message.content() == null ? "This message was deleted." : message.content();

        Label meta = new Label(sender);
        meta.getStyleClass().add("nexus-message-meta");
        Label time = new Label(formatTime(message.createdAt()));
        time.getStyleClass().add("nexus-message-meta");
        HBox metaBox = new HBox(6, meta, time);
        metaBox.setAlignment(mine ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // Mine: receipt ticks sit just right of the time; the ⌄ caret is added after.
        if (mine && !message.isDeleted()) {
            StackPane slot = new StackPane(receiptTicks(message));
            receiptSlots.put(message.id(), slot);
            metaBox.getChildren().add(slot);
        }

        Label body = new Label(content);
        body.setWrapText(true);
        body.getStyleClass().add("nexus-message-body");

        VBox bubble = new VBox(4, metaBox, body);
        bubble.getStyleClass().add(mine ? "nexus-message-bubble-mine" : "nexus-message-bubble");
        bubble.setMaxWidth(620);

        // Per-message options menu (right-click or hover caret).
        if (!message.isDeleted()) {
            ContextMenu menu = buildMessageMenu(message, mine);
            bubble.setOnContextMenuRequested(e -> {
                e.consume();
                menu.show(bubble, e.getScreenX(), e.getScreenY());
            });
            Button caret = new Button("⌄");
            caret.getStyleClass().add("nexus-message-caret");
            caret.setTooltip(new Tooltip("Message options"));
            caret.setVisible(false);
            caret.setOnAction(e -> menu.show(caret, Side.BOTTOM, 0, 0));
            // Mine: caret after the receipt ticks (end of row); others: at the start.
            metaBox.getChildren().add(mine ? metaBox.getChildren().size() : 0, caret);
            bubble.setOnMouseEntered(e -> caret.setVisible(true));
            // The caret stays visible while the menu is open, and the menu's hidden handler
            // removes it afterwards.
            bubble.setOnMouseExited(e -> { if (!menu.isShowing()) caret.setVisible(false); });
            menu.setOnHidden(e -> caret.setVisible(false));
        }

        // Only other people's messages get an avatar; a missing sender gives initials "?" and no
        // image.
        HBox row = mine
                ? new HBox(bubble)
                : new HBox(
                        8,
                        AvatarNodes.message(initialsOf(message.sender() == null ? null : message.sender().name()),
                                message.sender() == null ? null : message.sender().avatar()),
                        bubble);
        row.setAlignment(mine ? Pos.CENTER_RIGHT : Pos.TOP_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    /**
     * Copy is always offered. Delete needs the user's own message or an admin or owner role; pin
     * also needs a group conversation.
     */
    private ContextMenu buildMessageMenu(MessageDto message, boolean mine) {
        ContextMenu menu = new ContextMenu();
        MenuItem copyItem = new MenuItem("Copy text");
        copyItem.setOnAction(e -> copyMessageText(message));
        menu.getItems().add(copyItem);

        boolean isAdmin = isCurrentUserGroupAdmin();
        if (mine || isAdmin) {
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(e -> confirmDeleteMessage(message));
            menu.getItems().add(deleteItem);
        }
        if (isGroupConversation && isAdmin) {
            MenuItem pinItem = new MenuItem("Pin");
            pinItem.setOnAction(e -> pinMessage(message));
            menu.getItems().add(pinItem);
        }
        return menu;
    }

    /**
     * Null content copies an empty string rather than failing.
     */
    private void copyMessageText(MessageDto message) {
        String text = message.content() == null ? "" : message.content();
        ClipboardContent clip = new ClipboardContent();
        clip.putString(text);
        Clipboard.getSystemClipboard().setContent(clip);
        statusLabel.setText("Message copied.");
    }

    /**
     * True when the session user appears in participants with role admin or owner, in any case. No
     * session user, or an empty participants list, gives false.
     */
    private boolean isCurrentUserGroupAdmin() {
        Long myId = UserSession.get().getUserId();
        if (myId == null) return false;
        return participants.stream().filter(p -> p.id() == myId)
                .anyMatch(p -> "admin".equalsIgnoreCase(p.role()) || "owner".equalsIgnoreCase(p.role()));
    }

    /**
     * Deletion runs only after an explicit Yes.
     */
    private void confirmDeleteMessage(MessageDto message) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Delete this message? This can't be undone.",
                ButtonType.YES, ButtonType.CANCEL);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(button -> { if (button == ButtonType.YES) deleteMessage(message); });
    }

    /**
     * On success, page 1 is reloaded and replaces the list, so older pages loaded before are
     * dropped.
     */
    private void deleteMessage(MessageDto message) {
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override
            protected ApiResponse<Void> call() {
                return GroupChatService.get().deleteMessage(message.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            statusLabel.setText(response.isSuccess() ? "Message deleted."
                    : response.isNetworkError() ? "Offline - can't delete right now." : "Could not delete the message.");
            if (response.isSuccess()) loadPage(1, false);
        });
        task.setOnFailed(e -> statusLabel.setText("Could not delete the message."));
        Thread thread = new Thread(task, "delete-message");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * On success, the banner is refreshed from the group detail call; the thread itself is not
     * reloaded.
     */
    private void pinMessage(MessageDto message) {
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override
            protected ApiResponse<Void> call() {
                return GroupChatService.get().pinMessage(conversationId, message.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            statusLabel.setText(response.isSuccess() ? "Message pinned."
                    : response.isNetworkError() ? "Offline - can't pin right now." : "Could not pin the message.");
            // Refresh the banner from the group detail call.
            if (response.isSuccess()) loadPinnedMessage();
        });
        task.setOnFailed(e -> statusLabel.setText("Could not pin the message."));
        Thread thread = new Thread(task, "pin-message");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Pulls the group detail blob (which carries the pinned messages)
     * and updates the banner. The banner is hidden when there is none.
     */
    private void loadPinnedMessage() {
        Task<ApiResponse<GroupChatService.GroupDetailDto>> task = new Task<>() {
            @Override
            protected ApiResponse<GroupChatService.GroupDetailDto> call() {
                return GroupChatService.get().getGroupDetail(conversationId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<GroupChatService.GroupDetailDto> response = task.getValue();
            if (!response.isSuccess() || response.getBody() == null) {
                return;
            }
            List<GroupChatService.PinnedMessageDto> pins = response.getBody().pinnedMessages();
            if (pins != null && !pins.isEmpty()) {
                GroupChatService.PinnedMessageDto latest = pins.get(0);
                pinnedBanner.setText("📌 Pinned: " + latest.content());
                pinnedBanner.setVisible(true);
                pinnedBanner.setManaged(true);
            } else {
                pinnedBanner.setVisible(false);
                pinnedBanner.setManaged(false);
            }
        });
        Thread thread = new Thread(task, "load-pinned-message");
        thread.setDaemon(true);
        thread.start();
    }

    /** A compact delivery-receipt ticks glyph: single ✓ sent, double ✓ delivered or read. */
    private static SVGPath receiptTicks(MessageDto message) {
        boolean read = hasValue(message.readAt());
        boolean delivered = hasValue(message.deliveredAt());
        SVGPath ticks = new SVGPath();
        ticks.setContent(!read && !delivered
                ? "M1 5.7 L4.1 8.8 L10 1.8"
                : "M1 5.5 L4.2 8.7 L9.5 1.8 M6 5.5 L9.2 8.7 L14.5 1.8");
        ticks.setFill(null);
        ticks.setStrokeWidth(1.7);
        ticks.setStrokeLineCap(StrokeLineCap.ROUND);
        ticks.setStrokeLineJoin(StrokeLineJoin.ROUND);
        ticks.getStyleClass().add("nexus-message-receipt");
        ticks.getStyleClass().add(read ? "read" : delivered ? "delivered" : "sent");
        Tooltip.install(ticks, new Tooltip(read ? "Seen" : delivered ? "Delivered" : "Sent"));
        return ticks;
    }

    /**
     * Null and blank count the same, so an empty timestamp string means the state was not reached.
     */
    private static boolean hasValue(String timestamp) {
        return timestamp != null && !timestamp.isBlank();
    }

    /**
     * Finds each update's message by id and stops at the first match, since the list holds one
     * copy per id. Updates for ids not loaded are ignored.
     */
    private void applyReceiptUpdates(List<MessageListEnvelope.ReceiptUpdate> updates) {
        if (updates == null || updates.isEmpty()) return;
        for (MessageListEnvelope.ReceiptUpdate update : updates) {
            for (int i = 0; i < messages.size(); i++) {
                MessageDto message = messages.get(i);
                if (message.id() != update.id()) continue;
                // Only whether each timestamp is present is compared. For example, a delivered
                // message receiving a read_at counts as changed, while a new delivered time alone
                // does not.
                boolean sameState = hasValue(message.readAt()) == hasValue(update.readAt())
                        && hasValue(message.deliveredAt()) == hasValue(update.deliveredAt());
                if (sameState) break;
                // Both timestamps are taken from the update, and every other field is copied from
                // the existing record.
                MessageDto updated = new MessageDto(message.id(), message.conversationId(), message.sender(),
                        message.content(), message.isDeleted(), message.type(), update.deliveredAt(), update.readAt(),
                        message.createdAt());
                messages.set(i, updated);
                // No slot exists for messages that aren't the current user's or are deleted, so
                // only the list entry changes for those.
                StackPane slot = receiptSlots.get(message.id());
                if (slot != null) {
                    slot.getChildren().setAll(receiptTicks(updated));
                }
                break;
            }
        }
    }

    /**
     * Passing null as status leaves the label text unchanged, which lets callers set their own
     * message afterwards.
     */
    private void setBusy(boolean busy, String status) {
        refreshButton.setDisable(busy);
        sendButton.setDisable(busy);
        // The older button stays disabled after busy ends if there are no more pages.
        olderButton.setDisable(busy || loadedPage >= lastPage);
        if (status != null) {
            statusLabel.setText(status);
        }
    }

    /**
     * layout() makes the pane measure newly added children first, so vvalue 1.0 targets the new
     * bottom rather than the old one.
     */
    private void scrollToBottom() {
        scrollPane.layout();
        scrollPane.setVvalue(1.0);
    }

    private static Instant createdAtInstant(MessageDto message) {
        return parseInstant(message.createdAt());
    }

    /**
     * Null, blank or text that Instant.parse rejects all become EPOCH. Sorting and formatting
     * treat EPOCH as "no usable time".
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }

    private static String formatTime(String value) {
        Instant instant = parseInstant(value);
        // Any time that parses to EPOCH, including unparseable text, is shown as "Saved" instead
        // of a formatted date.
        return instant.equals(Instant.EPOCH) ? "Saved" : DATE_FORMAT.format(instant);
    }

    /**
     * Takes the first letter of up to two whitespace-separated words, upper-cased. For example,
     * "alpha beta gamma" gives "AB", "alpha" gives "A", and a null or blank name gives "?".
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) {
            return "?";
        }
        StringBuilder out = new StringBuilder();
        for (String piece : name.trim().split("\\s+")) {
            if (piece.isEmpty()) {
                continue;
            }
            out.append(Character.toUpperCase(piece.charAt(0)));
            if (out.length() == 2) {
                break;
            }
        }
        return out.length() == 0 ? "?" : out.toString();
    }
}
