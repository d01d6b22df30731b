/*
 * Shows the resources of one course group as a scrollable list of cards, filled from the local
 * cache at once and then refreshed by a background pull from the server. The constructor checks
 * the role, builds the header and body, renders the cache, and queues the first sync on the JavaFX
 * thread. Lecturers also get an upload form: handleUpload checks the input and hands off to a file
 * or link write. Every successful write or bookmark starts a thread that pulls the group and then
 * reloads the cache on the FX thread. statusLabel, uploadButton's disabled state and selectedFile
 * are shared by all of these flows.
 */
package com.nexus.desktop.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.models.CachedResource;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.ResourceManagementService;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.components.EmptyStateView;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;

/**
 * Resources screen for a course group.
 *
 * Lecturers get an upload form (title, category, description, file or link)
 * above the resource list and can remove resources. Everyone sees the list,
 * with View / Download / Bookmark buttons.
 *
 * The list is rendered from the local cache immediately, then synced with the
 * server on a background thread.
 *
 * Writes go through ResourceManagementService. After a successful write the
 * screen pulls fresh data so the cache and the on-screen list reflect what
 * the server persisted.
 */
public class ResourcesScreenBase extends BorderPane {

    /**
     * Taken from the session role when the screen is built, separately from the roleOk argument,
     * and never updated; it decides whether the upload form and the per-row Remove buttons exist
     * at all.
     */
    private final boolean canManage;
    /**
     * May be null; loading, syncing and uploading each check it before doing any work.
     */
    private final Long groupId;

    // ── lecturer upload form ────────────────────────────────────────────────
    private final TextField titleField = new TextField();
    /**
     * Its items and default are set in buildUploadForm and resetForm puts the value back to
     * "notes"; the value is passed only to file uploads, as addLinkResource does not take a
     * category.
     */
    private final ComboBox<String> categoryBox = new ComboBox<>();
    private final TextArea descriptionField = new TextArea();
    private final TextField linkField = new TextField();
    private final Label fileLabel = new Label("No file selected");
    private final Button chooseFileButton = new Button("Choose File...");

    /**
     * Set only by the chooser and cleared only by resetForm, so a cancelled chooser keeps the
     * earlier pick; whether it is null decides file mode versus link mode in handleUpload.
     */
    private File selectedFile;

    // ── shared list + status ────────────────────────────────────────────────
    private final Button uploadButton = new Button("Upload");
    /**
     * Emptied and rebuilt by renderResources on every cache load, so rows never pile up across
     * refreshes.
     */
    private final VBox resourcesBox = new VBox(10);
    /**
     * One message line shared by validation, sync and every write, so the latest writer wins;
     * loadFromCache replaces any "Syncing..." text with the resource count.
     */
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");

    /**
     * With roleOk false only the access-denied view is set and nothing else is wired: no header,
     * no cache read, no sync. Otherwise the cache is rendered at once, and the sync is deferred
     * with Platform.runLater so it starts after the constructor returns.
     */
    public ResourcesScreenBase(boolean roleOk, String roleName, Long initialGroupId) {
        this.canManage = RoleGuard.isLecturer();
        this.groupId = initialGroupId;

        if (!roleOk) {
            setCenter(RoleGuard.accessDeniedView(roleName));
            return;
        }

        setTop(buildHeader());
        setCenter(buildBody());

        refreshButton.setOnAction(e -> syncAndRefresh());

        loadFromCache();
        Platform.runLater(this::syncAndRefresh);
    }

    /**
     * Toolbar with title, status and Refresh; the "Loading..." text is replaced almost at once by
     * loadFromCache in the constructor.
     */
    private HBox buildHeader() {
        Label title = new Label("Resources");
        title.getStyleClass().add("nexus-screen-title");

        // The growing spacer pushes the status label and Refresh button to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        statusLabel.getStyleClass().add("nexus-toolbar-status");
        statusLabel.setText("Loading...");

        HBox bar = new HBox(10, title, spacer, statusLabel, refreshButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12));
        bar.getStyleClass().add("nexus-toolbar");
        return bar;
    }

    /**
     * Puts the form and a separator above the list only for lecturers, and picks the list heading
     * by the same flag.
     */
    private ScrollPane buildBody() {
        VBox content = new VBox(18);
        content.setPadding(new Insets(16));

        if (canManage) {
            content.getChildren().add(buildUploadForm());
            Separator sep = new Separator();
            sep.setPadding(new Insets(0, 0, 4, 0));
            content.getChildren().add(sep);
        }

        Label listHeader = new Label(canManage ? "Uploaded resources" : "Course resources");
        listHeader.getStyleClass().add("nexus-card-title");
        content.getChildren().add(listHeader);

        resourcesBox.setFillWidth(true);
        content.getChildren().add(resourcesBox);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        // Width is fitted so the cards stretch and no horizontal bar is needed; height is not
        // fitted, so a long list scrolls vertically.
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setPannable(true);
        scroll.getStyleClass().add("nexus-dashboard-scroll");
        return scroll;
    }

    /**
     * Builds the lecturer form around the instance fields, so handleUpload and resetForm can read
     * and clear them later; it is called once, from buildBody.
     */
    private VBox buildUploadForm() {
        VBox section = new VBox(8);
        section.getStyleClass().add("nexus-card");

        Label heading = new Label("Upload a resource");
        heading.getStyleClass().add("nexus-card-title");

        Label subhead = new Label("Share notes, slides, marks, or a link with everyone in this course group.");
        subhead.getStyleClass().add("nexus-toolbar-status");
        subhead.setWrapText(true);
        section.getChildren().addAll(heading, subhead);

        // Two-column row: title | category
        VBox titleCol = fieldColumn("Title", titleField);
        titleField.setPromptText("Resource title");
        categoryBox.getItems().addAll("notes", "slides", "marks", "assignment", "other");
        categoryBox.setValue("notes");
        categoryBox.setMaxWidth(Double.MAX_VALUE);
        VBox categoryCol = fieldColumn("Category", categoryBox);
        HBox titleCategoryRow = new HBox(14, titleCol, categoryCol);
        HBox.setHgrow(titleCol, Priority.ALWAYS);
        HBox.setHgrow(categoryCol, Priority.ALWAYS);
        section.getChildren().add(titleCategoryRow);

        // Description (full width)
        descriptionField.setPromptText("Description (optional)");
        descriptionField.setPrefRowCount(2);
        descriptionField.setWrapText(true);
        VBox descCol = fieldColumn("Description (optional)", descriptionField);
        section.getChildren().add(descCol);

        // Two-column row: file picker | link
        HBox fileBox = new HBox(8, chooseFileButton, fileLabel);
        fileBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(fileLabel, Priority.ALWAYS);
        fileLabel.getStyleClass().add("nexus-toolbar-status");

        // showOpenDialog returns null on cancel, which leaves the earlier file and label as they
        // were.
        chooseFileButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select a file to upload");
            File chosen = chooser.showOpenDialog(getScene().getWindow());
            if (chosen != null) {
                selectedFile = chosen;
                fileLabel.setText(chosen.getName());
            }
        });

        linkField.setPromptText("https://...");
        VBox fileCol = fieldColumn("File (max 25 MB)", fileBox);
        VBox linkCol = fieldColumn("Or add a link (optional)", linkField);
        HBox fileLinkRow = new HBox(14, fileCol, linkCol);
        HBox.setHgrow(fileCol, Priority.ALWAYS);
        HBox.setHgrow(linkCol, Priority.ALWAYS);
        section.getChildren().add(fileLinkRow);

        Label helper = new Label("Provide a file or a link, not both.");
        helper.getStyleClass().add("nexus-toolbar-status");
        helper.setWrapText(true);
        section.getChildren().add(helper);

        uploadButton.getStyleClass().add("nexus-btn-primary");
        uploadButton.setMaxWidth(200);
        uploadButton.setOnAction(e -> handleUpload());
        section.getChildren().add(uploadButton);

        return section;
    }

    /**
     * Stacks a bold caption above a control; fillWidth lets the control stretch across the column.
     */
    private static VBox fieldColumn(String label, Node field) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("nexus-toolbar-status");
        lbl.setStyle("-fx-font-weight: 700;");
        VBox col = new VBox(6, lbl, field);
        col.setFillWidth(true);
        VBox.setVgrow(field, Priority.NEVER);
        return col;
    }

    /**
     * Checks run in order: title, then file and link both set, then neither set, then group; the
     * first failure sets the status and stops. A title of only spaces trims to "" and is rejected,
     * and a link of only spaces counts as no link. A null category becomes "other" for file
     * uploads.
     */
    private void handleUpload() {
        String title = titleField.getText() == null ? "" : titleField.getText().trim();
        if (title.isBlank()) {
            statusLabel.setText("Title is required.");
            return;
        }

        // Trimmed but not turned into null when empty, so an untouched description is sent as an
        // empty string.
        String description = descriptionField.getText() == null ? null : descriptionField.getText().trim();
        String link = linkField.getText() == null ? null : linkField.getText().trim();
        String category = categoryBox.getValue();

        boolean hasFile = selectedFile != null;
        boolean hasLink = link != null && !link.isBlank();

        if (hasFile && hasLink) {
            statusLabel.setText("Provide a file or a link, not both.");
            return;
        }
        if (!hasFile && !hasLink) {
            statusLabel.setText("Provide a file or a link to upload.");
            return;
        }
        if (groupId == null) {
            statusLabel.setText("No course group selected.");
            return;
        }

        // Stops a second submit while the write task runs; it is enabled again by resetForm on
        // success or in the failure branches of the write.
        uploadButton.setDisable(true);

        if (hasFile) {
            uploadFileResource(title, description, category == null ? "other" : category, selectedFile);
        } else {
            addLinkResource(title, description, link);
        }
    }

    /**
     * Called only after a successful write; besides clearing the inputs it is what re-enables the
     * Upload button on that path.
     */
    private void resetForm() {
        titleField.clear();
        descriptionField.clear();
        linkField.clear();
        categoryBox.setValue("notes");
        selectedFile = null;
        fileLabel.setText("No file selected");
        uploadButton.setDisable(false);
    }

    // ── Cache-first read ────────────────────────────────────────────────────

    private void loadFromCache() {
        // Without a group the list is cleared and no cache lookup is made.
        if (groupId == null) {
            resourcesBox.getChildren().clear();
            statusLabel.setText("No course group selected.");
            return;
        }
        // Read synchronously; the callers reach this on the FX thread, from the constructor or
        // through runLater after a pull. For example, three cached entries give the status "3
        // resource(s)".
        List<CachedResource> resources = CacheService.get().getCachedResources(groupId);
        renderResources(resources);
        statusLabel.setText(resources.isEmpty() ? "No resources yet" : resources.size() + " resource(s)");
    }

    private void renderResources(List<CachedResource> resources) {
        // Clearing first means each render shows exactly the current list: one card per resource,
        // or the empty-state view for an empty list.
        resourcesBox.getChildren().clear();
        if (resources.isEmpty()) {
            EmptyStateView empty = new EmptyStateView(
                    "RS",
                    "No resources uploaded yet.",
                    "Lecture slides, notes, links, and files will appear here once your lecturer uploads them.");
            resourcesBox.getChildren().add(empty);
            return;
        }
        // Built once per render and shared by all rows: abbreviated English month, day and year,
        // in the system default time zone.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d, yyyy")
                .withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault());
        for (CachedResource r : resources) {
            resourcesBox.getChildren().add(buildResourceRow(r, fmt));
        }
    }

    /** Wraps buildRowShell with a Bookmark button and, for lecturers, a Remove button. */
    private HBox buildResourceRow(CachedResource r, DateTimeFormatter fmt) {
        // The cast below depends on buildRowShell putting the actions HBox last in the row;
        // changing that order there would make it fail at runtime.
        HBox row = buildRowShell(r, fmt, this::downloadResource);
        // Append extra buttons to the actions HBox (last child of row).
        HBox actions = (HBox) row.getChildren().get(row.getChildren().size() - 1);

        // Bookmark and Remove are added after View and Download, so they appear at the right of
        // the cluster.
        Button bookmark = new Button("Bookmark");
        bookmark.getStyleClass().add("nexus-btn-secondary");
        bookmark.setOnAction(e -> bookmarkResource(r.serverId()));
        actions.getChildren().add(bookmark);

        if (canManage) {
            Button remove = new Button("Remove");
            remove.getStyleClass().add("nexus-btn-danger");
            // Only the server id is captured; the confirm dialog and the delete happen in
            // deleteResource.
            remove.setOnAction(e -> deleteResource(r.serverId()));
            actions.getChildren().add(remove);
        }
        return row;
    }

    /**
     * Shared row layout for resource cards. Includes the type chip, bold
     * title, category pill, last-updated date, and an action cluster
     * (View? / Download|Open link). The View button only renders when
     * {@code r.rawJson()} carries a non-empty preview URL and the resource
     * is not a link.
     */
    static HBox buildRowShell(CachedResource r, DateTimeFormatter fmt, Consumer<String> onOpen) {
        // The chip is fixed at 36 by 36 so icons line up across rows whatever the title length.
        StackPane iconChip = new StackPane();
        iconChip.getStyleClass().add("nexus-badge-neutral");
        iconChip.setStyle("-fx-border-radius: 8; -fx-background-radius: 8;");
        SVGPath icon = new SVGPath();
        // Compared ignoring case; this flag picks the icon, skips the View button and sets the
        // open button label.
        boolean isLink = "link".equalsIgnoreCase(r.fileType());
        icon.setContent(isLink
                ? "M10 13a5 5 0 0 0 7.54.54l3-3a5 5 0 0 0-7.07-7.07l-1.72 1.71 M14 11a5 5 0 0 0-7.54-.54l-3 3a5 5 0 0 0 7.07 7.07l1.71-1.71"
                : "M4 19.5A2.5 2.5 0 0 1 6.5 17H20 M4 4.5A2.5 2.5 0 0 1 6.5 2H20v20H6.5A2.5 2.5 0 0 1 4 19.5z");
        iconChip.getChildren().add(icon);
        iconChip.setMinSize(36, 36);
        iconChip.setMaxSize(36, 36);
        iconChip.setAlignment(Pos.CENTER);

        Label title = new Label(r.title());
        title.getStyleClass().add("nexus-card-title");

        // The same fileType gives both pill text and colour tone, for example "marks" gives
        // "Marks" with the success tone and "slides" gives "Slides" with the neutral tone.
        Label pill = new Label(prettyCategory(r.fileType()));
        pill.getStyleClass().add(resourceTypeTone(r.fileType()));
        pill.setStyle("-fx-padding: 2 6; -fx-font-size: 11px;");

        HBox titleRow = new HBox(6, title, pill);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        VBox meta = new VBox(2, titleRow);
        meta.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(meta, Priority.ALWAYS);

        // A missing date still shows the word "Updated" with nothing after it.
        String updated = r.updatedAt() == null ? "" : fmt.format(r.updatedAt());
        Label dateLabel = new Label("Updated " + updated);
        dateLabel.getStyleClass().add("nexus-toolbar-status");
        dateLabel.setWrapText(true);
        meta.getChildren().add(dateLabel);

        HBox actions = new HBox(8);
        actions.setAlignment(Pos.CENTER_LEFT);

        // ── Preview button — only when the raw JSON carries a preview URL.
        //    Link resources skip this.
        JsonNode extra = parseRawJson(r.rawJson());
        String previewUrl = isLink ? null : textOf(extra, "previewUrl");
        if (previewUrl != null && !previewUrl.isBlank()) {
            String mimeType = textOf(extra, "mimeType");
            Button viewButton = new Button("View");
            viewButton.getStyleClass().add("nexus-btn-secondary");
            // A previewable MIME type opens the preview URL; any other, including a missing one,
            // asks first and on Yes opens the resource URL instead.
            viewButton.setOnAction(e -> {
                if (isPreviewable(mimeType)) {
                    onOpen.accept(previewUrl);
                } else {
                    warnNotPreviewable(() -> onOpen.accept(r.url()));
                }
            });
            actions.getChildren().add(viewButton);
        }

        // Always added; for links and files alike it passes r.url() to onOpen, which is left to
        // handle a blank URL.
        Button openButton = new Button(isLink ? "Open link" : "Download");
        openButton.getStyleClass().add("nexus-btn-secondary");
        openButton.setOnAction(e -> onOpen.accept(r.url()));

        actions.getChildren().add(openButton);

        // Actions must stay the last child, because buildResourceRow finds them by position.
        HBox row = new HBox(12, iconChip, meta, actions);
        row.getStyleClass().add("nexus-card");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12));
        return row;
    }

    /** Heuristic — allow previews of PDFs, images, text and media;
     *  reject anything else so the user gets a clear "not previewable" warning. */
    private static boolean isPreviewable(String mimeType) {
        // Matching is done in lower case, so "Image/PNG" becomes "image/png" and passes, while
        // "application/zip" fails.
        if (mimeType == null || mimeType.isBlank()) return false;
        String mime = mimeType.toLowerCase(Locale.ROOT);
        return mime.equals("application/pdf")
                || mime.startsWith("image/")
                || mime.startsWith("text/")
                || mime.startsWith("video/")
                || mime.startsWith("audio/");
    }

    /** Dialog shown when the user clicks View on a file type that can't be previewed.
     *  onDownloadConfirmed runs after the user clicks Yes. */
    private static void warnNotPreviewable(Runnable onDownloadConfirmed) {
        // showAndWait blocks until the dialog closes; closing it without a button yields an empty
        // Optional, so nothing runs.
        Alert alert = new Alert(
                Alert.AlertType.WARNING,
                "This file type can't be previewed here. Download it instead?",
                ButtonType.YES, ButtonType.NO);
        alert.setHeaderText("Preview not available");
        Dialogs.theme(alert);
        alert.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) {
                onDownloadConfirmed.run();
            }
        });
    }

    /**
     * Every parse error is swallowed and turned into null, which the callers treat as no extra
     * data.
     */
    private static JsonNode parseRawJson(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return null;
        try { return JsonMapper.get().readTree(rawJson); }
        catch (Exception ignored) { return null; }
    }

    private static String textOf(JsonNode node, String field) {
        // Looks up the snake_case form of the camelCase field name.
        String snakeField = field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return node != null && node.hasNonNull(snakeField) ? node.get(snakeField).asText() : null;
    }

    /**
     * Known types map to fixed labels; any other gets its first letter upper-cased, so "video"
     * becomes "Video", and null or blank gives "Other".
     */
    private static String prettyCategory(String type) {
        if (type == null || type.isBlank()) return "Other";
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "link" -> "Link";
            case "notes" -> "Notes";
            case "slides" -> "Slides";
            case "marks" -> "Marks";
            case "assignment" -> "Assignment";
            default -> Character.toUpperCase(type.charAt(0)) + type.substring(1);
        };
    }

    /**
     * Only link, marks and assignment get their own tone; a blank string falls to the neutral
     * default like any unknown type.
     */
    private static String resourceTypeTone(String type) {
        if (type == null) return "nexus-badge-neutral";
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "link" -> "nexus-badge-info";
            case "marks" -> "nexus-badge-success";
            case "assignment" -> "nexus-badge-warning";
            default -> "nexus-badge-neutral";
        };
    }

    // ── Sync ────────────────────────────────────────────────────────────────

    private void syncAndRefresh() {
        // With no group it returns without touching the status or the button.
        if (groupId == null) return;
        statusLabel.setText("Syncing...");
        // Disabled until the task finishes in either handler, so one Refresh cannot start
        // overlapping pulls.
        refreshButton.setDisable(true);

        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() {
                // Runs on the worker thread; the task's success and failure handlers then run on
                // the FX thread.
                return CacheService.get().pullResourcesForGroup(groupId);
            }
        };
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            loadFromCache();
            // The cache is reloaded even when the pull returns false, so the last cached data
            // stays visible under "Sync failed."; an exception goes to onFailed, which does not
            // reload.
            statusLabel.setText(Boolean.TRUE.equals(task.getValue())
                    ? "Resources up to date."
                    : "Sync failed.");
        });
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Sync failed.");
        });
        new Thread(task, "sync-resources").start();
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    private void downloadResource(String url) {
        // Also used for preview URLs; a null or blank URL is reported and nothing is launched.
        if (url == null || url.isBlank()) {
            statusLabel.setText("Resource has no download URL.");
            return;
        }
        try {
            // Opens the URL in the system browser only when AWT Desktop supports BROWSE; a bad URI
            // or a launch error is caught and its message shown.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop()
                    .isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                statusLabel.setText("Opening resource in browser...");
            } else {
                statusLabel.setText("Browser launch not supported on this device.");
            }
        } catch (Exception ex) {
            statusLabel.setText("Failed to open browser: " + ex.getMessage());
        }
    }

    private void bookmarkResource(long resourceId) {
        try {
            // Serialised as a one-key JSON object holding the resource id and queued locally as a
            // RESOURCE_BOOKMARK pending action.
            String payload = JsonMapper.get().writeValueAsString(Map.of("resourceId", resourceId));
            CacheService.get().saveOfflineDraft(PendingActionType.RESOURCE_BOOKMARK, payload);
            statusLabel.setText("Bookmarked offline. Syncing...");
            // The pull result is not checked; the reload that follows replaces the status with the
            // resource count.
            new Thread(() -> {
                CacheService.get().pullResourcesForGroup(groupId);
                Platform.runLater(this::loadFromCache);
            }).start();
        } catch (Exception ex) {
            statusLabel.setText("Failed to bookmark: " + ex.getMessage());
        }
    }

    // ── Live write ──────────────────────────────────────────────────────────

    private void addLinkResource(String title, String description, String url) {
        statusLabel.setText("Adding resource...");
        // Copied into a final primitive for the task; the unboxing cannot meet null because
        // handleUpload returns earlier when groupId is null.
        final long targetGroupId = groupId;

        Task<ApiResponse<ResourceManagementService.ResourceResult>> task = new Task<>() {
            @Override
            protected ApiResponse<ResourceManagementService.ResourceResult> call() {
                return ResourceManagementService.get()
                        .addLink(targetGroupId, title, description, url);
            }
        };
        // On success the form is reset, then a pull and cache reload refresh the list; on a failed
        // response the button is enabled again and a network error takes precedence over the
        // server's message, with a fixed text when neither applies.
        task.setOnSucceeded(e -> {
            ApiResponse<ResourceManagementService.ResourceResult> response = task.getValue();
            if (response.isSuccess()) {
                statusLabel.setText("Resource added. Syncing...");
                resetForm();
                new Thread(() -> {
                    CacheService.get().pullResourcesForGroup(groupId);
                    Platform.runLater(this::loadFromCache);
                }).start();
            } else {
                uploadButton.setDisable(false);
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not add resource."
                        : (response.getErrorMessage() != null
                                ? response.getErrorMessage()
                                : "Could not add resource."));
            }
        });
        // An exception thrown inside call lands here instead, with a generic message.
        task.setOnFailed(e -> {
            uploadButton.setDisable(false);
            statusLabel.setText("Could not add resource.");
        });
        new Thread(task, "add-link-resource").start();
    }

    private void uploadFileResource(String title, String description, String category, File file) {
        statusLabel.setText("Uploading " + file.getName() + "...");
        // Same pattern as addLinkResource; here the file and the category go to uploadFile.
        final long targetGroupId = groupId;

        Task<ApiResponse<ResourceManagementService.ResourceResult>> task = new Task<>() {
            @Override
            protected ApiResponse<ResourceManagementService.ResourceResult> call() {
                return ResourceManagementService.get()
                        .uploadFile(targetGroupId, title, description, category, file);
            }
        };
        // Success and failure handling match addLinkResource except for the texts shown.
        task.setOnSucceeded(e -> {
            ApiResponse<ResourceManagementService.ResourceResult> response = task.getValue();
            if (response.isSuccess()) {
                statusLabel.setText("File uploaded. Syncing...");
                resetForm();
                new Thread(() -> {
                    CacheService.get().pullResourcesForGroup(groupId);
                    Platform.runLater(this::loadFromCache);
                }).start();
            } else {
                uploadButton.setDisable(false);
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - could not upload file."
                        : (response.getErrorMessage() != null
                                ? response.getErrorMessage()
                                : "Could not upload file."));
            }
        });
        task.setOnFailed(e -> {
            uploadButton.setDisable(false);
            statusLabel.setText("Could not upload file.");
        });
        new Thread(task, "upload-file-resource").start();
    }

    private void deleteResource(long resourceId) {
        // Nothing is sent unless the user picks Yes; any other choice or closing the dialog leaves
        // the resource alone.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove this resource?", ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            if (choice != ButtonType.YES) return;
            statusLabel.setText("Deleting resource...");
            Task<ApiResponse<ResourceManagementService.DeleteResult>> task = new Task<>() {
                @Override
                protected ApiResponse<ResourceManagementService.DeleteResult> call() {
                    return ResourceManagementService.get().delete(resourceId);
                }
            };
            // The removed row stays visible until the pull and cache reload that follow success;
            // unlike the add paths, any server error message is not shown.
            task.setOnSucceeded(e -> {
                ApiResponse<ResourceManagementService.DeleteResult> response = task.getValue();
                if (response.isSuccess()) {
                    statusLabel.setText("Resource removed. Syncing...");
                    new Thread(() -> {
                        CacheService.get().pullResourcesForGroup(groupId);
                        Platform.runLater(this::loadFromCache);
                    }).start();
                } else {
                    statusLabel.setText(response.isNetworkError()
                            ? "Offline - could not delete resource."
                            : "Could not delete resource.");
                }
            });
            // Delete does not disable any button, so a row's Remove can be pressed again while a
            // delete is in flight.
            task.setOnFailed(e -> statusLabel.setText("Could not delete resource."));
            new Thread(task, "delete-resource").start();
        });
    }
}
