// Replacement of the app's web service for runs and tests here: account (login, remember, logout, temporary registration).
package jp.tornelia.stubserver;

import java.util.Collections;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class AccountApi {
	static void routes(StubServer s) {
		s.route("POST", "/api/account/@me/normal", AccountApi::login);
		s.route("GET", "/api/account/@me/remember", AccountApi::remember);
		s.route("GET", "/account/logout", AccountApi::logout);
		s.route("POST", "/api/account/@me/tmpregister", AccountApi::tmpregister);
		s.route("GET", "/api/account/@me/twitter", AccountApi::twitter);
		s.route("POST", "/api/account/@me/androiddevice", AccountApi::addDevice);
		s.route("DELETE", "/api/account/@me/androiddevice/{userId}", AccountApi::removeDevice);
	}

	static Object login(Req r) {
		for (Data.Member m : r.data.members)
			if (r.param("email").equalsIgnoreCase(m.email) && r.param("password").equals(m.password)) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				r.data.sessions.put(sid, m.user_id);
				r.cookie = Req.COOKIE + "=" + sid + "; Path=/";
				return StubServer.msg("ok");
			}
		throw new Req.Fail(Status.UNAUTHORIZED, "メールアドレスまたはパスワードが違います");
	}

	static Object remember(Req r) {
		r.needMe();
		return StubServer.msg("ok");
	}

	static Object logout(Req r) {
		r.data.sessions.remove(r.sid());
		r.cookie = Req.COOKIE + "=deleted; Path=/; Max-Age=0";
		return StubServer.msg("ok");
	}

	static Object tmpregister(Req r) {
		String email = r.param("email");
		if (!"1".equals(r.param("agreement"))) throw new Req.Fail(Status.BAD_REQUEST, "利用規約への同意が必要です");
		if (!email.contains("@") || r.param("password").isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "メールアドレスとパスワードを入力してください");
		boolean taken = false;
		for (Data.Member m : r.data.members) taken |= email.equalsIgnoreCase(m.email);
		for (Data.Pending p : r.data.pending) taken |= email.equalsIgnoreCase(p.email);
		if (taken) throw new Req.Fail(Status.BAD_REQUEST, "このメールアドレスは既に登録されています");
		Data.Pending p = new Data.Pending();
		p.email = email;
		p.password = r.param("password");
		r.data.pending.add(p);
		return StubServer.msg("仮登録メールを送信しました");
	}

	/** A2: {"twitter_id": ""} when the member has no linked Twitter account. */
	static Object twitter(Req r) {
		String id = r.needMe().twitter_id;
		return Collections.singletonMap("twitter_id", id == null ? "" : id);
	}

	/** A3: deviceToken joins the member's devices. */
	static Object addDevice(Req r) {
		Data.Member me = r.needMe();
		if (r.param("deviceToken").isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "deviceToken required");
		if (!me.devices.contains(r.param("deviceToken"))) me.devices.add(r.param("deviceToken"));
		return StubServer.msg("ok");
	}

	/** A4: ?registrationId= leaves the devices of {userId}, which must be the session's member (403 otherwise; 404 for a registration it does not hold). */
	static Object removeDevice(Req r) {
		Data.Member me = r.needMe();
		if (r.intArg(1) != me.user_id) throw new Req.Fail(Status.FORBIDDEN, "forbidden");
		if (!me.devices.remove(r.param("registrationId"))) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return StubServer.msg("ok");
	}
}
