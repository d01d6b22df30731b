package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's recommendations, student and lecturer analytics and the teaching
 * assistant. Everything is computed from the state for the window asked ({@code days}, 1..365,
 * default 30, ending now; days are UTC dates). The rules:
 *
 * <p><b>Activity.</b> A published topic counts for its author on its creation day, a reply (a post
 * that is not an opening post) for its author, a quiz attempt that is no longer in progress for
 * its student on its submission day. The group of a reply is its topic's group, of an attempt its
 * quiz's group. Points: topic 10, reply 5, quiz attempt 15. A student's <i>participation score</i>
 * in some groups over a window is the sum of their points there, capped at 100. An attempt's
 * <i>percentage</i> is score / max_score x 100 (attempts without a score are left out of averages).
 * A student's <i>last active</i> is their latest action (or sign-in).
 *
 * <p><b>Student summary.</b> The groups are the student's active memberships. Overall progress is
 * the mean of the participation average and the quiz average (when there is one). The rank orders
 * the students of those groups by points in the window (ties share a rank); percentile is
 * rank / total x 100. Completion rate: the share of the quizzes open to the student (published,
 * started, due in the window or later) they completed. Upcoming: published quizzes of their groups
 * not yet completed and not past due; notices: announcements for everyone or their groups in the
 * window. Strengths / improvements / recommendations follow the thresholds in {@link #insights}.
 *
 * <p><b>Lecturer summary.</b> The groups are those the lecturer owns or administers (all groups for
 * an admin), or the one asked with {@code group}. Students are their active members with the
 * student role. Changes compare with the window of the same length before. Engagement tiers by a
 * student's participation score: highly active 80+, active 50+, moderate 20+, low 1+, inactive 0.
 * At risk: no activity in the window, a quiz average under 50 %, or a quiz missed (past due in the window,
 * no attempt); two or more reasons make the risk high, one medium. Quiz rows cover non-draft
 * quizzes: completion = students who attempted / students; pass = attempts at 50 % or more. Quiz
 * notification effectiveness: notifications of type "quiz" about a quiz of the groups in the window;
 * delivered = students notified / students of the quiz's group, read = read / sent. Notices sent =
 * quizzes notified plus announcements by the lecturer or to the groups.
 *
 * <p><b>Student recommendations</b> (table "recommendations", re-derived on every read; a row whose
 * rule no longer holds leaves, a dismissed one never comes back): a quiz in progress (continue
 * learning); a topic of theirs or one they replied to with a newer reply by someone else (continue
 * learning); a published quiz of their groups they can take now; a general topic by someone else
 * they have not posted in (topics for you); a topic of their groups by someone else they have not
 * posted in (discussions); a resource of their groups from the last 30 days by someone else that
 * they have not bookmarked; a public, unarchived group they are not in.
 *
 * <p><b>Teaching assistant</b> (lecturers and admins, same table, over the managed groups, "recent"
 * = the last 14 days): a student with no recent activity, or a quiz average under 50 %; a topic
 * with no reply, or with no reply from a manager and replies in the last 14 days (discussion
 * opportunity); a quiz with attempts waiting for grading, an average under 60 %, or (once open)
 * attempted by under half of the students; a resource suggestion for a quiz averaging under 60 %
 * and for a group with no resources; course health for each group (recent points per student:
 * healthy 20+, needs attention 5+, else at risk; trend against the 14 days before); tips: a group
 * that is not healthy, a group without a published quiz, a published quiz without questions.
 * The plain read answers the stored suggestions (derived the first time); {@code refresh=1}
 * re-runs the rules and updates the figures.
 */
final class AnalyticsApi implements StubServer.Module {

    static final int TOPIC_POINTS = 10;
    static final int REPLY_POINTS = 5;
    static final int QUIZ_POINTS = 15;

    /** One action of a user that counts for participation. */
    record Act(String type, long userId, Long groupId, Instant at, String label, int points) {
        Act {
            at = sec(at);
        }
    }

    /** An instant to the second, as the screens show it. */
    static Instant sec(Instant t) {
        return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS);
    }

    /** A time window [from, to). */
    record Window(Instant from, Instant to, int days) {
        boolean has(Instant t) {
            return t != null && !t.isBefore(from) && t.isBefore(to);
        }

        Window before() {
            return new Window(from.minus(Duration.ofDays(days)), from, days);
        }
    }

    // ---- shared figures ----

    static Window window(Store s, Http.Req req) {
        int days = req.qInt("days", 30);
        if (days < 1 || days > 365) {
            throw Http.invalid("days", "The days field must be between 1 and 365.");
        }
        Instant now = s.now();
        return new Window(now.minus(Duration.ofDays(days)), now.plusSeconds(1), days);
    }

    /** A mutable one-group list (its contains() takes null). */
    static List<Long> one(long groupId) {
        return new ArrayList<>(List.of(groupId));
    }

    static Long groupOfQuiz(Store s, long quizId) {
        Row q = s.table("quizzes").get(quizId);
        return q == null ? null : q.lng("group_id");
    }

    static String title(Row row) {
        return row == null ? "Untitled" : row.str("title");
    }

    static boolean done(Row attempt) {
        return !"in_progress".equals(attempt.str("status")) && attempt.time("submitted_at") != null;
    }

    /** Every action of every user, as the rules at the top count them. */
    static List<Act> acts(Store s) {
        List<Act> acts = new ArrayList<>();
        for (Row t : s.table("topics").all()) {
            if ("published".equals(t.str("status")) || "archived".equals(t.str("status"))) {
                acts.add(new Act("topic_created", t.num("user_id"), t.lng("group_id"), t.time("created_at"),
                        "Started \"" + t.str("title") + "\"", TOPIC_POINTS));
            }
        }
        for (Row p : s.table("posts").all()) {
            Row t = s.table("topics").get(p.num("topic_id"));
            if (!p.bool("is_opening") && t != null) {
                acts.add(new Act("reply_posted", p.num("user_id"), t.lng("group_id"), p.time("created_at"),
                        "Replied to \"" + t.str("title") + "\"", REPLY_POINTS));
            }
        }
        for (Row a : s.table("attempts").all()) {
            if (done(a)) {
                Row q = s.table("quizzes").get(a.num("quiz_id"));
                Double pct = percent(a);
                acts.add(new Act("quiz_completed", a.num("user_id"), q == null ? null : q.lng("group_id"),
                        a.time("submitted_at"), "Completed \"" + title(q) + "\""
                        + (pct == null ? "" : " (" + Math.round(pct) + "%)"), QUIZ_POINTS));
            }
        }
        acts.sort(Comparator.comparing(Act::at, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        return acts;
    }

    static List<Act> actsOf(List<Act> acts, long userId, Collection<Long> groups, Window w) {
        return acts.stream().filter(a -> a.userId() == userId && (groups == null || groups.contains(a.groupId()))
                && (w == null || w.has(a.at()))).toList();
    }

    static int points(List<Act> acts) {
        return acts.stream().mapToInt(Act::points).sum();
    }

    static double participation(List<Act> acts) {
        return Math.min(100, points(acts));
    }

    static Double percent(Row attempt) {
        Object score = attempt.get("score");
        Object max = attempt.get("max_score");
        if (score instanceof Number sc && max instanceof Number mx && mx.doubleValue() > 0) {
            return sc.doubleValue() / mx.doubleValue() * 100;
        }
        return null;
    }

    static Double round1(Double v) {
        return v == null ? null : Math.round(v * 10) / 10.0;
    }

    static Double avg(Collection<Double> values) {
        List<Double> present = values.stream().filter(Objects::nonNull).toList();
        return present.isEmpty() ? null : round1(present.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    }

    static Double share(long part, long whole) {
        return whole == 0 ? null : round1(part * 100.0 / whole);
    }

    /** Finished attempts on quizzes of the groups, submitted in the window (any user when null). */
    static List<Row> attempts(Store s, Collection<Long> groups, Long userId, Window w) {
        return s.table("attempts").where(a -> done(a) && (userId == null || a.num("user_id") == userId)
                && groups.contains(groupOfQuiz(s, a.num("quiz_id"))) && (w == null || w.has(a.time("submitted_at"))));
    }

    static Double quizAverage(List<Row> attempts) {
        return avg(attempts.stream().map(AnalyticsApi::percent).toList());
    }

    static Instant lastActive(Store s, List<Act> acts, long userId) {
        Instant last = s.user(userId) == null ? null : s.user(userId).time("last_active_at");
        for (Act a : acts) {
            if (a.userId() == userId && a.at() != null && (last == null || a.at().isAfter(last))) {
                last = a.at();
            }
        }
        return sec(last);
    }

    static List<LocalDate> dates(Window w) {
        LocalDate last = LocalDate.ofInstant(w.to().minusSeconds(1), ZoneOffset.UTC);
        List<LocalDate> dates = new ArrayList<>();
        for (int i = w.days() - 1; i >= 0; i--) {
            dates.add(last.minusDays(i));
        }
        return dates;
    }

    static LocalDate day(Instant t) {
        return t == null ? null : LocalDate.ofInstant(t, ZoneOffset.UTC);
    }

    /** One cell a day of the window: label the date, weekday 1 (Monday) to 7. */
    static Map<String, Object> heatmap(Window w, List<Act> acts) {
        List<Object> cells = new ArrayList<>();
        int max = 0;
        for (LocalDate d : dates(w)) {
            int value = (int) acts.stream().filter(a -> d.equals(day(a.at()))).count();
            max = Math.max(max, value);
            cells.add(Json.obj("label", d.toString(), "value", value, "weekday", d.getDayOfWeek().getValue()));
        }
        return Json.obj("cells", cells, "max", max);
    }

    static List<Long> students(Store s, Collection<Long> groups) {
        Set<Long> ids = new LinkedHashSet<>();
        for (long g : groups) {
            for (Row m : s.activeMembers(g)) {
                Row u = s.user(m.num("user_id"));
                if (u != null && "student".equals(u.str("role"))) {
                    ids.add(u.id());
                }
            }
        }
        return new ArrayList<>(ids);
    }

    static String groupName(Store s, Long groupId) {
        Row g = groupId == null ? null : s.table("groups").get(groupId);
        return g == null ? null : g.str("name");
    }

    // ---- student analytics ----

    static Map<String, Object> studentSummary(Store s, Row me, Window w) {
        long id = me.id();
        List<Long> groups = s.groupIdsOf(id);
        List<Act> all = acts(s);
        List<Act> mine = actsOf(all, id, groups, w);
        List<Act> mineAnywhere = actsOf(all, id, null, w);
        List<Row> myAttempts = attempts(s, groups, id, w);
        List<Double> percents = myAttempts.stream().map(AnalyticsApi::percent).filter(Objects::nonNull).toList();
        Double quizAvg = quizAverage(myAttempts);

        List<Object> progress = new ArrayList<>();
        List<Double> groupScores = new ArrayList<>();
        for (long g : groups) {
            List<Act> here = actsOf(all, id, one(g), w);
            double score = participation(here);
            groupScores.add(score);
            List<Row> groupAttempts = attempts(s, one(g), id, w);
            long topics = here.stream().filter(a -> a.type().equals("topic_created")).count();
            long replies = here.stream().filter(a -> a.type().equals("reply_posted")).count();
            progress.add(Json.obj("group_id", g, "group_name", groupName(s, g), "participation_score", score,
                    "quiz_average", quizAverage(groupAttempts), "quiz_attempts", groupAttempts.size(),
                    "topics", topics, "replies", replies, "discussion_activity", topics + replies));
        }
        Double participationAvg = avg(groupScores);
        Integer overall = participationAvg == null ? null
                : (int) Math.round(quizAvg == null ? participationAvg : (participationAvg + quizAvg) / 2);

        Integer rank = null;
        Integer total = null;
        Integer percentile = null;
        if (!groups.isEmpty()) {
            List<Long> peers = students(s, groups);
            if (!peers.contains(id)) {
                peers.add(id);
            }
            int myPoints = points(mine);
            rank = 1 + (int) peers.stream().filter(p -> points(actsOf(all, p, groups, w)) > myPoints).count();
            total = peers.size();
            percentile = (int) Math.round(rank * 100.0 / total);
        }

        Map<String, Object> summary = Json.obj("overall_progress", overall, "participation_score_avg", participationAvg,
                "quiz_average", quizAvg, "quiz_attempts_count", myAttempts.size(), "rank", rank,
                "total_ranked", total, "percentile", percentile, "course_group_count", groups.size());

        List<String> labels = new ArrayList<>();
        List<Double> topicSeries = new ArrayList<>();
        List<Double> replySeries = new ArrayList<>();
        List<Double> quizSeries = new ArrayList<>();
        List<Double> scoreSeries = new ArrayList<>();
        for (LocalDate d : dates(w)) {
            List<Act> that = mine.stream().filter(a -> d.equals(day(a.at()))).toList();
            labels.add(d.toString());
            topicSeries.add((double) that.stream().filter(a -> a.type().equals("topic_created")).count());
            replySeries.add((double) that.stream().filter(a -> a.type().equals("reply_posted")).count());
            quizSeries.add((double) that.stream().filter(a -> a.type().equals("quiz_completed")).count());
            scoreSeries.add(participation(that));
        }
        Map<String, Object> trend = Json.obj("labels", labels, "series", Json.obj("topics", topicSeries,
                "replies", replySeries, "quiz_attempts", quizSeries, "participation_score", scoreSeries));

        Instant now = s.now();
        List<Row> open = s.table("quizzes").where(q -> groups.contains(q.num("group_id"))
                && "published".equals(q.str("status")) && (q.time("start_at") == null || !q.time("start_at").isAfter(now))
                && (q.time("due_at") == null || !q.time("due_at").isBefore(w.from())));
        long completed = open.stream().filter(q -> "completed".equals(QuizzesApi.bucket(s, q, id))).count();
        List<Object> recent = new ArrayList<>();
        myAttempts.stream().sorted(Comparator.comparing((Row a) -> a.time("submitted_at")).reversed()).limit(5)
                .filter(a -> percent(a) != null)
                .forEach(a -> recent.add(Json.obj("quiz_title", title(s.table("quizzes").get(a.num("quiz_id"))),
                        "percentage", round1(percent(a)), "submitted_at", sec(a.time("submitted_at")))));
        Map<String, Object> quizPerformance = Json.obj("has_data", !myAttempts.isEmpty(),
                "attempts_count", myAttempts.size(), "average_score", quizAvg,
                "highest_score", percents.isEmpty() ? null : round1(percents.stream().max(Double::compare).get()),
                "lowest_score", percents.isEmpty() ? null : round1(percents.stream().min(Double::compare).get()),
                "completion_rate", share(completed, open.size()), "recent", recent);

        List<Object> timeline = new ArrayList<>();
        mineAnywhere.stream().limit(10).forEach(a -> timeline.add(Json.obj("type", a.type(), "label", a.label(), "at", a.at())));
        for (Row m : s.table("members").where(m -> m.num("user_id") == id && "active".equals(m.str("status"))
                && w.has(m.time("joined_at")))) {
            timeline.add(Json.obj("type", "group_joined", "label", "Joined " + groupName(s, m.num("group_id")),
                    "at", sec(m.time("joined_at"))));
        }

        List<Object> upcomingQuizzes = new ArrayList<>();
        for (Row q : s.table("quizzes").where(q -> groups.contains(q.num("group_id")) && "published".equals(q.str("status")))) {
            String bucket = QuizzesApi.bucket(s, q, id);
            if (bucket.equals("upcoming") || bucket.equals("available")) {
                upcomingQuizzes.add(Json.obj("id", q.id(), "title", q.str("title"), "group_id", q.lng("group_id"),
                        "group_name", groupName(s, q.lng("group_id")), "status", bucket,
                        "start_at", q.time("start_at"), "close_at", q.time("due_at")));
            }
        }
        List<Object> notices = new ArrayList<>();
        for (Row n : s.table("announcements").where(n -> w.has(n.time("created_at"))
                && (n.lng("group_id") == null || groups.contains(n.lng("group_id"))))) {
            notices.add(Json.obj("id", n.id(), "title", n.str("title"),
                    "message", n.str("content") != null ? n.str("content") : n.str("message"), "created_at", n.time("created_at")));
        }

        long topicsCreated = mineAnywhere.stream().filter(a -> a.type().equals("topic_created")).count();
        long repliesPosted = mineAnywhere.stream().filter(a -> a.type().equals("reply_posted")).count();
        Map<String, Object> learning = Json.obj("course_groups", groups.size(), "topics_created", topicsCreated,
                "replies_posted", repliesPosted, "quizzes_attempted", myAttempts.size(),
                "participation_avg", participationAvg, "quiz_avg", quizAvg);

        return Json.obj("days", w.days(), "student_name", me.str("name"), "summary", summary, "trend", trend,
                "quiz_performance", quizPerformance, "course_progress", progress, "timeline", timeline,
                "heatmap", heatmap(w, mineAnywhere), "upcoming", Json.obj("quizzes", upcomingQuizzes, "notices", notices),
                "insights", insights(s, w, topicsCreated, repliesPosted, quizAvg, upcomingQuizzes, groups, mine),
                "learning_summary", learning, "generated_at", s.now());
    }

    /**
     * Strengths: quiz average 70 % or more, 3+ replies, 2+ topics. Improvements: quiz average
     * under 50 %, no reply, no topic. Recommendations: each quiz open now, each group without
     * activity from the student in the window.
     */
    static Map<String, Object> insights(Store s, Window w, long topics, long replies, Double quizAvg,
                                        List<Object> upcoming, List<Long> groups, List<Act> mine) {
        List<String> strengths = new ArrayList<>();
        List<String> improvements = new ArrayList<>();
        List<String> recommendations = new ArrayList<>();
        String span = "the last " + w.days() + " days";
        if (quizAvg != null && quizAvg >= 70) {
            strengths.add("Strong quiz results: " + quizAvg + "% on average.");
        }
        if (quizAvg != null && quizAvg < 50) {
            improvements.add("Your quiz average is " + quizAvg + "%; review the topics before the next quiz.");
        }
        if (replies >= 3) {
            strengths.add("Active in discussions: " + replies + " replies in " + span + ".");
        } else if (replies == 0) {
            improvements.add("You have not replied to a discussion in " + span + ".");
        }
        if (topics >= 2) {
            strengths.add("You started " + topics + " topics in " + span + ".");
        } else if (topics == 0) {
            improvements.add("You have not started a topic in " + span + ".");
        }
        for (Object o : upcoming) {
            Map<?, ?> q = (Map<?, ?>) o;
            if ("available".equals(q.get("status"))) {
                recommendations.add("Take \"" + q.get("title") + "\" in " + q.get("group_name") + ".");
            }
        }
        for (long g : groups) {
            if (mine.stream().noneMatch(a -> Objects.equals(a.groupId(), g))) {
                recommendations.add("Join the conversation in " + groupName(s, g) + ".");
            }
        }
        return Json.obj("strengths", strengths, "improvements", improvements, "recommendations", recommendations);
    }

    // ---- lecturer analytics ----

    static void requireLecturer(Http.Req req) {
        String role = req.user.str("role");
        if (!"lecturer".equals(role) && !"admin".equals(role)) {
            throw Http.forbidden("This is for lecturers only.");
        }
    }

    /** The groups the user manages: owner or admin membership, every group for a platform admin. */
    static List<Long> managedGroups(Store s, Row user) {
        List<Long> ids = new ArrayList<>();
        for (Row g : s.table("groups").where(g -> !g.bool("archived"))) {
            Row m = s.membership(g.id(), user.id());
            if ("admin".equals(user.str("role")) || m != null && "active".equals(m.str("status"))
                    && ("owner".equals(m.str("role")) || "admin".equals(m.str("role")))) {
                ids.add(g.id());
            }
        }
        return ids;
    }

    static Map<String, Object> lecturerSummary(Store s, Http.Req req, Window w) {
        requireLecturer(req);
        List<Long> mine = managedGroups(s, req.user);
        List<Long> groups = mine;
        Long asked = null;
        if (req.q("group") != null && !req.q("group").isBlank()) {
            try {
                asked = Long.valueOf(req.q("group").trim());
            } catch (NumberFormatException e) {
                throw Http.invalid("group", "The group must be a group id.");
            }
            s.table("groups").require(asked, "Group");
            if (!mine.contains(asked)) {
                throw Http.forbidden("You do not manage this group.");
            }
            groups = one(asked);
        }
        List<Long> scope = groups;
        List<Act> all = acts(s);
        List<Long> studentIds = students(s, scope);
        Predicate<Act> inScope = a -> scope.contains(a.groupId());
        List<Act> actsNow = all.stream().filter(inScope).filter(a -> w.has(a.at())).toList();
        List<Act> actsBefore = all.stream().filter(inScope).filter(a -> w.before().has(a.at())).toList();
        List<Row> attemptsNow = attempts(s, scope, null, w);
        List<Row> quizzes = s.table("quizzes").where(q -> scope.contains(q.num("group_id")) && !"draft".equals(q.str("status")));

        Map<Long, Double> score = new LinkedHashMap<>();
        Map<Long, Double> scoreBefore = new LinkedHashMap<>();
        Map<Long, Double> quizAvg = new LinkedHashMap<>();
        for (long st : studentIds) {
            score.put(st, participation(actsOf(actsNow, st, null, null)));
            scoreBefore.put(st, participation(actsOf(actsBefore, st, null, null)));
            quizAvg.put(st, quizAverage(attemptsNow.stream().filter(a -> a.num("user_id") == st).toList()));
        }
        Double quizAverage = quizAverage(attemptsNow);
        Double quizBefore = quizAverage(attempts(s, scope, null, w.before()));
        Double partAvg = avg(score.values());
        Double partBefore = avg(scoreBefore.values());
        long discussion = actsNow.stream().filter(a -> !a.type().equals("quiz_completed")).count();
        List<Row> announcements = s.table("announcements").where(n -> w.has(n.time("created_at"))
                && (n.num("user_id") == req.userId() || scope.contains(n.lng("group_id"))));
        List<Row> quizNotices = s.table("notifications").where(n -> "quiz".equals(n.str("type"))
                && w.has(n.time("created_at")) && scope.contains(noticeGroup(s, n)));
        Map<Object, Long> noticed = new LinkedHashMap<>();
        quizNotices.forEach(n -> noticed.put(noticeKey(n), noticeGroup(s, n)));

        Map<String, Object> summary = Json.obj("course_groups", scope.size(), "total_students", studentIds.size(),
                "quiz_average", quizAverage,
                "quiz_average_change", quizAverage == null || quizBefore == null ? null : round1(quizAverage - quizBefore),
                "participation_average", partAvg,
                "participation_average_change", partAvg == null || partBefore == null ? null : round1(partAvg - partBefore),
                "discussion_engagement", discussion, "notices_sent", announcements.size() + noticed.size());

        // Trend, one point a day.
        List<String> labels = new ArrayList<>();
        List<Double> partSeries = new ArrayList<>();
        List<Double> quizSeries = new ArrayList<>();
        List<Double> discussionSeries = new ArrayList<>();
        List<Double> newStudents = new ArrayList<>();
        for (LocalDate d : dates(w)) {
            labels.add(d.toString());
            List<Act> that = actsNow.stream().filter(a -> d.equals(day(a.at()))).toList();
            partSeries.add(studentIds.isEmpty() ? 0.0
                    : round1(studentIds.stream().mapToDouble(st -> participation(actsOf(that, st, null, null))).average().orElse(0)));
            quizSeries.add(quizAverage(attemptsNow.stream().filter(a -> d.equals(day(a.time("submitted_at")))).toList()));
            discussionSeries.add((double) that.stream().filter(a -> !a.type().equals("quiz_completed")).count());
            newStudents.add((double) s.table("members").where(m -> scope.contains(m.num("group_id"))
                    && studentIds.contains(m.num("user_id")) && d.equals(day(m.time("joined_at")))).size());
        }
        Map<String, Object> trend = Json.obj("labels", labels, "series", Json.obj("participation_score", partSeries,
                "quiz_average", quizSeries, "discussion_activity", discussionSeries, "new_students", newStudents));

        Map<String, Object> engagement = Json.obj("highly_active", 0, "active", 0, "moderate", 0, "low", 0, "inactive", 0);
        for (long st : studentIds) {
            double p = score.get(st);
            String tier = p >= 80 ? "highly_active" : p >= 50 ? "active" : p >= 20 ? "moderate" : p > 0 ? "low" : "inactive";
            engagement.put(tier, (Integer) engagement.get(tier) + 1);
        }

        // Students: first group name in scope, last active, top five by score.
        Map<Long, String> groupOf = new LinkedHashMap<>();
        for (long g : scope) {
            for (long st : students(s, one(g))) {
                groupOf.putIfAbsent(st, groupName(s, g));
            }
        }
        List<Object> top = new ArrayList<>();
        studentIds.stream().sorted(Comparator.comparing((Long st) -> score.get(st)).reversed()
                        .thenComparing(st -> s.userName(st))).limit(5)
                .forEach(st -> top.add(Json.obj("student_id", st, "student_name", s.userName(st), "group_name", groupOf.get(st),
                        "score", score.get(st), "quiz_average", quizAvg.get(st), "last_active", lastActive(s, all, st))));

        Instant now = s.now();
        List<Object> atRisk = new ArrayList<>();
        for (long st : studentIds) {
            List<String> reasons = new ArrayList<>();
            if (score.get(st) == 0) {
                reasons.add("No activity in the last " + w.days() + " days");
            }
            if (quizAvg.get(st) != null && quizAvg.get(st) < 50) {
                reasons.add("Quiz average below 50% (" + quizAvg.get(st) + "%)");
            }
            long missed = quizzes.stream().filter(q -> "published".equals(q.str("status")) || "closed".equals(q.str("status")))
                    .filter(q -> s.isActiveMember(q.num("group_id"), st) && q.time("due_at") != null
                            && q.time("due_at").isBefore(now) && w.has(q.time("due_at"))
                            && QuizzesApi.attemptsOf(s, q.id(), st).stream().noneMatch(AnalyticsApi::done)).count();
            if (missed > 0) {
                reasons.add("Missed " + missed + " quiz" + (missed > 1 ? "zes" : ""));
            }
            if (!reasons.isEmpty()) {
                atRisk.add(Json.obj("student_id", st, "student_name", s.userName(st), "group_name", groupOf.get(st),
                        "participation_score", score.get(st), "quiz_average", quizAvg.get(st),
                        "last_active", lastActive(s, all, st), "risk_level", reasons.size() >= 2 ? "high" : "medium",
                        "reasons", reasons));
            }
        }

        List<Object> quizRows = new ArrayList<>();
        for (Row q : quizzes) {
            List<Row> qa = attemptsNow.stream().filter(a -> a.num("quiz_id") == q.id()).toList();
            List<Long> groupStudents = students(s, one(q.num("group_id")));
            long takers = qa.stream().map(a -> a.num("user_id")).filter(groupStudents::contains).distinct().count();
            long scored = qa.stream().filter(a -> percent(a) != null).count();
            long passed = qa.stream().filter(a -> percent(a) != null && percent(a) >= 50).count();
            quizRows.add(Json.obj("quiz_id", q.id(), "quiz_title", q.str("title"), "group_name", groupName(s, q.lng("group_id")),
                    "average_score", quizAverage(qa), "attempts", qa.size(), "completion_rate", share(takers, groupStudents.size()),
                    "pass_rate", share(passed, scored), "status", q.str("status"),
                    "started", "published".equals(q.str("status")) && (q.time("start_at") == null || !q.time("start_at").isAfter(now))));
        }

        List<Object> groupRows = new ArrayList<>();
        for (long g : scope) {
            List<Long> gs = students(s, one(g));
            List<Act> here = actsNow.stream().filter(a -> Objects.equals(a.groupId(), g)).toList();
            List<Row> groupQuizzes = quizzes.stream().filter(q -> q.num("group_id") == g).toList();
            List<Double> completion = new ArrayList<>();
            for (Row q : groupQuizzes) {
                long takers = attemptsNow.stream().filter(a -> a.num("quiz_id") == q.id() && gs.contains(a.num("user_id")))
                        .map(a -> a.num("user_id")).distinct().count();
                completion.add(share(takers, gs.size()));
            }
            groupRows.add(Json.obj("group_id", g, "group_name", groupName(s, g), "members", gs.size(),
                    "participation_avg", avg(gs.stream().map(st -> participation(actsOf(here, st, null, null))).toList()),
                    "discussion_count", here.stream().filter(a -> !a.type().equals("quiz_completed")).count(),
                    "quiz_count", groupQuizzes.size(),
                    "quiz_average", quizAverage(attemptsNow.stream().filter(a -> Objects.equals(groupOfQuiz(s, a.num("quiz_id")), g)).toList()),
                    "completion_rate", avg(completion), "activity_score", points(here)));
        }

        Map<String, Object> discussionCard = discussion(s, scope, w, actsNow, actsBefore);
        List<String> insights = lecturerInsights(w, studentIds.size(), engagement, atRisk.size(), quizAverage, quizBefore,
                discussionCard, quizRows);

        long above = partAvg == null ? 0 : score.values().stream().filter(v -> v > partAvg).count();
        long below = partAvg == null ? 0 : score.values().stream().filter(v -> v < partAvg).count();
        List<Double> completionAll = groupRows.stream().map(r -> (Double) ((Map<?, ?>) r).get("completion_rate")).toList();
        Map<String, Object> overview = Json.obj("has_data", !studentIds.isEmpty(), "total_students", studentIds.size(),
                "students_above_average", above, "students_below_average", below, "average_participation", partAvg,
                "average_quiz_score", quizAverage, "completion_rate", avg(completionAll),
                "students_needing_attention", atRisk.size());

        long expected = noticed.values().stream().mapToLong(g -> students(s, one(g)).size()).sum();
        long delivered = quizNotices.stream().map(n -> n.num("user_id") + ":" + noticeKey(n)).distinct().count();
        long read = quizNotices.stream().filter(n -> n.bool("read")).count();
        long recipients = quizNotices.stream().map(n -> n.num("user_id")).distinct().count();
        Map<String, Object> effectiveness = Json.obj("has_data", !quizNotices.isEmpty(), "notices_sent", noticed.size(),
                "recipients", recipients, "read_rate", share(read, quizNotices.size()),
                "delivered_rate", expected == 0 ? null : round1(Math.min(100.0, delivered * 100.0 / expected)));

        List<Object> myGroups = new ArrayList<>();
        mine.forEach(g -> myGroups.add(Json.obj("id", g, "name", groupName(s, g))));
        return Json.obj("days", w.days(), "group_id", asked, "my_groups", myGroups, "lecturer_name", req.user.str("name"),
                "summary", summary, "trend", trend, "engagement", engagement, "top_students", top,
                "at_risk_students", atRisk, "quiz_performance", Json.obj("has_data", !quizRows.isEmpty(), "quizzes", quizRows),
                "course_group_performance", groupRows, "discussion", discussionCard, "heatmap", heatmap(w, actsNow),
                "quick_insights", insights, "progress_overview", overview, "announcement_effectiveness", effectiveness,
                "generated_at", s.now());
    }

    /** Which notice a quiz notification belongs to: its quiz, else its title. */
    static Object noticeKey(Row n) {
        return n.lng("quiz_id") != null ? n.lng("quiz_id") : n.str("title");
    }

    /** The group a quiz notification is about: its quiz's group, else its own group_id. */
    static Long noticeGroup(Store s, Row n) {
        return n.lng("quiz_id") != null ? groupOfQuiz(s, n.num("quiz_id")) : n.lng("group_id");
    }

    static Map<String, Object> discussion(Store s, List<Long> scope, Window w, List<Act> actsNow, List<Act> actsBefore) {
        List<Row> topics = s.table("topics").where(t -> scope.contains(t.lng("group_id")) && "published".equals(t.str("status")));
        List<Map<String, Object>> rows = new ArrayList<>();
        long allReplies = 0;
        for (Row t : topics) {
            List<Row> replies = TopicsApi.postsOf(s, t.id()).stream().filter(p -> !p.bool("is_opening")).toList();
            allReplies += replies.size();
            long recent = replies.stream().filter(p -> w.has(p.time("created_at"))).count();
            rows.add(Json.obj("id", t.id(), "title", t.str("title"), "replies_count", replies.size(), "recent_replies_count", recent));
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> ((Number) r.get("recent_replies_count")).longValue())
                .thenComparing(r -> ((Number) r.get("replies_count")).longValue()).reversed());
        long created = actsNow.stream().filter(a -> a.type().equals("topic_created")).count();
        long replied = actsNow.stream().filter(a -> a.type().equals("reply_posted")).count();
        long postsNow = created + replied;
        long postsBefore = actsBefore.stream().filter(a -> !a.type().equals("quiz_completed")).count();
        Map<String, Long> byWeekday = new LinkedHashMap<>();
        actsNow.stream().filter(a -> !a.type().equals("quiz_completed")).forEach(a -> byWeekday.merge(
                day(a.at()).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), 1L, Long::sum));
        String weekday = byWeekday.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        return Json.obj("has_data", !topics.isEmpty(), "topics_created", created, "replies_posted", replied,
                "average_replies_per_topic", topics.isEmpty() ? null : round1((double) allReplies / topics.size()),
                "most_active_discussion", rows.isEmpty() ? null : rows.get(0), "most_active_weekday", weekday,
                "discussion_growth_percent", postsBefore == 0 ? null : round1((postsNow - postsBefore) * 100.0 / postsBefore),
                "trending_topics", rows.stream().filter(r -> ((Number) r.get("recent_replies_count")).longValue() > 0).limit(3).toList());
    }

    static List<String> lecturerInsights(Window w, int students, Map<String, Object> engagement, int atRisk,
                                         Double quizAvg, Double quizBefore, Map<String, Object> discussion, List<Object> quizRows) {
        List<String> out = new ArrayList<>();
        if (students == 0) {
            out.add("No students are enrolled in these groups yet.");
            return out;
        }
        int inactive = (Integer) engagement.get("inactive");
        if (inactive > 0) {
            out.add(inactive + " of " + students + " students had no activity in the last " + w.days() + " days.");
        }
        if (atRisk > 0) {
            out.add(atRisk + " student" + (atRisk > 1 ? "s need" : " needs") + " attention.");
        }
        if (quizAvg != null) {
            out.add("The quiz average is " + quizAvg + "%" + (quizBefore == null ? "."
                    : quizAvg >= quizBefore ? ", up from " + quizBefore + "%." : ", down from " + quizBefore + "%."));
        }
        Object top = discussion.get("most_active_discussion");
        if (top instanceof Map<?, ?> t && ((Number) t.get("recent_replies_count")).longValue() > 0) {
            out.add("Most active discussion: \"" + t.get("title") + "\".");
        }
        for (Object o : quizRows) {
            Map<?, ?> q = (Map<?, ?>) o;
            if (Boolean.TRUE.equals(q.get("started")) && ((Number) q.get("attempts")).intValue() == 0) {
                out.add("No attempts on \"" + q.get("quiz_title") + "\" in the last " + w.days() + " days.");
            }
        }
        return out;
    }

    // ---- recommendations (shared table) ----

    /** Keeps the table in line with what the rules give now; returns the rows still shown. */
    static List<Row> sync(Store s, long userId, String family, List<Row> derived) {
        Store.Table table = s.table("recommendations");
        Set<Long> kept = new HashSet<>();
        for (Row d : derived) {
            Row x = table.first(r -> r.num("user_id") == userId && family.equals(r.str("family"))
                    && Objects.equals(r.str("recommendation_type"), d.str("recommendation_type"))
                    && Objects.equals(r.str("target_type"), d.str("target_type")) && r.num("target_id") == d.num("target_id"));
            if (x == null) {
                x = table.insert(d.set("user_id", userId).set("family", family).set("status", "active").set("created_at", s.now()));
            } else {
                x.set("reason", d.str("reason")).set("details", d.get("details"));
            }
            kept.add(x.id());
        }
        table.removeIf(r -> r.num("user_id") == userId && family.equals(r.str("family"))
                && !kept.contains(r.id()) && !"dismissed".equals(r.str("status")));
        return table.where(r -> r.num("user_id") == userId && family.equals(r.str("family"))
                && !"dismissed".equals(r.str("status")));
    }

    static Row rec(String kind, String targetType, long targetId, String reason, Map<String, Object> details) {
        return Row.of("recommendation_type", kind, "target_type", targetType, "target_id", targetId,
                "reason", reason, "score", 0.5, "details", details);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> details(Row r) {
        Object d = r.get("details");
        return d instanceof Map<?, ?> ? (Map<String, Object>) d : Map.of();
    }

    /** The student rules (see the top); lecturers get the same panel rules over their groups. */
    static List<Row> studentRules(Store s, Row user) {
        long me = user.id();
        List<Long> groups = s.groupIdsOf(me);
        Instant now = s.now();
        List<Row> out = new ArrayList<>();
        for (Row a : s.table("attempts").where(a -> a.num("user_id") == me && "in_progress".equals(a.str("status")))) {
            Row q = s.table("quizzes").get(a.num("quiz_id"));
            if (q != null) {
                out.add(rec("resume_quiz", "quiz", q.id(), "You started \"" + q.str("title") + "\" but have not submitted it.",
                        Json.obj("title", q.str("title"), "group_id", q.lng("group_id"), "url", s.webUrl + "/quizzes/" + q.id())));
            }
        }
        for (Row t : s.table("topics").where(t -> "published".equals(t.str("status")) && TopicsApi.visible(s, t, me))) {
            List<Row> posts = TopicsApi.postsOf(s, t.id());
            Instant myLast = posts.stream().filter(p -> p.num("user_id") == me).map(p -> p.time("created_at"))
                    .max(Comparator.naturalOrder()).orElse(null);
            long newer = myLast == null ? 0 : posts.stream().filter(p -> p.num("user_id") != me
                    && p.time("created_at").isAfter(myLast)).count();
            boolean general = t.lng("group_id") == null;
            if (newer > 0) {
                out.add(rec("continue_discussion", "topic", t.id(), newer + " new repl" + (newer > 1 ? "ies" : "y")
                        + " since your last post in \"" + t.str("title") + "\".", Json.obj("title", t.str("title"),
                        "group_id", t.lng("group_id"), "url", s.webUrl + "/topics/" + t.id())));
            } else if (myLast == null && t.num("user_id") != me) {
                out.add(rec(general ? "topic_for_you" : "active_discussion", "topic", t.id(), general
                        ? "A popular topic you have not joined: " + t.str("title")
                        : "Active discussion in your group: " + t.str("title"), Json.obj("title", t.str("title"),
                        "group_id", t.lng("group_id"), "replies", posts.size() - 1, "views", t.num("views_count"),
                        "last_activity_at", posts.stream().map(p -> p.time("created_at")).max(Comparator.naturalOrder()).orElse(null),
                        "url", s.webUrl + "/topics/" + t.id())));
            }
        }
        for (Row q : s.table("quizzes").where(q -> groups.contains(q.num("group_id")) && !s.isManager(q.num("group_id"), me)
                && "published".equals(q.str("status")) && "available".equals(QuizzesApi.bucket(s, q, me))
                && QuizzesApi.attemptsOf(s, q.id(), me).isEmpty())) {
            int marks = s.table("questions").where(x -> x.num("quiz_id") == q.id()).stream().mapToInt(x -> (int) x.num("points")).sum();
            out.add(rec("quiz_reminder", "quiz", q.id(), "You have not taken \"" + q.str("title") + "\" yet.",
                    Json.obj("title", q.str("title"), "group_id", q.lng("group_id"), "deadline", sec(q.time("due_at")),
                            "duration_minutes", q.get("duration_minutes"), "total_marks", marks,
                            "url", s.webUrl + "/quizzes/" + q.id())));
        }
        for (Row x : s.table("resources").where(x -> groups.contains(x.num("group_id")) && x.num("user_id") != me
                && x.time("created_at").isAfter(now.minus(Duration.ofDays(30)))
                && !((Collection<?>) x.getOrDefault("bookmarked_by", List.of())).contains(me))) {
            out.add(rec("new_resource", "resource", x.id(), "New in " + groupName(s, x.lng("group_id")) + ": " + x.str("title"),
                    Json.obj("title", x.str("title"), "group_id", x.lng("group_id"), "url", x.str("url"),
                            "type", x.str("file_type"), "size", x.num("size") > 0 ? x.num("size") + " bytes" : null,
                            "is_link", "link".equals(x.str("file_type")))));
        }
        for (Row g : s.table("groups").where(g -> !groups.contains(g.id()) && !g.bool("archived")
                && !"private".equals(g.str("visibility")))) {
            out.add(rec("group_suggestion", "group", g.id(), "Students like you joined " + g.str("name") + ".",
                    Json.obj("title", g.str("name"), "members", s.activeMembers(g.id()).size(),
                            "topics", s.table("topics").where(t -> Objects.equals(t.lng("group_id"), g.id())).size(),
                            "url", s.webUrl + "/groups/" + g.id())));
        }
        return out;
    }

    /** Re-derives the user's student recommendations; answers the rows still shown. */
    static List<Row> refresh(Store s, Row user) {
        return sync(s, user.id(), "student", studentRules(s, user));
    }

    static Map<String, Object> card(Store s, Row r) {
        Map<String, Object> d = details(r);
        Row topic = "topic".equals(r.str("target_type")) ? s.table("topics").get(r.num("target_id")) : null;
        String type = r.str("target_type");
        return Json.obj("id", r.id(), "recommendation_type", r.str("recommendation_type"),
                "target_type", "group".equals(type) ? "conversation" : type, "target_id", r.lng("target_id"),
                "reason", r.str("reason"), "status", r.str("status"), "title", d.get("title"),
                "course_group", groupName(s, (Long) d.get("group_id")),
                "category", topic == null ? null : TopicsApi.categoryName(s, topic),
                "tags", topic == null ? List.of() : topic.get("tags"), "replies_count", d.get("replies"),
                "views", d.get("views"), "last_activity_at", d.get("last_activity_at"), "url", d.get("url"),
                "deadline", d.get("deadline"), "duration_minutes", d.get("duration_minutes"),
                "total_marks", d.get("total_marks"), "type", d.get("type"), "size", d.get("size"),
                "is_link", d.get("is_link"), "members_count", d.get("members"), "topics_count", d.get("topics"),
                "message", null);
    }

    static Map<String, Object> studentPanel(Store s, Row user) {
        List<Row> rows = refresh(s, user);
        List<Object> cont = new ArrayList<>();
        Map<String, List<Object>> sections = new LinkedHashMap<>();
        for (String key : List.of("topics", "discussions", "quizzes", "resources", "course_groups")) {
            sections.put(key, new ArrayList<>());
        }
        for (Row r : rows) {
            String kind = r.str("recommendation_type");
            Map<String, Object> d = details(r);
            switch (kind) {
                case "resume_quiz", "continue_discussion" -> cont.add(Json.obj("type", kind, "title", d.get("title"),
                        "course_group", groupName(s, (Long) d.get("group_id")), "url", d.get("url"), "id", r.id(),
                        "recommendation_type", kind, "target_type", r.str("target_type"), "target_id", r.lng("target_id"),
                        "reason", r.str("reason"), "status", r.str("status")));
                case "topic_for_you" -> sections.get("topics").add(card(s, r));
                case "active_discussion" -> sections.get("discussions").add(card(s, r));
                case "quiz_reminder" -> sections.get("quizzes").add(card(s, r));
                case "new_resource" -> sections.get("resources").add(card(s, r));
                default -> sections.get("course_groups").add(card(s, r));
            }
        }
        List<Object> recent = new ArrayList<>();
        acts(s).stream().filter(a -> a.userId() == user.id()).limit(5)
                .forEach(a -> recent.add(Json.obj("type", a.type(), "label", a.label(), "at", a.at())));
        Map<String, Object> panel = Json.obj("continue_learning", cont);
        panel.putAll(sections);
        panel.put("recent_activity", recent);
        return panel;
    }

    // ---- teaching assistant ----

    static List<Row> assistantRules(Store s, Row user) {
        List<Long> groups = managedGroups(s, user);
        Instant now = s.now();
        Window recent = new Window(now.minus(Duration.ofDays(14)), now.plusSeconds(1), 14);
        List<Act> all = acts(s);
        List<Row> out = new ArrayList<>();
        for (long g : groups) {
            for (long st : students(s, one(g))) {
                double score = participation(actsOf(all, st, one(g), recent));
                Double quizAvg = quizAverage(attempts(s, one(g), st, null));
                String reason = score == 0 ? "No activity in " + groupName(s, g) + " in the last 14 days."
                        : quizAvg != null && quizAvg < 50 ? "Quiz average is " + quizAvg + "%." : null;
                if (reason != null) {
                    out.add(rec("student_attention", "student", st, reason, Json.obj("group_id", g, "participation", score,
                            "quiz_average", quizAvg, "risk", score == 0 && quizAvg != null && quizAvg < 50 ? "high" : "medium")));
                }
            }
        }
        for (Row t : s.table("topics").where(t -> groups.contains(t.lng("group_id")) && "published".equals(t.str("status")))) {
            List<Row> replies = TopicsApi.postsOf(s, t.id()).stream().filter(p -> !p.bool("is_opening")).toList();
            boolean managerReplied = replies.stream().anyMatch(p -> s.isManager(t.num("group_id"), p.num("user_id")));
            long recentReplies = replies.stream().filter(p -> recent.has(p.time("created_at"))).count();
            Instant last = replies.stream().map(p -> p.time("created_at")).max(Comparator.naturalOrder()).orElse(t.time("created_at"));
            String reason = replies.isEmpty() ? "Nobody has replied to this topic yet."
                    : !managerReplied && recentReplies > 0 ? recentReplies + " recent repl" + (recentReplies > 1 ? "ies" : "y")
                    + " and no answer from a lecturer yet." : null;
            if (reason != null) {
                out.add(rec(replies.isEmpty() ? "unanswered_topic" : "active_topic", "topic", t.id(), reason,
                        Json.obj("title", t.str("title"), "replies", replies.size(), "last_activity", last)));
            }
        }
        for (Row q : s.table("quizzes").where(q -> groups.contains(q.num("group_id")) && !"draft".equals(q.str("status")))) {
            List<Row> qa = s.table("attempts").where(a -> a.num("quiz_id") == q.id() && done(a));
            long ungraded = qa.stream().filter(a -> !"graded".equals(a.str("status"))).count();
            Double average = quizAverage(qa);
            List<Long> gs = students(s, one(q.num("group_id")));
            Double completion = share(qa.stream().map(a -> a.num("user_id")).filter(gs::contains).distinct().count(), gs.size());
            Map<String, Object> figures = Json.obj("title", q.str("title"), "average", average, "completion", completion,
                    "attempts", qa.size());
            if (ungraded > 0) {
                out.add(rec("ungraded_attempts", "quiz", q.id(), ungraded + " attempt" + (ungraded > 1 ? "s" : "")
                        + " waiting for grading.", figures));
            }
            boolean started = "published".equals(q.str("status"))
                    && (q.time("start_at") == null || !q.time("start_at").isAfter(now));
            if (started && completion != null && completion < 50) {
                out.add(rec("low_completion", "quiz", q.id(), "Only " + completion + "% of the students have attempted it.",
                        figures));
            }
            if (average != null && average < 60) {
                out.add(rec("low_quiz_average", "quiz", q.id(), "The average is " + average + "%, below 60%.", figures));
                out.add(rec("resource_for_quiz", "quiz", q.id(), "Students struggle with \"" + q.str("title")
                        + "\"; share revision notes on it.", Json.obj("title", q.str("title"), "resource_type", "notes")));
            }
        }
        for (long g : groups) {
            if (s.table("resources").where(x -> x.num("group_id") == g).isEmpty()) {
                out.add(rec("resource_for_group", "group", g, groupName(s, g) + " has no resources yet.",
                        Json.obj("topic", groupName(s, g), "resource_type", "slides")));
            }
            List<Long> gs = students(s, one(g));
            int pointsNow = points(all.stream().filter(a -> Objects.equals(a.groupId(), g) && recent.has(a.at())).toList());
            int pointsBefore = points(all.stream().filter(a -> Objects.equals(a.groupId(), g) && recent.before().has(a.at())).toList());
            double perStudent = gs.isEmpty() ? 0 : (double) pointsNow / gs.size();
            String health = perStudent >= 20 ? "healthy" : perStudent >= 5 ? "needs attention" : "at risk";
            String trend = pointsNow > pointsBefore ? "up" : pointsNow < pointsBefore ? "down" : "steady";
            out.add(rec("course_health", "group", g, pointsNow + " activity points in the last 14 days for " + gs.size()
                    + " student" + (gs.size() == 1 ? "" : "s") + " (" + pointsBefore + " the 14 days before).",
                    Json.obj("health", health, "trend", trend)));
            if (!"healthy".equals(health)) {
                out.add(rec("tip_prompt", "group", g, "Activity in " + groupName(s, g) + " is low.",
                        Json.obj("text", "Post a short discussion prompt in " + groupName(s, g) + " to lift activity.")));
            }
            if (s.table("quizzes").where(q -> q.num("group_id") == g && "published".equals(q.str("status"))).isEmpty()) {
                out.add(rec("tip_first_quiz", "group", g, "No published quiz yet.",
                        Json.obj("text", "Publish a short quiz in " + groupName(s, g) + " to check understanding.")));
            }
        }
        for (Row q : s.table("quizzes").where(q -> groups.contains(q.num("group_id")) && "published".equals(q.str("status"))
                && s.table("questions").where(x -> x.num("quiz_id") == q.id()).isEmpty())) {
            out.add(rec("tip_quiz_questions", "quiz", q.id(), "Students cannot answer a quiz without questions.",
                    Json.obj("text", "Add questions to \"" + q.str("title") + "\".")));
        }
        return out;
    }

    static Map<String, Object> assistantPanel(Store s, Row user, boolean refresh) {
        long me = user.id();
        Store.Table table = s.table("recommendations");
        boolean never = table.first(r -> r.num("user_id") == me && "assistant".equals(r.str("family"))) == null;
        if (refresh || never) {
            sync(s, me, "assistant", assistantRules(s, user));
            s.settings.put("assistant_generated_at." + me, s.now().toString());
        }
        List<Object> students = new ArrayList<>();
        List<Object> discussions = new ArrayList<>();
        List<Object> quizzes = new ArrayList<>();
        List<Object> resources = new ArrayList<>();
        List<Object> health = new ArrayList<>();
        List<Object> tips = new ArrayList<>();
        String web = s.webUrl;
        for (Row r : table.where(r -> r.num("user_id") == me && "assistant".equals(r.str("family"))
                && !"dismissed".equals(r.str("status")))) {
            Map<String, Object> d = details(r);
            long target = r.num("target_id");
            String kind = r.str("recommendation_type");
            switch (kind) {
                case "student_attention" -> students.add(Json.obj("id", r.id(), "category", kind,
                        "student", Json.obj("id", target, "name", s.userName(target)),
                        "course_group", Json.obj("id", d.get("group_id"), "name", groupName(s, (Long) d.get("group_id"))),
                        "participation_score", d.get("participation"), "quiz_average", d.get("quiz_average"),
                        "risk_level", d.get("risk"), "reason", r.str("reason"),
                        "actions", Json.obj("view_student", web + "/users/" + target, "view_analytics", web + "/analytics",
                                "message_student", web + "/messages", "message_student_payload", Json.obj("recipient_id", target))));
                case "unanswered_topic", "active_topic" -> discussions.add(Json.obj("id", r.id(), "category", kind,
                        "topic", Json.obj("id", target, "title", d.get("title")), "replies", d.get("replies"),
                        "last_activity", d.get("last_activity"), "reason", r.str("reason"),
                        "actions", Json.obj("open_discussion", web + "/topics/" + target, "reply", web + "/topics/" + target + "#reply")));
                case "ungraded_attempts", "low_quiz_average", "low_completion" -> quizzes.add(Json.obj("id", r.id(), "category", kind,
                        "quiz", Json.obj("id", target, "title", d.get("title")), "average_score", d.get("average"),
                        "completion_rate", d.get("completion"), "attempts", d.get("attempts"), "reason", r.str("reason"),
                        "actions", Json.obj("view_results", web + "/quizzes/" + target + "/results",
                                "edit_quiz", web + "/quizzes/" + target + "/edit", "view_analytics", web + "/quizzes/" + target + "/analytics")));
                case "resource_for_quiz", "resource_for_group" -> resources.add(Json.obj("id", r.id(), "category", kind,
                        "suggested_topic", d.containsKey("title") ? d.get("title") : d.get("topic"),
                        "suggested_resource_type", d.get("resource_type"),
                        "related_quiz", kind.equals("resource_for_quiz") ? Json.obj("id", target, "title", d.get("title")) : null,
                        "reason", r.str("reason")));
                case "course_health" -> health.add(Json.obj("id", r.id(), "category", kind,
                        "course_group", Json.obj("id", target, "name", groupName(s, target)), "health_status", d.get("health"),
                        "trend", d.get("trend"), "reason", r.str("reason"), "actions", Json.obj("open_course", web + "/groups/" + target)));
                default -> tips.add(Json.obj("id", r.id(), "category", kind, "text", d.get("text"), "reason", r.str("reason"),
                        "actions", Json.obj("view_analytics", web + "/analytics")));
            }
        }
        boolean any = !(students.isEmpty() && discussions.isEmpty() && quizzes.isEmpty() && resources.isEmpty()
                && health.isEmpty() && tips.isEmpty());
        return Json.obj("has_any", any, "generated_at", s.settings.get("assistant_generated_at." + me),
                "students_requiring_attention", students, "discussion_opportunities", discussions, "quiz_insights", quizzes,
                "resource_suggestions", resources, "course_health", health, "teaching_recommendations", tips);
    }

    // ---- routes ----

    static Map<String, Object> pick(Map<String, Object> all, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            out.put(key, all.get(key));
        }
        return out;
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/recommendations", req -> {
            if ("student".equals(req.user.str("role"))) {
                refresh(s, req.user);
            }
            List<Object> items = new ArrayList<>();
            for (Row x : s.table("recommendations").where(x -> x.num("user_id") == req.userId()
                    && !"dismissed".equals(x.str("status")))) {
                items.add(Json.obj("id", x.id(), "target_type", x.str("target_type"), "target_id", x.lng("target_id"),
                        "recommendation_type", x.str("recommendation_type"), "reason", x.str("reason"),
                        "status", x.str("status"), "created_at", x.time("created_at")));
            }
            return Json.data(items);
        });
        r.on("GET", "/recommendations/student-panel", req -> studentPanel(s, req.user));
        r.on("GET", "/recommendations/teaching-assistant", req -> {
            requireLecturer(req);
            String refresh = req.q("refresh", "0");
            return assistantPanel(s, req.user, "1".equals(refresh) || "true".equalsIgnoreCase(refresh));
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
            if (!"dismissed".equals(x.str("status"))) {
                x.set("status", "click".equals(action) ? "clicked" : "dismissed");
            }
            return Json.done("Recommendation " + x.str("status") + ".");
        });
        r.on("GET", "/analytics/student-summary", req -> Json.data(studentSummary(s, req.user, window(s, req))));
        r.on("GET", "/analytics/student-summary/export", req -> Json.data(pick(studentSummary(s, req.user, window(s, req)),
                "student_name", "summary", "course_progress", "quiz_performance", "learning_summary", "insights")));
        r.on("GET", "/analytics/lecturer-summary", req -> Json.data(lecturerSummary(s, req, window(s, req))));
        r.on("GET", "/analytics/lecturer-summary/export", req -> Json.data(pick(lecturerSummary(s, req, window(s, req)),
                "lecturer_name", "summary", "quiz_performance", "course_group_performance", "top_students",
                "at_risk_students", "quick_insights")));
    }
}
