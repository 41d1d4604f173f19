// Replacement of the app's web service for runs and tests here: illustrations (own list, delete, upload).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class IllustApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/illust", IllustApi::list);
		s.route("DELETE", "/api/illust/{id}", IllustApi::delete);
		// the 1 of POST /api/illust/1/illust is a placeholder: it creates an illust
		s.route("POST", "/api/illust/{id}/illust", IllustApi::create);
	}

	/** I1: t=author: the session member's illusts (unpublished included), newest first, paged. */
	static Object list(Req r) {
		if (!"author".equals(r.param("t"))) throw new Req.Fail(Status.BAD_REQUEST, "t=author only");
		Data.Member me = r.needMe();
		List<Data.Work> list = new ArrayList<>();
		for (Data.Work w : r.data.works) if ("illust".equals(w.content_type) && w.author_id == me.user_id) list.add(w);
		list.sort(Comparator.comparing((Data.Work w) -> Objects.toString(w.update_time, "")).thenComparingInt(w -> w.id).reversed());
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, 0));
		return out;
	}

	/** I2: only illusts. */
	static Object delete(Req r) {
		Data.Work w = NovelApi.own(r);
		if (!"illust".equals(w.content_type)) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return NovelApi.delete(r);
	}

	/**
	 * I3 (multipart): illustimg, title, summary, enable_tweet, and parent_id (a work the member may see) for an illust attached
	 * to a novel or manga. Published at once. An image over the size rule of ManageApi is refused (400).
	 */
	static Object create(Req r) throws IOException {
		r.needMe();
		int parent = 0;
		if (!r.param("parent_id").isEmpty() && !"0".equals(r.param("parent_id"))) {
			Data.Work p;
			try {
				p = r.data.work(Integer.parseInt(r.param("parent_id")));
			} catch (NumberFormatException e) {
				p = null;
			}
			if (p == null || !NovelApi.canSee(r, p)) throw new Req.Fail(Status.NOT_FOUND, "関連元がありません");
			parent = p.id;
		}
		byte[] b = r.file("illustimg");
		if (b != null && ManageApi.tooLarge(b)) throw new Req.Fail(Status.BAD_REQUEST, "画像のサイズが大きすぎます");
		if (r.param("title").trim().isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "タイトルを入力してください");
		String image = ManageApi.store(r, "illustimg");
		Data.Work w = NovelApi.newWork(r, "illust");
		w.image = image;
		w.parent_id = parent;
		w.is_public = 1;
		w.release_time = w.update_time;
		return r.data.novel(w, r.base(), r.me(), 0);
	}
}
