package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Instant;

/** Stand-in for the platform's admin endpoints; every one refuses other roles. */
final class AdminApi implements StubServer.Module {

    static void requireAdmin(Http.Req req) {
        if (!"admin".equals(req.user.str("role"))) {
            throw Http.forbidden("This action is for administrators only.");
        }
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/admin/analytics/summary", req -> {
            requireAdmin(req);
            Instant since = s.now().minus(Seed.days(30));
            return Json.data(Json.obj(
                    "total_users", s.table("users").all().size(),
                    "new_users", s.table("users").where(u -> u.time("created_at").isAfter(since)).size(),
                    "total_topics", s.table("topics").all().size(),
                    "new_topics", s.table("topics").where(t -> t.time("created_at").isAfter(since)).size(),
                    "total_posts", s.table("posts").all().size(),
                    "total_groups", s.table("groups").all().size(),
                    "total_quizzes", s.table("quizzes").all().size(),
                    "quiz_attempts", s.table("attempts").where(a -> a.time("started_at").isAfter(since)).size(),
                    "generated_at", s.now()));
        });
    }
}
