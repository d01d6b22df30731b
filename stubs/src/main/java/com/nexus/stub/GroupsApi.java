package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's course groups and their memberships. */
final class GroupsApi implements StubServer.Module {

    static Map<String, Object> groupItem(Store s, Row g, long viewerId) {
        Row m = s.membership(g.id(), viewerId);
        return Json.obj("id", g.id(), "name", g.str("name"), "description", g.str("description"),
                "role_in_group", m == null ? null : ("active".equals(m.str("status")) ? m.str("role") : m.str("status")),
                "group_type", g.str("group_type"), "participants_count", s.activeMembers(g.id()).size(),
                "owner_name", s.userName(g.lng("owner_id")), "image_url", g.str("image_url"),
                "archived", g.bool("archived"), "updated_at", g.time("updated_at"), "created_at", g.time("created_at"));
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/course-groups", req -> {
            List<Object> items = new ArrayList<>();
            for (long id : s.groupIdsOf(req.userId())) {
                items.add(groupItem(s, s.table("groups").get(id), req.userId()));
            }
            return Json.data(items);
        });
    }
}
