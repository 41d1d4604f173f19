// Replacement of the app's web service for runs and tests here: series (ordered lists of an author's works).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class SeriesApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/series/@any/candidates", SeriesApi::candidates);
		s.route("GET", "/api/series/{sid}/novel", SeriesApi::works);
		s.route("POST", "/api/series/{sid}/novel", SeriesApi::add);
		s.route("DELETE", "/api/series/{sid}/novel/{nid}", SeriesApi::remove);
		s.route("DELETE", "/api/series/{sid}", SeriesApi::delete);
		s.route("GET", "/api/people/@me/series", SeriesApi::own);
	}

	static Data.Series series(Req r) {
		for (Data.Series s : r.data.series) if (s.id == r.intArg(1)) return s;
		throw new Req.Fail(Status.NOT_FOUND, "not found");
	}

	/** The series {sid} of the session member; 404 unknown, 403 another's. */
	static Data.Series ownSeries(Req r, Data.Member me) {
		Data.Series s = series(r);
		if (s.author_id != me.user_id) throw new Req.Fail(Status.FORBIDDEN, "forbidden");
		return s;
	}

	static boolean inSeries(Req r, int workId) {
		for (Data.Series s : r.data.series) if (s.novel_ids.contains(workId)) return true;
		return false;
	}

	/** S1: the series' works the viewer may see, in the series' order. */
	static Object works(Req r) {
		Data.Member me = r.me();
		List<Data.Work> list = new ArrayList<>();
		for (int id : series(r).novel_ids) {
			Data.Work w = r.data.work(id);
			if (Data.visible(w, me)) list.add(w);
		}
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, 0));
		return out;
	}

	/** S2: novel_id (own work in no series; 404/403/400 otherwise) placed before before_novel, or last when 0 or not in the series. */
	static Object add(Req r) {
		Data.Member me = r.needMe();
		Data.Series s = ownSeries(r, me);
		Data.Work w;
		try {
			w = r.data.work(Integer.parseInt(r.param("novel_id")));
		} catch (NumberFormatException e) {
			w = null;
		}
		if (w == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		if (w.author_id != me.user_id) throw new Req.Fail(Status.FORBIDDEN, "forbidden");
		if (inSeries(r, w.id)) throw new Req.Fail(Status.BAD_REQUEST, "既にシリーズに含まれています");
		int before = -1;
		for (int i = 0; i < s.novel_ids.size(); i++) if (String.valueOf(s.novel_ids.get(i)).equals(r.param("before_novel"))) before = i;
		s.novel_ids.add(before < 0 ? s.novel_ids.size() : before, w.id);
		return StubServer.msg("追加しました");
	}

	/** S3: 404 when the work is not in the series. */
	static Object remove(Req r) {
		Data.Series s = ownSeries(r, r.needMe());
		if (!s.novel_ids.remove(Integer.valueOf(r.intArg(2)))) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return StubServer.msg("削除しました");
	}

	/** S4: the works stay, outside any series. */
	static Object delete(Req r) {
		r.data.series.remove(ownSeries(r, r.needMe()));
		return StubServer.msg("削除しました");
	}

	/** S5: the session member's novels in no series, last updated first. */
	static Object candidates(Req r) {
		Data.Member me = r.needMe();
		List<Data.Work> list = new ArrayList<>();
		for (Data.Work w : r.data.works)
			if (w.author_id == me.user_id && "novel".equals(w.content_type) && !inSeries(r, w.id)) list.add(w);
		list.sort((a, b) -> String.valueOf(b.update_time).compareTo(String.valueOf(a.update_time)));
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, 0));
		return out;
	}

	/** S6: the session member's series, newest first; novel_images of the first work (absent when empty). */
	static Object own(Req r) {
		Data.Member me = r.needMe();
		List<Data.Series> list = new ArrayList<>();
		for (Data.Series s : r.data.series) if (s.author_id == me.user_id) list.add(0, s);
		JsonArray out = new JsonArray();
		for (Data.Series s : r.page(list)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", s.id);
			o.addProperty("author_id", s.author_id);
			o.addProperty("title", s.title);
			o.addProperty("summary", s.summary);
			Data.Work first = s.novel_ids.isEmpty() ? null : r.data.work(s.novel_ids.get(0));
			if (first != null) o.add("novel_images", r.data.imageData(r.base(), first.image, "novel_noimage.png"));
			out.add(o);
		}
		return out;
	}
}
