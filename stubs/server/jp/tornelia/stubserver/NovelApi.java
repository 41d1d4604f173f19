// Replacement of the app's web service for runs and tests here: works (novels, manga and illusts under /api/novel).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class NovelApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/novel", NovelApi::list);
		s.route("POST", "/api/novel", NovelApi::create);
		s.route("GET", "/api/novel/{id}", NovelApi::get);
		s.route("PUT", "/api/novel/{id}", NovelApi::edit);
		s.route("DELETE", "/api/novel/{id}", NovelApi::delete);
		s.route("POST", "/api/novel/{id}/password", NovelApi::password);
		s.route("GET", "/api/novel/{id}/index", NovelApi::index);
		s.route("GET", "/api/novel/{id}/sectionBody/{sectionId}", NovelApi::sectionBody);
		s.route("POST", "/api/novel/{id}/access", NovelApi::access);
		s.route("GET", "/api/novel/{id}/like", NovelApi::likable);
		s.route("POST", "/api/novel/{id}/like", NovelApi::like);
		s.route("GET", "/api/novel/{id}/childcount", NovelApi::childCount);
		s.route("GET", "/api/novel/{id}/child", NovelApi::children);
		s.route("GET", "/api/novel/{id}/parent", NovelApi::parent);
		s.route("GET", "/api/novel/{id}/section", r -> sections(r, own(r).sections));
		s.route("POST", "/api/novel/{id}/section", NovelApi::publishDraft);
		s.route("PUT", "/api/novel/{id}/section/{sectionId}", r -> editSection(r, own(r).sections));
		s.route("DELETE", "/api/novel/{id}/section/{sectionId}", r -> deleteSection(r, own(r).sections));
		s.route("GET", "/api/novel/{id}/draft", r -> sections(r, own(r).drafts));
		s.route("POST", "/api/novel/{id}/draft", NovelApi::createDraft);
		s.route("PUT", "/api/novel/{id}/draft/{draftId}", r -> editSection(r, own(r).drafts));
		s.route("DELETE", "/api/novel/{id}/draft/{draftId}", r -> deleteSection(r, own(r).drafts));
	}

	/** Published works, and unpublished ones to their author. */
	static boolean canSee(Req r, Data.Work w) {
		return Data.visible(w, r.me());
	}

	/** The work {id} (path argument 1) as the viewer may see it; 404 when unknown or unpublished. */
	static Data.Work visible(Req r) {
		Data.Work w = r.data.work(r.intArg(1));
		if (w == null || !canSee(r, w)) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return w;
	}

	/** The session member's work {id}: 401 without a session, 404 when unknown, 403 for someone else's. */
	static Data.Work own(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = r.data.work(r.intArg(1));
		if (w == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		if (w.author_id != me.user_id) throw new Req.Fail(Status.FORBIDDEN, "not your work");
		return w;
	}

	/** The page (or draft) {sectionId} (path argument 2) of the list; 404 when it is not there. */
	static Data.Section section(Req r, List<Data.Section> list) {
		for (Data.Section s : list) if (s.id == r.intArg(2)) return s;
		throw new Req.Fail(Status.NOT_FOUND, "not found");
	}

	/** A new id for a page or draft: section ids are unique over all works. */
	static int nextSectionId(Data d) {
		int id = 0;
		for (Data.Work w : d.works) {
			for (Data.Section s : w.sections) id = Math.max(id, s.id);
			for (Data.Section s : w.drafts) id = Math.max(id, s.id);
		}
		return id + 1;
	}

	/** NovelSection and MangaSection in one: id, title, body, url (page image), locked, seq. */
	static JsonObject sectionJson(Req r, Data.Work w, Data.Section s, int seq, boolean locked) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("novel_id", w.id);
		o.addProperty("user_id", w.author_id);
		o.addProperty("title", s.title == null ? "" : s.title);
		o.addProperty("body", locked || s.body == null ? "" : s.body);
		o.addProperty("url", locked || s.image == null ? "" : r.base() + "images/" + s.image);
		o.addProperty("locked", locked ? 1 : s.locked);
		o.addProperty("seq", seq);
		return o;
	}

	static JsonArray sections(Req r, List<Data.Section> list) {
		JsonArray out = new JsonArray();
		for (Data.Section s : list) out.add(sectionJson(r, r.data.work(r.intArg(1)), s, list.indexOf(s) + 1, false));
		return out;
	}

	/** A new work of the session member from the form title, summary, enable_tweet; unpublished until its status is set. */
	static Data.Work newWork(Req r, String contentType) {
		Data.Member me = r.needMe();
		if (r.param("title").trim().isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "タイトルを入力してください");
		Data.Work w = new Data.Work();
		for (Data.Work o : r.data.works) w.id = Math.max(w.id, o.id);
		w.id++;
		w.author_id = me.user_id;
		w.content_type = contentType;
		w.title = r.param("title");
		w.summary = r.param("summary");
		w.enable_tweet = "1".equals(r.param("enable_tweet")) ? 1 : 0;
		w.update_time = Data.now();
		r.data.works.add(w);
		return w;
	}

	/** Form title, summary, enable_tweet: the ones sent are changed. */
	static Object editMeta(Req r, Data.Work w) {
		if (r.params.containsKey("title")) {
			if (r.param("title").trim().isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "タイトルを入力してください");
			w.title = r.param("title");
		}
		if (r.params.containsKey("summary")) w.summary = r.param("summary");
		if (r.params.containsKey("enable_tweet")) w.enable_tweet = "1".equals(r.param("enable_tweet")) ? 1 : 0;
		return r.data.novel(w, r.base(), r.me(), 0);
	}

	/** The work's pages changed: its update time, and its release time when a published work gets its first page. */
	static void touched(Data.Work w) {
		w.update_time = Data.now();
		if (w.is_public > 0 && w.release_time == null && !w.sections.isEmpty()) w.release_time = w.update_time;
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

	/** N2: a new novel. */
	static Object create(Req r) {
		return r.data.novel(newWork(r, "novel"), r.base(), r.me(), 0);
	}

	/** N3: the work; unpublished ones only to their author. */
	static Object get(Req r) {
		return r.data.novel(visible(r), r.base(), r.me(), 0);
	}

	/** N4: form is_all_tags_locked, or is_completed, or title/summary/enable_tweet; answers the updated work. */
	static Object edit(Req r) {
		Data.Work w = own(r);
		if (r.params.containsKey("is_all_tags_locked")) w.is_all_tags_locked = "1".equals(r.param("is_all_tags_locked")) ? 1 : 0;
		if (r.params.containsKey("is_completed")) w.is_completed = "1".equals(r.param("is_completed")) ? 1 : 0;
		return editMeta(r, w);
	}

	/** N5 (and I2): the work goes, and with it its place in series, favourites and bookmarks; its illusts lose their parent. */
	static Object delete(Req r) {
		Data.Work w = own(r);
		r.data.works.remove(w);
		for (Data.Series s : r.data.series) s.novel_ids.remove(Integer.valueOf(w.id));
		for (Data.Member m : r.data.members) m.favorites.remove(Integer.valueOf(w.id));
		r.data.bookmarks.removeIf(b -> b.novel_id == w.id);
		for (Data.Work c : r.data.works) if (c.parent_id == w.id) c.parent_id = 0;
		return StubServer.msg("削除しました");
	}

	/** N17: form password; the right one unlocks the work for the session (one without a member is started if needed). */
	static Object password(Req r) {
		Data.Work w = visible(r);
		if (w.password == null || !w.password.equals(r.param("password"))) throw new Req.Fail(Status.BAD_REQUEST, "パスワードが違います");
		r.data.unlocked.computeIfAbsent(r.ensureSid(), k -> new HashSet<>()).add(w.id);
		return StubServer.msg("ok");
	}

	/** N6: id, title, seq of each page. */
	static Object index(Req r) {
		Data.Work w = visible(r);
		JsonArray out = new JsonArray();
		for (Data.Section s : w.sections) {
			JsonObject o = new JsonObject();
			o.addProperty("id", s.id);
			o.addProperty("title", s.title);
			o.addProperty("seq", w.sections.indexOf(s) + 1);
			out.add(o);
		}
		return out;
	}

	/** N11: {body} of a page; 403 while the work's password locks it for the viewer. */
	static Object sectionBody(Req r) {
		Data.Work w = visible(r);
		Data.Section s = section(r, w.sections);
		if (r.data.locked(w, r.me()) || s.locked > 0) throw new Req.Fail(Status.FORBIDDEN, "パスワードが必要です");
		return Collections.singletonMap("body", s.body == null ? "" : s.body);
	}

	/**
	 * N16: views counted into the work's access counters: id_{sectionId}={count} for the work's pages (novel, manga), id={work id}
	 * once for an illust. Today's views count in the total, the last week and the last month, not in yesterday.
	 */
	static Object access(Req r) {
		Data.Work w = visible(r);
		int n = 0;
		for (Data.Section s : w.sections)
			try {
				n += Math.max(0, Integer.parseInt(r.param("id_" + s.id)));
			} catch (NumberFormatException e) {
				// このページは見られていない
			}
		if ("illust".equals(w.content_type) && r.param("id").equals(String.valueOf(w.id))) n++;
		w.access.total += n;
		w.access.last_week += n;
		w.access.last_month += n;
		return StubServer.msg("ok");
	}

	/** K1: {likable} 1 when the session member may like it: not anonymous, not its author, not liked yet. */
	static Object likable(Req r) {
		Data.Work w = visible(r);
		Data.Member me = r.me();
		boolean may = me != null && me.user_id != w.author_id && !w.likes.contains(me.user_id);
		return Collections.singletonMap("likable", may ? 1 : 0);
	}

	/** K2: one like per member, none for the author; a like cannot be taken back. */
	static Object like(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = visible(r);
		if (me.user_id == w.author_id) throw new Req.Fail(Status.BAD_REQUEST, "自分の作品にはイイネできません");
		if (w.likes.contains(me.user_id)) throw new Req.Fail(Status.BAD_REQUEST, "イイネ済みです");
		w.likes.add(me.user_id);
		return StubServer.msg("ok");
	}

	/** The illusts attached to the work that the viewer may see, newest first. */
	static List<Data.Work> childList(Req r, Data.Work w) {
		List<Data.Work> list = new ArrayList<>();
		for (Data.Work c : r.data.works) if (c.parent_id == w.id && canSee(r, c)) list.add(c);
		list.sort(Comparator.comparing((Data.Work c) -> Objects.toString(c.release_time, "")).thenComparingInt(c -> c.id).reversed());
		return list;
	}

	/** N18: [{count}] of attached illusts. */
	static Object childCount(Req r) {
		JsonObject o = new JsonObject();
		o.addProperty("count", childList(r, visible(r)).size());
		JsonArray out = new JsonArray();
		out.add(o);
		return out;
	}

	/** N19: the attached illusts, paged. */
	static Object children(Req r) {
		JsonArray out = new JsonArray();
		for (Data.Work c : r.page(childList(r, visible(r)))) out.add(r.data.novel(c, r.base(), r.me(), 0));
		return out;
	}

	/** N20: the work an illust is attached to; 404 when none (or not visible). */
	static Object parent(Req r) {
		Data.Work p = r.data.work(visible(r).parent_id);
		if (p == null || !canSee(r, p)) throw new Req.Fail(Status.NOT_FOUND, "関連元がありません");
		return r.data.novel(p, r.base(), r.me(), 0);
	}

	/** N8 (and G2): form draft={draftId}, after_section={sectionId}: the draft becomes a page after that one (0 or unknown: at the end). */
	static Object publishDraft(Req r) {
		Data.Work w = own(r);
		Data.Section d = null;
		for (Data.Section s : w.drafts) if (String.valueOf(s.id).equals(r.param("draft"))) d = s;
		if (d == null) throw new Req.Fail(Status.NOT_FOUND, "下書きがありません");
		int at = w.sections.size();
		for (Data.Section s : w.sections) if (String.valueOf(s.id).equals(r.param("after_section"))) at = w.sections.indexOf(s) + 1;
		w.drafts.remove(d);
		w.sections.add(at, d);
		touched(w);
		return sectionJson(r, w, d, at + 1, false);
	}

	/** N9 / N14: form title, body (the ones sent). */
	static Object editSection(Req r, List<Data.Section> list) {
		Data.Section s = section(r, list);
		if (r.params.containsKey("title")) s.title = r.param("title");
		if (r.params.containsKey("body")) s.body = r.param("body");
		Data.Work w = r.data.work(r.intArg(1));
		if (list == w.sections) touched(w);
		return sectionJson(r, w, s, list.indexOf(s) + 1, false);
	}

	/** N10 / N15 (and G4 / G7). */
	static Object deleteSection(Req r, List<Data.Section> list) {
		list.remove(section(r, list));
		Data.Work w = r.data.work(r.intArg(1));
		if (list == w.sections) w.update_time = Data.now();
		return StubServer.msg("削除しました");
	}

	/** N13: form title, body; answers the draft with its id. */
	static Object createDraft(Req r) {
		Data.Work w = own(r);
		Data.Section d = new Data.Section();
		d.id = nextSectionId(r.data);
		d.title = r.param("title");
		d.body = r.param("body");
		w.drafts.add(d);
		return sectionJson(r, w, d, w.drafts.size(), false);
	}
}
