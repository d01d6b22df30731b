package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's recommendations and analytics. Recommendations are derived from
 * state by plain rules, kept in a table so clicks and dismissals stick:
 * a published quiz in one of the student's groups that they have not taken; a group they are not
 * in; a topic in their groups with replies that they did not write.
 */
final class AnalyticsApi implements StubServer.Module {

    /** Adds any recommendation the rules now give that the user does not have yet. */
    static List<Row> refresh(Store s, Row user) {
        long me = user.id();
        Store.Table table = s.table("recommendations");
        if ("student".equals(user.str("role"))) {
            List<Long> groups = s.groupIdsOf(me);
            for (Row q : s.table("quizzes").where(q -> groups.contains(q.num("group_id"))
                    && "published".equals(q.str("status")) && "available".equals(QuizzesApi.bucket(s, q, me)))) {
                derive(s, me, "quiz", q.id(), "quiz_reminder", "You have not taken \"" + q.str("title") + "\" yet.");
            }
            for (Row g : s.table("groups").where(g -> !groups.contains(g.id()) && !g.bool("archived"))) {
                derive(s, me, "group", g.id(), "group_suggestion", "Students like you joined " + g.str("name") + ".");
            }
            for (Row t : s.table("topics").where(t -> t.lng("group_id") != null && groups.contains(t.lng("group_id"))
                    && t.num("user_id") != me && "published".equals(t.str("status")))) {
                derive(s, me, "topic", t.id(), "active_discussion", "Active discussion in your group: " + t.str("title"));
            }
        }
        return table.where(x -> x.num("user_id") == me && !"dismissed".equals(x.str("status")));
    }

    private static void derive(Store s, long userId, String type, long targetId, String kind, String reason) {
        Store.Table table = s.table("recommendations");
        if (table.first(x -> x.num("user_id") == userId && type.equals(x.str("target_type"))
                && x.num("target_id") == targetId) == null) {
            table.insert(Row.of("user_id", userId, "target_type", type, "target_id", targetId,
                    "recommendation_type", kind, "reason", reason, "status", "active", "score", 0.5,
                    "created_at", s.now()));
        }
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/recommendations", req -> {
            List<Object> items = new ArrayList<>();
            for (Row x : refresh(s, req.user)) {
                items.add(Json.obj("id", x.id(), "target_type", x.str("target_type"), "target_id", x.lng("target_id"),
                        "recommendation_type", x.str("recommendation_type"), "reason", x.str("reason"),
                        "status", x.str("status"), "created_at", x.time("created_at")));
            }
            return Json.data(items);
        });
        r.on("POST", "/recommendations/{id}/{action}", req -> {
            Row x = s.table("recommendations").require(req.id("id"), "Recommendation");
            if (x.num("user_id") != req.userId()) {
                throw Http.forbidden("This recommendation is not yours.");
            }
            String action = req.params.get("action");
            if (!"click".equals(action) && !"dismiss".equals(action)) {
                throw Http.notFound("Action");
            }
            x.set("status", "click".equals(action) ? "clicked" : "dismissed");
            return Json.done("Recommendation " + x.str("status") + ".");
        });
    }
}
