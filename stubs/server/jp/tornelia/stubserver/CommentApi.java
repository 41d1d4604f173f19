// Replacement of the app's web service for runs and tests here: comments on works and on profiles.
package jp.tornelia.stubserver;

class CommentApi {
	static void routes(StubServer s) {
	}
}
