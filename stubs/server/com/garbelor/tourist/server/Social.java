// Stand-in for the app's backend server (not served): follows, evaluations, complaints, feedback, tour groups with their trips, and live groups.
package com.garbelor.tourist.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.garbelor.tourist.server.BackendServer.ERR_ARGUMENT;
import static com.garbelor.tourist.server.BackendServer.ERR_FOLLOW_SAME;
import static com.garbelor.tourist.server.BackendServer.ERR_STATE;
import static com.garbelor.tourist.server.BackendServer.arr;
import static com.garbelor.tourist.server.BackendServer.contains;
import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Social {
    private Social() {
    }

    static void install(BackendServer s) {
        // ---- follows: OPType 1 follows, any other value unfollows; asking for the state already held answers 153
        s.route("client/focusOP", true, c -> {
            long guideId = num(s.need("guides", "userId", c.l("guideId", 0)), "userId");
            JsonArray follows = arr(c.me, "_follows");
            boolean on = c.i("OPType", 0) == 1;
            if (on == contains(follows, guideId)) throw new BackendServer.Fail(ERR_FOLLOW_SAME, on ? "已关注" : "未关注");
            if (on) {
                follows.add(guideId);
            } else {
                for (int i = follows.size() - 1; i >= 0; i--) if (follows.get(i).getAsLong() == guideId) follows.remove(i);
            }
            return null;
        });
        s.route("client/getFocusList", true, c -> s.page("guideList",
                Home.guides(s, c, g -> contains(arr(c.me, "_follows"), num(g, "userId"))), c));

        // ---- feedback and complaints are stored (see BackendServer.stored)
        s.route("client/userFeedback", true, c -> {
            s.all("feedback").add(s.obj("id", s.newId(), "userId", c.myId(), "content", c.req("content"), "createTime", BackendServer.now()));
            return null;
        });
        s.route("visitor/visitorComplain", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            s.all("complaints").add(s.obj("id", s.newId(), "visitorId", c.myId(), "groupId", str(g, "groupId"),
                    "telephone", c.s("telephone"), "content", c.req("content"), "createTime", BackendServer.now()));
            return null;
        });

        // ---- evaluations of a group's guide, one per member and group
        s.route("evaluation/publishEvaluation", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            if (!contains(arr(g, "_members"), c.myId())) throw new BackendServer.Fail(ERR_STATE, "不是该团成员");
            if (!s.where("evaluations", e -> num(e, "visitorId") == c.myId() && str(e, "groupId").equals(str(g, "groupId"))).isEmpty()) {
                throw new BackendServer.Fail(ERR_STATE, "已评价");
            }
            int score = c.i("evaScore", 0);
            if (score < 1 || score > 5) throw new BackendServer.Fail(ERR_ARGUMENT, "评分有误");
            JsonObject e = s.obj("id", s.newId(), "visitorId", c.myId(), "visitorNickName", str(c.me, "nickName"), "visitorIcon", str(c.me, "icon"),
                    "guideId", num(g, "guideId"), "groupId", str(g, "groupId"), "groupName", str(g, "groupName"),
                    "server1", c.i("server1", 0), "server2", c.i("server2", 0), "ability1", c.i("ability1", 0), "ability2", c.i("ability2", 0),
                    "ability3", c.i("ability3", 0), "evaScore", score, "evaContent", c.s("evaContent"), "isMould", c.i("isMould", 0),
                    "customEvaluation", c.s("customEvaluation"), "evaTime", BackendServer.now(), "createTime", BackendServer.now());
            s.all("evaluations").add(e);
            return null;
        });
        s.route("evaluation/getEvaluationList", true, c -> s.page("evaluation",
                evaluations(s, e -> num(e, "visitorId") == c.myId()), c));
        // type 0 good (4-5), 1 medium (3), 2 bad (1-2); other values: all
        s.route("evaluation/getGuideEvaluationListNew", false, c -> {
            int type = c.i("type", -1);
            JsonObject o = s.page("evaluation", evaluations(s, e -> num(e, "guideId") == c.l("guideId", 0) && inType(type, num(e, "evaScore"))), c);
            List<JsonObject> all = s.where("evaluations", e -> num(e, "guideId") == c.l("guideId", 0));
            long good = all.stream().filter(e -> inType(0, num(e, "evaScore"))).count();
            o.addProperty("goodCommentCount", good);
            o.addProperty("mediumCommentCount", all.stream().filter(e -> inType(1, num(e, "evaScore"))).count());
            o.addProperty("goodCommentPro", all.isEmpty() ? "0.00" : BackendServer.fmt(java.math.BigDecimal.valueOf(good * 100.0 / all.size())));
            return o;
        });
        // travel agencies' evaluations of a guide: agencies are not part of this stand-in, so none are stored
        s.route("evaluation/getGuideEvaluationOrderList", false, c -> s.page("evaluation",
                s.where("agencyEvaluations", e -> num(e, "guideId") == c.l("guideId", 0)), c));
        s.route("client/getCustomEvaluationWithGroupId", true, c -> s.obj("evaluationList", pub(arr(s.need("groups", "groupId", c.req("groupId")), "customEvaluation"))));
        s.route("client/getEvaluationMould", false, c -> s.obj("mouldList", pub(s.all("evaluationMoulds"))));
        // the group's guide, and whether (and how) I evaluated it
        s.route("visitor/getIsEvaluationWithGroupId", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            List<JsonObject> mine = s.where("evaluations", e -> num(e, "visitorId") == c.myId() && str(e, "groupId").equals(str(g, "groupId")));
            JsonObject o = s.obj("groupId", str(g, "groupId"), "userId", num(g, "guideId"), "userType", 2, "isEvaluation", mine.isEmpty() ? 0 : 1);
            o.add("guideObj", Home.guide(s, c, s.need("guides", "userId", num(g, "guideId"))));
            // still to evaluate: none, and the input screen starts one with the group's custom items
            if (!mine.isEmpty()) o.add("evaluationInfo", evaluation(s, mine.get(0)));
            JsonArray list = new JsonArray();
            list.add(o);
            return s.obj("guideList", list);
        });
        // travel agencies' evaluations of a guide (seeded: no screen of this app writes them), typed as above
        s.route("evaluation/getGuideEvaluationOrderList", false, c -> s.page("evaluation", newestFirst(s.where("taEvaluations",
                e -> num(e, "guideId") == c.l("guideId", 0) && inType(c.i("type", -1), num(e, "evaScore"))), s), c));
        s.route("evaluation/getEvaluationOrderInfo", false, c -> s.obj("evaInfo", evaluation(s, s.need("taEvaluations", "id", c.l("id", 0)))));
        s.route("evaluation/getEvaluationInfo", false, c -> s.obj("evaInfo", evaluation(s, s.need("evaluations", "id", c.l("id", 0)))));

        // ---- tour groups (type 0: to evaluate, others: all of mine)
        s.route("visitor/visitorApplyGroup", true, c -> {
            JsonObject g = s.need("groups", "identificationCode", c.req("identificationCode"));
            if (contains(arr(g, "_members"), c.myId())) throw new BackendServer.Fail(ERR_STATE, "已在团中");
            arr(g, "_members").add(c.myId());
            JsonObject guide = s.find("guides", "userId", num(g, "guideId"));
            // a join by code is agreed at once (apply.opType 1)
            JsonObject m = s.obj("messageType", 0, "groupId", str(g, "groupId"), "groupName", str(g, "groupName"),
                    "groupNickName", guide == null ? "" : str(guide, "nickName"), "groupRealName", guide == null ? "" : str(guide, "realName"));
            m.add("apply", s.obj("groupId", str(g, "groupId"), "userType", 1, "userId", c.myId(), "applyTime", BackendServer.now(), "opType", 1));
            Inbox.post(s, c.myId(), Inbox.GROUP_UPDATE, m);
            return null;
        });
        s.route("group/getGroupList", true, c -> s.page("groupList",
                groups(s, c.i("type", 1) == 0 ? waitingEvaluation(s, c.myId()) : myGroups(s, c.myId())), c));
        s.route("client/getGroupListWithGuideId", false, c -> s.page("groupList",
                groups(s, s.where("groups", g -> num(g, "guideId") == c.l("guideId", 0))), c));
        s.route("group/getGroupInfo", true, c -> s.obj("groupInfo", group(s, s.need("groups", "groupId", c.req("groupId")))));
        s.route("visitor/getThisMonthGroupTime", true, c -> {
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(c.l("month", BackendServer.now()) * 1000);
            from.set(Calendar.DAY_OF_MONTH, 1);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            return s.obj("groupTimeArr", groups(s, s.where("groups", g -> contains(arr(g, "_members"), c.myId())
                    && num(g, "startTime") < to.getTimeInMillis() / 1000 && num(g, "endTime") >= from.getTimeInMillis() / 1000)));
        });
        s.route("group/getGroupGuideList", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            return s.obj("guideList", Home.guides(s, c, x -> num(x, "userId") == num(g, "guideId")));
        });
        s.route("group/getGroupVisitorList", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            List<JsonObject> members = s.where("users", u -> contains(arr(g, "_members"), num(u, "userId")));
            return s.obj("visitorList", BackendServer.pubAll(members));
        });
        s.route("client/getUserChatGroupList", true, c -> {
            List<JsonObject> list = new ArrayList<>();
            // the app sends the ids as a JSON array (["g1","g2"])
            for (String id : c.s("groupIds").replaceAll("[\\[\\]\"]", "").split(",")) {
                JsonObject g = s.find("groups", "groupId", id.trim());
                if (g != null) list.add(g);
            }
            return s.obj("groupList", groups(s, list));
        });
        // travelType 0 text trips, 1 pictures, 3 all: one entry per trip day
        s.route("travel/getTravelListWithGroupId", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            JsonArray images = new JsonArray();
            for (JsonElement k : arr(g, "_travelImages")) images.add(s.url() + "files/" + k.getAsString());
            JsonArray days = new JsonArray();
            for (JsonElement e : arr(g, "trips")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject sight = s.find("scenicSpots", "id", num(t, "sightId"));
                long date = num(g, "startTime") + (num(t, "day") - 1) * 24 * 3600;
                JsonObject stop = s.obj("id", num(t, "sightId"), "desc", "", "startTime", date, "sort", num(t, "day"));
                JsonArray sights = new JsonArray();
                if (sight != null) sights.add(s.obj("sightsId", num(sight, "id"), "sightsName", str(sight, "name"), "desc", str(sight, "description")));
                stop.add("sightsInfo", sights);
                JsonObject day = s.obj("id", num(t, "day"), "travelType", c.i("travelType", 0), "groupId", str(g, "groupId"), "groupDate", date, "createTime", date);
                if (c.i("travelType", 0) != 0) day.addProperty("travelImage", images.toString());
                JsonArray stops = new JsonArray();
                stops.add(stop);
                day.add("scenicSpotInfo", stops);
                days.add(day);
            }
            return s.obj("travelList", days);
        });

        // visitors invited to the group who have not joined: the stand-in sends no invitations, so the list is what was invited
        s.route("group/getGroupVisitorNotList", true, c -> s.obj("visitorList", BackendServer.pub(arr(s.need("groups", "groupId", c.req("groupId")), "_invited"))));

        // ---- group raffle: each member draws once; a draw wins one of the prizes still left, at random
        s.route("client/getPrizeList", true, c -> s.obj("luckDraw", pub(s.need("raffles", "groupId", c.req("groupId")))));
        s.route("visitor/getGroupVisitor", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            JsonObject draw = s.find("raffleDraws", "key", c.myId() + "/" + str(g, "groupId"));
            return s.obj("isVisitor", contains(arr(g, "_members"), c.myId()) ? "1" : "0", "isLuckDraw", draw == null ? "0" : "1",
                    "prizeLv", draw == null ? "" : str(draw, "prizeLv"), "prizeName", draw == null ? "" : str(draw, "prizeName"));
        });
        s.route("visitor/visitorLuckDraw", true, c -> {
            JsonObject g = s.need("groups", "groupId", c.req("groupId"));
            JsonObject raffle = s.need("raffles", "groupId", str(g, "groupId"));
            if (!contains(arr(g, "_members"), c.myId())) throw new BackendServer.Fail(ERR_STATE, "不是该团成员");
            String key = c.myId() + "/" + str(g, "groupId");
            if (s.find("raffleDraws", "key", key) != null) throw new BackendServer.Fail(ERR_STATE, "已抽过奖");
            JsonArray prizes = arr(raffle, "prizeList");
            long left = 0;
            for (JsonElement p : prizes) left += num(p.getAsJsonObject(), "prizeNumber");
            if (left <= 0) throw new BackendServer.Fail(ERR_STATE, "奖品已抽完");
            long pick = (long) (Math.random() * left);
            int lv = 0;
            while (pick >= num(prizes.get(lv).getAsJsonObject(), "prizeNumber")) pick -= num(prizes.get(lv++).getAsJsonObject(), "prizeNumber");
            JsonObject prize = prizes.get(lv).getAsJsonObject();
            prize.addProperty("prizeNumber", String.valueOf(num(prize, "prizeNumber") - 1));
            s.all("raffleDraws").add(s.obj("key", key, "prizeLv", String.valueOf(lv + 1), "prizeName", str(prize, "prizeName")));
            return s.obj("prizeInfo", s.obj("luckDraw", str(prize, "prizeName"), "prizeLv", String.valueOf(lv + 1)));
        });

        // ---- live groups: joined by code; the current one is the newest running group I belong to
        s.route("speech/Visitor/goingGroup", true, c -> {
            List<JsonObject> mine = s.where("liveGroups", g -> contains(arr(g, "_members"), c.myId()) && "1".equals(str(g, "groupStatus")));
            return mine.isEmpty() ? new JsonObject() : liveGroup(s, c, mine.get(mine.size() - 1));
        });
        s.route("speech/Visitor/joinGroup", true, c -> {
            JsonObject g = s.need("liveGroups", "code", c.req("code"));
            if (!contains(arr(g, "_members"), c.myId())) arr(g, "_members").add(c.myId());
            return s.obj("groupObj", liveGroup(s, c, g));
        });
        s.route("speech/Visitor/exitGroup", true, c -> {
            JsonArray m = arr(s.need("liveGroups", "groupId", c.req("groupId")), "_members");
            for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).getAsLong() == c.myId()) m.remove(i);
            return null;
        });
        // status 1 the running groups, any other status (the app asks 0 or 3) the ended ones
        s.route("speech/visitor/group/groupList", true, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject g : s.where("liveGroups", g -> contains(arr(g, "_members"), c.myId())
                    && (c.i("status") == null || "1".equals(str(g, "groupStatus")) == "1".equals(c.s("status"))))) {
                list.add(liveGroup(s, c, g));
            }
            return s.page("groupList", list, c);
        });
        s.route("speech/visitor/Group/groupInfo", true, c -> s.obj("groupObj", liveGroup(s, c, s.need("liveGroups", "groupId", c.req("groupId")))));
        s.route("client/groupInfo", false, c -> s.obj("groupObj", liveGroup(s, c, s.need("liveGroups", "groupId", c.req("groupId")))));
    }

    private static boolean inType(int type, long score) {
        switch (type) {
            case 0: return score >= 4;
            case 1: return score == 3;
            case 2: return score <= 2;
            default: return true;
        }
    }

    private static List<JsonObject> evaluations(BackendServer s, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : s.where("evaluations", p)) out.add(0, evaluation(s, e));
        return out;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> list, BackendServer s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : list) out.add(0, evaluation(s, e));
        return out;
    }

    private static JsonObject evaluation(BackendServer s, JsonObject e) {
        JsonObject o = pub(e);
        JsonObject g = s.find("guides", "userId", num(e, "guideId"));
        if (g != null) {
            o.addProperty("guideNickName", str(g, "nickName"));
            o.addProperty("guideRealName", str(g, "realName"));
            o.addProperty("guideIcon", str(g, "icon"));
        }
        return o;
    }

    static List<JsonObject> myGroups(BackendServer s, long userId) {
        return s.where("groups", g -> contains(arr(g, "_members"), userId));
    }

    /** My groups that have ended and that I have not evaluated. */
    static List<JsonObject> waitingEvaluation(BackendServer s, long userId) {
        return s.where("groups", g -> contains(arr(g, "_members"), userId) && num(g, "endTime") < BackendServer.now()
                && s.where("evaluations", e -> num(e, "visitorId") == userId && str(e, "groupId").equals(str(g, "groupId"))).isEmpty());
    }

    private static List<JsonObject> groups(BackendServer s, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : list) out.add(group(s, g));
        return out;
    }

    private static JsonObject group(BackendServer s, JsonObject g) {
        JsonObject o = pub(g);
        JsonObject guide = s.find("guides", "userId", num(g, "guideId"));
        o.addProperty("groupOwner", num(g, "guideId"));
        o.addProperty("groupMemberNum", arr(g, "_members").size());
        if (guide != null) {
            o.addProperty("guideNickName", str(guide, "nickName"));
            o.addProperty("guideRealName", str(guide, "realName"));
            o.addProperty("guideIcon", str(guide, "icon"));
            JsonArray guides = new JsonArray(); // JSON text of the guides to call, as the group screen reads it
            guides.add(s.obj("guide_name", str(guide, "realName"), "guide_phone", str(guide, "platformId")));
            o.addProperty("guides", guides.toString());
        }
        o.addProperty("evaluationStatus", s.where("evaluations", e -> str(e, "groupId").equals(str(g, "groupId"))).isEmpty() ? "0" : "1");
        // the notices: safety text, the carry list and the trip's destination cities, the last two as JSON text
        JsonArray carry = new JsonArray();
        for (JsonElement e : arr(g, "_carry")) carry.add(s.obj("instructions_name", e.getAsString(), "instructions_state", "true"));
        JsonArray cities = new JsonArray();
        for (JsonElement e : arr(g, "trips")) {
            JsonObject sight = s.find("scenicSpots", "id", num(e.getAsJsonObject(), "sightId"));
            JsonObject city = sight == null ? null : s.find("cities", "id", num(sight, "cityId"));
            if (city != null && !cities.toString().contains("\"city_id\":\"" + str(city, "id") + "\"")) {
                cities.add(s.obj("city_id", str(city, "id"), "city_name", str(city, "name"), "city_description", ""));
            }
        }
        o.add("groupNotice", s.obj("safetyInfo", str(g, "_safety"), "carryInfo", carry.toString(), "destinationInfo", cities.toString()));
        o.addProperty("endLocation", cities.toString()); // the destinations, as the group screen reads them
        return o;
    }

    /** A live group as the caller sees it: its guide (isFocus; giftCount, the caller's gifts here, as the gift list shows them) and live. */
    private static JsonObject liveGroup(BackendServer s, BackendServer.Call c, JsonObject g) {
        JsonObject o = pub(g);
        JsonObject guide = s.find("guides", "userId", str(g, "groupOwner"));
        if (guide != null) {
            JsonObject guideObj = Home.guide(s, c, guide);
            long gifts = 0;
            for (JsonElement x : arr(g, "_gifts")) if (c.me != null && num(x.getAsJsonObject(), "_userId") == c.myId()) gifts += num(x.getAsJsonObject(), "totalCount");
            guideObj.addProperty("giftCount", String.valueOf(gifts));
            o.add("guideObj", guideObj);
        }
        o.add("liveInfoObj", Live.lives(s, c, java.util.Collections.singletonList(g)).get(0));
        JsonObject sight = s.find("scenicSpots", "id", num(g, "sightId"));
        if (sight != null) o.addProperty("image", str(sight, "image"));
        o.addProperty("audienceCount", arr(g, "_members").size());
        return o;
    }
}
