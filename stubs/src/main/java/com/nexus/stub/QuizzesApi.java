package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's quizzes: group quiz lists and the due-quiz check. */
final class QuizzesApi implements StubServer.Module {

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

    static Map<String, Object> quizItem(Store s, Row q, long viewerId) {
        return Json.obj("id", q.id(), "group_id", q.num("group_id"), "title", q.str("title"),
                "description", q.str("description"), "instructions", q.str("instructions"), "status", q.str("status"),
                "due_at", q.time("due_at"), "start_at", q.time("start_at"), "close_at", q.time("close_at"),
                "duration_minutes", q.get("duration_minutes"), "attempts_allowed", q.get("attempts_allowed"),
                "shuffle_questions", q.bool("shuffle_questions"),
                "questions_count", s.table("questions").where(x -> x.num("quiz_id") == q.id()).size(),
                "updated_at", q.time("updated_at"), "student_bucket", bucket(s, q, viewerId));
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/course-groups/{id}/quizzes", req -> {
            long groupId = req.id("id");
            boolean manager = s.isManager(groupId, req.userId());
            List<Object> items = new ArrayList<>();
            s.table("quizzes").where(q -> q.num("group_id") == groupId && (manager || !"draft".equals(q.str("status"))))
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
    }
}
