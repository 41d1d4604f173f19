// Replacement of the app's web service for runs and tests here: one request (parameters, path arguments, session, base URL).
package jp.tornelia.stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response.Status;

class Req {
	static final String COOKIE = "FSNOVELSID";
	static final int PAGE_SIZE = 20;

	/** Ends a request with this status and {"message": message}. */
	static class Fail extends RuntimeException {
		final Status status;

		Fail(Status status, String message) {
			super(message);
			this.status = status;
		}
	}

	final StubServer server;
	final Data data;
	final IHTTPSession session;
	final Map<String, String> params;
	/** Uploaded files of a multipart body (parts with a file name): part name → temp file path. */
	final Map<String, String> files;
	private final Matcher args;
	/** Set-Cookie value of the answer, if any. */
	String cookie;

	Req(StubServer server, IHTTPSession session, Matcher args, Map<String, String> params, Map<String, String> files) {
		this.server = server;
		this.data = server.data;
		this.session = session;
		this.args = args;
		this.params = params;
		this.files = files;
	}

	String arg(int n) {
		return args.group(n);
	}

	int intArg(int n) {
		try {
			return Integer.parseInt(arg(n));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** The bytes of an uploaded file part, or null. */
	byte[] file(String name) throws IOException {
		String path = files.get(name);
		return path == null ? null : path.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(path));
	}

	/** Absolute base URL the server was reached at, e.g. http://127.0.0.1:18123/ */
	String base() {
		String host = session.getHeaders().get("host");
		return "http://" + (host != null ? host : "127.0.0.1:" + server.getListeningPort()) + "/";
	}

	String sid() {
		return session.getCookies().read(COOKIE);
	}

	/** The session member, or null. */
	Data.Member me() {
		Integer id = data.sessions.get(sid());
		return id == null ? null : data.member(id);
	}

	/** The session id, starting a session without a member (user_id 0) when the client has none. */
	String ensureSid() {
		String sid = sid();
		if (sid == null || !data.sessions.containsKey(sid)) {
			sid = UUID.randomUUID().toString().replace("-", "");
			data.sessions.put(sid, 0);
			cookie = COOKIE + "=" + sid + "; Path=/";
			data.sid = sid;
		}
		return sid;
	}

	/** The session member; 401 without a session. */
	Data.Member needMe() {
		Data.Member m = me();
		if (m == null) throw new Fail(Status.UNAUTHORIZED, "login required");
		return m;
	}

	/** Page p (1-based) of the list. */
	<T> List<T> page(List<T> list) {
		int p;
		try {
			p = Math.max(1, Integer.parseInt(param("p")));
		} catch (NumberFormatException e) {
			p = 1;
		}
		int from = Math.min(list.size(), (p - 1) * PAGE_SIZE);
		return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
	}
}
