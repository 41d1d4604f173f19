// Replacement of the app's web service for runs and tests here: manga pages and drafts of a work.
package jp.tornelia.stubserver;

class MangaApi {
	static void routes(StubServer s) {
	}
}
