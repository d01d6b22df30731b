/*
 * Shows a scrollable, paginated list of platform announcements, fetched through
 * AnnouncementsService on background threads. The constructor builds the toolbar, header and
 * scroll pane, then calls load(), which resets paging and fetches page 1. loadMore() appends the
 * next page while currentPage is below lastPage. Both fetches record paging from the response meta
 * and re-render through bodyWithLoadMore() and setBody(). They reuse the same listBox and
 * loadMoreButton, and each swaps out everything in contentBox after the header.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.AnnouncementsService;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.RelativeTime;

import java.util.Locale;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * Platform announcements screen: header, announcement cards and paginated Load More.
 */
public final class AnnouncementsScreen extends BorderPane {

    // Megaphone icon SVG path
    private static final String MEGAPHONE_GLYPH =
            "M11 5.882V19.24a1.76 1.76 0 01-3.417.592l-2.147-6.15M18 13a3 3 "
            + "0 100-6M5.436 13.683A4.001 4.001 0 017 6h1.832c4.1 0 7.625-1.234 "
            + "9.168-3v14c-1.543-1.766-5.067-3-9.168-3H7a3.988 3.988 0 "
            + "01-1.564-.317z";

    /**
     * Holds the header at index 0 and at most one body node after it, the layout setBody depends
     * on.
     */
    private final VBox contentBox = new VBox(20);
    private final Label statusLabel = new Label("Loading...");
    /**
     * One shared list of cards: load clears and refills it, loadMore appends to it, and
     * bodyWithLoadMore places it in a new wrapper each time, which JavaFX allows because adding a
     * node to a new parent detaches it from the old one.
     */
    private final VBox listBox = new VBox(20);
    /**
     * Reused across renders and re-parented into a fresh row by bodyWithLoadMore; loadMore
     * disables it while a request is in flight.
     */
    private final Button loadMoreButton = new Button("Load More");
    /**
     * Page numbers taken from the response meta, with 1 as the default; when currentPage reaches
     * lastPage there is nothing more to fetch and the Load More button is hidden.
     */
    private int currentPage = 1;
    private int lastPage = 1;

    public AnnouncementsScreen() {
        Button backButton = new Button("Back");
        NavigationController.get().wireBack(backButton);
        Button refreshButton = new Button("Refresh");
        // Refresh runs a full reload from page 1, which replaces every card appended by Load More.
        refreshButton.setOnAction(e -> load());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, backButton, spacer, statusLabel, refreshButton);
        toolbar.getStyleClass().add("nexus-toolbar");

        loadMoreButton.getStyleClass().add("nexus-btn-secondary");
        loadMoreButton.setOnAction(e -> loadMore());

        contentBox.setPadding(new Insets(24));
        contentBox.getChildren().add(header());

        ScrollPane scrollPane = new ScrollPane(contentBox);
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("nexus-announcements-scroll");
        contentBox.getStyleClass().add("nexus-announcements-root");

        setTop(toolbar);
        setCenter(scrollPane);

        // Called last so the loading view lands after the header already in contentBox.
        load();
    }

    /** Page header: icon tile + "Platform Announcements" title and subtitle. */
    private VBox header() {
        StackPane iconTile = new StackPane();
        iconTile.getStyleClass().add("nexus-announcements-icon-tile");
        SVGPath glyph = new SVGPath();
        glyph.setContent(MEGAPHONE_GLYPH);
        glyph.getStyleClass().add("nexus-announcements-glyph");
        iconTile.getChildren().add(glyph);

        Label title = new Label("Platform Announcements");
        title.getStyleClass().add("nexus-announcements-title");
        Label subtitle = new Label("Official notices from the NEXUS administration team");
        subtitle.getStyleClass().add("nexus-announcements-subtitle");

        VBox textBox = new VBox(4, title, subtitle);
        textBox.setAlignment(Pos.CENTER_LEFT);

        HBox row = new HBox(16, iconTile, textBox);
        row.setAlignment(Pos.CENTER_LEFT);

        VBox headerCard = new VBox(row);
        headerCard.getStyleClass().add("nexus-announcements-header");
        return headerCard;
    }

    /**
     * Resets paging, shows a loading view, then fetches page 1 off the FX thread; the success and
     * failure handlers run on the FX thread, so they can touch nodes directly.
     */
    private void load() {
        currentPage = 1;
        lastPage = 1;
        statusLabel.setText("Loading...");
        setBody(new LoadingView("Loading announcements..."));

        Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>> task =
                new Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>>() {
                    @Override
                    protected ApiResponse<AnnouncementsService.AnnouncementEnvelope> call() {
                        // Always asks for page 1 whatever currentPage held, since load starts the
                        // list over.
                        return AnnouncementsService.get().list(1);
                    }
                };
        // A response object can still report failure here; only an exception thrown by call()
        // reaches setOnFailed.
        task.setOnSucceeded(e -> {
            ApiResponse<AnnouncementsService.AnnouncementEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                var announcements = response.getBody().data();
                var meta = response.getBody().meta();
                // Without meta, paging stays at 1 and 1 from the reset above, so bodyWithLoadMore
                // hides the Load More button.
                if (meta != null) {
                    currentPage = meta.currentPage();
                    lastPage = meta.lastPage();
                }
                // An empty first page shows the empty-state view instead of the list and skips the
                // Load More row entirely.
                if (announcements.isEmpty()) {
                    statusLabel.setText("0 announcement(s)");
                    setBody(new EmptyStateView("al", "No announcements yet",
                            "Check back later for official notices from the administration team."));
                    return;
                }
                listBox.getChildren().clear();
                for (AnnouncementsService.AnnouncementDto announcement : announcements) {
                    listBox.getChildren().add(card(announcement));
                }
                // Prefers the server total over the cards received: a meta total of 42 with 10
                // items on page 1 reads "42 announcement(s)".
                statusLabel.setText(meta != null ? meta.total() + " announcement(s)"
                        : announcements.size() + " announcement(s)");
                setBody(bodyWithLoadMore());
            } else {
                // Network errors and other failures get different text, but both error views retry
                // through load.
                statusLabel.setText(response.isNetworkError() ? "Offline" : "Error");
                setBody(new ErrorStateView(
                        response.isNetworkError()
                                ? "Offline - announcements require a connection."
                                : "Could not load announcements.", this::load));
            }
        });
        task.setOnFailed(e -> {
            statusLabel.setText("Error");
            setBody(new ErrorStateView("Could not load announcements.", this::load));
        });
        // Each load starts its own named thread running the task.
        new Thread(task, "load-announcements").start();
    }

    private void loadMore() {
        // Guard against fetching past the end: with currentPage 3 and lastPage 3 it returns
        // without a request.
        if (currentPage >= lastPage) return;
        // Computed before the task so the anonymous class captures a fixed page number, for
        // example 2 when currentPage is 1.
        int nextPage = currentPage + 1;
        // Disabling the button keeps a second click from requesting the same page while this one
        // is pending.
        loadMoreButton.setDisable(true);
        loadMoreButton.setText("Loading...");

        Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>> task =
                new Task<ApiResponse<AnnouncementsService.AnnouncementEnvelope>>() {
                    @Override
                    protected ApiResponse<AnnouncementsService.AnnouncementEnvelope> call() {
                        return AnnouncementsService.get().list(nextPage);
                    }
                };
        task.setOnSucceeded(e -> {
            // The button is restored first so it works again whether the response succeeds or
            // reports an error.
            loadMoreButton.setDisable(false);
            loadMoreButton.setText("Load More");
            ApiResponse<AnnouncementsService.AnnouncementEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                var meta = response.getBody().meta();
                // When meta is absent the paging fields keep their old values.
                if (meta != null) {
                    currentPage = meta.currentPage();
                    lastPage = meta.lastPage();
                }
                // New cards go after the existing ones, keeping earlier pages in place.
                for (AnnouncementsService.AnnouncementDto announcement : response.getBody().data()) {
                    listBox.getChildren().add(card(announcement));
                }
                // Without meta, the count falls back to every card in listBox, which covers all
                // pages loaded so far.
                statusLabel.setText(meta != null ? meta.total() + " announcement(s)"
                        : listBox.getChildren().size() + " announcement(s)");
                setBody(bodyWithLoadMore());
            } else {
                // On failure the loaded cards and the button stay as they were; only the status
                // text reports the problem.
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not load more." : "Could not load more.");
            }
        });
        // An exception from call() restores the button in the same way so the user can try again.
        task.setOnFailed(e -> {
            loadMoreButton.setDisable(false);
            loadMoreButton.setText("Load More");
            statusLabel.setText("Could not load more.");
        });
        new Thread(task, "load-more-announcements").start();
    }

    private VBox bodyWithLoadMore() {
        // With currentPage 2 and lastPage 5 the button shows; setManaged(false) also drops it from
        // layout so a hidden button leaves no gap.
        boolean hasMore = currentPage < lastPage;
        loadMoreButton.setVisible(hasMore);
        loadMoreButton.setManaged(hasMore);
        HBox loadMoreRow = new HBox(loadMoreButton);
        loadMoreRow.setAlignment(Pos.CENTER);
        loadMoreRow.setPadding(new Insets(8, 0, 0, 0));
        return new VBox(16, listBox, loadMoreRow);
    }

    /** Sets body content (replacing any existing list/loading state, keeping the header). */
    private void setBody(javafx.scene.Node node) {
        // Removes indices 1 up to the end, keeping the header at index 0; with only the header
        // present there is nothing to remove.
        if (contentBox.getChildren().size() > 1) {
            contentBox.getChildren().remove(1, contentBox.getChildren().size());
        }
        contentBox.getChildren().add(node);
    }

    /**
     * Builds one announcement card: an accent stripe above padded content, made of a date row,
     * title and message, a divider, and an author and role footer.
     */
    private VBox card(AnnouncementsService.AnnouncementDto announcement) {
        // Accent stripe above the card content
        Region accent = new Region();
        accent.getStyleClass().add("nexus-announcement-accent");

        Label date = new Label(RelativeTime.describe(announcement.createdAt()));
        date.getStyleClass().add("nexus-announcement-date");

        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);
        HBox topRow = new HBox(topSpacer, date);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label(announcement.title());
        title.getStyleClass().add("nexus-announcement-title");
        title.setWrapText(true);

        Label body = new Label(announcement.message());
        body.getStyleClass().add("nexus-announcement-body");
        body.setWrapText(true);

        VBox textBody = new VBox(6, title, body);

        Separator divider = new Separator();
        divider.getStyleClass().add("nexus-announcement-divider");

        // A missing author name falls back to "Administrator", which also feeds the initials,
        // giving "A".
        String authorName = announcement.authorName() == null
                ? "Administrator" : announcement.authorName();
        // The avatar receives both the computed initials and the author's avatar URL.
        javafx.scene.Node avatar = AvatarNodes.topic(initialsOf(authorName), announcement.authorAvatarUrl());
        Label authorLabel = new Label(authorName);
        authorLabel.getStyleClass().add("nexus-announcement-author");
        HBox authorRow = new HBox(10, avatar, authorLabel);
        authorRow.setAlignment(Pos.CENTER_LEFT);

        // A missing role likewise reads "Administrator".
        Label roleLabel = new Label(announcement.authorRole() == null
                ? "Administrator" : announcement.authorRole());
        roleLabel.getStyleClass().add("nexus-announcement-role");
        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        HBox footerRow = new HBox(authorRow, footerSpacer, roleLabel);
        footerRow.setAlignment(Pos.CENTER_LEFT);
        footerRow.setPadding(new Insets(10, 0, 0, 0));

        VBox inner = new VBox(14, topRow, textBody, divider, footerRow);
        inner.setPadding(new Insets(18));

        VBox card = new VBox(accent, inner);
        card.getStyleClass().add("nexus-announcement-card");

        // Rounded clip over the whole card, including the accent stripe
        Rectangle clip = new Rectangle();
        // An arc of 24 gives corners with a radius of 12.
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        // Bound to the card's size so the clip follows it as the card is laid out or resized; a
        // fixed size would cut off or expose the corners.
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        card.setClip(clip);
        return card;
    }

    /**
     * Takes the first letter of the first and last words: "Jane Q Doe" gives "JD", "admin" gives
     * "A", and a null or blank name gives "?".
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        // Trimming first keeps leading spaces from producing an empty first word, and the
        // whitespace regex treats runs of spaces as one separator.
        String[] parts = name.trim().split("\\s+");
        String initials = parts.length == 1
                ? parts[0].substring(0, 1)
                : parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1);
        // Locale.ROOT keeps the upper-casing the same whatever the user's default locale is.
        return initials.toUpperCase(Locale.ROOT);
    }
}
