// Replacement of the app's web service for runs and tests here: the session member's notices.
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class NoticeApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/people/@me/notice", NoticeApi::list);
		s.route("PUT", "/api/people/@me/notice/{nid}", NoticeApi::read);
		s.route("GET", "/api/people/@me/readallnotices", NoticeApi::readAll);
		s.route("GET", "/api/people/@me/unreadnoticecount", NoticeApi::unread);
	}

	static List<Data.Notice> own(Req r) {
		Data.Member me = r.needMe();
		List<Data.Notice> list = new ArrayList<>();
		for (Data.Notice n : r.data.notices) if (n.user_id == me.user_id) list.add(n);
		return list;
	}

	/** O1: newest first. */
	static Object list(Req r) {
		List<Data.Notice> list = own(r);
		list.sort(Comparator.comparing((Data.Notice n) -> String.valueOf(n.create_time)).thenComparingInt(n -> n.id).reversed());
		JsonArray out = new JsonArray();
		for (Data.Notice n : r.page(list)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", n.id);
			o.addProperty("message", n.message);
			o.addProperty("create_time", n.create_time);
			o.addProperty("is_unread", n.is_unread);
			o.addProperty("type", n.type == null ? "unknown" : n.type);
			o.addProperty("content_type", n.content_type == null ? "" : n.content_type);
			o.addProperty("type_param_1", n.type_param_1);
			out.add(o);
		}
		return out;
	}

	/** O2: marks the notice read (404 when not the member's); {"readNum": notices newly read}. */
	static Object read(Req r) {
		for (Data.Notice n : own(r))
			if (n.id == r.intArg(1)) {
				int was = n.is_unread > 0 ? 1 : 0;
				n.is_unread = 0;
				return Collections.singletonMap("readNum", was);
			}
		throw new Req.Fail(Status.NOT_FOUND, "not found");
	}

	/** O3: marks every notice read; {"readNum": notices newly read}. */
	static Object readAll(Req r) {
		int n = 0;
		for (Data.Notice x : own(r)) {
			if (x.is_unread > 0) n++;
			x.is_unread = 0;
		}
		return Collections.singletonMap("readNum", n);
	}

	/** Unreadnoticecount (no URL of it in the app's code): {"unread": n}. */
	static Object unread(Req r) {
		int n = 0;
		for (Data.Notice x : own(r)) if (x.is_unread > 0) n++;
		return Collections.singletonMap("unread", n);
	}
}
