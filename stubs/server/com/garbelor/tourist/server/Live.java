// Stand-in for the app's backend server (not served): live groups at scenic spots, joining (free or paid from the balance), gifts.
package com.garbelor.tourist.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static com.garbelor.tourist.server.BackendServer.ERR_ARGUMENT;
import static com.garbelor.tourist.server.BackendServer.arr;
import static com.garbelor.tourist.server.BackendServer.contains;
import static com.garbelor.tourist.server.BackendServer.fmt;
import static com.garbelor.tourist.server.BackendServer.money;
import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Live {
    private Live() {
    }

    static void install(BackendServer s) {
        s.route("speech/visitor/live/isExistLive", true, c ->
                s.obj("liveStatus", contains(arr(s.need("liveGroups", "groupId", c.req("groupId")), "_members"), c.myId())));
        // A free group is joined at once; a priced one from the balance (payType 3, pay password) or once the payment is notified.
        s.route("speech/Visitor/payJoinGroup", true, c -> {
            JsonObject g = s.need("liveGroups", "groupId", c.req("groupId"));
            BigDecimal price = money(g, "price");
            if (contains(arr(g, "_members"), c.myId())) return s.obj("payInfo", "");
            if (price.signum() > 0 && c.i("payType", 0) != Trade.PAY_BALANCE) {
                long me = c.myId();
                return s.obj("payInfo", s.awaitPayment("J" + s.newId(), price, () -> {
                    if (!contains(arr(g, "_members"), me)) arr(g, "_members").add(me);
                }));
            }
            if (price.signum() > 0) Trade.payFromBalance(s, c, price, c.s("password"), "加入直播 " + str(g, "groupName"));
            arr(g, "_members").add(c.myId());
            return s.obj("payInfo", "");
        });
        s.route("speech/Visitor/isGroupUser", true, c -> {
            JsonObject g = s.need("liveGroups", "groupId", c.req("groupId"));
            return s.obj("memberType", str(g, "groupOwner").equals(String.valueOf(c.myId())) ? 1 : contains(arr(g, "_members"), c.myId()) ? 2 : 0);
        });
        s.route("speech/Visitor/exitLive", true, c -> {
            JsonArray m = arr(s.need("liveGroups", "groupId", c.req("groupId")), "_members");
            for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).getAsLong() == c.myId()) m.remove(i);
            return null;
        });
        s.route("speech/visitor/Sight/liveing", false, c -> s.page("liveInfoList",
                lives(s, c, s.where("liveGroups", g -> num(g, "sightId") == c.l("sightId", -1) && "1".equals(str(g, "groupStatus")))), c));
        // sort 2: nearest first to the given latitude/longitude (when both are given)
        s.route("speech/visitor/speech/nearSpeech", false, c -> {
            List<JsonObject> list = lives(s, c, s.where("liveGroups", g -> "1".equals(str(g, "groupStatus"))));
            if (c.i("sort", 1) == 2 && !c.s("latitude").isEmpty() && !c.s("longitude").isEmpty()) {
                double lat = degrees(c, "latitude", 90), lng = degrees(c, "longitude", 180);
                list.sort(java.util.Comparator.comparingDouble(o -> Math.hypot(coord(o, "latitude") - lat,
                        (coord(o, "longitude") - lng) * Math.cos(Math.toRadians(lat)))));
            }
            return s.page("speechList", list, c);
        });
        s.route("speech/visitor/group/getGroupTravel", true, c -> s.obj("liveInfoList",
                lives(s, c, s.where("liveGroups", g -> str(g, "groupId").equals(c.s("groupId"))))));
        s.route("client/getSupplierSightsInfo", false, c -> s.obj("supplierSightsInfo", spot(s, s.need("scenicSpots", "id", c.l("id", 0)))));
        s.route("client/getNearbySightsList", false, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : s.where("scenicSpots", x -> Home.matches(x, c.s("keyword"), "name")
                    && (c.s("cityName").isEmpty() || str(Home.sight(s, x), "cityName").equals(c.s("cityName"))))) {
                list.add(spot(s, x));
            }
            return s.page("supplierSightsList", list, c);
        });

        // a token for the uid and channel, signed like the upload tokens
        s.route("client/getToken", true, c -> s.obj("token", s.sign(c.req("uid") + ":" + c.s("channelName"))));
        s.route("speech/Gift/giftLists", false, c -> s.obj("giftList", pub(s.all("gifts"))));
        // Gifts are paid from the balance (payType 3) or once the payment is notified; the group keeps what it was given.
        s.route("speech/Visitor/sendGift", true, c -> {
            JsonObject g = s.need("liveGroups", "groupId", c.req("groupId"));
            JsonObject gift = s.need("gifts", "id", c.req("giftId"));
            int n = c.i("giftCount", 0);
            if (n <= 0) throw new BackendServer.Fail(ERR_ARGUMENT, "礼物数量有误");
            BigDecimal total = BigDecimal.valueOf(gift.get("needMoney").getAsDouble()).multiply(BigDecimal.valueOf(n));
            JsonObject sent = pub(gift);
            sent.addProperty("totalCount", n);
            sent.addProperty("typeNum", n);
            sent.addProperty("totalPrice", fmt(total));
            sent.addProperty("_userId", c.myId());
            Runnable give = () -> {
                sent.addProperty("createTime", BackendServer.now());
                arr(g, "_gifts").add(sent);
            };
            if (c.i("payType", 0) != Trade.PAY_BALANCE) return s.obj("payInfo", s.awaitPayment("F" + s.newId(), total, give));
            Trade.payFromBalance(s, c, total, c.s("password"), "赠送礼物 " + str(gift, "giftName"));
            give.run();
            return s.obj("payInfo", "");
        });
        // my gifts, newest first: in the group, or in all groups when none is given (the profile's gift row)
        s.route("speech/Visitor/sentOutGifts", true, c -> {
            List<JsonObject> sent = new ArrayList<>();
            List<JsonObject> groups = c.s("groupId").isEmpty() ? s.where("liveGroups", g -> true)
                    : java.util.Collections.singletonList(s.need("liveGroups", "groupId", c.s("groupId")));
            for (JsonObject g : groups) {
                for (com.google.gson.JsonElement e : arr(g, "_gifts")) if (num(e.getAsJsonObject(), "_userId") == c.myId()) sent.add(0, e.getAsJsonObject());
            }
            sent.sort(java.util.Comparator.comparingLong((JsonObject x) -> num(x, "createTime")).reversed());
            JsonObject page = s.page("giftList", sent, c);
            page.addProperty("typeNum", sent.stream().map(x -> num(x, "id")).distinct().count());
            return page;
        });
    }

    private static double degrees(BackendServer.Call c, String k, double max) {
        try {
            double v = Double.parseDouble(c.s(k).trim());
            if (Math.abs(v) <= max) return v;
        } catch (NumberFormatException ignored) {
        }
        throw new BackendServer.Fail(ERR_ARGUMENT, k + " 有误");
    }

    private static double coord(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Each live group as a LiveScenicSpotLiveInfo / nearby-speech entry: liveTime, seconds explained, of showTime minutes planned. */
    static List<JsonObject> lives(BackendServer s, BackendServer.Call c, List<JsonObject> groups) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groups) {
            JsonObject guide = s.find("guides", "userId", str(g, "groupOwner"));
            JsonObject sight = s.find("scenicSpots", "id", num(g, "sightId"));
            long live = Math.max(0, ("1".equals(str(g, "groupStatus")) ? BackendServer.now() : num(g, "endTime")) - num(g, "startTime"));
            JsonObject o = s.obj("groupId", str(g, "groupId"), "sightId", num(g, "sightId"), "isCustomizeSight", num(g, "isCustomizeSight"),
                    "isAllowJoin", 1, "currentPrice", money(g, "price").doubleValue(), "fee", money(g, "price").doubleValue(), "feeType", 0,
                    "status", str(g, "groupStatus"), "evaScore", guide == null ? "" : str(guide, "evaScore"),
                    "latitude", sight == null ? "" : str(sight, "latitude"), "longitude", sight == null ? "" : str(sight, "longitude"),
                    "showTime", num(g, "showTime"), "liveTime", live, "liveProcess", num(g, "showTime") > 0 ? Math.min(100, live * 100 / (num(g, "showTime") * 60)) : 0);
            o.add("progress", o.get("liveProcess"));
            o.add("guideLatitude", o.get("latitude"));
            o.add("guideLongitude", o.get("longitude"));
            JsonObject group = pub(g);
            group.addProperty("audienceCount", arr(g, "_members").size());
            group.add("scoreNum", o.get("evaScore"));
            o.add("groupObj", group);
            if (guide != null) o.add("guideObj", pub(guide));
            if (sight != null) o.add("sightObj", s.obj("sightId", num(sight, "id"), "sightName", str(sight, "name"),
                    "cityName", str(Home.sight(s, sight), "cityName"), "isCustomizeSight", 0));
            out.add(o);
        }
        return out;
    }

    private static JsonObject spot(BackendServer s, JsonObject sight) {
        JsonObject o = Home.sight(s, sight);
        o.addProperty("supplierId", num(sight, "id"));
        o.addProperty("speechCount", s.where("liveGroups", g -> num(g, "sightId") == num(sight, "id")).size());
        // the text the app shows comes from the type-1 entry of supplierDesc
        JsonArray desc = new JsonArray();
        if (!str(sight, "description").isEmpty()) desc.add(s.obj("type", 1, "desc", str(sight, "description")));
        o.add("supplierDesc", desc);
        return o;
    }
}
