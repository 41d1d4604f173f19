// Replacement of the app's web service for runs and tests here: comments on works and on profiles.
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class CommentApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/novel/{id}/comment", CommentApi::workList);
		s.route("POST", "/api/novel/{id}/comment", CommentApi::workPost);
		s.route("DELETE", "/api/novel/{id}/comment/{cid}", CommentApi::workDelete);
		s.route("GET", "/api/people/{id}/comment", CommentApi::profileList);
		s.route("POST", "/api/people/{id}/comment", CommentApi::profilePost);
		s.route("DELETE", "/api/people/{id}/comment/{cid}", CommentApi::profileDelete);
	}

	/** The work of {id} as the viewer may see it; 404 otherwise. */
	static Data.Work work(Req r, Data.Member me) {
		Data.Work w = r.data.work(r.intArg(1));
		if (!Data.visible(w, me)) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return w;
	}

	/** The member of {id} (a user_id or @me); 404 otherwise. */
	static Data.Member owner(Req r) {
		Data.Member m = "@me".equals(r.arg(1)) ? r.needMe() : r.data.member(r.intArg(1));
		if (m == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return m;
	}

	/** Comments on the work (novelId > 0) or on the profile, newest first. */
	static List<Data.Comment> comments(Req r, int novelId, int ownerId) {
		List<Data.Comment> list = new ArrayList<>();
		for (Data.Comment c : r.data.comments)
			if (novelId > 0 ? c.novel_id == novelId : c.novel_id == 0 && c.owner_id == ownerId) list.add(c);
		list.sort(Comparator.comparing((Data.Comment c) -> String.valueOf(c.create_time)).thenComparingInt(c -> c.id).reversed());
		return list;
	}

	static JsonObject json(Req r, Data.Comment c, boolean deletable, boolean asInt) {
		Data.Member writer = r.data.member(c.writer_id), mention = r.data.member(c.mention_id);
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		if (c.novel_id > 0) o.addProperty("novel_id", c.novel_id);
		else o.addProperty("owner_id", c.owner_id);
		o.addProperty("writer_id", c.writer_id);
		o.addProperty("writer_name", writer == null ? "" : writer.name);
		o.addProperty("body", c.body);
		o.addProperty("mention_id", c.mention_id);
		o.addProperty("mention_writer_name", mention == null ? "" : mention.name);
		o.addProperty("create_time", c.create_time);
		if (asInt) o.addProperty("is_deletable", deletable ? 1 : 0);
		else o.addProperty("is_deletable", deletable);
		if (writer != null) o.add("writer_images", r.data.imageData(r.base(), writer.image, "prof_noimage.png"));
		return o;
	}

	/** A new comment from the form's comment and mention (id of the comment replied to, 0 = none); 400 when blank. */
	static Data.Comment add(Req r, Data.Member me, int novelId, int ownerId) {
		String body = r.param("comment");
		if (body.trim().isEmpty()) throw new Req.Fail(Status.BAD_REQUEST, "コメントを入力してください");
		Data.Comment c = new Data.Comment();
		for (Data.Comment o : r.data.comments) {
			c.id = Math.max(c.id, o.id);
			if (String.valueOf(o.id).equals(r.param("mention")) && o.novel_id == novelId && (novelId > 0 || o.owner_id == ownerId))
				c.mention_id = o.writer_id;
		}
		c.id++;
		c.novel_id = novelId;
		c.owner_id = ownerId;
		c.writer_id = me.user_id;
		c.body = body;
		c.create_time = Data.now();
		r.data.comments.add(c);
		return c;
	}

	/** The comment {cid} of the list; 404 when not there, 403 unless the viewer wrote it or owns the work/profile. */
	static void delete(Req r, List<Data.Comment> list, Data.Member me, int ownerId) {
		for (Data.Comment c : list)
			if (c.id == r.intArg(2)) {
				if (c.writer_id != me.user_id && ownerId != me.user_id) throw new Req.Fail(Status.FORBIDDEN, "forbidden");
				r.data.comments.remove(c);
				return;
			}
		throw new Req.Fail(Status.NOT_FOUND, "not found");
	}

	/** C1: is_deletable (boolean) when the viewer wrote the comment or owns the work. */
	static Object workList(Req r) {
		Data.Member me = r.me();
		Data.Work w = work(r, me);
		JsonArray out = new JsonArray();
		for (Data.Comment c : r.page(comments(r, w.id, 0)))
			out.add(json(r, c, me != null && (me.user_id == c.writer_id || me.user_id == w.author_id), false));
		return out;
	}

	/** C2: the work's author gets a novelComment notice. */
	static Object workPost(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = work(r, me);
		add(r, me, w.id, 0);
		if (w.author_id != me.user_id) r.data.notice(w.author_id, "novelComment", w, me.name + "さんが「" + w.title + "」にコメントしました");
		return StubServer.msg("ok");
	}

	static Object workDelete(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = work(r, me);
		delete(r, comments(r, w.id, 0), me, w.author_id);
		return StubServer.msg("削除しました");
	}

	/** C4: is_deletable (int) when the viewer wrote the comment or owns the profile. */
	static Object profileList(Req r) {
		Data.Member me = r.me(), m = owner(r);
		JsonArray out = new JsonArray();
		for (Data.Comment c : r.page(comments(r, 0, m.user_id)))
			out.add(json(r, c, me != null && (me.user_id == c.writer_id || me.user_id == m.user_id), true));
		return out;
	}

	/** C6: the profile's owner gets a userComment notice. */
	static Object profilePost(Req r) {
		Data.Member me = r.needMe(), m = owner(r);
		add(r, me, 0, m.user_id);
		if (m.user_id != me.user_id) r.data.notice(m.user_id, "userComment", null, me.name + "さんが伝言版にコメントしました");
		return StubServer.msg("ok");
	}

	static Object profileDelete(Req r) {
		Data.Member me = r.needMe(), m = owner(r);
		delete(r, comments(r, 0, m.user_id), me, m.user_id);
		return StubServer.msg("削除しました");
	}
}
