package com.nexus.stub;

/** Stand-in for the platform's messaging: conversations, messages and their read state. */
final class MessagesApi implements StubServer.Module {

    /** Messages in the user's conversations that others sent and the user has not read. */
    static int unreadFor(Store s, long userId) {
        int count = 0;
        for (Store.Row cm : s.table("conversation_members").where(m -> m.num("user_id") == userId)) {
            long conversationId = cm.num("conversation_id");
            count += s.table("messages").where(m -> m.num("conversation_id") == conversationId
                    && m.num("user_id") != userId && m.get("read_at") == null && !m.bool("deleted")).size();
        }
        return count;
    }

    @Override
    public void routes(Http.Router r, Store s) {
    }
}
