// Stand-in for the app's backend server (not served): guide orders, balance and pay password, recharge, coupons, and explain products with their sessions and orders.
package com.garbelor.tourist.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.garbelor.tourist.server.BackendServer.ERR_ARGUMENT;
import static com.garbelor.tourist.server.BackendServer.ERR_BALANCE;
import static com.garbelor.tourist.server.BackendServer.ERR_PAY_PASSWORD;
import static com.garbelor.tourist.server.BackendServer.ERR_STATE;
import static com.garbelor.tourist.server.BackendServer.fmt;
import static com.garbelor.tourist.server.BackendServer.money;
import static com.garbelor.tourist.server.BackendServer.num;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Trade {
    private Trade() {
    }

    static final int PAY_ALIPAY = 1, PAY_BALANCE = 3;

    static void install(BackendServer s) {
        // ---- pay password and balance
        s.route("client/getPayPasswordStateWithUserId", true, c -> s.obj("isPayPassword", str(c.me, "_payPassword").isEmpty() ? 0 : 1));
        s.route("client/setPayPassword", true, c -> {
            c.me.addProperty("_payPassword", c.req("payPassword"));
            return null;
        });
        s.route("client/changePayPassword", true, c -> {
            s.checkCode(c.req("platformId"), c.s("smsCode"), true);
            c.me.addProperty("_payPassword", c.req("payPassword"));
            return null;
        });
        s.route("client/getUserBalanceLog", true, c -> {
            List<JsonObject> log = s.where("balanceLog", b -> num(b, "userId") == c.myId());
            Collections.reverse(log);
            return s.page("balanceList", log, c);
        });
        // Recharges are paid through Alipay or WeChat: the balance grows when the payment is notified (BackendServer.notifyPaid).
        s.route("visitor/createRecharge", true, c -> {
            BigDecimal price = c.money("price");
            if (price.signum() <= 0) throw new BackendServer.Fail(ERR_ARGUMENT, "充值金额有误");
            JsonObject me = c.me;
            int payType = c.i("payType", PAY_ALIPAY);
            return s.obj("payInfo", s.awaitPayment("R" + s.newId(), price, () -> {
                credit(s, me, price, "充值");
                JsonObject m = s.obj("messageType", 5);
                m.add("rechargeInfo", s.obj("totalPrice", price.doubleValue(), "payType", payType, "rechargeTime", BackendServer.now()));
                Inbox.post(s, num(me, "userId"), Inbox.BALANCE, m);
            }));
        });

        // ---- guide orders: the guide accepts at once when the dates lie in one of its free times, else refuses (times in seconds)
        s.route("visitor/createOrder", true, c -> {
            JsonObject g = s.need("guides", "userId", c.l("guideId", 0));
            long start = c.l("startTime", 0), end = c.l("endTime", 0);
            if (start <= 0 || end < start) throw new BackendServer.Fail(ERR_ARGUMENT, "预约时间有误");
            // the fee and the car price are daily rates: the fee for each day of the trip, the car for each car day sent
            long days = java.time.temporal.ChronoUnit.DAYS.between(day(start), day(end)) + 1;
            List<String> carDays = Home.items(c.s("carTime")); // a JSON array of times in seconds
            BigDecimal total = c.money("serverCharge").multiply(BigDecimal.valueOf(days)).add(c.money("additionalCosts"))
                    .add(c.i("isCar", 0) == 1 ? c.money("carServerPrice").multiply(BigDecimal.valueOf(carDays.size())) : BigDecimal.ZERO);
            boolean free = Home.isFree(g, start, end);
            JsonObject o = s.obj("order_no", "G" + s.newId(), "orderType", 1, "guideId", str(g, "userId"), "visitorId", String.valueOf(c.myId()),
                    "guideName", str(g, "nickName"), "guideRealName", str(g, "realName"), "guideIcon", str(g, "icon"),
                    "visitorName", str(c.me, "nickName"), "visitorIcon", str(c.me, "icon"), "visitorNum", c.s("visitorNum"),
                    "startTime", start, "endTime", end, "orderTime", BackendServer.now(),
                    "serverCharge", fmt(c.money("serverCharge")), "additionalCosts", fmt(c.money("additionalCosts")),
                    "isCar", c.i("isCar", 0), "carServerPrice", fmt(c.money("carServerPrice")), "totalPrice", fmt(total), "price", fmt(total),
                    "explain", c.s("explain"), "endLocation", c.s("endLocation"), "groupId", c.s("groupId"),
                    "orderStatus", free ? 2 : 4, "refuseReason", free ? "" : "所选日期不在导游的空闲时间内", "payStatus", 0, "payType", 0, "refundNum", 0);
            o.add("refund", new JsonArray());
            JsonArray carTimes = new JsonArray();
            for (String t : carDays) carTimes.add(s.obj("carTime", Long.parseLong(t)));
            o.add("carTimeInfo", carTimes);
            s.all("orders").add(o);
            Inbox.order(s, o);
            return s.obj("orderInfo", pub(o));
        });
        // status tabs: 0 all, 1 to pay, 2 paid, 3 refused, 4 refund
        s.route("order/getOrderList", true, c -> {
            int tab = c.i("status", 0);
            List<JsonObject> mine = s.where("orders", o -> str(o, "visitorId").equals(String.valueOf(c.myId())) && inTab(tab, (int) num(o, "orderStatus")));
            Collections.reverse(mine);
            return s.page("orderList", mine, c);
        });
        s.route("order/getOrderInfo", true, c -> s.obj("orderInfo", pub(myOrder(s, c))));
        s.route("visitor/paymentOrder", true, c -> {
            JsonObject o = myOrder(s, c);
            if (num(o, "orderStatus") != 2) throw new BackendServer.Fail(ERR_STATE, "订单当前不可支付");
            int payType = c.i("payType", 0);
            if (payType == PAY_BALANCE) {
                payFromBalance(s, c, money(o, "totalPrice"), c.s("payPassword"), "支付订单 " + str(o, "order_no"));
                o.addProperty("orderStatus", 3);
                o.addProperty("payStatus", 1);
                o.addProperty("payType", PAY_BALANCE);
                o.addProperty("payTime", BackendServer.now());
                Inbox.order(s, o);
                JsonObject m = s.obj("messageType", 7);
                m.add("orderInfo", pub(o));
                Inbox.post(s, c.myId(), Inbox.BALANCE, m);
                return s.obj("payInfo", "");
            }
            return s.obj("payInfo", s.awaitPayment(str(o, "order_no"), money(o, "totalPrice"), () -> {
                if (num(o, "orderStatus") != 2) return;
                o.addProperty("orderStatus", 3);
                o.addProperty("payStatus", 1);
                o.addProperty("payType", payType);
                o.addProperty("payTime", BackendServer.now());
                Inbox.order(s, o);
            }));
        });
        s.route("visitor/visitorCancelOrder", true, c -> {
            JsonObject o = myOrder(s, c);
            if (num(o, "orderStatus") != 1 && num(o, "orderStatus") != 2) throw new BackendServer.Fail(ERR_STATE, "订单当前不可取消");
            o.addProperty("orderStatus", 0);
            o.addProperty("cancelReason", c.s("cancelReason"));
            Inbox.order(s, o);
            return null;
        });
        // A refund of a paid order is granted at once; a balance payment goes back to the balance.
        s.route("visitor/visitorApplyRefund", true, c -> {
            JsonObject o = myOrder(s, c);
            if (num(o, "orderStatus") != 3) throw new BackendServer.Fail(ERR_STATE, "订单当前不可退款");
            BackendServer.arr(o, "refund").add(s.obj("applyUserId", String.valueOf(c.myId()), "refundReason1", c.s("refundReason")));
            o.addProperty("refundNum", num(o, "refundNum") + 1);
            o.addProperty("orderStatus", 8);
            Inbox.order(s, o);
            if (num(o, "payType") == PAY_BALANCE) {
                credit(s, c.me, money(o, "totalPrice"), "订单退款 " + str(o, "order_no"));
                JsonObject m = s.obj("messageType", 6);
                m.add("orderInfo", pub(o));
                Inbox.post(s, c.myId(), Inbox.BALANCE, m);
            }
            return null;
        });

        // ---- coupons (couponStatus 0 usable, 1 used; overStatus 1: the expired ones; discountPrice given: only those usable for that amount)
        s.route("speech/Visitor/getCoupons", true, c -> {
            long now = BackendServer.now();
            String status = "1".equals(c.s("overStatus")) ? "2" : c.s("couponStatus");
            BigDecimal amount = c.s("discountPrice").isEmpty() ? null : c.money("discountPrice");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject uc : myCoupons(s, c.me)) {
                boolean used = "1".equals(str(uc, "couponStatus")), expired = num(uc, "endTime") < now;
                String st = used ? "1" : expired ? "2" : "0";
                if (!status.isEmpty() && !status.equals(st)) continue;
                if (amount != null && (!st.equals("0") || money(uc.getAsJsonObject("couponObj"), "fullPrice").compareTo(amount) > 0)) continue;
                list.add(uc);
            }
            return s.page("couponList", list, c);
        });

        // ---- explain products and sessions
        s.route("speech/visitor/Product/lists", false, c -> s.page("productList",
                products(s, c, p -> c.s("isRecommend").isEmpty() || str(p, "isRecommend").equals(c.s("isRecommend"))), c));
        s.route("speech/visitor/Product/GudieProductLists", false, c -> s.page("productList",
                products(s, c, p -> str(p, "userId").equals(c.s("userId"))), c));
        s.route("speech/visitor/Product/info", false, c -> {
            JsonObject p = s.need("products", "id", c.req("id"));
            p.addProperty("view", num(p, "view") + 1);
            return s.obj("productObj", product(s, c, p));
        });
        // a session's share names the session only (productId ""): its product counts the share
        s.route("speech/visitor/Share/doIt", false, c -> {
            JsonObject p = s.need("products", "id", c.s("productId").trim().isEmpty()
                    ? num(s.need("activities", "id", c.req("activityId")), "productId") : c.req("productId"));
            p.addProperty("shareNum", num(p, "shareNum") + 1);
            return null;
        });
        s.route("speech/visitor/GroupPooling/getActivityList", false, c -> {
            long from = c.l("startTime", 0), to = c.l("endTime", Long.MAX_VALUE);
            return s.page("activityList", activities(s, c, a -> str(a, "productId").equals(c.s("productId"))
                    && num(a, "startTime") >= from && num(a, "startTime") < to), c);
        });
        s.route("speech/visitor/GroupPooling/getSightActivityList", false, c -> s.page("activityList",
                activities(s, c, a -> str(s.need("products", "id", num(a, "productId")), "sightId").equals(c.s("sightId"))), c));
        s.route("speech/visitor/GroupPooling/stats", false, c -> {
            long from = c.l("startTime", 0), to = c.l("endTime", Long.MAX_VALUE);
            JsonArray stats = new JsonArray();
            for (JsonObject a : s.where("activities", a -> str(a, "productId").equals(c.s("productId"))
                    && num(a, "startTime") >= from && num(a, "startTime") < to)) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(num(a, "startTime") * 1000);
                stats.add(s.obj("days", num(a, "startTime"), "day", day.get(Calendar.DAY_OF_MONTH), "month", day.get(Calendar.MONTH) + 1,
                        "speechCount", 1, "money", str(s.need("products", "id", num(a, "productId")), "price")));
            }
            return s.obj("stats", stats);
        });
        s.route("speech/visitor/GroupPooling/getActivity", false, c -> s.obj("activityObj", activity(s, c, s.need("activities", "id", c.req("id")), null)));
        // flag 1: a new booking, 2: more people for my booking; couponId: one of my usable coupons
        s.route("speech/visitor/GroupPooling/createOrder", true, c -> {
            JsonObject a = s.need("activities", "id", c.req("activityId"));
            JsonObject p = s.need("products", "id", num(a, "productId"));
            int n = c.i("number", 0);
            if (n <= 0) throw new BackendServer.Fail(ERR_ARGUMENT, "请填写出行人");
            if (booked(s, a) + n > num(p, "number")) throw new BackendServer.Fail(ERR_STATE, "名额不足");
            BigDecimal total = money(p, "price").multiply(BigDecimal.valueOf(n)), off = BigDecimal.ZERO;
            JsonObject coupon = c.s("couponId").isEmpty() ? null : s.find("userCoupons", "id", c.s("couponId"));
            if (coupon != null && num(coupon, "userId") == c.myId() && "0".equals(str(coupon, "couponStatus"))
                    && money(coupon.getAsJsonObject("couponObj"), "fullPrice").compareTo(total) <= 0) {
                off = money(coupon.getAsJsonObject("couponObj"), "couponIntensity").min(total);
                coupon.addProperty("couponStatus", "1");
                coupon.addProperty("useTime", BackendServer.now());
            } else {
                coupon = null;
            }
            String no = "E" + s.newId();
            s.all("explainOrders").add(s.obj("orderNo", no, "activityId", num(a, "id"), "userId", c.myId(), "number", n,
                    "peopleList", c.s("peopleList"), "userCouponId", coupon == null ? "" : str(coupon, "id"), "couponMoney", fmt(off),
                    "totalPrice", fmt(total.subtract(off)), "refundMoney", "0.00", "createTime", BackendServer.now(),
                    "isHasPay", false, "_state", "unpaid", "_flag", c.i("flag", 1)));
            return s.obj("orderNo", no);
        });
        s.route("speech/visitor/GroupOrder/orderInfo", true, c -> {
            JsonObject o = myExplainOrder(s, c);
            return s.obj("activityObj", activity(s, c, s.need("activities", "id", num(o, "activityId")), o));
        });
        s.route("speech/visitor/GroupOrder/rePay", true, c -> {
            JsonObject o = myExplainOrder(s, c);
            if (!"unpaid".equals(str(o, "_state"))) throw new BackendServer.Fail(ERR_STATE, "订单当前不可支付");
            if (c.i("payType", 0) == PAY_BALANCE) {
                payFromBalance(s, c, money(o, "totalPrice"), c.s("password"), "拼单支付 " + str(o, "orderNo"));
                o.addProperty("_state", "paid");
                o.addProperty("isHasPay", true);
                return s.obj("payInfo", "");
            }
            return s.obj("payInfo", s.awaitPayment(str(o, "orderNo"), money(o, "totalPrice"), () -> {
                if (!"unpaid".equals(str(o, "_state"))) return;
                o.addProperty("_state", "paid");
                o.addProperty("isHasPay", true);
            }));
        });
        s.route("speech/visitor/GroupOrder/cancelOrder", true, c -> {
            JsonObject o = myExplainOrder(s, c);
            if (!"unpaid".equals(str(o, "_state"))) throw new BackendServer.Fail(ERR_STATE, "订单当前不可取消");
            o.addProperty("_state", "cancelled");
            JsonObject coupon = s.find("userCoupons", "id", str(o, "userCouponId"));
            if (coupon != null) coupon.addProperty("couponStatus", "0");
            return null;
        });
        // status 2: sessions that have started; 0 and 1 (the waiting list asks for 1): those still to come
        s.route("speech/visitor/GroupPooling/getSubscribeList", true, c -> s.page("activityList", myBookings(s, c, "paid", c.s("status")), c));
        s.route("speech/visitor/GroupPooling/unPaySubscribeList", true, c -> s.page("activityList", myBookings(s, c, "unpaid", ""), c));
        s.route("speech/visitor/GroupPooling/getSubscriberList", true, c -> s.page("followerList",
                people(s, s.where("explainOrders", o -> str(o, "activityId").equals(c.s("activityId")) && "paid".equals(str(o, "_state")))), c));
        s.route("speech/visitor/GroupPooling/getUnSubscriberList", true, c -> s.page("followerList",
                people(s, s.where("explainOrders", o -> str(o, "orderNo").equals(c.s("orderNo")) && num(o, "userId") == c.myId())), c));
    }

    private static boolean inTab(int tab, int st) {
        switch (tab) {
            case 1: return st == 1 || st == 2;
            case 2: return st == 3;
            case 3: return st == 4;
            case 4: return st == 5 || st == 6 || st == 8 || st == 9 || st == 11;
            default: return true;
        }
    }

    /** The calendar day of a time in seconds, in this machine's zone (the one the app's screens count days in). */
    private static java.time.LocalDate day(long seconds) {
        return java.time.Instant.ofEpochSecond(seconds).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    private static JsonObject myOrder(BackendServer s, BackendServer.Call c) {
        JsonObject o = s.need("orders", "order_no", c.req("order_no"));
        if (!str(o, "visitorId").equals(String.valueOf(c.myId()))) throw new BackendServer.Fail(BackendServer.ERR_NOT_FOUND, "未找到订单");
        return o;
    }

    private static JsonObject myExplainOrder(BackendServer s, BackendServer.Call c) {
        JsonObject o = s.need("explainOrders", "orderNo", c.req("orderNo"));
        if (num(o, "userId") != c.myId()) throw new BackendServer.Fail(BackendServer.ERR_NOT_FOUND, "未找到订单");
        return o;
    }

    /** A balance payment: needs the pay password and enough balance, and takes the amount off the balance. */
    static void payFromBalance(BackendServer s, BackendServer.Call c, BigDecimal amount, String payPassword, String what) {
        String set = str(c.me, "_payPassword");
        if (set.isEmpty() || !set.equals(payPassword)) throw new BackendServer.Fail(ERR_PAY_PASSWORD, "支付密码错误");
        if (money(c.me, "balance").compareTo(amount) < 0) throw new BackendServer.Fail(ERR_BALANCE, "余额不足");
        credit(s, c.me, amount.negate(), what);
    }

    /** Changes the balance and logs it: type 1 a debit, 2 a credit, with the amount unsigned. */
    static void credit(BackendServer s, JsonObject user, BigDecimal amount, String what) {
        user.addProperty("balance", fmt(money(user, "balance").add(amount)));
        s.all("balanceLog").add(s.obj("id", s.newId(), "createTime", BackendServer.now(), "type", amount.signum() < 0 ? 1 : 2,
                "userType", 1, "userId", num(user, "userId"), "balance", fmt(amount.abs()), "content", what));
    }

    /** The user's coupons; the seed's coupons are handed out to each user once. */
    private static List<JsonObject> myCoupons(BackendServer s, JsonObject me) {
        long id = num(me, "userId");
        for (JsonElement e : s.all("coupons")) {
            JsonObject def = e.getAsJsonObject();
            if (s.where("userCoupons", uc -> num(uc, "userId") == id && str(uc, "couponId").equals(str(def, "id"))).isEmpty()) {
                JsonObject uc = s.obj("id", "U" + s.newId(), "userId", id, "couponId", str(def, "id"), "couponStatus", "0", "obtainStatus", "1",
                        "obtainTime", BackendServer.now(), "beginTime", num(def, "beginTime"), "endTime", num(def, "endTime"));
                uc.add("couponObj", pub(def));
                s.all("userCoupons").add(uc);
            }
        }
        return s.where("userCoupons", uc -> num(uc, "userId") == id);
    }

    static List<JsonObject> products(BackendServer s, BackendServer.Call c, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : s.where("products", p)) out.add(product(s, c, x));
        return out;
    }

    /** A product with its next session (activityObj, id 0 when there is none) and its latest explanation evaluation (evaObj). */
    static JsonObject product(BackendServer s, BackendServer.Call c, JsonObject p) {
        JsonObject o = product(s, p);
        long now = BackendServer.now();
        List<JsonObject> next = activities(s, c, a -> num(a, "productId") == num(p, "id") && num(a, "startTime") > now);
        next.sort(java.util.Comparator.comparingLong(a -> num(a, "startTime")));
        JsonObject nextOne = next.isEmpty() ? s.obj("id", 0) : next.get(0);
        nextOne.addProperty("timeCount", String.valueOf(next.size()));
        o.add("activityObj", nextOne);
        List<JsonObject> evas = s.where("liveEvaluations", e -> "sight".equals(str(e, "kind")) && str(e, "sightId").equals(str(p, "sightId"))
                && str(e, "guideId").equals(str(p, "userId")));
        JsonObject eva = s.obj("count", evas.size());
        if (!evas.isEmpty()) {
            JsonObject last = evas.get(evas.size() - 1);
            JsonObject user = s.find("users", "userId", num(last, "userId"));
            eva.addProperty("evaContent", str(last, "evaContent"));
            eva.addProperty("evaScore", num(last, "evaScore"));
            eva.addProperty("evaTime", num(last, "evaTime"));
            eva.add("userObj", s.obj("userId", num(last, "userId"), "nickName", user == null ? "" : str(user, "nickName"), "icon", user == null ? "" : str(user, "icon")));
        }
        o.add("evaObj", eva);
        return o;
    }

    /** A product as a session shows it: its scenic spot, guide, text, place and counts. */
    static JsonObject product(BackendServer s, JsonObject p) {
        JsonObject o = pub(p);
        o.addProperty("videoThumb", str(p, "videoThumb")); // the cover, as the share cards read it ("" when none is stored)
        JsonArray text = new JsonArray();
        text.add(s.obj("id", 1, "sort", 1, "type", 1, "text", str(p, "text"), "productId", num(p, "id")));
        o.add("graphicsTextList", text);
        o.add("productGraphicsTextList", text);
        o.add("imageList", new JsonArray());
        JsonArray places = new JsonArray();
        places.add(s.obj("id", num(p, "placeId"), "placeName", str(p, "placeName"), "productId", str(p, "id")));
        o.add("placeList", places);
        JsonObject sight = s.find("scenicSpots", "id", str(p, "sightId"));
        if (sight != null) o.add("sightObj", Home.sight(s, sight));
        JsonObject g = s.find("guides", "userId", str(p, "userId"));
        if (g != null) o.add("guideObj", pub(g));
        o.addProperty("activityCount", s.where("activities", a -> num(a, "productId") == num(p, "id")).size());
        List<JsonObject> paid = s.where("explainOrders", x -> "paid".equals(str(x, "_state"))
                && num(s.need("activities", "id", num(x, "activityId")), "productId") == num(p, "id"));
        o.addProperty("orderCount", paid.size());
        o.addProperty("personCount", paid.stream().mapToLong(x -> num(x, "number")).sum());
        return o;
    }

    private static int booked(BackendServer s, JsonObject a) {
        int n = 0;
        for (JsonObject o : s.where("explainOrders", o -> num(o, "activityId") == num(a, "id") && !"cancelled".equals(str(o, "_state")))) {
            n += num(o, "number");
        }
        return n;
    }

    private static List<JsonObject> activities(BackendServer s, BackendServer.Call c, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : s.where("activities", p)) out.add(activity(s, c, a, null));
        return out;
    }

    /** A session as the Activity class reads it; with an order, that order as orderObj. */
    static JsonObject activity(BackendServer s, BackendServer.Call c, JsonObject a, JsonObject order) {
        JsonObject p = s.need("products", "id", num(a, "productId"));
        JsonObject o = pub(a);
        int paid = 0;
        BigDecimal income = BigDecimal.ZERO;
        for (JsonObject x : s.where("explainOrders", x -> num(x, "activityId") == num(a, "id") && "paid".equals(str(x, "_state")))) {
            paid += num(x, "number");
            income = income.add(money(x, "totalPrice"));
        }
        long start = num(a, "startTime");
        o.addProperty("activityId", num(a, "id"));
        o.addProperty("unixTime", BackendServer.now());
        o.addProperty("number", num(p, "number"));
        o.addProperty("achievePerson", paid); // the seats booked so far, as the session screens show it beside number
        o.addProperty("income", fmt(income));
        o.addProperty("personCount", booked(s, a));
        o.addProperty("buyerCount", paid);
        o.addProperty("money", str(p, "price"));
        o.addProperty("sightId", str(p, "sightId"));
        o.addProperty("isCustomizeSight", num(p, "isCustomizeSight"));
        o.addProperty("status", paid >= num(p, "achievePerson") ? 2 : start < BackendServer.now() ? 4 : 1);
        if (start < BackendServer.now() && paid < num(p, "achievePerson")) o.addProperty("faildTime", start);
        JsonObject product = product(s, p);
        o.add("productObj", product);
        if (product.has("sightObj")) o.add("sightObj", product.get("sightObj"));
        if (product.has("guideObj")) o.add("guideObj", product.get("guideObj"));
        JsonObject sight = s.find("scenicSpots", "id", str(p, "sightId"));
        o.add("place", s.obj("id", num(p, "placeId"), "placeName", str(p, "placeName"), "productId", str(p, "id"),
                "latitude", sight == null ? "" : str(sight, "latitude"), "longitude", sight == null ? "" : str(sight, "longitude")));
        o.addProperty("placeName", str(p, "placeName"));
        o.add("graphicsTextList", new JsonArray());
        if (order == null && c.me != null) {
            List<JsonObject> mine = s.where("explainOrders", x -> num(x, "activityId") == num(a, "id") && num(x, "userId") == c.myId()
                    && !"cancelled".equals(str(x, "_state")));
            // my booking: my newest order (flag 1), with the people and price of the paid additions to it (flag 2)
            for (JsonObject x : mine) if (order == null || num(x, "_flag") != 2) order = x;
            if (order != null) {
                order = order.deepCopy();
                for (JsonObject x : mine) {
                    if (num(x, "_flag") == 2 && "paid".equals(str(x, "_state")) && "paid".equals(str(order, "_state")) && !str(x, "orderNo").equals(str(order, "orderNo"))) {
                        order.addProperty("number", num(order, "number") + num(x, "number"));
                        order.addProperty("totalPrice", fmt(money(order, "totalPrice").add(money(x, "totalPrice"))));
                    }
                }
            }
        }
        // without a booking of mine, an empty unpaid order (the session screen reads orderObj.isHasPay for every viewer)
        o.add("orderObj", order == null ? s.obj("isHasPay", false) : pub(order));
        if (order != null) {
            o.addProperty("orderNo", str(order, "orderNo"));
            JsonObject coupon = s.find("userCoupons", "id", str(order, "userCouponId"));
            if (coupon != null) o.add("couponObj", coupon.get("couponObj"));
        }
        return o;
    }

    private static List<JsonObject> myBookings(BackendServer s, BackendServer.Call c, String state, String status) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : s.where("explainOrders", x -> num(x, "userId") == c.myId() && state.equals(str(x, "_state")))) {
            JsonObject a = activity(s, c, s.need("activities", "id", num(x, "activityId")), x);
            boolean past = num(a, "startTime") < BackendServer.now();
            if (status.isEmpty() || past == "2".equals(status)) out.add(a);
        }
        return out;
    }

    /** The people of the orders, one Follower each, from the peopleList the app sent ([{"userName", "tel"}, ...]). */
    private static List<JsonObject> people(BackendServer s, List<JsonObject> orders) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders) {
            JsonArray list;
            try {
                list = new JsonParser().parse(str(o, "peopleList")).getAsJsonArray();
            } catch (RuntimeException e) {
                list = new JsonArray();
            }
            for (JsonElement e : list) {
                JsonObject person = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                JsonObject p = s.obj("userId", str(o, "userId"), "activityId", str(o, "activityId"), "orderNo", str(o, "orderNo"),
                        "userName", str(person, "userName"), "tel", str(person, "tel"), "createTime", num(o, "createTime"));
                JsonObject booker = s.find("users", "userId", num(o, "userId"));
                p.add("visitorObj", booker == null ? new JsonObject() : s.obj("userId", num(booker, "userId"), "nickName", str(booker, "nickName"), "icon", str(booker, "icon")));
                out.add(p);
            }
        }
        return out;
    }
}
