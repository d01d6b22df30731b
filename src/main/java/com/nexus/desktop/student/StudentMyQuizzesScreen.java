/*
 * Shows a student's quizzes as sections in a fixed order (upcoming, available, completed, missed),
 * with a sidebar of progress, deadlines, recent results and tips. The constructor checks the
 * student role, builds the toolbar and calls load. Load fetches the dashboard on a background
 * thread and hands the list to render. Render buckets the quizzes once, and both the main list and
 * the sidebar cards are built from that one bucket map. Refresh reruns load, and each load
 * rebuilds the whole center.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.StudentQuizDashboardService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;

public final class StudentMyQuizzesScreen extends BorderPane {

  /**
   * Render, the stats grid and the section headers all iterate this list, so a quiz whose bucket
   * is not named here is never shown.
   */
  private static final List<String> BUCKET_ORDER = List.of("upcoming", "available", "completed", "missed");
  /**
   * Keys must match BUCKET_ORDER; a missing key would make a header or stat read "null".
   */
  private static final Map<String, String> BUCKET_LABELS = Map.of(
      "upcoming", "Upcoming", "available", "Available", "completed", "Completed", "missed", "Missed");

  /**
   * Reused across loads: it shows "Loading..." while a load runs, then the quiz count, or nothing
   * after an error.
   */
  private final Label statusLabel = new Label();

  public StudentMyQuizzesScreen() {
    // Non-students get only the denial view; returning here skips the toolbar and the first load.
    if (!RoleGuard.isStudent()) { setCenter(RoleGuard.accessDeniedView("student")); return; }

    Button back = new Button("Back");
    NavigationController.get().wireBack(back);

    Label title = new Label("My Quizzes");
    title.getStyleClass().add("nexus-screen-title");

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    Button refresh = new Button("Refresh");
    refresh.setOnAction(e -> load());

    HBox toolbar = new HBox(10, back, title, spacer, statusLabel, refresh);
    toolbar.setAlignment(Pos.CENTER_LEFT);
    toolbar.setPadding(new Insets(12));
    toolbar.getStyleClass().add("nexus-toolbar");
    setTop(toolbar);

    // Placeholder until the first load's success or failure handler replaces the center.
    setCenter(new LoadingView("Loading your quizzes..."));
    load();
  }

  /**
   * The service call runs in a Task off the JavaFX thread, and its succeeded and failed handlers
   * run back on the FX thread, so they can replace the center. A non-success response or a null
   * body shows the same error view as a thrown exception; only a network error gets the offline
   * hint.
   */
  private void load() {
    statusLabel.setText("Loading...");
    Task<ApiResponse<StudentQuizDashboardService.MyQuizzesEnvelope>> task =
        new Task<>() {
          @Override
          protected ApiResponse<StudentQuizDashboardService.MyQuizzesEnvelope> call() {
            return StudentQuizDashboardService.get().myQuizzes();
          }
        };

    task.setOnSucceeded(e -> {
      ApiResponse<StudentQuizDashboardService.MyQuizzesEnvelope> resp = task.getValue();
      if (resp.isSuccess() && resp.getBody() != null) {
        // This count covers every returned quiz, including any that render later drops for a null
        // or unknown bucket.
        statusLabel.setText(resp.getBody().data().size() + " quiz(zes)");
        render(resp.getBody().data());
      } else {
        setCenter(new EmptyStateView(
            "!",
            "Could not load quizzes",
            resp.isNetworkError() ? "Offline - your quiz dashboard requires a connection." : "Something went wrong."));
        statusLabel.setText("");
      }
    });
    task.setOnFailed(e -> {
      setCenter(new EmptyStateView("!", "Could not load quizzes", "Something went wrong."));
      statusLabel.setText("");
    });

    // Each call starts its own thread, so pressing Refresh during a load runs two loads, and
    // whichever finishes last sets the center.
    Thread t = new Thread(task, "load-my-quizzes");
    t.start();
  }

  /**
   * An empty list gets a single empty-state view and no sidebar.
   */
  private void render(List<StudentQuizDashboardService.MyQuizDto> quizzes) {
    if (quizzes.isEmpty()) {
      setCenter(new EmptyStateView(
          "QZ", "No quizzes yet", "Quizzes assigned across your course groups will appear here."));
      return;
    }

    // Group by student bucket
    Map<String, List<StudentQuizDashboardService.MyQuizDto>> buckets = new LinkedHashMap<>();
    // Seeding every key up front keeps the LinkedHashMap in section order and guarantees that
    // buckets.get below never returns null.
    BUCKET_ORDER.forEach(b -> buckets.put(b, new ArrayList<>()));
    for (var q : quizzes) {
      String bucket = q.studentBucket();
      // Quizzes with a null or unrecognised bucket are skipped without notice.
      if (bucket != null && buckets.containsKey(bucket)) buckets.get(bucket).add(q);
    }

    VBox page = new VBox(20);
    page.setPadding(new Insets(16));

    for (String bucket : BUCKET_ORDER) {
      List<StudentQuizDashboardService.MyQuizDto> group = buckets.get(bucket);
      // A section with no quizzes gets no header at all.
      if (group.isEmpty()) continue;

      Label header = new Label(BUCKET_LABELS.get(bucket) + " (" + group.size() + ")");
      header.getStyleClass().add("nexus-message-title");
      page.getChildren().add(header);

      for (var q : group) page.getChildren().add(quizRow(q));
    }

    DashboardScrollPane scroll = new DashboardScrollPane(page);
    scroll.setMaxWidth(Double.MAX_VALUE);
    // The list takes all spare width, while the sidebar stays between its 230 and 320 pixel
    // limits.
    HBox.setHgrow(scroll, Priority.ALWAYS);

    HBox layout = new HBox(16, scroll, buildSidebar(buckets));
    setCenter(layout);
  }

  private HBox quizRow(StudentQuizDashboardService.MyQuizDto q) {
    Label name = new Label(q.title());
    name.getStyleClass().add("nexus-summary-row");

    Label meta = new Label((q.groupName() == null ? "" : q.groupName() + " \u00b7 ")
        + (q.dueAt() != null ? "Closes " + q.dueAt() : "No due date"));
    meta.getStyleClass().add("nexus-message-meta");

    VBox info = new VBox(2, name, meta);
    HBox.setHgrow(info, Priority.ALWAYS);

    Button open = new Button("Open");
    open.getStyleClass().add("nexus-btn-secondary");
    open.setOnAction(e -> NavigationController.get()
        .navigate(new StudentQuizDetailScreen(q.groupId(), q.id())));

    HBox row = new HBox(12, info, open);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("nexus-message-card");
    row.setPadding(new Insets(10));
    return row;
  }

  // --- Dashboard sidebar -------------------------------------------------------------------

  private Node buildSidebar(Map<String, List<StudentQuizDashboardService.MyQuizDto>> buckets) {
    VBox side = new VBox(16);
    side.setPadding(new Insets(2, 4, 16, 2));

    VBox inner = new VBox(side);
    ScrollPane sidePane = new ScrollPane(inner);
    // Fitting to width makes the cards follow the pane's width instead of scrolling sideways.
    sidePane.setFitToWidth(true);
    sidePane.getStyleClass().add("nexus-cat-scroll");
    sidePane.setPrefWidth(270);
    sidePane.setMinWidth(230);
    sidePane.setMaxWidth(320);

    // Only bucketed quizzes are counted, so this total can be lower than the count in the status
    // label.
    int total = buckets.values().stream().mapToInt(List::size).sum();
    int completed = buckets.getOrDefault("completed", List.of()).size();
    // Example: 3 completed of 8 gives round(37.5) = 38 percent; with no quizzes the result is 0
    // instead of a division by zero.
    int completion = total > 0 ? Math.round((completed * 100f) / total) : 0;

    side.getChildren().addAll(
        buildProgressCard(completion, buckets),
        buildDeadlinesCard(buckets),
        buildResultsCard(buckets.getOrDefault("completed", List.of())),
        buildTipsCard());
    return sidePane;
  }

  private Node buildProgressCard(int completion, Map<String, List<StudentQuizDashboardService.MyQuizDto>> buckets) {
    VBox card = new VBox(12);
    card.getStyleClass().add("dashboard-card");
    card.setPadding(new Insets(16));
    card.setAlignment(Pos.CENTER);

    Label t = new Label("Quiz Progress");
    t.getStyleClass().add("dashboard-card-title");
    VBox.setMargin(t, new Insets(0, 0, 4, 0));

    StackPane ring = progressRing(completion);

    GridPane stats = new GridPane();
    stats.setHgap(8);
    stats.setVgap(8);
    ColumnConstraints half = new ColumnConstraints();
    half.setPercentWidth(50);
    stats.getColumnConstraints().addAll(half, half);

    // The four buckets fill a two-column grid: upcoming and available on row 0, completed and
    // missed on row 1.
    int row = 0, col = 0;
    for (String bucket : BUCKET_ORDER) {
      int n = buckets.getOrDefault(bucket, List.of()).size();
      stats.add(bucketStat(n, BUCKET_LABELS.get(bucket)), col, row);
      col++;
      if (col == 2) { col = 0; row++; }
    }

    VBox progressBox = new VBox(t, ring);
    progressBox.setAlignment(Pos.CENTER);
    card.getChildren().addAll(progressBox, stats);
    return card;
  }

  private StackPane progressRing(int percent) {
    double r = 44.0;
    Circle bg = new Circle(r);
    bg.setFill(Color.TRANSPARENT);
    bg.setStroke(Color.web("#E5E7EB"));
    bg.setStrokeWidth(9);

    // The arc starts at 90 degrees (twelve o'clock), and a negative length sweeps clockwise. For
    // 38 percent the length is -136.8 degrees, and at 100 percent it closes the full circle over
    // the grey track.
    Arc arc = new Arc(0, 0, r, r, 90, -360.0 * (percent / 100.0));
    arc.setType(ArcType.OPEN);
    arc.setFill(Color.TRANSPARENT);
    arc.setStroke(Color.web("#16A34A"));
    arc.setStrokeWidth(9);
    arc.setStrokeLineCap(StrokeLineCap.ROUND);

    Group ringShape = new Group(bg, arc);

    Label pct = new Label(percent + "%");
    pct.getStyleClass().add("nexus-featured-name");
    Label sub = new Label("Complete");
    sub.getStyleClass().add("nexus-inline-muted");
    VBox center = new VBox(0, pct, sub);
    center.setAlignment(Pos.CENTER);

    StackPane wrap = new StackPane(ringShape, center);
    // Adds 12 pixels to the 88 pixel diameter to leave room for the 9 pixel stroke, which
    // straddles the radius.
    wrap.setPrefSize(r * 2 + 12, r * 2 + 12);
    return wrap;
  }

  private Node bucketStat(int value, String label) {
    Label n = new Label(String.valueOf(value));
    n.getStyleClass().add("nexus-featured-name");
    Label l = new Label(label);
    l.getStyleClass().add("nexus-inline-muted");
    VBox box = new VBox(2, n, l);
    box.getStyleClass().add("nexus-qa-card");
    box.setPadding(new Insets(8, 10, 8, 10));
    return box;
  }

  private Node buildDeadlinesCard(Map<String, List<StudentQuizDashboardService.MyQuizDto>> buckets) {
    VBox card = new VBox(8);
    card.getStyleClass().add("dashboard-card");
    card.setPadding(new Insets(16));
    Label t = new Label("Upcoming Deadlines");
    t.getStyleClass().add("dashboard-card-title");
    card.getChildren().add(t);

    List<StudentQuizDashboardService.MyQuizDto> deadlines = new ArrayList<>();
    // Only upcoming and available quizzes count as deadlines. They are sorted by dueAt's natural
    // order, with quizzes that have no due date placed last.
    deadlines.addAll(buckets.getOrDefault("upcoming", List.of()));
    deadlines.addAll(buckets.getOrDefault("available", List.of()));
    deadlines.sort(Comparator.comparing(StudentQuizDashboardService.MyQuizDto::dueAt,
        Comparator.nullsLast(Comparator.naturalOrder())));

    // At most four deadlines are shown; the rest stay in the main list only.
    List<StudentQuizDashboardService.MyQuizDto> shown = deadlines.stream().limit(4).toList();
    if (shown.isEmpty()) {
      Label empty = new Label("No deadlines are currently visible.");
      empty.getStyleClass().add("nexus-inline-muted");
      card.getChildren().add(empty);
    } else {
      for (var q : shown) {
        String sub = q.dueAt() == null ? "No close date" : "Closes " + q.dueAt();
        card.getChildren().add(miniRow(q.title(), sub, null));
      }
    }
    return card;
  }

  private Node buildResultsCard(List<StudentQuizDashboardService.MyQuizDto> completed) {
    VBox card = new VBox(8);
    card.getStyleClass().add("dashboard-card");
    card.setPadding(new Insets(16));
    Label t = new Label("Recent Results");
    t.getStyleClass().add("dashboard-card-title");
    card.getChildren().add(t);

    // Takes the first four completed quizzes in the order the service returned them, because
    // nothing here sorts them.
    List<StudentQuizDashboardService.MyQuizDto> shown = completed.stream().limit(4).toList();
    if (shown.isEmpty()) {
      Label empty = new Label("Results will appear after you submit quizzes.");
      empty.getStyleClass().add("nexus-inline-muted");
      card.getChildren().add(empty);
    } else {
      for (var q : shown) {
        // The percentage is rounded to a whole number, so 87.5 shows as 88%. A missing result
        // shows a dash.
        String pct = q.resultPercentage() == null ? "-" : Math.round(q.resultPercentage().doubleValue()) + "%";
        // submittedAt is shown as the service sent it, with no formatting.
        String sub = q.submittedAt() == null ? "Submitted" : q.submittedAt();
        card.getChildren().add(miniRow(q.title(), sub, pct));
      }
    }
    return card;
  }

  /**
   * A null trailing value leaves out the right-hand green label. Deadline rows pass null, and
   * result rows pass the percentage.
   */
  private Node miniRow(String title, String subtitle, String trailing) {
    Label name = new Label(title);
    name.getStyleClass().add("nexus-cat-name");
    name.setWrapText(true);
    Label sub = new Label(subtitle);
    sub.getStyleClass().add("nexus-inline-muted");
    VBox info = new VBox(2, name, sub);
    HBox.setHgrow(info, Priority.ALWAYS);
    HBox row = new HBox(8, info);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("nexus-cat-row");
    if (trailing != null) {
      Label t = new Label(trailing);
      t.getStyleClass().add("nexus-featured-name");
      t.setStyle("-fx-text-fill: #16A34A;");
      row.getChildren().add(t);
    }
    return row;
  }

  /**
   * The tips are fixed text and do not depend on the quiz data.
   */
  private Node buildTipsCard() {
    VBox card = new VBox(8);
    card.getStyleClass().add("dashboard-card");
    card.setPadding(new Insets(16));
    Label t = new Label("Tips");
    t.getStyleClass().add("dashboard-card-title");

    VBox list = new VBox(6);
    for (String tip : List.of(
        "Read instructions before starting.",
        "Keep a stable connection during timed quizzes.",
        "Submitted results appear here when released.")) {
      Label l = new Label("\u2022 " + tip);
      l.getStyleClass().add("nexus-inline-muted");
      l.setWrapText(true);
      list.getChildren().add(l);
    }
    card.getChildren().addAll(t, list);
    return card;
  }
}
