// Replacement of the app's web service for runs and tests here: people (member profiles, their works, favourites and follows).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class PeopleApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/people/{id}", PeopleApi::person);
		s.route("GET", "/api/people/{id}/novel", r -> works(r, "novel"));
		s.route("GET", "/api/people/{id}/manga", r -> works(r, "manga"));
		s.route("GET", "/api/people/{id}/illust", r -> works(r, "illust"));
		s.route("GET", "/api/people/{id}/favorite", PeopleApi::favorites);
		s.route("GET", "/api/people/{id}/favpeople", PeopleApi::favpeople);
	}

	/** The member of {id} (a user_id or @me, 401 without a session); 404 otherwise. */
	static Data.Member member(Req r) {
		Data.Member m = "@me".equals(r.arg(1)) ? r.needMe() : r.data.member(r.intArg(1));
		if (m == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return m;
	}

	static Object person(Req r) {
		return r.data.person(member(r), r.base());
	}

	/** P2-P4: the member's public works of the type, newest release first (the profile shows what everyone sees). */
	static Object works(Req r, String type) {
		Data.Member m = member(r), me = r.me();
		List<Data.Work> list = new ArrayList<>();
		for (Data.Work w : r.data.works) if (w.author_id == m.user_id && w.is_public > 0 && w.content_type.equals(type)) list.add(w);
		list.sort(Comparator.comparing((Data.Work w) -> Objects.toString(w.release_time, "")).thenComparingInt(w -> w.id).reversed());
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, 0));
		return out;
	}

	/** The member of {id} whose favourites the viewer may see: own, or public_favorites ≥ 1; 403 otherwise. */
	static Data.Member favoritesOf(Req r) {
		Data.Member m = member(r), me = r.me();
		if (m.public_favorites < 1 && (me == null || me.user_id != m.user_id)) throw new Req.Fail(Status.FORBIDDEN, "favorites are private");
		return m;
	}

	/** F2. */
	static Object favorites(Req r) {
		return favoriteWorks(r, favoritesOf(r));
	}

	/** FP2. */
	static Object favpeople(Req r) {
		return followed(r, favoritesOf(r));
	}

	/** The member's favourite works of content_type (default novel) that the viewer may see, last added first. */
	static JsonArray favoriteWorks(Req r, Data.Member m) {
		String type = r.param("content_type").isEmpty() ? "novel" : r.param("content_type");
		Data.Member me = r.me();
		List<Data.Work> list = new ArrayList<>();
		for (int id : m.favorites) {
			Data.Work w = r.data.work(id);
			if (Data.visible(w, me) && w.content_type.equals(type)) list.add(0, w);
		}
		JsonArray out = new JsonArray();
		for (Data.Work w : r.page(list)) out.add(r.data.novel(w, r.base(), me, 0));
		return out;
	}

	/** The members the member follows (PERSON-FULL plus fav_add_time), last followed first. */
	static JsonArray followed(Req r, Data.Member m) {
		List<Data.Member> list = new ArrayList<>();
		for (int id : m.favpeople) {
			Data.Member f = r.data.member(id);
			if (f != null) list.add(0, f);
		}
		JsonArray out = new JsonArray();
		for (Data.Member f : r.page(list)) {
			JsonObject o = r.data.person(f, r.base());
			o.addProperty("fav_add_time", Objects.toString(m.favpeople_time.get(f.user_id), ""));
			out.add(o);
		}
		return out;
	}
}
