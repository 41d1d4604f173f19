// Replacement of the app's web service for runs and tests here: the tag cloud and search.
package jp.tornelia.stubserver;

class TagApi {
	static void routes(StubServer s) {
	}
}
