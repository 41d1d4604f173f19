// Replacement of the app's web service for runs and tests here: illustrations (own list, delete, upload).
package jp.tornelia.stubserver;

class IllustApi {
	static void routes(StubServer s) {
	}
}
