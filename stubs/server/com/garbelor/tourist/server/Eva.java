// Stand-in for the app's backend server (not served): evaluations of live groups and of their scenic-spot explanations.
package com.garbelor.tourist.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.garbelor.tourist.server.BackendServer.ERR_ARGUMENT;
import static com.garbelor.tourist.server.BackendServer.ERR_STATE;
import static com.garbelor.tourist.server.BackendServer.arr;
import static com.garbelor.tourist.server.BackendServer.contains;
import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Eva {
    private Eva() {
    }

    static final String GROUP = "group", SIGHT = "sight";

    static void install(BackendServer s) {
        s.route("evaluationNew/visitorEvaLiveGroup", true, c -> {
            JsonObject g = myLiveGroup(s, c);
            if ("1".equals(str(g, "groupStatus"))) throw new BackendServer.Fail(ERR_STATE, "请在该团结束后评价");
            int server = c.i("serverScore", 0), ability = c.i("abilityScore", 0);
            if (server < 1 || server > 5 || ability < 1 || ability > 5) throw new BackendServer.Fail(ERR_ARGUMENT, "评分有误");
            if (!mine(s, c.myId(), GROUP, str(g, "groupId"), null).isEmpty()) throw new BackendServer.Fail(ERR_STATE, "已评价");
            JsonObject e = add(s, c, GROUP, g, num(g, "sightId"), (server + ability + 1) / 2);
            e.addProperty("serverScore", server);
            e.addProperty("abilityScore", ability);
            JsonArray labels = new JsonArray();
            // the app sends the chosen tags as a JSON array of names
            String label = c.s("label").trim();
            if (label.startsWith("[")) {
                for (com.google.gson.JsonElement l : new com.google.gson.JsonParser().parse(label).getAsJsonArray()) labels.add(s.obj("label", l.getAsString()));
            } else {
                for (String l : label.split(",")) if (!l.trim().isEmpty()) labels.add(s.obj("label", l.trim()));
            }
            e.add("evaLabel", labels);
            return null;
        });
        s.route("evaluationNew/visitorEvaLiveGuideBySight", true, c -> {
            JsonObject g = myLiveGroup(s, c);
            int score = c.i("evaScore", 0);
            if (score < 1 || score > 5) throw new BackendServer.Fail(ERR_ARGUMENT, "评分有误");
            if (!mine(s, c.myId(), SIGHT, str(g, "groupId"), c.s("sightId")).isEmpty()) throw new BackendServer.Fail(ERR_STATE, "已评价");
            add(s, c, SIGHT, g, c.l("sightId", 0), score);
            return null;
        });
        s.route("evaluationNew/getWaitEvaGroupListByUser", true, c -> s.page("evaluation", waiting(s, c.myId(), GROUP, null), c));
        s.route("evaluationNew/getWaitEvaSightListByUser", true, c -> s.page("evaluation", waiting(s, c.myId(), SIGHT, null), c));
        s.route("evaluationNew/getWaitEvaSightListByGroupId", true, c -> s.page("evaluation", waiting(s, c.myId(), SIGHT, c.s("groupId")), c));
        // evaType, a JSON array: "5" the explanation evaluations, other values the live-group ones; none: both
        s.route("evaluationNew/getVisitorEvaList", true, c -> {
            List<String> types = Home.items(c.s("evaType"));
            return s.page("evaluation", list(s, c, "liveEvaluations", e -> num(e, "userId") == c.myId() && (types.isEmpty()
                    || (SIGHT.equals(str(e, "kind")) ? types.contains("5") : types.stream().anyMatch(t -> !t.equals("5"))))), c);
        });
        // my evaluation of the group's guide
        s.route("evaluationNew/getSightEvaluationListByGroupId", true, c -> s.page("evaluation",
                list(s, c, "liveEvaluations", e -> GROUP.equals(str(e, "kind")) && num(e, "userId") == c.myId() && str(e, "groupId").equals(c.s("groupId"))), c));
        s.route("evaluationNew/getExplainEvaluationListByGroupId", true, c -> s.page("evaluation",
                list(s, c, "liveEvaluations", e -> SIGHT.equals(str(e, "kind")) && str(e, "groupId").equals(c.s("groupId"))), c));
        // userType 1: the tourists' evaluations of the guide's live groups, 3: the travel agencies' (seeded, see Social)
        s.route("evaluationNew/getEvaluationListByGuideId", false, c -> s.page("evaluation", "3".equals(c.s("userType"))
                ? list(s, c, "taEvaluations", e -> str(e, "guideId").equals(c.s("guideId")))
                : list(s, c, "liveEvaluations", e -> GROUP.equals(str(e, "kind")) && str(e, "guideId").equals(c.s("guideId"))), c));
        s.route("evaluationNew/getExplainEvaluationListBySightId", false, c -> s.page("evaluation",
                list(s, c, "liveEvaluations", e -> SIGHT.equals(str(e, "kind")) && str(e, "guideId").equals(c.s("guideId")) && str(e, "sightId").equals(c.s("sightId"))), c));
        // one entry per scenic spot the guide explains in a live group, with its average explanation score
        s.route("speech/SpeechSight/speech", false, c -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject g : s.where("liveGroups", g -> str(g, "groupOwner").equals(c.s("userId")))) {
                List<JsonObject> evas = s.where("liveEvaluations", e -> SIGHT.equals(str(e, "kind")) && str(e, "groupId").equals(str(g, "groupId")));
                double avg = evas.stream().mapToLong(e -> num(e, "evaScore")).average().orElse(0);
                JsonObject o = s.obj("groupOwner", str(g, "groupOwner"), "groupId", str(g, "groupId"), "sightId", num(g, "sightId"),
                        "isCustomizeSight", num(g, "isCustomizeSight"), "audienceCount", String.valueOf(arr(g, "_members").size()),
                        "speechCount", String.valueOf(evas.size()), "evaScore", BigDecimal.valueOf(avg).setScale(1, BigDecimal.ROUND_HALF_UP));
                o.add("sightObj", sightObj(s, num(g, "sightId")));
                out.add(o);
            }
            return s.page("speechList", out, c);
        });
    }

    private static JsonObject myLiveGroup(BackendServer s, BackendServer.Call c) {
        JsonObject g = s.need("liveGroups", "groupId", c.req("groupId"));
        if (!contains(arr(g, "_members"), c.myId())) throw new BackendServer.Fail(ERR_STATE, "不是该群成员");
        return g;
    }

    private static List<JsonObject> mine(BackendServer s, long me, String kind, String groupId, String sightId) {
        return s.where("liveEvaluations", e -> num(e, "userId") == me && kind.equals(str(e, "kind"))
                && str(e, "groupId").equals(groupId) && (sightId == null || str(e, "sightId").equals(sightId)));
    }

    private static JsonObject add(BackendServer s, BackendServer.Call c, String kind, JsonObject g, long sightId, int score) {
        JsonObject e = s.obj("id", s.newId(), "kind", kind, "userId", c.myId(), "groupId", str(g, "groupId"), "guideId", str(g, "groupOwner"),
                "sightId", sightId, "isCustomizeSight", c.i("isCustomizeSight", 0), "evaScore", score, "evaContent", c.s("evaContent"),
                "evaTime", BackendServer.now(), "createTime", BackendServer.now());
        s.all("liveEvaluations").add(e);
        return e;
    }

    /** My ended live groups (or the given one) whose guide, or whose explanation, I have not evaluated yet; createTime: the end. */
    static List<JsonObject> waiting(BackendServer s, long me, String kind, String groupId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : s.where("liveGroups", g -> contains(arr(g, "_members"), me) && !"1".equals(str(g, "groupStatus"))
                && (groupId == null || str(g, "groupId").equals(groupId)))) {
            if (!mine(s, me, kind, str(g, "groupId"), kind.equals(SIGHT) ? str(g, "sightId") : null).isEmpty()) continue;
            JsonObject o = s.obj("groupId", str(g, "groupId"), "sightId", num(g, "sightId"), "isCustomizeSight", num(g, "isCustomizeSight"),
                    "guideId", num(g, "groupOwner"), "createTime", num(g, "endTime"));
            o.add("groupObj", pub(g));
            o.add("sightObj", sightObj(s, num(g, "sightId")));
            out.add(o);
        }
        return out;
    }

    /** Evaluations, newest first, filtered by type (the stars, 1 to 5) and isContent ("1": with text only) when given. */
    private static List<JsonObject> list(BackendServer s, BackendServer.Call c, String coll, Predicate<JsonObject> p) {
        int type = c.i("type", 0);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : s.where(coll, p)) {
            if (type > 0 && num(e, "evaScore") != type) continue;
            if ("1".equals(c.s("isContent")) && str(e, "evaContent").isEmpty()) continue;
            JsonObject o = pub(e);
            JsonObject user = s.find("users", "userId", num(e, "userId"));
            if (user != null) o.add("userObj", s.obj("userId", num(user, "userId"), "nickName", str(user, "nickName"), "icon", str(user, "icon")));
            if (e.has("taNickName")) { // a travel agency's evaluation: the agency, and its service and ability items averaged
                o.add("userObj", s.obj("nickName", str(e, "taNickName"), "icon", str(e, "taIcon")));
                o.addProperty("serverScore", (num(e, "server1") + num(e, "server2")) / 2.0);
                o.addProperty("abilityScore", (num(e, "ability1") + num(e, "ability2") + num(e, "ability3")) / 3.0);
            }
            JsonObject g = s.find("liveGroups", "groupId", str(e, "groupId"));
            if (g != null) o.add("groupObj", pub(g));
            o.add("sightObj", sightObj(s, num(e, "sightId")));
            out.add(0, o);
        }
        return out;
    }

    private static JsonObject sightObj(BackendServer s, long sightId) {
        JsonObject sight = s.find("scenicSpots", "id", sightId);
        return sight == null ? new JsonObject() : s.obj("sightId", sightId, "sightName", str(sight, "name"),
                "cityName", str(Home.sight(s, sight), "cityName"), "isCustomizeSight", 0);
    }
}
