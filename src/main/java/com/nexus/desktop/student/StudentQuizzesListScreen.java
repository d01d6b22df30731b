/*
 * Shows the quizzes cached for one course group, grouped into labelled sections, and lets the user
 * pull fresh quizzes from the server. The constructor checks the role, builds the toolbar and
 * renders straight from the cache. Refresh runs the pull on a background thread, then re-renders
 * from the cache. The status label is shared by the cache render and the sync result, and the sync
 * message is written last. Each row's Open button navigates to the quiz detail screen for that
 * quiz's server id.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class StudentQuizzesListScreen extends BorderPane {

    /**
     * Fixed display order of the known buckets; it also serves as the set of accepted bucket names
     * when sorting quizzes.
     */
    private static final List<String> BUCKET_ORDER = List.of("upcoming", "available", "completed", "missed");
    private static final Map<String, String> BUCKET_LABELS = Map.of(
            "upcoming", "Upcoming",
            "available", "Available",
            "completed", "Completed",
            "missed", "Missed"
    );

    private final Label statusLabel = new Label();
    private final VBox sectionsBox = new VBox(20);
    private final Long groupId;

    public StudentQuizzesListScreen(Long groupId) {
        this.groupId = groupId;

        // Users who are neither students nor lecturers only see the access-denied view; the
        // toolbar is never built and nothing is loaded.
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }

        Button back = new Button("Back");
        NavigationController.get().wireBack(back);

        Label title = new Label("Quizzes");
        title.getStyleClass().add("nexus-screen-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button refresh = new Button("Refresh");
        refresh.setOnAction(e -> syncAndRefresh());

        HBox toolbar = new HBox(10, back, title, spacer, statusLabel, refresh);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");
        setTop(toolbar);

        setCenter(new DashboardScrollPane(sectionsBox));
        loadFromCache();
    }

    private void loadFromCache() {
        // Cleared first so that a repeated call after a sync replaces the sections instead of
        // appending to them.
        sectionsBox.getChildren().clear();
        // With no group there is nothing to query, so the status text is the only output.
        if (groupId == null) {
            statusLabel.setText("No group selected");
            return;
        }

        List<CachedQuiz> quizzes = CacheService.get().getCachedQuizzes(groupId);
        if (quizzes.isEmpty()) {
            sectionsBox.getChildren().add(new EmptyStateView(
                    "QZ",
                    "No quizzes yet",
                    "Quizzes assigned in this course group will appear here."));
            statusLabel.setText("No quizzes yet");
            return;
        }

        // A LinkedHashMap keeps the buckets in BUCKET_ORDER, and each list is created up front so
        // the sorting step can add to it without a null check.
        Map<String, List<CachedQuiz>> buckets = new LinkedHashMap<>();
        for (String bucket : BUCKET_ORDER) buckets.put(bucket, new ArrayList<>());
        List<CachedQuiz> unbucketed = new ArrayList<>();
        for (CachedQuiz q : quizzes) {
            String bucket = q.studentBucket();
            // A null or unrecognised bucket name sends the quiz to the trailing "All" section
            // rather than dropping it.
            if (bucket != null && buckets.containsKey(bucket)) {
                buckets.get(bucket).add(q);
            } else {
                unbucketed.add(q);
            }
        }

        // For example, quizzes in buckets upcoming, completed, null and "archived" give the
        // sections Upcoming (1), Completed (1) and All (2), with the status "4 quiz(zes)". Empty
        // buckets get no section.
        int total = 0;
        for (String bucket : BUCKET_ORDER) {
            List<CachedQuiz> items = buckets.get(bucket);
            if (items.isEmpty()) continue;
            total += items.size();
            sectionsBox.getChildren().add(buildSection(BUCKET_LABELS.get(bucket), items));
        }
        if (!unbucketed.isEmpty()) {
            total += unbucketed.size();
            sectionsBox.getChildren().add(buildSection("All", unbucketed));
        }
        statusLabel.setText(total + " quiz(zes)");
    }

    private VBox buildSection(String label, List<CachedQuiz> quizzes) {
        Label header = new Label(label + " (" + quizzes.size() + ")");
        header.getStyleClass().add("nexus-message-title");
        VBox rows = new VBox(8);
        for (CachedQuiz q : quizzes) rows.getChildren().add(quizRow(q));
        return new VBox(10, header, rows);
    }

    private HBox quizRow(CachedQuiz quiz) {
        Label title = new Label(quiz.title());
        title.getStyleClass().add("nexus-summary-row");

        Label due = new Label(quiz.dueAt() != null ? "Closes " + quiz.dueAt() : "No due date");
        due.getStyleClass().add("nexus-message-meta");

        VBox textBox = new VBox(2, title, due);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Button open = new Button("Open");
        open.getStyleClass().add("nexus-btn-secondary");
        open.setOnAction(e -> NavigationController.get().navigate(
                new StudentQuizDetailScreen(groupId, quiz.serverId())));

        HBox row = new HBox(12, textBox, open);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("nexus-message-card");
        row.setPadding(new Insets(10));
        return row;
    }

    private void syncAndRefresh() {
        // Refresh does nothing while no group is selected.
        if (groupId == null) return;
        statusLabel.setText("Syncing...");
        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() {
                // Runs off the JavaFX thread. The handlers below run back on the FX thread, so
                // they can touch the UI.
                return CacheService.get().pullQuizzesForGroup(groupId);
            }
        };
        task.setOnSucceeded(e -> {
            // The reload comes first because it writes its own count into the status label, and
            // the sync message must overwrite that.
            loadFromCache();
            statusLabel.setText(Boolean.TRUE.equals(task.getValue()) ? "Quizzes up to date." : "Sync failed.");
        });
        task.setOnFailed(e -> statusLabel.setText("Sync failed."));
        new Thread(task, "sync-quizzes").start();
    }
}
