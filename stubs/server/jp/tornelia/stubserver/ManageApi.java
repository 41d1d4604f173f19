// Replacement of the app's web service for runs and tests here: the /manage pages called through Volley (work and profile images).
package jp.tornelia.stubserver;

class ManageApi {
	static void routes(StubServer s) {
	}
}
