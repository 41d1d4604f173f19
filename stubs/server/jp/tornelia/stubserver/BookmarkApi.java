// Replacement of the app's web service for runs and tests here: bookmarks.
package jp.tornelia.stubserver;

class BookmarkApi {
	static void routes(StubServer s) {
	}
}
