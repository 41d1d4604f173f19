// Replacement of the app's web service for runs and tests here: series and their works.
package jp.tornelia.stubserver;

class SeriesApi {
	static void routes(StubServer s) {
	}
}
