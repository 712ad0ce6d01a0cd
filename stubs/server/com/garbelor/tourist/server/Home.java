// Stand-in for the app's backend server (not served): the home endpoints (banners, config, cities and scenic spots, guide lists and guide info, version, promotion).
package com.garbelor.tourist.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.garbelor.tourist.server.BackendServer.arr;
import static com.garbelor.tourist.server.BackendServer.contains;
import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.pubAll;
import static com.garbelor.tourist.server.BackendServer.str;

final class Home {
    private Home() {
    }

    static void install(BackendServer s) {
        s.route("client/getBanner", false, c ->
                pubAll(s.where("banners", b -> c.i("userType") == null || num(b, "userType") == c.i("userType"))));
        s.route("client/getConfigData", false, c -> s.obj("configData",
                pubAll(s.where("config", o -> num(o, "type") == c.i("type", -1)))));
        s.route("client/getCarType", false, c -> pub(s.all("carTypes")));
        // type 1 safety notice, 2 carry list (see the group screens)
        s.route("client/getInstructions", false, c -> s.obj("instructions", pubAll(s.where("instructions", o -> num(o, "type") == c.i("type", -1)))));
        s.route("client/getVersion", false, c -> pub(s.all("versions")));
        s.route("speech/promotion/Activity/checkActivity", false, c -> {
            long now = BackendServer.now();
            List<JsonObject> on = s.where("promotions",
                    p -> num(p, "isEnable") == 1 && num(p, "startTime") <= now && now < num(p, "endTime"));
            return on.isEmpty() ? new JsonObject() : s.obj("activityObj", pub(on.get(0)));
        });

        s.route("client/getCityList", false, c -> {
            Map<String, Integer> provinces = new LinkedHashMap<>();
            for (JsonElement e : s.all("cities")) provinces.merge(str(e.getAsJsonObject(), "provinceName"), 1, Integer::sum);
            JsonArray provinceList = new JsonArray();
            provinces.forEach((name, n) -> provinceList.add(s.obj("name", name, "cityNum", n, "type", 2)));
            JsonObject o = s.obj("cityList", cities(s, x -> true));
            o.add("provinceList", provinceList);
            return o;
        });
        s.route("client/getCityListWithKeyword", false, c -> s.obj("cityList", cities(s, x -> matches(x, c.s("keyword"), "name", "namePy", "namePinyin"))));
        s.route("client/getSightsListWithKeyword", false, c -> {
            String k = c.s("keyword");
            JsonObject inner = s.obj("cityList", cities(s, x -> matches(x, k, "name", "namePy", "namePinyin")));
            inner.add("sightsList", sights(s, x -> matches(x, k, "name")));
            return s.obj("citySightsList", inner);
        });
        s.route("client/getSightsListWithCityId", false, c -> s.obj("sightList", sights(s, x -> num(x, "cityId") == c.l("cityId", -1))));

        s.route("client/getGuideType", false, c -> s.obj("guideType", pub(s.all("guideTypes"))));
        s.route("client/getGuideListWithType", false, c ->
                s.page("guideList", guides(s, c, g -> c.l("typeId", 0) == 0 || contains(arr(g, "_types"), c.l("typeId", 0))), c));
        s.route("client/getGuideList", false, c -> s.page("guideList", guides(s, c, g -> filter(c, g)), c));
        // filter choices: the levels the guides have, and the service-year codes (GuideInfo.tourTime) with their labels
        s.route("client/getGrade", false, c -> {
            JsonArray grades = new JsonArray();
            s.where("guides", g -> true).stream().mapToLong(g -> num(g, "guideLv")).distinct().sorted()
                    .forEach(lv -> grades.add(s.obj("id", lv, "name", "LV" + lv, "minLevel", lv, "maxLevel", lv)));
            return s.obj("grades", grades);
        });
        s.route("client/getTourTime", false, c -> s.obj("tourTime", pub(s.all("tourTimes"))));
        s.route("client/getSearchKeyword", false, c -> {
            JsonArray list = new JsonArray();
            for (JsonObject g : s.where("guides", g -> matches(g, c.s("keyword"), "nickName", "realName", "location"))) {
                list.add(s.obj("id", num(g, "userId"), "type", c.i("type", 1), "keyword", str(g, "realName")));
            }
            return s.obj("keywordList", list);
        });
        s.route("client/getGuideInfo", false, c -> s.obj("guideObj", guide(s, c, s.need("guides", "userId", c.l("userId", 0)))));
        // the guide's schedule: its free times (type 0) and its groups (type 1), newest first
        s.route("client/getGuideArrangeTimeDynamic", false, c -> {
            JsonObject g = s.need("guides", "userId", c.l("userId", 0));
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : arr(g, "_freeTimes")) {
                list.add(s.obj("id", list.size() + 1, "type", 0, "startTime", num(e.getAsJsonObject(), "start"), "endTime", num(e.getAsJsonObject(), "end"), "remarks", ""));
            }
            for (JsonObject grp : s.where("groups", x -> num(x, "guideId") == num(g, "userId"))) {
                list.add(s.obj("id", list.size() + 1, "type", 1, "startTime", num(grp, "startTime"), "endTime", num(grp, "endTime"), "remarks", str(grp, "groupName")));
            }
            list.sort(Comparator.comparingLong((JsonObject x) -> num(x, "startTime")).reversed());
            for (JsonObject x : list) x.add("guideObj", pub(g));
            return s.page("guideArrangeList", list, c);
        });
        // the guide's working weekdays (freeTime, digits 1-7) and its groups, which the trip calendar shows as taken (times in seconds)
        s.route("client/getGuideFreeTime", false, c -> {
            JsonObject g = s.need("guides", "userId", c.l("guideId", 0));
            JsonArray times = new JsonArray();
            for (JsonObject grp : s.where("groups", x -> num(x, "guideId") == num(g, "userId"))) {
                times.add(s.obj("groupId", str(grp, "groupId"), "groupName", str(grp, "groupName"), "isReserve", num(grp, "isReserve"),
                        "startTime", num(grp, "startTime"), "endTime", num(grp, "endTime")));
            }
            JsonObject o = s.obj("freeTime", str(g, "_freeWeekdays"));
            o.add("groupTimeArr", times);
            return o;
        });
    }

    static boolean matches(JsonObject o, String keyword, String... keys) {
        if (keyword.isEmpty()) return true;
        for (String k : keys) if (str(o, k).toLowerCase().contains(keyword.toLowerCase())) return true;
        return false;
    }

    static JsonArray cities(BackendServer s, java.util.function.Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        for (JsonObject city : s.where("cities", p)) {
            JsonObject o = pub(city);
            o.addProperty("sightsNum", s.where("scenicSpots", x -> num(x, "cityId") == num(city, "id")).size());
            a.add(o);
        }
        return a;
    }

    static JsonArray sights(BackendServer s, java.util.function.Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        for (JsonObject sight : s.where("scenicSpots", p)) a.add(sight(s, sight));
        return a;
    }

    static JsonObject sight(BackendServer s, JsonObject sight) {
        JsonObject o = pub(sight);
        JsonObject city = s.find("cities", "id", num(sight, "cityId"));
        o.addProperty("cityName", city == null ? "" : str(city, "name"));
        o.addProperty("provinceName", city == null ? "" : str(city, "provinceName"));
        o.addProperty("sightName", str(sight, "name"));
        return o;
    }

    /** The guides that pass the test, as the caller sees them (isFocus for the logged-in user). */
    static List<JsonObject> guides(BackendServer s, BackendServer.Call c, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : s.where("guides", p)) out.add(guide(s, c, g));
        if (c.i("sortType") != null) {
            Comparator<JsonObject> byCharge = Comparator.comparingLong(g -> num(g, "minServiceCharge"));
            out.sort(c.i("sortType") == 1 ? byCharge.reversed() : byCharge);
        }
        return out;
    }

    static JsonObject guide(BackendServer s, BackendServer.Call c, JsonObject g) {
        JsonObject o = pub(g);
        long id = num(g, "userId");
        o.addProperty("isFocus", c.me != null && contains(arr(c.me, "_follows"), id) ? "1" : "0");
        o.addProperty("fansNum", String.valueOf(s.where("users", u -> contains(arr(u, "_follows"), id)).size()));
        return o;
    }

    /** queryGuideListByFilter and queryGuideListBySearch: every given field must hold. */
    private static boolean filter(BackendServer.Call c, JsonObject g) {
        if (c.i("isRecommend") != null && num(g, "_recommend") != c.i("isRecommend")) return false;
        if (c.i("isHomeRecommend") != null && num(g, "_homeRecommend") != c.i("isHomeRecommend")) return false;
        if (c.i("gender") != null && num(g, "gender") != c.i("gender")) return false;
        if (c.i("grade") != null && num(g, "guideLv") != c.i("grade")) return false;
        if (c.i("tourTime") != null && num(g, "tourTime") != c.i("tourTime")) return false;
        if (c.i("hasLegally") != null && (num(g, "status") == 4) != (c.i("hasLegally") == 1)) return false;
        if (c.i("isCarStatus") != null && (num(g, "carStatus") == 4) != (c.i("isCarStatus") == 1)) return false;
        if (!c.s("language").isEmpty() && items(c.s("language")).stream().noneMatch(l -> str(g, "legallyLanguages").contains(l))) return false;
        if (!c.s("keyword").isEmpty() && !matches(g, c.s("keyword"), "nickName", "realName", "location")) return false;
        if (!c.s("region").isEmpty()) {
            boolean any = false;
            for (String city : items(c.s("region"))) {
                for (JsonElement f : arr(g, "familiar")) any |= str(f.getAsJsonObject(), "cityName").equals(city);
            }
            if (!any) return false;
        }
        long from = c.l("freeStartTime", 0), to = c.l("freeEndTime", 0);
        return from == 0 || to == 0 || isFree(g, from, to);
    }

    /** The entries of a list field, sent as a JSON array of strings (e.g. ["北京"]) or comma-separated. */
    static List<String> items(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.replaceAll("[\\[\\]\"]", "").split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    /** Whether [from, to] lies inside one of the guide's free times. */
    static boolean isFree(JsonObject g, long from, long to) {
        for (JsonElement e : arr(g, "_freeTimes")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "start") <= from && to <= num(t, "end")) return true;
        }
        return false;
    }
}
