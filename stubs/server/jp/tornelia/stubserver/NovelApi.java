// Replacement of the app's web service for runs and tests here: works (novels, manga and illusts under /api/novel).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

class NovelApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/novel", NovelApi::list);
	}

	/** Query t (released|updated|rank_access|rank_like|search|author), term, tag, q, content_type (default novel), p. */
	static Object list(Req r) {
		String t = r.param("t"), term = r.param("term"), tag = r.param("tag"), q = r.param("q");
		String type = r.param("content_type").isEmpty() ? "novel" : r.param("content_type");
		boolean own = "author".equals(t);
		Data.Member me = own ? r.needMe() : r.me();
		List<Data.Work> list = new ArrayList<>();
		for (Data.Work w : r.data.works) {
			if (!w.content_type.equals(type) || (own ? w.author_id != me.user_id : w.is_public <= 0)) continue;
			if (!tag.isEmpty() && w.tags.stream().noneMatch(g -> tag.equals(g.name))) continue;
			if ("search".equals(t) && !w.title.contains(q) && !w.summary.contains(q)) continue;
			list.add(w);
		}
		// rank_access は term の期間の閲覧数 (yesterday / last-week / last-month、それ以外は total) で並べる
		ToIntFunction<Data.Work> measure = "rank_like".equals(t) ? w -> w.likes.size()
				: !"rank_access".equals(t) ? null
				: "yesterday".equals(term) ? w -> w.access.yesterday
				: "last-week".equals(term) ? w -> w.access.last_week
				: "last-month".equals(term) ? w -> w.access.last_month
				: w -> w.access.total;
		Comparator<Data.Work> order = measure != null ? Comparator.comparingInt(measure)
				: Comparator.comparing(w -> Objects.toString("released".equals(t) ? w.release_time : w.update_time, ""));
		list.sort(order.thenComparingInt(w -> w.id).reversed());
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, measure == null ? 0 : measure.applyAsInt(w)));
		return out;
	}
}
