// Replacement of the app's web service for runs and tests here: favourite works and followed members.
package jp.tornelia.stubserver;

class FavoriteApi {
	static void routes(StubServer s) {
	}
}
