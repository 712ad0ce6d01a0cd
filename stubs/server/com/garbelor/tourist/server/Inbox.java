// Stand-in for the app's backend server (not served): the message lists, filled by what happens to the user's orders, balance and groups.
package com.garbelor.tourist.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Inbox {
    private Inbox() {
    }

    static final String ORDER = "order", BALANCE = "balance", GROUP_UPDATE = "groupUpdate", SYSTEM = "system";

    /** Adds a message of the kind for the user; the list endpoint of that kind marks it read. */
    static void post(BackendServer s, long userId, String kind, JsonObject msg) {
        msg.addProperty("id", s.newId());
        msg.addProperty("userId", userId);
        msg.addProperty("userType", 1);
        msg.addProperty("isRead", 0);
        msg.addProperty("createTime", BackendServer.now());
        msg.addProperty("_kind", kind);
        s.all("messages").add(msg);
    }

    /** An order message: its text follows orderStatus (see MsgOrderInfo.info). */
    static void order(BackendServer s, JsonObject order) {
        JsonObject m = s.obj("order_no", str(order, "order_no"), "orderStatus", num(order, "orderStatus"), "applyUserType", 1);
        m.add("orderInfo", pub(order));
        post(s, Long.parseLong(str(order, "visitorId")), ORDER, m);
    }

    static void install(BackendServer s) {
        s.route("message/getSystemMessageList", true, c -> list(s, c, SYSTEM));
        s.route("message/getOrderMessageList", true, c -> list(s, c, ORDER));
        s.route("message/getBalanceMessageList", true, c -> list(s, c, BALANCE));
        s.route("message/getGroupUpdateMessageList", true, c -> list(s, c, GROUP_UPDATE));
        s.route("message/getEvaluationMessageList", true, c -> s.page("messageList", evaluationMessages(s, c.myId()), c));
        s.route("message/getMessageList", true, c -> {
            JsonObject all = new JsonObject();
            for (String kind : new String[]{ORDER, BALANCE, GROUP_UPDATE, SYSTEM}) all.add(kind, BackendServer.pubAll(mine(s, c.myId(), kind)));
            all.add("evaluation", BackendServer.pubAll(evaluationMessages(s, c.myId())));
            all.add("focus", new com.google.gson.JsonArray());
            return s.obj("messageList", all);
        });
    }

    /** The user's messages of the kind, newest first; seeded system messages (isAll) go to everyone. */
    private static List<JsonObject> mine(BackendServer s, long userId, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : s.where("messages", m -> kind.equals(str(m, "_kind")) && (num(m, "userId") == userId || num(m, "isAll") == 1))) {
            out.add(0, m);
        }
        return out;
    }

    private static JsonObject list(BackendServer s, BackendServer.Call c, String kind) {
        List<JsonObject> list = mine(s, c.myId(), kind);
        JsonObject page = s.page("messageList", list, c);
        for (JsonObject m : list) if (num(m, "isAll") == 0) m.addProperty("isRead", 1);
        return page;
    }

    /** One message per ended group of mine that I have not evaluated. */
    private static List<JsonObject> evaluationMessages(BackendServer s, long userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : Social.waitingEvaluation(s, userId)) {
            JsonObject group = pub(g);
            group.addProperty("isEvaluation", 0);
            JsonObject m = s.obj("isRead", 0, "createTime", num(g, "endTime"));
            m.add("groupInfo", group);
            out.add(m);
        }
        return out;
    }
}
