// Replacement of the app's web service for runs and tests here: account (login, remember, logout, temporary registration).
package jp.tornelia.stubserver;

import java.util.UUID;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class AccountApi {
	static void routes(StubServer s) {
		s.route("POST", "/api/account/@me/normal", AccountApi::login);
		s.route("GET", "/api/account/@me/remember", AccountApi::remember);
		s.route("GET", "/account/logout", AccountApi::logout);
		s.route("POST", "/api/account/@me/tmpregister", AccountApi::tmpregister);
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
}
