// Replacement of the app's web service for runs and tests here: manga pages and drafts of a work.
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.List;

class MangaApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/novel/{id}/mangasection", MangaApi::pages);
		s.route("POST", "/api/novel/{id}/mangasection", NovelApi::publishDraft);
		s.route("POST", "/api/novel/{id}/mangasection/{sectionId}", r -> editPage(r, NovelApi.own(r).sections));
		s.route("DELETE", "/api/novel/{id}/mangasection/{sectionId}", r -> NovelApi.deleteSection(r, NovelApi.own(r).sections));
		s.route("POST", "/api/novel/{id}/mangadraft", MangaApi::createDraft);
		s.route("POST", "/api/novel/{id}/mangadraft/{draftId}", r -> editPage(r, NovelApi.own(r).drafts));
		s.route("DELETE", "/api/novel/{id}/mangadraft/{draftId}", r -> NovelApi.deleteSection(r, NovelApi.own(r).drafts));
		// the 1 of POST /api/novel/1/manga is a placeholder: it creates a manga
		s.route("POST", "/api/novel/{id}/manga", r -> r.data.novel(NovelApi.newWork(r, "manga"), r.base(), r.me(), 0));
		s.route("PUT", "/api/novel/{id}/manga", r -> NovelApi.editMeta(r, NovelApi.own(r)));
	}

	/** G1: the pages; all locked (no image) while the work's password locks it for the viewer. */
	static Object pages(Req r) {
		Data.Work w = NovelApi.visible(r);
		boolean locked = r.data.locked(w, r.me());
		JsonArray out = new JsonArray();
		for (Data.Section s : w.sections) out.add(NovelApi.sectionJson(r, w, s, w.sections.indexOf(s) + 1, locked || s.locked > 0));
		return out;
	}

	/** G3, G6 (multipart): title, and mangaimg (with ext) when a new image was picked. */
	static Object editPage(Req r, List<Data.Section> list) throws IOException {
		Data.Section s = NovelApi.section(r, list);
		if (r.files.containsKey("mangaimg")) s.image = ManageApi.store(r, "mangaimg");
		if (r.params.containsKey("title")) s.title = r.param("title");
		Data.Work w = r.data.work(r.intArg(1));
		if (list == w.sections) NovelApi.touched(w);
		return NovelApi.sectionJson(r, w, s, list.indexOf(s) + 1, false);
	}

	/** G5 (multipart): title, mangaimg (optional, with ext); answers the draft with its id. */
	static Object createDraft(Req r) throws IOException {
		Data.Work w = NovelApi.own(r);
		Data.Section d = new Data.Section();
		d.id = NovelApi.nextSectionId(r.data);
		d.title = r.param("title");
		if (r.files.containsKey("mangaimg")) d.image = ManageApi.store(r, "mangaimg");
		w.drafts.add(d);
		return NovelApi.sectionJson(r, w, d, w.drafts.size(), false);
	}
}
