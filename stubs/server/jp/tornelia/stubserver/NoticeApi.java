// Replacement of the app's web service for runs and tests here: notices.
package jp.tornelia.stubserver;

class NoticeApi {
	static void routes(StubServer s) {
	}
}
