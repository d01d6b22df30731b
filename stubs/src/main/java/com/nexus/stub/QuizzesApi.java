package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the platform's quizzes: the student's quiz lists, attempts (start, resume, save,
 * submit, auto-submit) and results, the due-quiz check, and the lecturer's quiz builder (settings,
 * lifecycle, questions, grading, results, analytics and export).
 *
 * <p>Rules: a quiz's stored status is draft, published, closed or archived; lecturers see a
 * published quiz as scheduled (before it opens), active, or closed (after it closes). An attempt's
 * deadline is its start plus the quiz's duration, but never past the quiz's close; an attempt left
 * running past it (plus {@link #GRACE}) is submitted automatically with its saved answers. Choice
 * questions are scored from the options' {@code is_correct} (all or nothing); a quiz with text
 * questions waits for grading. The question review is shown once results are visible: released,
 * or {@code result_visibility} "immediately", or "after_close" once the quiz has closed.
 */
final class QuizzesApi implements StubServer.Module {

    /** How long after an attempt's deadline a late save or submit still counts. */
    static final Duration GRACE = Duration.ofSeconds(30);
    static final int RESULTS_PER_PAGE = 15;

    static List<Row> attemptsOf(Store s, long quizId, long userId) {
        return s.table("attempts").where(a -> a.num("quiz_id") == quizId && a.num("user_id") == userId);
    }

    /** upcoming, available, completed or missed for one student, from the dates and their attempts. */
    static String bucket(Store s, Row q, long userId) {
        Instant now = s.now();
        boolean attempted = attemptsOf(s, q.id(), userId).stream().anyMatch(a -> !"in_progress".equals(a.str("status")));
        if (attempted) {
            return "completed";
        }
        if (q.time("start_at") != null && q.time("start_at").isAfter(now)) {
            return "upcoming";
        }
        Instant close = q.time("due_at");
        if (close != null && close.isBefore(now) || "closed".equals(q.str("status"))) {
            return "missed";
        }
        return "available";
    }

    /** The status lecturers see: draft, scheduled, active, closed or archived. */
    static String shownStatus(Store s, Row q) {
        if (!"published".equals(q.str("status"))) {
            return q.str("status");
        }
        Instant now = s.now();
        if (q.time("start_at") != null && q.time("start_at").isAfter(now)) {
            return "scheduled";
        }
        return q.time("close_at") != null && !q.time("close_at").isAfter(now) ? "closed" : "active";
    }

    static Map<String, Object> quizItem(Store s, Row q, long viewerId) {
        return Json.obj("id", q.id(), "group_id", q.num("group_id"), "title", q.str("title"),
                "description", q.str("description"), "instructions", q.str("instructions"), "status", shownStatus(s, q),
                "due_at", q.time("due_at"), "start_at", q.time("start_at"), "close_at", q.time("close_at"),
                "duration_minutes", q.get("duration_minutes"), "attempts_allowed", q.get("attempts_allowed"),
                "shuffle_questions", q.bool("shuffle_questions"),
                "questions_count", questionsOf(s, q.id()).size(),
                "updated_at", q.time("updated_at"), "student_bucket", bucket(s, q, viewerId));
    }

    // ---- questions, answers and scores ----

    static List<Row> questionsOf(Store s, long quizId) {
        List<Row> list = s.table("questions").where(x -> x.num("quiz_id") == quizId);
        list.sort(Comparator.comparingLong((Row x) -> x.num("position")).thenComparingLong(Row::id));
        return list;
    }

    static double points(Row question) {
        return ((Number) question.get("points")).doubleValue();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> options(Row question) {
        return (List<Map<String, Object>>) question.get("options");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> answers(Row attempt) {
        return (Map<String, Object>) attempt.get("answers");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> gradedScores(Row attempt) {
        return (Map<String, Object>) attempt.get("graded_scores");
    }

    /** The option ids in an answer (one id or a list of ids). */
    static Set<Long> chosen(Object answer) {
        Set<Long> ids = new HashSet<>();
        for (Object v : answer instanceof List<?> list ? list : answer == null ? List.of() : List.of(answer)) {
            if (v instanceof Number n) {
                ids.add(n.longValue());
            }
        }
        return ids;
    }

    static boolean answered(Row question, Object answer) {
        return "text".equals(question.str("type")) ? answer != null && !answer.toString().isBlank()
                : !chosen(answer).isEmpty();
    }

    static boolean choiceCorrect(Row question, Object answer) {
        Set<Long> correct = new HashSet<>();
        options(question).stream().filter(o -> Boolean.TRUE.equals(o.get("is_correct")))
                .forEach(o -> correct.add(((Number) o.get("id")).longValue()));
        return !correct.isEmpty() && correct.equals(chosen(answer));
    }

    /** The marks one answer earns: the lecturer's grade when there is one, else the automatic score. */
    static double awarded(Row question, Row attempt) {
        Object graded = gradedScores(attempt).get(String.valueOf(question.id()));
        if (graded instanceof Number n) {
            return n.doubleValue();
        }
        if ("text".equals(question.str("type"))) {
            return 0;
        }
        return choiceCorrect(question, answers(attempt).get(String.valueOf(question.id()))) ? points(question) : 0;
    }

    static boolean correct(Row question, Row attempt) {
        return answered(question, answers(attempt).get(String.valueOf(question.id())))
                && awarded(question, attempt) >= points(question);
    }

    static void rescore(Store s, Row attempt) {
        double score = 0;
        double max = 0;
        for (Row question : questionsOf(s, attempt.num("quiz_id"))) {
            score += awarded(question, attempt);
            max += points(question);
        }
        attempt.set("score", score).set("max_score", max);
    }

    /** Ends an attempt: scored at once, or left for grading when the quiz has text questions. */
    static void finish(Store s, Row attempt, boolean auto) {
        boolean manual = questionsOf(s, attempt.num("quiz_id")).stream().anyMatch(x -> "text".equals(x.str("type")));
        attempt.set("status", manual ? "submitted" : "graded").set("submitted_at", s.now()).set("auto_submitted", auto);
        rescore(s, attempt);
    }

    /** Submits every running attempt whose time (and grace) is over. */
    static void expire(Store s) {
        Instant now = s.now();
        for (Row a : s.table("attempts").where(a -> "in_progress".equals(a.str("status"))
                && a.time("deadline_at") != null && a.time("deadline_at").plus(GRACE).isBefore(now))) {
            finish(s, a, true);
        }
    }

    static Row running(Store s, long quizId, long userId) {
        return attemptsOf(s, quizId, userId).stream().filter(a -> "in_progress".equals(a.str("status")))
                .findFirst().orElse(null);
    }

    static Row lastFinished(Store s, long quizId, long userId) {
        return attemptsOf(s, quizId, userId).stream().filter(a -> !"in_progress".equals(a.str("status")))
                .max(Comparator.comparing((Row a) -> a.time("submitted_at"))).orElse(null);
    }

    static boolean resultsVisible(Store s, Row q) {
        String visibility = q.str("result_visibility") == null ? "manual" : q.str("result_visibility");
        return q.bool("results_released") || "immediately".equals(visibility)
                || "after_close".equals(visibility) && "closed".equals(shownStatus(s, q));
    }

    static Double percentage(Row attempt) {
        return attempt.get("max_score") instanceof Number max && max.doubleValue() > 0
                && attempt.get("score") instanceof Number score ? round(score.doubleValue() * 100 / max.doubleValue()) : null;
    }

    static Map<String, Object> takePayload(Store s, Row q, Row attempt) {
        List<Row> questions = questionsOf(s, q.id());
        Random order = new Random(attempt.id());
        if (q.bool("shuffle_questions")) {
            Collections.shuffle(questions, order);
        }
        List<Object> items = new ArrayList<>();
        for (Row x : questions) {
            List<Object> opts = new ArrayList<>();
            options(x).forEach(o -> opts.add(Json.obj("id", o.get("id"), "text", o.get("text"))));
            if (q.bool("shuffle_options")) {
                Collections.shuffle(opts, order);
            }
            items.add(Json.obj("id", x.id(), "text", x.str("question"), "type", x.str("type"),
                    "marks", points(x), "options", opts));
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        answers(attempt).forEach((k, v) -> saved.put(k, v instanceof List<?> l && l.size() == 1
                && questions.stream().anyMatch(x -> String.valueOf(x.id()).equals(k) && "single_choice".equals(x.str("type")))
                ? l.get(0) : v));
        return Json.obj("status", "in_progress", "attempt_id", attempt.id(), "deadline_at", attempt.time("deadline_at"),
                "answers", saved, "questions", items);
    }

    /** Merges {"answers":{...}} of a request into the attempt's stored answers. */
    static void merge(Http.Req req, Row attempt) {
        JsonNode given = req.json().path("answers");
        given.fields().forEachRemaining(e -> {
            JsonNode v = e.getValue();
            if (v.isNull()) {
                answers(attempt).remove(e.getKey());
            } else if (v.isArray()) {
                List<Long> ids = new ArrayList<>();
                v.forEach(x -> ids.add(x.asLong()));
                answers(attempt).put(e.getKey(), ids);
            } else {
                answers(attempt).put(e.getKey(), v.isNumber() ? (Object) v.asLong() : v.asText());
            }
        });
    }

    // ---- access ----

    /** A quiz the signed-in student may see: published (or closed) in a group they belong to. */
    static Row studentQuiz(Store s, Http.Req req) {
        Row q = s.table("quizzes").require(req.id("id"), "Quiz");
        if (!"student".equals(req.user.str("role"))) {
            throw Http.forbidden("Only students take quizzes.");
        }
        if (!s.isActiveMember(q.num("group_id"), req.userId())) {
            throw Http.forbidden("You are not a member of this quiz's group.");
        }
        if ("draft".equals(q.str("status")) || "archived".equals(q.str("status"))) {
            throw Http.notFound("Quiz");
        }
        expire(s);
        return q;
    }

    /** A quiz the signed-in user manages (an owner or admin of its group). */
    static Row managedQuiz(Store s, Http.Req req) {
        Row q = s.table("quizzes").require(req.id("id"), "Quiz");
        if (!s.isManager(q.num("group_id"), req.userId())) {
            throw Http.forbidden("Only the managers of this quiz's group can manage it.");
        }
        expire(s);
        return q;
    }

    static String timeTakenText(Row attempt) {
        if (attempt.time("submitted_at") == null || attempt.time("started_at") == null) {
            return null;
        }
        long secs = Math.max(0, Duration.between(attempt.time("started_at"), attempt.time("submitted_at")).getSeconds());
        return secs / 60 + "m " + secs % 60 + "s";
    }

    // ---- lecturer shapes and input ----

    static Map<String, Object> lecturerItem(Store s, Row q) {
        return Json.obj("id", q.id(), "group_id", q.num("group_id"), "title", q.str("title"),
                "status", shownStatus(s, q), "questions_count", questionsOf(s, q.id()).size(),
                "duration_minutes", q.get("duration_minutes"),
                "result_visibility", q.str("result_visibility") == null ? "manual" : q.str("result_visibility"),
                "start_at", q.time("start_at"), "close_at", q.time("close_at"), "updated_at", q.time("updated_at"));
    }

    static Map<String, Object> detail(Store s, Row q) {
        Map<String, Object> d = lecturerItem(s, q);
        d.put("description", q.str("description"));
        d.put("instructions", q.str("instructions"));
        d.put("attempts_allowed", q.get("attempts_allowed"));
        d.put("grading_mode", q.str("grading_mode") == null ? "auto" : q.str("grading_mode"));
        d.put("shuffle_questions", q.bool("shuffle_questions"));
        d.put("shuffle_options", q.bool("shuffle_options"));
        List<Object> questions = new ArrayList<>();
        int order = 1;
        for (Row x : questionsOf(s, q.id())) {
            List<Object> opts = new ArrayList<>();
            options(x).forEach(o -> opts.add(Json.obj("id", o.get("id"), "text", o.get("text"),
                    "is_correct", Boolean.TRUE.equals(o.get("is_correct")))));
            questions.add(Json.obj("id", x.id(), "text", x.str("question"), "type", x.str("type"),
                    "marks", points(x), "order", order++, "options", opts));
        }
        d.put("questions", questions);
        return d;
    }

    static Instant instant(Http.Req req, String field) {
        String v = req.text(field);
        try {
            return v == null || v.isBlank() ? null : Instant.parse(v.trim());
        } catch (DateTimeParseException e) {
            throw Http.invalid(field, "The " + field.replace('_', ' ') + " is not a valid date.");
        }
    }

    static int number(Http.Req req, String field, int min, int max, int fallback) {
        Long v = req.longOf(field);
        if (v == null) {
            return fallback;
        }
        if (v < min || v > max) {
            throw Http.invalid(field, "The " + field.replace('_', ' ') + " must be between " + min + " and " + max + ".");
        }
        return v.intValue();
    }

    /** Applies the settings form (create and update send the same fields). */
    static void applySettings(Store s, Http.Req req, Row q) {
        String title = req.required("title", "title");
        Instant start = instant(req, "start_at");
        Instant close = instant(req, "close_at");
        if (start != null && close != null && !close.isAfter(start)) {
            throw Http.invalid("close_at", "The close date must be after the open date.");
        }
        String visibility = req.text("result_visibility") == null ? "manual" : req.text("result_visibility");
        if (!List.of("immediately", "after_close", "manual").contains(visibility)) {
            throw Http.invalid("result_visibility", "The selected result visibility is invalid.");
        }
        String grading = req.text("grading_mode") == null ? "auto" : req.text("grading_mode");
        if (!List.of("auto", "manual").contains(grading)) {
            throw Http.invalid("grading_mode", "The selected grading mode is invalid.");
        }
        q.set("title", title).set("description", req.text("description")).set("instructions", req.text("instructions"))
                .set("start_at", start).set("close_at", close).set("due_at", close)
                .set("duration_minutes", number(req, "duration_minutes", 1, 480, 30))
                .set("attempts_allowed", number(req, "attempts_allowed", 1, 10, 1))
                .set("shuffle_questions", Boolean.TRUE.equals(req.boolOf("shuffle_questions")))
                .set("shuffle_options", Boolean.TRUE.equals(req.boolOf("shuffle_options")))
                .set("result_visibility", visibility).set("grading_mode", grading).set("updated_at", s.now());
    }

    /** Applies the question form: text, type, marks and options with their correct flags. */
    static void applyQuestion(Store s, Http.Req req, Row question) {
        String text = req.required("question_text", "question text");
        String type = req.text("type");
        if (!List.of("single_choice", "multiple_choice", "text").contains(type)) {
            throw Http.invalid("type", "The selected question type is invalid.");
        }
        double marks;
        try {
            marks = Double.parseDouble(req.required("marks", "marks"));
        } catch (NumberFormatException e) {
            marks = -1;
        }
        if (marks <= 0 || marks > 100) {
            throw Http.invalid("marks", "The marks must be between 0.5 and 100.");
        }
        List<Map<String, Object>> opts = new ArrayList<>();
        if (!"text".equals(type)) {
            Long correctOption = req.longOf("correct_option");
            long nextId = s.table("questions").all().stream().flatMap(x -> options(x).stream())
                    .mapToLong(o -> ((Number) o.get("id")).longValue()).max().orElse(0) + 1;
            for (JsonNode o : req.json().path("options")) {
                String optionText = o.path("text").asText("").trim();
                if (!optionText.isEmpty()) {
                    boolean right = "single_choice".equals(type)
                            ? correctOption != null ? opts.size() == correctOption : o.path("is_correct").asBoolean()
                            : o.path("is_correct").asBoolean() || correctOption != null && opts.size() == correctOption;
                    opts.add(Json.obj("id", nextId++, "text", optionText, "is_correct", right));
                }
            }
            if (opts.size() < 2) {
                throw Http.invalid("options", "A choice question needs at least two options.");
            }
            if (opts.stream().noneMatch(o -> Boolean.TRUE.equals(o.get("is_correct")))) {
                throw Http.invalid("options", "Mark at least one option as correct.");
            }
            if ("single_choice".equals(type) && opts.stream().filter(o -> Boolean.TRUE.equals(o.get("is_correct"))).count() > 1) {
                throw Http.invalid("options", "A single choice question has exactly one correct option.");
            }
        }
        question.set("question", text).set("type", type).set("points", marks).set("options", opts);
    }

    static void noAttemptsYet(Store s, Row q) {
        if (s.table("attempts").first(a -> a.num("quiz_id") == q.id()) != null) {
            throw Http.invalid("quiz", "Students have already attempted this quiz, so its questions can no longer change.");
        }
    }

    static List<Row> finishedAttempts(Store s, long quizId) {
        return s.table("attempts").where(a -> a.num("quiz_id") == quizId && !"in_progress".equals(a.str("status")));
    }

    static List<Long> studentsOf(Store s, long groupId) {
        List<Long> ids = new ArrayList<>();
        for (Row m : s.activeMembers(groupId)) {
            Row u = s.user(m.num("user_id"));
            if (u != null && "student".equals(u.str("role")) && !s.isManager(groupId, u.id())) {
                ids.add(u.id());
            }
        }
        return ids;
    }

    static Double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    @Override
    public void routes(Http.Router r, Store s) {
        studentRoutes(r, s);
        lecturerRoutes(r, s);
        gradingRoutes(r, s);
    }

    private static void studentRoutes(Http.Router r, Store s) {
        r.on("GET", "/course-groups/{id}/quizzes", req -> {
            long groupId = req.id("id");
            boolean manager = s.isManager(groupId, req.userId());
            expire(s);
            List<Object> items = new ArrayList<>();
            s.table("quizzes").where(q -> q.num("group_id") == groupId && (manager
                            || !"draft".equals(q.str("status")) && !"archived".equals(q.str("status"))))
                    .forEach(q -> items.add(quizItem(s, q, req.userId())));
            return Json.data(items);
        });
        r.on("GET", "/student/quizzes/due-unattempted", req -> {
            Instant now = s.now();
            long me = req.userId();
            Row due = s.table("quizzes").first(q -> "published".equals(q.str("status"))
                    && s.isActiveMember(q.num("group_id"), me) && !s.isManager(q.num("group_id"), me)
                    && (q.time("start_at") == null || !q.time("start_at").isAfter(now))
                    && q.time("due_at") != null && q.time("due_at").isAfter(now)
                    && attemptsOf(s, q.id(), me).isEmpty());
            return Json.data(due == null ? null
                    : Json.obj("id", due.id(), "group_id", due.num("group_id"), "title", due.str("title")));
        });
        r.on("GET", "/student/quizzes", req -> {
            long me = req.userId();
            List<Long> groups = s.groupIdsOf(me);
            expire(s);
            List<Row> quizzes = s.table("quizzes").where(q -> groups.contains(q.num("group_id"))
                    && !"draft".equals(q.str("status")) && !"archived".equals(q.str("status")));
            quizzes.sort(Comparator.comparing((Row q) -> q.time("due_at"), Comparator.nullsLast(Comparator.naturalOrder())));
            List<Object> items = new ArrayList<>();
            for (Row q : quizzes) {
                Row last = lastFinished(s, q.id(), me);
                Row group = s.table("groups").get(q.num("group_id"));
                items.add(Json.obj("id", q.id(), "group_id", q.num("group_id"), "title", q.str("title"),
                        "status", shownStatus(s, q), "due_at", q.time("due_at"), "updated_at", q.time("updated_at"),
                        "student_bucket", bucket(s, q, me), "group_name", group == null ? null : group.str("name"),
                        "result_percentage", last != null && "graded".equals(last.str("status")) ? percentage(last) : null,
                        "submitted_at", last == null ? null : last.time("submitted_at")));
            }
            return Json.data(items);
        });
        r.on("GET", "/quizzes/{id}/attempt/status", req -> {
            Row q = studentQuiz(s, req);
            Row running = running(s, q.id(), req.userId());
            if (running != null) {
                return Json.obj("status", "in_progress", "attempt_id", running.id());
            }
            String shown = shownStatus(s, q);
            String status = attemptsOf(s, q.id(), req.userId()).size() >= q.num("attempts_allowed") ? "no_attempts_left"
                    : "scheduled".equals(shown) ? "not_open" : "active".equals(shown) ? "can_start" : "closed";
            return Json.obj("status", status, "attempt_id", null);
        });
        r.on("POST", "/quizzes/{id}/attempt/start", req -> {
            Row q = studentQuiz(s, req);
            Row running = running(s, q.id(), req.userId());
            if (running != null) {
                return takePayload(s, q, running);
            }
            if (!"active".equals(shownStatus(s, q))) {
                throw Http.invalid("quiz", "This quiz is not open for attempts.");
            }
            if (attemptsOf(s, q.id(), req.userId()).size() >= q.num("attempts_allowed")) {
                throw Http.invalid("quiz", "You have used all your allowed attempts for this quiz.");
            }
            Instant now = s.now();
            Instant deadline = now.plus(Duration.ofMinutes(q.lng("duration_minutes") == null ? 60 : q.num("duration_minutes")));
            if (q.time("close_at") != null && q.time("close_at").isBefore(deadline)) {
                deadline = q.time("close_at");
            }
            Row attempt = s.table("attempts").insert(Row.of("quiz_id", q.id(), "user_id", req.userId(),
                    "status", "in_progress", "answers", new LinkedHashMap<String, Object>(), "score", null,
                    "max_score", null, "graded_scores", new LinkedHashMap<String, Object>(), "feedback", null,
                    "auto_submitted", false, "started_at", now, "deadline_at", deadline, "submitted_at", null));
            return takePayload(s, q, attempt);
        });
        r.on("GET", "/quizzes/{id}/attempt/take", req -> {
            Row q = studentQuiz(s, req);
            Row running = running(s, q.id(), req.userId());
            if (running != null && running.time("deadline_at").isBefore(s.now())) {
                finish(s, running, true);
                running = null;
            }
            if (running == null) {
                if (lastFinished(s, q.id(), req.userId()) == null) {
                    throw Http.invalid("quiz", "You have no attempt in progress for this quiz.");
                }
                return Json.obj("status", "time_up", "attempt_id", lastFinished(s, q.id(), req.userId()).id(),
                        "deadline_at", null, "answers", null, "questions", List.of());
            }
            return takePayload(s, q, running);
        });
        r.on("POST", "/quizzes/{id}/attempt/save", req -> {
            Row q = studentQuiz(s, req);
            Row running = running(s, q.id(), req.userId());
            if (running == null) {
                return Json.obj("ok", false, "message", "Time is up - your quiz was submitted.", "status", "time_up");
            }
            merge(req, running);
            if (running.time("deadline_at").isBefore(s.now())) {
                finish(s, running, true);
                return Json.obj("ok", false, "message", "Time is up - your quiz was submitted.", "status", "time_up");
            }
            return Json.obj("ok", true, "message", "Saved.", "status", "in_progress");
        });
        for (String action : List.of("submit", "auto-submit")) {
            r.on("POST", "/quizzes/{id}/attempt/" + action, req -> {
                Row q = studentQuiz(s, req);
                Row running = running(s, q.id(), req.userId());
                if (running == null) {
                    if (lastFinished(s, q.id(), req.userId()) == null) {
                        throw Http.invalid("quiz", "You have not started this quiz.");
                    }
                    return Json.obj("ok", true, "message", "Your quiz was already submitted.");
                }
                merge(req, running);
                finish(s, running, "auto-submit".equals(action) || running.time("deadline_at").isBefore(s.now()));
                return Json.obj("ok", true, "message", "submitted".equals(running.str("status"))
                        ? "Quiz submitted. Your lecturer will grade the written answers." : "Quiz submitted.");
            });
        }
        r.on("GET", "/quizzes/{id}/result", req -> {
            Row q = studentQuiz(s, req);
            Row a = lastFinished(s, q.id(), req.userId());
            if (a == null) {
                return Json.obj("submitted", false, "message", running(s, q.id(), req.userId()) != null
                        ? "Your attempt is still in progress." : "You have not submitted this quiz yet.");
            }
            boolean pending = "submitted".equals(a.str("status"));
            boolean visible = resultsVisible(s, q);
            List<Row> questions = questionsOf(s, q.id());
            int correct = 0;
            int unanswered = 0;
            List<Object> review = new ArrayList<>();
            for (Row x : questions) {
                Object answer = answers(a).get(String.valueOf(x.id()));
                if (!answered(x, answer)) {
                    unanswered++;
                } else if (correct(x, a)) {
                    correct++;
                }
                List<Object> opts = new ArrayList<>();
                options(x).forEach(o -> opts.add(Json.obj("id", o.get("id"), "text", o.get("text"),
                        "is_correct", Boolean.TRUE.equals(o.get("is_correct")))));
                review.add(Json.obj("id", x.id(), "prompt", x.str("question"), "type", x.str("type"),
                        "your_answer", answer, "options", opts));
            }
            return Json.obj("submitted", true, "message", pending ? "Your answers are waiting to be graded." : "Graded.",
                    "results_visible", visible, "status", a.str("status"),
                    "score", pending ? null : a.get("score"), "percentage", pending ? null : percentage(a),
                    "correct_count", pending ? null : correct,
                    "incorrect_count", pending ? null : questions.size() - correct - unanswered,
                    "unanswered_count", pending ? null : unanswered, "total_questions", questions.size(),
                    "submitted_at", a.time("submitted_at"), "is_auto_submitted", a.bool("auto_submitted"),
                    "manual_feedback", a.str("feedback"), "is_pending_grade", pending,
                    "questions", visible && !pending ? review : List.of());
        });
    }

    private static void lecturerRoutes(Http.Router r, Store s) {
        r.on("GET", "/lecturer/quizzes", req -> {
            expire(s);
            List<Row> quizzes = s.table("quizzes").where(q -> s.isManager(q.num("group_id"), req.userId()));
            quizzes.sort(Comparator.comparing((Row q) -> q.time("created_at")).reversed());
            List<Object> items = new ArrayList<>();
            quizzes.forEach(q -> items.add(lecturerItem(s, q)));
            return Json.data(items);
        });
        r.on("GET", "/lecturer/quizzes/{id}", req -> Json.data(detail(s, managedQuiz(s, req))));
        r.on("POST", "/lecturer/quizzes", req -> {
            Long groupId = req.longOf("course_group_id");
            Row group = groupId == null ? null : s.table("groups").get(groupId);
            if (group == null) {
                throw Http.invalid("course_group_id", "Choose a course group for this quiz.");
            }
            if (!s.isManager(groupId, req.userId())) {
                throw Http.forbidden("Only the managers of this group can add quizzes to it.");
            }
            if (!"course".equals(group.str("group_type"))) {
                throw Http.invalid("course_group_id", "Quizzes belong to course groups.");
            }
            Row q = Row.of("group_id", groupId, "user_id", req.userId(), "status", "draft",
                    "results_released", false, "mandatory", false, "created_at", s.now());
            applySettings(s, req, q);
            s.table("quizzes").insert(q);
            return Json.obj("status", "success", "message", "Quiz created.", "data", detail(s, q));
        });
        r.on("PUT", "/lecturer/quizzes/{id}", req -> {
            Row q = managedQuiz(s, req);
            Row copy = new Row();
            copy.putAll(q);
            applySettings(s, req, copy);
            q.putAll(copy);
            return Json.obj("status", "success", "message", "Quiz updated.", "data", detail(s, q));
        });
        r.on("DELETE", "/lecturer/quizzes/{id}", req -> {
            Row q = managedQuiz(s, req);
            s.table("quizzes").remove(q.id());
            s.table("questions").removeIf(x -> x.num("quiz_id") == q.id());
            s.table("attempts").removeIf(a -> a.num("quiz_id") == q.id());
            s.table("notifications").removeIf(n -> "quiz".equals(n.str("type")) && n.num("quiz_id") == q.id());
            return Json.done("Quiz deleted.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/publish", req -> {
            Row q = managedQuiz(s, req);
            String shown = shownStatus(s, q);
            if (!"draft".equals(shown)) {
                if ("scheduled".equals(shown) || "active".equals(shown)) {
                    return Json.done("Quiz is already published.");
                }
                throw Http.invalid("status", "A " + shown + " quiz cannot be published.");
            }
            if (questionsOf(s, q.id()).isEmpty()) {
                throw Http.invalid("questions", "Add at least one question before publishing.");
            }
            if (q.time("close_at") != null && !q.time("close_at").isAfter(s.now())) {
                throw Http.invalid("close_at", "The close date has passed; change it before publishing.");
            }
            q.set("status", "published").set("updated_at", s.now());
            Row group = s.table("groups").get(q.num("group_id"));
            String body = (group == null ? "" : group.str("name") + ": ") + q.str("title")
                    + (q.time("close_at") == null ? "" : " (closes " + q.time("close_at") + ")");
            for (long student : studentsOf(s, q.num("group_id"))) {
                s.notify(student, "quiz", "New quiz: " + q.str("title"), body,
                        Row.of("quiz_id", q.id(), "group_id", q.num("group_id"), "mandatory", q.bool("mandatory")));
            }
            return Json.done("scheduled".equals(shownStatus(s, q)) ? "Quiz published; it opens at " + q.time("start_at") + "."
                    : "Quiz published. Students have been notified.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/close", req -> {
            Row q = managedQuiz(s, req);
            if (!"published".equals(q.str("status"))) {
                throw Http.invalid("status", "Only a published quiz can be closed.");
            }
            Instant now = s.now();
            q.set("status", "closed").set("updated_at", now);
            if (q.time("close_at") == null || q.time("close_at").isAfter(now)) {
                q.set("close_at", now).set("due_at", now);
            }
            s.table("attempts").where(a -> a.num("quiz_id") == q.id() && "in_progress".equals(a.str("status")))
                    .forEach(a -> finish(s, a, true));
            return Json.done("Quiz closed.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/archive", req -> {
            Row q = managedQuiz(s, req);
            q.set("status", "archived").set("updated_at", s.now());
            return Json.done("Quiz archived.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/release-results", req -> {
            Row q = managedQuiz(s, req);
            q.set("results_released", true).set("updated_at", s.now());
            return Json.done("Results released to students.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/questions", req -> {
            Row q = managedQuiz(s, req);
            noAttemptsYet(s, q);
            Row question = Row.of("quiz_id", q.id());
            applyQuestion(s, req, question);
            question.set("position", questionsOf(s, q.id()).stream().mapToLong(x -> x.num("position")).max().orElse(0) + 1);
            s.table("questions").insert(question);
            q.set("updated_at", s.now());
            return Json.done("Question added.");
        });
        r.on("PUT", "/lecturer/quizzes/{id}/questions/{qid}", req -> {
            Row q = managedQuiz(s, req);
            Row question = s.table("questions").require(req.id("qid"), "Question");
            if (question.num("quiz_id") != q.id()) {
                throw Http.notFound("Question");
            }
            noAttemptsYet(s, q);
            applyQuestion(s, req, question);
            q.set("updated_at", s.now());
            return Json.done("Question updated.");
        });
        r.on("DELETE", "/lecturer/quizzes/{id}/questions/{qid}", req -> {
            Row q = managedQuiz(s, req);
            Row question = s.table("questions").require(req.id("qid"), "Question");
            if (question.num("quiz_id") != q.id()) {
                throw Http.notFound("Question");
            }
            noAttemptsYet(s, q);
            s.table("questions").remove(question.id());
            q.set("updated_at", s.now());
            return Json.done("Question removed.");
        });
        r.on("POST", "/lecturer/quizzes/{id}/questions/reorder", req -> {
            Row q = managedQuiz(s, req);
            List<Long> order = new ArrayList<>();
            req.json().path("order").forEach(x -> order.add(x.asLong()));
            List<Row> questions = questionsOf(s, q.id());
            Set<Long> ids = new HashSet<>();
            questions.forEach(x -> ids.add(x.id()));
            if (order.size() != questions.size() || !ids.equals(new HashSet<>(order))) {
                throw Http.invalid("order", "The order must list each of the quiz's questions once.");
            }
            for (int i = 0; i < order.size(); i++) {
                s.table("questions").get(order.get(i)).set("position", (long) i + 1);
            }
            return Json.done("Questions reordered.");
        });
    }

    private static void gradingRoutes(Http.Router r, Store s) {
        r.on("GET", "/lecturer/quizzes/{id}/pending-grading", req -> {
            Row q = managedQuiz(s, req);
            List<Row> questions = questionsOf(s, q.id());
            List<Object> qs = new ArrayList<>();
            questions.forEach(x -> qs.add(Json.obj("id", x.id(), "text", x.str("question"), "type", x.str("type"),
                    "marks", points(x), "auto_gradeable", !"text".equals(x.str("type")))));
            List<Object> items = new ArrayList<>();
            for (Row a : s.table("attempts").where(a -> a.num("quiz_id") == q.id() && "submitted".equals(a.str("status")))) {
                Map<String, Object> shown = new LinkedHashMap<>();
                Map<String, Object> prefilled = new LinkedHashMap<>();
                for (Row x : questions) {
                    String key = String.valueOf(x.id());
                    Object answer = answers(a).get(key);
                    Set<Long> ids = chosen(answer);
                    shown.put(key, "text".equals(x.str("type")) ? (answer == null ? "" : answer.toString())
                            : String.join(", ", options(x).stream().filter(o -> ids.contains(((Number) o.get("id")).longValue()))
                            .map(o -> o.get("text").toString()).toList()));
                    prefilled.put(key, awarded(x, a));
                }
                items.add(Json.obj("attempt_id", a.id(), "student_name", s.userName(a.num("user_id")),
                        "answers", shown, "prefilled_scores", prefilled));
            }
            return Json.obj("questions", qs, "data", items);
        });
        r.on("POST", "/lecturer/quizzes/{id}/attempts/{aid}/grade", req -> {
            Row q = managedQuiz(s, req);
            Row a = s.table("attempts").require(req.id("aid"), "Attempt");
            if (a.num("quiz_id") != q.id() || "in_progress".equals(a.str("status"))) {
                throw Http.invalid("attempt", "This attempt cannot be graded.");
            }
            Map<String, Object> scores = new LinkedHashMap<>();
            for (Row x : questionsOf(s, q.id())) {
                JsonNode v = req.json().path("scores").path(String.valueOf(x.id()));
                if (v.isNumber()) {
                    if (v.asDouble() < 0 || v.asDouble() > points(x)) {
                        throw Http.invalid("scores", "A score must be between 0 and the question's marks.");
                    }
                    scores.put(String.valueOf(x.id()), v.asDouble());
                }
            }
            a.set("graded_scores", scores).set("status", "graded").set("feedback", req.text("manual_feedback"));
            rescore(s, a);
            return Json.done("Grade saved for " + s.userName(a.num("user_id")) + ".");
        });
        r.on("GET", "/lecturer/quizzes/{id}/results", req -> {
            Row q = managedQuiz(s, req);
            String search = req.q("search", "").toLowerCase();
            List<Row> attempts = finishedAttempts(s, q.id());
            attempts.removeIf(a -> !search.isEmpty() && !(s.userName(a.num("user_id")).toLowerCase().contains(search)
                    || s.user(a.num("user_id")).str("email").toLowerCase().contains(search)));
            Comparator<Row> by = switch (req.q("sort", "submitted_at")) {
                case "score" -> Comparator.comparingDouble(a -> a.get("score") instanceof Number n ? n.doubleValue() : -1);
                case "student_name" -> Comparator.comparing(a -> s.userName(a.num("user_id")));
                default -> Comparator.comparing(a -> a.time("submitted_at"));
            };
            attempts.sort("asc".equals(req.q("dir", "desc")) ? by : by.reversed());
            List<Object> items = new ArrayList<>();
            List<Row> questions = questionsOf(s, q.id());
            for (Row a : attempts) {
                boolean pending = "submitted".equals(a.str("status"));
                Instant started = a.time("started_at");
                items.add(Json.obj("attempt_id", a.id(), "student_name", s.userName(a.num("user_id")),
                        "student_email", s.user(a.num("user_id")).str("email"),
                        "score", pending ? null : a.get("score"), "percentage", pending ? null : percentage(a),
                        "correct_count", questions.stream().filter(x -> correct(x, a)).count(),
                        "total_questions", questions.size(),
                        "time_taken_seconds", started == null ? null : Duration.between(started, a.time("submitted_at")).getSeconds(),
                        "time_taken_human", timeTakenText(a), "submitted_at", a.time("submitted_at").toString(),
                        "is_auto_submitted", a.bool("auto_submitted"), "needs_manual_grading", pending));
            }
            Map<String, Object> page = Json.page(items, req.qInt("page", 1), RESULTS_PER_PAGE);
            @SuppressWarnings("unchecked")
            Map<String, Object> meta = (Map<String, Object>) page.get("meta");
            return Json.obj("data", page.get("data"), "current_page", meta.get("current_page"),
                    "last_page", meta.get("last_page"), "total", meta.get("total"));
        });
        r.on("GET", "/lecturer/quizzes/{id}/analytics", req -> {
            Row q = managedQuiz(s, req);
            List<Row> done = finishedAttempts(s, q.id());
            List<Double> pcts = new ArrayList<>();
            done.stream().filter(a -> "graded".equals(a.str("status"))).map(QuizzesApi::percentage)
                    .filter(p -> p != null).forEach(pcts::add);
            Collections.sort(pcts);
            List<Long> students = studentsOf(s, q.num("group_id"));
            Set<Long> completed = new HashSet<>();
            done.forEach(a -> completed.add(a.num("user_id")));
            Map<String, Object> stats = Json.obj(
                    "average", pcts.isEmpty() ? null : round(pcts.stream().mapToDouble(d -> d).average().orElse(0)),
                    "highest", pcts.isEmpty() ? null : round(pcts.get(pcts.size() - 1)),
                    "lowest", pcts.isEmpty() ? null : round(pcts.get(0)),
                    "median", pcts.isEmpty() ? null : round((pcts.get((pcts.size() - 1) / 2) + pcts.get(pcts.size() / 2)) / 2),
                    "completion_rate", students.isEmpty() ? null : round(completed.size() * 100.0 / students.size()),
                    "completed", completed.size(),
                    "missing", students.stream().filter(id -> !completed.contains(id)).count(),
                    "in_progress", s.table("attempts").where(a -> a.num("quiz_id") == q.id() && "in_progress".equals(a.str("status"))).size(),
                    "auto_submitted", done.stream().filter(a -> a.bool("auto_submitted")).count());
            List<Map<String, Object>> questionStats = new ArrayList<>();
            for (Row x : questionsOf(s, q.id())) {
                // Written answers count once graded; choice answers count as soon as submitted.
                List<Row> counted = done.stream().filter(a -> !"text".equals(x.str("type")) || "graded".equals(a.str("status"))).toList();
                int n = counted.size();
                long skipped = counted.stream().filter(a -> !answered(x, answers(a).get(String.valueOf(x.id())))).count();
                long right = counted.stream().filter(a -> correct(x, a)).count();
                double correctPct = n == 0 ? 0 : round(right * 100.0 / n);
                questionStats.add(Json.obj("question_id", x.id(), "question_text", x.str("question"),
                        "attempt_count", n, "correct_count", right, "incorrect_count", n - right - skipped,
                        "skipped_count", skipped, "correct_pct", correctPct,
                        "incorrect_pct", n == 0 ? 0 : round((n - right - skipped) * 100.0 / n),
                        "skipped_pct", n == 0 ? 0 : round(skipped * 100.0 / n),
                        "avg_marks", n == 0 ? 0 : round(counted.stream().mapToDouble(a -> awarded(x, a)).average().orElse(0)),
                        "difficulty", correctPct >= 70 ? "Easy" : correctPct >= 40 ? "Medium" : "Hard"));
            }
            List<Map<String, Object>> rated = questionStats.stream().filter(x -> ((Number) x.get("attempt_count")).intValue() > 0)
                    .sorted(Comparator.comparingDouble(x -> ((Number) x.get("correct_pct")).doubleValue())).toList();
            return Json.obj("class_stats", stats, "question_stats", questionStats,
                    "most_missed", rated.isEmpty() ? null : Json.obj("question_text", rated.get(0).get("question_text"),
                            "correct_pct", rated.get(0).get("correct_pct")),
                    "most_correct", rated.isEmpty() ? null : Json.obj("question_text", rated.get(rated.size() - 1).get("question_text"),
                            "correct_pct", rated.get(rated.size() - 1).get("correct_pct")));
        });
        r.on("GET", "/lecturer/quizzes/{id}/export-data", req -> {
            Row q = managedQuiz(s, req);
            List<Row> questions = questionsOf(s, q.id());
            List<Object> rows = new ArrayList<>();
            List<Row> attempts = finishedAttempts(s, q.id());
            attempts.sort(Comparator.comparing((Row a) -> s.userName(a.num("user_id"))));
            for (Row a : attempts) {
                boolean pending = "submitted".equals(a.str("status"));
                long right = questions.stream().filter(x -> correct(x, a)).count();
                long skipped = questions.stream().filter(x -> !answered(x, answers(a).get(String.valueOf(x.id())))).count();
                rows.add(Json.obj("student_name", s.userName(a.num("user_id")), "student_email", s.user(a.num("user_id")).str("email"),
                        "score", pending ? null : a.get("score"), "percentage", pending ? null : percentage(a),
                        "correct_count", right, "incorrect_count", questions.size() - right - skipped,
                        "unanswered_count", skipped, "total_questions", questions.size(),
                        "time_taken", timeTakenText(a), "submitted_at", a.time("submitted_at").toString(),
                        "status", pending ? "pending grading" : "graded",
                        "auto_submitted", a.bool("auto_submitted") ? "Yes" : "No"));
            }
            return Json.obj("quiz_title", q.str("title"),
                    "total_marks", (int) Math.round(questions.stream().mapToDouble(QuizzesApi::points).sum()), "data", rows);
        });
    }
}
