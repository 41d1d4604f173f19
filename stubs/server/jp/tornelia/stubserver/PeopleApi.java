// Replacement of the app's web service for runs and tests here: people (member profiles).
package jp.tornelia.stubserver;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class PeopleApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/people/{id}", PeopleApi::person);
	}

	/** {id} is a user_id or @me (401 without a session). */
	static Object person(Req r) {
		Data.Member m = "@me".equals(r.arg(1)) ? r.needMe() : r.data.member(r.intArg(1));
		if (m == null) throw new Req.Fail(Status.NOT_FOUND, "not found");
		return r.data.person(m, r.base());
	}
}
