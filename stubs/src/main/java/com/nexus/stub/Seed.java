package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's starting state: one account per role (and a few more), course groups,
 * topics with replies, quizzes, resources, notifications, conversations and announcements.
 * All seeded accounts use the password {@code password123}.
 */
final class Seed {

    static final String PASSWORD = "password123";

    private Seed() {
    }

    static void seed(Store s) {
        Instant now = s.now();
        Store.Table users = s.table("users");
        user(users, 1, "Nadia Admin", "admin@nexus.test", "admin", "active", now.minus(days(400)));
        user(users, 2, "Dr. Leo Lecturer", "lecturer@nexus.test", "lecturer", "active", now.minus(days(300)));
        user(users, 3, "Sam Student", "student@nexus.test", "student", "active", now.minus(days(200)));
        user(users, 4, "Ada Peer", "ada@nexus.test", "student", "active", now.minus(days(150)));
        user(users, 5, "Pat Pending", "pending@nexus.test", "lecturer", "active", now.minus(days(3)))
                .set("is_verified", false);
        user(users, 6, "Bo Blocked", "blocked@nexus.test", "student", "blacklisted", now.minus(days(90)));

        Store.Table categories = s.table("categories");
        categories.insert(Row.of("id", 1L, "name", "General", "slug", "general", "description", "Anything goes"));
        categories.insert(Row.of("id", 2L, "name", "Study Help", "slug", "study-help", "description", "Questions about courses"));
        categories.insert(Row.of("id", 3L, "name", "Projects", "slug", "projects", "description", "Show and tell"));

        Store.Table groups = s.table("groups");
        group(groups, 1, "Software Engineering 101", "Foundations of building software in teams.", 2, "SE101-KEY", now.minus(days(120)));
        group(groups, 2, "Data Structures", "Lists, trees, graphs and their costs.", 2, "DS-2026", now.minus(days(100)));
        group(groups, 3, "Open Study Circle", "A student-run group for weekly study sessions.", 4, null, now.minus(days(60)))
                .set("group_type", "study").set("join_policy", "open");
        Store.Table members = s.table("members");
        member(members, 1, 2, "owner", now.minus(days(120)));
        member(members, 1, 3, "member", now.minus(days(110)));
        member(members, 1, 4, "member", now.minus(days(105)));
        member(members, 2, 2, "owner", now.minus(days(100)));
        member(members, 2, 4, "member", now.minus(days(95)));
        member(members, 3, 4, "owner", now.minus(days(60)));
        member(members, 3, 3, "member", now.minus(days(50)));

        Store.Table topics = s.table("topics");
        Store.Table posts = s.table("posts");
        topic(topics, posts, 1, null, 1, 1, "Welcome to Nexus",
                "Introduce yourself and tell us what you are studying this term.", List.of("welcome", "community"), now.minus(days(30)));
        topic(topics, posts, 2, 1L, 3, 2, "How do I structure a Java project?",
                "I keep putting everything in one package. How do you split a project into packages and modules?",
                List.of("java", "design"), now.minus(days(6)));
        topic(topics, posts, 3, 1L, 2, 2, "Week 1 reading discussion",
                "Discuss chapter one: what makes a requirement testable? Reply with one example.", List.of("reading"), now.minus(days(4)));
        topic(topics, posts, 4, null, 4, 2, "Tips for exam preparation",
                "Share what works for you: spaced repetition, past papers, study groups?", List.of("exams", "study"), now.minus(days(2)));
        topic(topics, posts, 5, 2L, 2, 3, "Linked lists versus arrays",
                "When would you pick a linked list over an array-backed list? Think about cache locality.", List.of("data-structures"), now.minus(days(3)));
        reply(posts, 2, 2, null, "Start with one package per feature (ui, service, data) and keep the dependencies pointing one way.", now.minus(days(5)));
        reply(posts, 2, 4, null, "I group by layer first, then split when a package gets too big.", now.minus(days(5).minusHours(3)));
        reply(posts, 3, 3, null, "A testable requirement names a measurable outcome, e.g. 'search answers within 2 seconds'.", now.minus(days(3)));
        reply(posts, 4, 3, null, "Past papers under timed conditions helped me the most.", now.minus(days(1)));
        topics.get(2).set("upvoters", new LinkedHashSet<>(List.of(2L, 4L)));
        topics.get(4).set("upvoters", new LinkedHashSet<>(List.of(3L)));

        Store.Table quizzes = s.table("quizzes");
        Store.Table questions = s.table("questions");
        quiz(quizzes, 1, 1, "Java Basics Quiz", "published", now.minus(days(10)), now.plus(days(7)), 20, now.minus(days(12)))
                .set("results_released", true);
        quiz(quizzes, 2, 1, "OOP Principles", "published", now.plus(days(2)), now.plus(days(9)), 30, now.minus(days(1)));
        quiz(quizzes, 3, 1, "Generics (draft)", "draft", null, null, 15, now.minus(days(1)));
        quiz(quizzes, 4, 2, "Complexity Check", "published", now.minus(days(20)), now.minus(days(5)), 15, now.minus(days(25)));
        question(questions, 1, 1, "single_choice", "Which keyword creates a subclass?", 2,
                List.of(option(1, "extends", true), option(2, "implements", false), option(3, "inherits", false)));
        question(questions, 2, 1, "multiple_choice", "Which of these are primitive types?", 2,
                List.of(option(4, "int", true), option(5, "boolean", true), option(6, "String", false)));
        question(questions, 3, 1, "text", "Explain what a constructor is for.", 3, List.of());
        question(questions, 4, 2, "single_choice", "Which principle hides internal state?", 2,
                List.of(option(7, "Encapsulation", true), option(8, "Inheritance", false)));
        question(questions, 5, 2, "text", "Give an example of polymorphism.", 3, List.of());
        question(questions, 6, 3, "single_choice", "What does List<? extends Number> accept?", 1,
                List.of(option(9, "Lists of Number subtypes", true), option(10, "Only List<Number>", false)));
        question(questions, 7, 4, "single_choice", "Lookup by index in an array list costs", 2,
                List.of(option(11, "O(1)", true), option(12, "O(n)", false)));
        Map<String, Object> answers = new HashMap<>();
        answers.put("1", List.of(1L));
        answers.put("2", List.of(4L, 5L));
        answers.put("3", "It sets up a new object's initial state.");
        s.table("attempts").insert(Row.of("id", 1L, "quiz_id", 1L, "user_id", 3L, "status", "graded",
                "answers", answers, "score", 6.0, "max_score", 7.0, "graded_scores", new HashMap<>(Map.of("3", 2.0)),
                "feedback", "Good work.", "started_at", now.minus(days(8)), "submitted_at", now.minus(days(8).minusMinutes(12))));

        Store.Table resources = s.table("resources");
        resources.insert(Row.of("id", 1L, "group_id", 1L, "user_id", 2L, "title", "Java language reference",
                "type", "link", "file_type", "link", "mime_type", null, "url", "https://docs.oracle.com/javase/specs/",
                "preview_url", null, "size", 0L, "bookmarked_by", new LinkedHashSet<Long>(),
                "created_at", now.minus(days(20)), "updated_at", now.minus(days(20))));
        String outline = s.saveFile(new Http.Upload("file", "course-outline.txt", "text/plain",
                "Software Engineering 101\nWeek 1: requirements\nWeek 2: design\nWeek 3: testing\n".getBytes()));
        resources.insert(Row.of("id", 2L, "group_id", 1L, "user_id", 2L, "title", "Course outline",
                "type", "file", "file_type", "txt", "mime_type", "text/plain", "url", outline, "preview_url", outline,
                "size", 80L, "bookmarked_by", new LinkedHashSet<Long>(),
                "created_at", now.minus(days(18)), "updated_at", now.minus(days(18))));

        Store.Table notifications = s.table("notifications");
        notifications.insert(Row.of("user_id", 3L, "type", "reply", "title", "New reply on your topic",
                "body", "Dr. Leo Lecturer replied to \"How do I structure a Java project?\"", "read", false,
                "topic_id", 2L, "created_at", now.minus(days(5))));
        notifications.insert(Row.of("user_id", 3L, "type", "system", "title", "Welcome to Nexus",
                "body", "Your account is ready.", "read", true, "created_at", now.minus(days(200))));
        notifications.insert(Row.of("user_id", 2L, "type", "reply", "title", "New reply on Week 1 reading discussion",
                "body", "Sam Student replied.", "read", false, "topic_id", 3L, "created_at", now.minus(days(3))));

        Store.Table conversations = s.table("conversations");
        Store.Table participants = s.table("conversation_members");
        conversations.insert(Row.of("id", 1L, "type", "direct", "name", null, "group_id", null,
                "created_by", 3L, "pinned_message_id", null, "created_at", now.minus(days(7)), "updated_at", now.minus(days(1))));
        conversations.insert(Row.of("id", 2L, "type", "group", "name", "Software Engineering 101", "group_id", 1L,
                "created_by", 2L, "pinned_message_id", null, "created_at", now.minus(days(120)), "updated_at", now.minus(days(2))));
        conversations.insert(Row.of("id", 3L, "type", "group", "name", "Data Structures", "group_id", 2L,
                "created_by", 2L, "pinned_message_id", null, "created_at", now.minus(days(100)), "updated_at", now.minus(days(100))));
        groups.get(1).set("conversation_id", 2L);
        groups.get(2).set("conversation_id", 3L);
        for (long[] p : new long[][]{{1, 3, 0}, {1, 2, 0}, {2, 2, 1}, {2, 3, 0}, {2, 4, 0}, {3, 2, 1}, {3, 4, 0}}) {
            participants.insert(Row.of("conversation_id", p[0], "user_id", p[1], "role", p[2] == 1 ? "admin" : "member",
                    "muted", false, "joined_at", now.minus(days(7))));
        }
        conversations.insert(Row.of("id", 4L, "type", "support", "name", "Support: Ada Peer", "group_id", null,
                "created_by", 4L, "pinned_message_id", null, "created_at", now.minus(days(1)), "updated_at", now.minus(days(1))));
        participants.insert(Row.of("conversation_id", 4L, "user_id", 4L, "role", "member", "muted", false,
                "joined_at", now.minus(days(1))));
        message(s, 1, 3, "Hello Dr. Leo, could you look at my project outline?", now.minus(days(2)), true);
        message(s, 1, 2, "Sure, send it over before Friday.", now.minus(days(1)), false);
        message(s, 2, 2, "Welcome to the course chat! Post questions here.", now.minus(days(3)), true);
        message(s, 2, 4, "Thanks! Is the first quiz open-book?", now.minus(days(2)), false);
        message(s, 4, 4, "I cannot upload my assignment file, the page keeps loading.", now.minus(days(1)), false);

        Store.Table announcements = s.table("announcements");
        announcements.insert(Row.of("user_id", 1L, "title", "Maintenance window", "content",
                "Nexus will be read-only on Sunday from 02:00 to 03:00 UTC.", "audience", "all",
                "created_at", now.minus(days(10))));
        announcements.insert(Row.of("user_id", 1L, "title", "New term, new groups", "content",
                "Course groups for the new term are open. Ask your lecturer for the enrollment key.", "audience", "all",
                "created_at", now.minus(days(1))));
    }

    static Duration days(long n) {
        return Duration.ofDays(n);
    }

    private static Row user(Store.Table users, long id, String name, String email, String role, String status, Instant created) {
        String username = email.substring(0, email.indexOf('@'));
        return users.insert(Row.of("id", id, "name", name, "email", email, "username", username, "password", PASSWORD,
                "role", role, "status", status, "avatar_url", null, "bio", null, "location", null,
                "timezone", "UTC", "locale", "en", "date_of_birth", null, "email_verified", true, "is_verified", true,
                "created_at", created, "last_active_at", created));
    }

    private static Row group(Store.Table groups, long id, String name, String description, long ownerId, String key, Instant created) {
        return groups.insert(Row.of("id", id, "name", name, "description", description, "group_type", "course",
                "owner_id", ownerId, "enrollment_key", key, "join_policy", key == null ? "open" : "key",
                "visibility", "public", "image_url", null, "archived", false, "conversation_id", null,
                "created_at", created, "updated_at", created));
    }

    private static void member(Store.Table members, long groupId, long userId, String role, Instant joined) {
        members.insert(Row.of("group_id", groupId, "user_id", userId, "role", role, "status", "active",
                "warnings", 0L, "joined_at", joined));
    }

    private static void topic(Store.Table topics, Store.Table posts, long id, Long groupId, long userId, long categoryId,
                              String title, String body, List<String> tags, Instant created) {
        topics.insert(Row.of("id", id, "group_id", groupId, "user_id", userId, "title", title, "body", body,
                "category_id", categoryId, "tags", new ArrayList<>(tags), "status", "published",
                "is_locked", false, "is_hidden", false, "is_pinned", false, "is_featured", false,
                "counts_for_participation", groupId != null, "cover_image_url", null,
                "links", new ArrayList<>(), "references", new ArrayList<>(), "upvoters", new LinkedHashSet<Long>(),
                "views_count", 3L + id * 2, "shares_count", 0L, "exports_count", 0L,
                "created_at", created, "updated_at", created));
        posts.insert(Row.of("topic_id", id, "user_id", userId, "parent_id", null, "body", body, "is_opening", true,
                "created_at", created, "updated_at", created));
    }

    private static void reply(Store.Table posts, long topicId, long userId, Long parentId, String body, Instant created) {
        posts.insert(Row.of("topic_id", topicId, "user_id", userId, "parent_id", parentId, "body", body,
                "is_opening", false, "created_at", created, "updated_at", created));
    }

    private static Row quiz(Store.Table quizzes, long id, long groupId, String title, String status, Instant start,
                            Instant due, int minutes, Instant created) {
        return quizzes.insert(Row.of("id", id, "group_id", groupId, "user_id", 2L, "title", title,
                "description", "Covers the topics of " + title + ".", "instructions", "Answer every question. One attempt.",
                "status", status, "start_at", start, "due_at", due, "close_at", due, "duration_minutes", minutes,
                "attempts_allowed", 1, "shuffle_questions", false, "results_released", false, "mandatory", false,
                "created_at", created, "updated_at", created));
    }

    private static Map<String, Object> option(long id, String text, boolean correct) {
        return Json.obj("id", id, "text", text, "is_correct", correct);
    }

    private static void question(Store.Table questions, long id, long quizId, String type, String text, int points,
                                 List<Map<String, Object>> options) {
        questions.insert(Row.of("id", id, "quiz_id", quizId, "type", type, "question", text, "points", points,
                "position", id, "options", new ArrayList<>(options)));
    }

    /** A message; read state is per recipient (user id to time), {@code read} marks it read by every other member. */
    private static void message(Store s, long conversationId, long userId, String content, Instant at, boolean read) {
        Map<Long, Instant> seen = new LinkedHashMap<>();
        for (Row m : s.table("conversation_members").where(m -> m.num("conversation_id") == conversationId && m.num("user_id") != userId)) {
            seen.put(m.num("user_id"), at);
        }
        s.table("messages").insert(Row.of("conversation_id", conversationId, "user_id", userId, "content", content,
                "type", "text", "excluded_user_ids", List.of(), "deleted", false, "created_at", at,
                "delivered_to", read ? seen : new LinkedHashMap<>(), "read_by", read ? new LinkedHashMap<>(seen) : new LinkedHashMap<>()));
    }
}
