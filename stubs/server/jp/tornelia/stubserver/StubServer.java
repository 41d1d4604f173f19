// Replacement of the app's web service for runs and tests here: the HTTP server (NanoHTTPD) and its route table.
package jp.tornelia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class StubServer extends NanoHTTPD {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, Pattern path, Handler handler) {
			this.method = method;
			this.path = path;
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<>();
	final Data data;

	/** jsonData: the data file's text (see stubs/sample-data.json). */
	public StubServer(int port, String jsonData) {
		super("127.0.0.1", port);
		data = Data.load(jsonData);
		route("GET", "/images/{name}", StubServer::image);
		AccountApi.routes(this);
		PeopleApi.routes(this);
		NovelApi.routes(this);
		MangaApi.routes(this);
		IllustApi.routes(this);
		ManageApi.routes(this);
		CommentApi.routes(this);
		TagApi.routes(this);
		SeriesApi.routes(this);
		FavoriteApi.routes(this);
		BookmarkApi.routes(this);
		NoticeApi.routes(this);
	}

	/** path without trailing slash; {name} stands for one path segment, read by Req.arg(n). */
	void route(String method, String path, Handler h) {
		routes.add(new Route(method, Pattern.compile(Pattern.quote(path).replaceAll("\\{\\w+}", "\\\\E([^/]+)\\\\Q")), h));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		new StubServer(port, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).start(SOCKET_READ_TIMEOUT, false);
		System.out.println("listening on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	/**
	 * NanoHTTPD closes only the connections it already runs: one accepted while stopping would go on answering on a
	 * kept-alive connection, with this service's data, requests meant for the next service on the same port.
	 */
	@Override
	public void stop() {
		super.stop();
		asyncRunner.closeAll();
	}

	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		return false;
	}

	@Override
	public Response serve(IHTTPSession s) {
		String path = s.getUri().replaceAll("/+$", "");
		try {
			Map<String, String> files = new HashMap<>();
			if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) s.parseBody(files);
			Map<String, String> params = new HashMap<>();
			for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) params.put(e.getKey(), e.getValue().get(0));
			String type = String.valueOf(s.getHeaders().get("content-type"));
			String body = files.remove("content");
			if (body != null && type.startsWith("application/x-www-form-urlencoded"))	// a PUT's form body
				for (String pair : new String(Files.readAllBytes(Paths.get(body)), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					if (!kv[0].isEmpty()) params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
				}
			for (String part : new ArrayList<>(files.keySet()))	// a multipart text part with its own Content-Type, kept as a file by NanoHTTPD
				if (params.get(part) == null || params.get(part).isEmpty()) {
					String f = files.remove(part);	// NanoHTTPD keeps no file ("") for an empty part
					params.put(part, f.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
				}
			for (Route rt : routes) {
				Matcher m = rt.path.matcher(path);
				if (!rt.method.equals(s.getMethod().name()) || !m.matches()) continue;
				Req r = new Req(this, s, m, params, files);
				Object out;
				synchronized (data) {
					data.sid = r.sid();
					out = rt.handler.handle(r);
				}
				Response res = out instanceof Response ? (Response) out : json(Response.Status.OK, out);
				if (r.cookie != null) res.addHeader("Set-Cookie", r.cookie);
				return res;
			}
			return json(Response.Status.NOT_FOUND, msg("not found"));
		} catch (Req.Fail f) {
			return json(f.status, msg(f.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			return json(Response.Status.INTERNAL_ERROR, msg(String.valueOf(e)));
		}
	}

	static Map<String, String> msg(String message) {
		return Collections.singletonMap("message", message);
	}

	static Response json(Response.Status status, Object body) {
		Response res = newFixedLengthResponse(status, "application/json; charset=utf-8", GSON.toJson(body));
		res.addHeader("Cache-Control", "no-cache");
		return res;
	}

	/** GET /images/{name}: an image of the data, or a generated placeholder for novel_* / prof_*. */
	static Object image(Req r) {
		byte[] b = r.data.imageBytes(r.arg(1));
		if (b == null) throw new Req.Fail(Response.Status.NOT_FOUND, "not found");
		Response res = newFixedLengthResponse(Response.Status.OK, r.arg(1).matches(".*\\.jpe?g") ? "image/jpeg" : "image/png", new ByteArrayInputStream(b), b.length);
		res.addHeader("Cache-Control", "no-cache");
		return res;
	}
}
