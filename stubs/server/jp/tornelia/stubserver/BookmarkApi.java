// Replacement of the app's web service for runs and tests here: the session member's bookmarks (one page of a work per work).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class BookmarkApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/bookmark", BookmarkApi::list);
		s.route("POST", "/api/bookmark/{novelId}", BookmarkApi::add);
		s.route("DELETE", "/api/bookmark/{novelId}", BookmarkApi::remove);
	}

	/** B1: works of content_type (default novel) the member bookmarked, last bookmarked first, with the bookmarked page. */
	static Object list(Req r) {
		Data.Member me = r.needMe();
		String type = r.param("content_type").isEmpty() ? "novel" : r.param("content_type");
		List<Data.Bookmark> list = new ArrayList<>();
		for (Data.Bookmark b : r.data.bookmarks) {
			Data.Work w = r.data.work(b.novel_id);
			if (b.user_id == me.user_id && Data.visible(w, me) && w.content_type.equals(type)) list.add(0, b);
		}
		list.sort(Comparator.comparing((Data.Bookmark b) -> String.valueOf(b.create_time)).reversed());
		JsonArray out = new JsonArray();
		for (Data.Bookmark b : r.page(list)) {
			Data.Work w = r.data.work(b.novel_id);
			JsonObject o = r.data.novel(w, r.base(), me, 0);
			for (int i = 0; i < w.sections.size(); i++)
				if (w.sections.get(i).id == b.section_id) {
					o.addProperty("section_seq", i + 1);
					o.addProperty("section_title", w.sections.get(i).title);
				}
			out.add(o);
		}
		return out;
	}

	/** B2: ?section_id= names a page of the work (404 otherwise); replaces the member's bookmark of the work. */
	static Object add(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = r.data.work(r.intArg(1));
		if (!Data.visible(w, me)) throw new Req.Fail(Status.NOT_FOUND, "not found");
		Data.Section s = null;
		for (Data.Section x : w.sections) if (String.valueOf(x.id).equals(r.param("section_id"))) s = x;
		if (s == null) throw new Req.Fail(Status.NOT_FOUND, "section not found");
		r.data.bookmarks.removeIf(b -> b.user_id == me.user_id && b.novel_id == w.id);
		Data.Bookmark b = new Data.Bookmark();
		b.user_id = me.user_id;
		b.novel_id = w.id;
		b.section_id = s.id;
		b.create_time = Data.now();
		r.data.bookmarks.add(b);
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("novel_id", w.id);
		o.addProperty("title", s.title);
		o.addProperty("seq", w.sections.indexOf(s) + 1);
		return o;
	}

	/** B3: 404 when the member has no bookmark of the work. */
	static Object remove(Req r) {
		Data.Member me = r.needMe();
		if (!r.data.bookmarks.removeIf(b -> b.user_id == me.user_id && b.novel_id == r.intArg(1))) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return StubServer.msg("削除しました");
	}
}
