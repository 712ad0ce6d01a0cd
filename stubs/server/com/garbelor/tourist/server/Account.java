// Stand-in for the app's backend server (not served): the account endpoints (SMS codes, register, login, profile, passwords).
package com.garbelor.tourist.server;

import com.google.gson.JsonObject;

import static com.garbelor.tourist.server.BackendServer.ERR_NO_USER;
import static com.garbelor.tourist.server.BackendServer.ERR_PASSWORD;
import static com.garbelor.tourist.server.BackendServer.ERR_PHONE_TAKEN;
import static com.garbelor.tourist.server.BackendServer.pub;
import static com.garbelor.tourist.server.BackendServer.str;

final class Account {
    private Account() {
    }

    static void install(BackendServer s) {
        // type: 1 register, 2 login, other values (reset, bind, pay password) need no check of the phone
        s.route("smsCode/getMobileCode", false, c -> {
            String phone = c.req("mobile");
            JsonObject u = byPhone(s, phone);
            int type = c.i("type", 0);
            if (type == 1 && u != null) throw new BackendServer.Fail(ERR_PHONE_TAKEN, "该手机号已注册");
            if (type == 2 && u == null) throw new BackendServer.Fail(ERR_NO_USER, "该手机号未注册");
            s.issueCode(phone);
            return null;
        });
        s.route("smsCode/validateCode", false, c -> {
            s.checkCode(c.req("mobile"), c.s("code"), false);
            return null;
        });
        s.route("account/register", false, c -> {
            String phone = c.req("platformId");
            s.checkCode(phone, c.s("smsCode"), false);
            if (byPhone(s, phone) != null) throw new BackendServer.Fail(ERR_PHONE_TAKEN, "该手机号已注册");
            String password = c.req("password");
            s.checkCode(phone, c.s("smsCode"), true);
            JsonObject u = newUser(s, c.s("areaCode").isEmpty() ? "86" : c.s("areaCode"));
            u.addProperty("platformId", phone);
            u.addProperty("telephone", phone);
            u.addProperty("_password", password);
            u.addProperty("fillInvitationCode", c.s("fillInvitationCode"));
            return s.logIn(c, u);
        });
        // loginType 1: password, 2: SMS code
        s.route("account/login", false, c -> {
            String phone = c.req("platformId");
            JsonObject u = byPhone(s, phone);
            if (u == null) throw new BackendServer.Fail(ERR_NO_USER, "账号不存在");
            if (c.i("loginType", 1) == 2) {
                s.checkCode(phone, c.s("smsCode"), true);
            } else if (!str(u, "_password").equals(c.s("password"))) {
                throw new BackendServer.Fail(ERR_PASSWORD, "密码错误");
            }
            return s.logIn(c, u);
        });
        // A WeChat user is known by openId; until a phone is bound, platformId holds the openId.
        s.route("account/wxLogin", false, c -> {
            String openId = c.req("openId");
            JsonObject u = s.find("users", "openId", openId);
            if (u == null) {
                u = newUser(s, "86");
                u.addProperty("openId", openId);
                u.addProperty("platformId", openId);
                u.addProperty("nickName", c.s("userName"));
                u.addProperty("icon", c.s("icon"));
                u.addProperty("gender", c.i("gender", 0));
            }
            return s.logIn(c, u);
        });
        s.route("account/bindingTelephone", false, c -> {
            JsonObject u = s.find("users", "openId", c.req("openId"));
            if (u == null) throw new BackendServer.Fail(ERR_NO_USER, "账号不存在");
            String phone = c.req("telephone");
            JsonObject other = byPhone(s, phone);
            if (other != null && other != u) throw new BackendServer.Fail(ERR_PHONE_TAKEN, "该手机号已绑定其他账号");
            s.checkCode(phone, c.s("smsCode"), true);
            u.addProperty("telephone", phone);
            u.addProperty("platformId", phone);
            u.addProperty("areaCode", c.s("areaCode").isEmpty() ? "86" : c.s("areaCode"));
            u.addProperty("_password", c.req("password"));
            return null;
        });
        s.route("account/changePassword", false, c -> {
            String phone = c.req("platformId");
            JsonObject u = byPhone(s, phone);
            if (u == null) throw new BackendServer.Fail(ERR_NO_USER, "账号不存在");
            String password = c.req("password");
            s.checkCode(phone, c.s("smsCode"), true);
            u.addProperty("_password", password);
            return null;
        });
        s.route("account/unRegisterUser", true, c -> {
            s.remove("users", c.me);
            s.dropSessions(c.myId());
            s.logOut(c);
            return null;
        });
        s.route("client/logout", false, c -> {
            s.logOut(c);
            return null;
        });
        s.route("client/getVisitorInfo", true, c -> s.obj("visitorObj", visitor(s, c.me)));
        s.route("visitor/modVisitorObj", true, c -> {
            if (!c.s("nickName").isEmpty()) c.me.addProperty("nickName", c.s("nickName"));
            if (c.p.containsKey("icon")) c.me.addProperty("icon", c.s("icon"));
            if (c.i("gender") != null) c.me.addProperty("gender", c.i("gender"));
            return null;
        });
        s.route("client/getAreaCode", false, c -> pub(s.all("areaCodes")));
        s.route("client/getUploadToken", true, c -> s.obj("token", s.uploadToken(), "site", s.uploadHost() + "/files"));
        // a tourist (userType 1) as visitorObj, a guide (2) as guideObj
        s.route("client/getUserInfo", true, c -> {
            long id = c.l("userId", 0);
            JsonObject u = s.find("users", "userId", id);
            if (u != null) return s.obj("userType", 1, "visitorObj", pub(u));
            return s.obj("userType", 2, "guideObj", pub(s.need("guides", "userId", id)));
        });
    }

    static JsonObject byPhone(BackendServer s, String phone) {
        return s.find("users", "platformId", phone);
    }

    /** A new tourist; its chat token names its user id before the ':' (as the RongCloud stand-in reads it). */
    private static JsonObject newUser(BackendServer s, String areaCode) {
        long id = s.newId();
        JsonObject u = s.obj("userId", id, "userType", 1, "areaCode", areaCode, "nickName", "游客" + id, "icon", "",
                "gender", 1, "balance", "0.00", "integral", "0", "experience", "0", "lv", 1, "RYToken", id + ":" + s.token(12));
        s.all("users").add(u);
        return u;
    }

    /** The profile as getVisitorInfo answers it, with its counts taken from the state. */
    static JsonObject visitor(BackendServer s, JsonObject me) {
        JsonObject v = pub(me);
        long id = me.get("userId").getAsLong();
        v.addProperty("focusNum", BackendServer.arr(me, "_follows").size());
        v.addProperty("groupNum", Social.myGroups(s, id).size());
        // as the pending lists the profile's rows open: live groups and their explanations still to evaluate
        v.addProperty("waitEvaGroupNum", Eva.waiting(s, id, Eva.GROUP, null).size());
        v.addProperty("waitEvaSightNum", Eva.waiting(s, id, Eva.SIGHT, null).size());
        return v;
    }
}
