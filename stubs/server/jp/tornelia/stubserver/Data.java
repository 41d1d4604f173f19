// Replacement of the app's web service for runs and tests here: the data it holds (loaded from the JSON data file) and the JSON shapes it answers.
package jp.tornelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Data {
	static class Member {
		int user_id, public_birthday, public_sex, public_favorites;
		String name, email, password, introduction, birthday, sex, signup_time, status;
		/** name in images, or null */
		String image;
		/** ids of favourite works */
		List<Integer> favorites = new ArrayList<>();
		/** user_ids of followed members */
		List<Integer> favpeople = new ArrayList<>();
		/** push registration ids of the member's devices */
		List<String> devices = new ArrayList<>();
		/** linked Twitter account id, or null */
		String twitter_id;
		/** user_id → time the member followed that member (fav_add_time) */
		Map<Integer, String> favpeople_time = new HashMap<>();
	}

	static class Access {
		int yesterday, last_week, last_month, total;
	}

	static class WorkTag {
		int id, is_locked;
		String name;
	}

	static class Tag {
		int id;
		String name;
	}

	/** A novel page (title, body) or a manga page (title, image). */
	static class Section {
		int id, locked;
		String title, body, image;
	}

	static class Work {
		int id, author_id, is_public, is_completed, is_all_tags_locked, enable_tweet;
		/** novel | manga | illust */
		String content_type, title, summary = "", release_time, update_time, image, password;
		List<WorkTag> tags = new ArrayList<>();
		Access access = new Access();
		/** ids of members who liked it */
		List<Integer> likes = new ArrayList<>();
		List<Section> sections = new ArrayList<>();
		List<Section> drafts = new ArrayList<>();
		/** the work an illust is attached to (0 = none) */
		int parent_id;
	}

	/** A work comment (novel_id) or a profile comment (owner_id); mention_id = user_id of the writer replied to (0 = none). */
	static class Comment {
		int id, novel_id, owner_id, writer_id, mention_id;
		String body, create_time;
	}

	static class Series {
		int id, author_id;
		String title, summary;
		List<Integer> novel_ids = new ArrayList<>();
	}

	/** A member's bookmark: the page (section) of a work. */
	static class Bookmark {
		int user_id, novel_id, section_id;
		String create_time;
	}

	/** A notice to a member; type novelComment | novelUpdate | novelRelease | userComment, type_param_1 = work id. */
	static class Notice {
		int id, user_id, is_unread, type_param_1;
		String type, content_type, message, create_time;
	}

	/** A temporary registration (tmpregister). */
	static class Pending {
		String email, password;
	}

	List<Member> members = new ArrayList<>();
	List<Work> works = new ArrayList<>();
	List<Tag> tags = new ArrayList<>();
	List<Comment> comments = new ArrayList<>();
	List<Series> series = new ArrayList<>();
	List<Bookmark> bookmarks = new ArrayList<>();
	List<Notice> notices = new ArrayList<>();
	/** file name → base64 PNG/JPEG */
	Map<String, String> images = new HashMap<>();

	transient List<Pending> pending = new ArrayList<>();
	/** FSNOVELSID → user_id */
	transient Map<String, Integer> sessions = new HashMap<>();
	/** FSNOVELSID → ids of the works unlocked with their password in that session */
	transient Map<String, Set<Integer>> unlocked = new HashMap<>();
	/** FSNOVELSID of the request being answered (requests are answered one at a time), or null */
	transient String sid;
	transient Map<String, byte[]> imageBytes = new HashMap<>();
	transient byte[] placeholder;

	static Data load(String json) {
		Data d = StubServer.GSON.fromJson(json, Data.class);
		for (Map.Entry<String, String> e : d.images.entrySet()) d.imageBytes.put(e.getKey(), Base64.getMimeDecoder().decode(e.getValue()));
		for (Work w : d.works)
			for (WorkTag g : w.tags)
				if (d.tagId(g.name) == 0) {
					Tag t = new Tag();
					t.name = g.name;
					for (Tag o : d.tags) t.id = Math.max(t.id, o.id);
					t.id++;
					d.tags.add(t);
				}
		return d;
	}

	Member member(int id) {
		for (Member m : members) if (m.user_id == id) return m;
		return null;
	}

	Work work(int id) {
		for (Work w : works) if (w.id == id) return w;
		return null;
	}

	/** Adds an unread notice for the member (type novelComment | novelUpdate | novelRelease | userComment; w may be null). */
	void notice(int userId, String type, Work w, String message) {
		Notice n = new Notice();
		for (Notice o : notices) n.id = Math.max(n.id, o.id);
		n.id++;
		n.user_id = userId;
		n.is_unread = 1;
		n.type = type;
		n.content_type = w == null ? "" : w.content_type;
		n.type_param_1 = w == null ? 0 : w.id;
		n.message = message;
		n.create_time = now();
		notices.add(n);
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	/** Whether the viewer (may be null) may see the work: public, or the viewer's own. */
	static boolean visible(Work w, Member viewer) {
		return w != null && (w.is_public > 0 || viewer != null && viewer.user_id == w.author_id);
	}

	/** Whether the work's password still hides it from the viewer: not for its author, nor once the session unlocked it. */
	boolean locked(Work w, Member viewer) {
		if (w.password == null || w.password.isEmpty() || viewer != null && viewer.user_id == w.author_id) return false;
		Set<Integer> open = sid == null ? null : unlocked.get(sid);
		return open == null || !open.contains(w.id);
	}

	int tagId(String name) {
		for (Tag t : tags) if (t.name.equals(name)) return t.id;
		return 0;
	}

	/** The image's bytes; novel_* and prof_* names not held get a generated grey placeholder. */
	byte[] imageBytes(String name) {
		byte[] b = imageBytes.get(name);
		if (b != null || !(name.startsWith("novel_") || name.startsWith("prof_"))) return b;
		if (placeholder == null) {
			BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) img.setRGB(x, y, 0xdddddd);
			placeholder = png(img);
		}
		return placeholder;
	}

	static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** ImageData: thumb and full both name the held image, or the placeholder when there is none. */
	JsonObject imageData(String base, String name, String placeholderName) {
		if (name == null || !imageBytes.containsKey(name)) name = placeholderName;
		int w = 200, h = 200;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes(name)));
			w = img.getWidth();
			h = img.getHeight();
		} catch (IOException | RuntimeException e) {
			// 既定の大きさのまま
		}
		JsonObject size = new JsonObject();
		size.addProperty("url", base + "images/" + name);
		size.addProperty("width", w);
		size.addProperty("height", h);
		JsonObject o = new JsonObject();
		o.add("full", size);
		o.add("thumb", size);
		return o;
	}

	/** Person (PERSON-FULL). */
	JsonObject person(Member m, String base) {
		JsonObject o = new JsonObject();
		o.addProperty("user_id", m.user_id);
		o.addProperty("name", m.name);
		o.addProperty("introduction", m.introduction);
		o.addProperty("birthday", m.birthday);
		o.addProperty("sex", m.sex);
		o.addProperty("public_birthday", m.public_birthday);
		o.addProperty("public_sex", m.public_sex);
		o.addProperty("public_favorites", m.public_favorites);
		o.addProperty("signup_time", m.signup_time);
		o.addProperty("status", m.status);
		o.add("profile_image", imageData(base, m.image, "prof_noimage.png"));
		return o;
	}

	/** PublicNovel (every field the client reads); viewer may be null, rankPt is 0 outside rank lists. */
	JsonObject novel(Work w, String base, Member viewer, int rankPt) {
		JsonObject o = new JsonObject();
		o.addProperty("id", w.id);
		o.addProperty("author_id", w.author_id);
		o.addProperty("is_completed", w.is_completed);
		o.addProperty("is_public", w.is_public);
		o.addProperty("status", w.is_public > 0 ? "public" : "private");
		o.addProperty("status_label", w.is_public > 0 ? "公開" : "非公開");
		o.addProperty("is_all_tags_locked", w.is_all_tags_locked);
		o.addProperty("content_type", w.content_type);
		o.addProperty("title", w.title);
		o.addProperty("summary", w.summary);
		o.addProperty("release_time", w.release_time);
		o.addProperty("update_time", w.update_time);
		o.add("novel_images", imageData(base, w.image, "novel_noimage.png"));
		JsonObject series = new JsonObject();
		series.addProperty("id", 0);
		series.addProperty("title", "");
		for (Series s : this.series)
			if (s.novel_ids.contains(w.id)) {
				series.addProperty("id", s.id);
				series.addProperty("title", s.title);
			}
		o.add("series", series);
		JsonArray tags = new JsonArray();
		for (WorkTag g : w.tags) {
			int count = 0;
			for (Work x : works) for (WorkTag t : x.tags) if (x.is_public > 0 && t.name.equals(g.name)) count++;
			JsonObject t = new JsonObject();
			t.addProperty("id", g.id);
			t.addProperty("tag_id", tagId(g.name));
			t.addProperty("is_locked", g.is_locked);
			t.addProperty("count", String.valueOf(count));
			t.addProperty("name", g.name);
			tags.add(t);
		}
		o.add("tags", tags);
		int favorites = 0;
		for (Member m : members) if (m.favorites.contains(w.id)) favorites++;
		o.addProperty("count_section", w.sections.size());
		o.addProperty("count_like", w.likes.size());
		o.addProperty("count_favorite", favorites);
		o.addProperty("rank_pt", rankPt);
		Member author = member(w.author_id);
		o.addProperty("author", author == null ? "" : author.name);
		o.addProperty("section_title", "");
		o.addProperty("section_seq", 0);
		o.addProperty("latest_section_seq", w.sections.size());
		o.addProperty("enable_tweet", w.enable_tweet);
		o.add("access", StubServer.GSON.toJsonTree(w.access));
		o.addProperty("require_password", locked(w, viewer) ? 1 : 0);
		return o;
	}
}
