// Replacement of the app's web service for runs and tests here: tags (the tags of public works).
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TagApi {
	static void routes(StubServer s) {
		s.route("GET", "/api/tag", TagApi::list);
	}

	/** T1: the tags of public works (with q: names containing q), most used first. */
	static Object list(Req r) {
		String q = r.param("q").trim();
		Map<String, Integer> count = new LinkedHashMap<>();
		for (Data.Work w : r.data.works)
			if (w.is_public > 0)
				for (Data.WorkTag g : w.tags)
					if (g.name.contains(q)) count.merge(g.name, 1, Integer::sum);
		List<String> names = new ArrayList<>(count.keySet());
		names.sort((a, b) -> count.get(b) - count.get(a));
		JsonArray out = new JsonArray();
		for (String name : names) {
			JsonObject t = new JsonObject();
			t.addProperty("id", r.data.tagId(name));
			t.addProperty("tag_id", r.data.tagId(name));
			t.addProperty("is_locked", 0);
			t.addProperty("count", String.valueOf(count.get(name)));
			t.addProperty("name", name);
			out.add(t);
		}
		return out;
	}
}
