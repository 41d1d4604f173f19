// Replacement of the app's web service for runs and tests here: the session member's favourite works and followed members.
package jp.tornelia.stubserver;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class FavoriteApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/favorite", r -> PeopleApi.favoriteWorks(r, r.needMe()));
		s.route("GET", "/api/favorite/{id}", FavoriteApi::isFavorite);
		s.route("POST", "/api/favorite/{id}", FavoriteApi::addFavorite);
		s.route("DELETE", "/api/favorite/{id}", FavoriteApi::removeFavorite);
		s.route("GET", "/api/favpeople", r -> PeopleApi.followed(r, r.needMe()));
		s.route("GET", "/api/favpeople/{id}", FavoriteApi::isFollowed);
		s.route("POST", "/api/favpeople/{id}", FavoriteApi::follow);
		s.route("DELETE", "/api/favpeople/{id}", FavoriteApi::unfollow);
	}

	/** F3: 200 when a favourite, 404 when not. */
	static Object isFavorite(Req r) {
		if (!r.needMe().favorites.contains(r.intArg(1))) throw new Req.Fail(Status.NOT_FOUND, "not a favorite");
		return StubServer.msg("ok");
	}

	/** F4: 404 for works the member cannot see. */
	static Object addFavorite(Req r) {
		Data.Member me = r.needMe();
		Data.Work w = r.data.work(r.intArg(1));
		if (!Data.visible(w, me)) throw new Req.Fail(Status.NOT_FOUND, "not found");
		if (!me.favorites.contains(w.id)) me.favorites.add(w.id);
		return StubServer.msg("ok");
	}

	/** F5: 404 when not a favourite. */
	static Object removeFavorite(Req r) {
		if (!r.needMe().favorites.remove(Integer.valueOf(r.intArg(1)))) throw new Req.Fail(Status.NOT_FOUND, "not a favorite");
		return StubServer.msg("削除しました");
	}

	/** FP3: 200 when followed, 404 when not. */
	static Object isFollowed(Req r) {
		if (!r.needMe().favpeople.contains(r.intArg(1))) throw new Req.Fail(Status.NOT_FOUND, "not followed");
		return StubServer.msg("ok");
	}

	/** FP4: 404 for unknown members, 400 for oneself. */
	static Object follow(Req r) {
		Data.Member me = r.needMe(), m = r.data.member(r.intArg(1));
		if (m == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		if (m == me) throw new Req.Fail(Status.BAD_REQUEST, "自分はお気に入りに追加できません");
		if (!me.favpeople.contains(m.user_id)) {
			me.favpeople.add(m.user_id);
			me.favpeople_time.put(m.user_id, Data.now());
		}
		return StubServer.msg("ok");
	}

	/** FP5: 404 when not followed. */
	static Object unfollow(Req r) {
		Data.Member me = r.needMe();
		if (!me.favpeople.remove(Integer.valueOf(r.intArg(1)))) throw new Req.Fail(Status.NOT_FOUND, "not followed");
		me.favpeople_time.remove(r.intArg(1));
		return StubServer.msg("削除しました");
	}
}
