// Replacement of the app's web service for runs and tests here: owner image management (/manage/*: rotate, upload, delete).
package jp.tornelia.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class ManageApi {
	/** An illust image wider or higher than this many pixels, or larger than MAX_BYTES, is refused with {"message":"isInvalid"}. */
	static final int MAX_SIDE = 4000;
	static final int MAX_BYTES = 5 * 1024 * 1024;

	static void routes(StubServer s) {
		for (String kind : new String[] {"novel", "manga"}) {
			s.route("GET", "/manage/" + kind + "/edit-novelimg/id/{id}/rotate/clockwise", r -> rotateWork(r));
			s.route("POST", "/manage/" + kind + "/edit-novelimg/id/{id}", r -> uploadWork(r, "novelimg"));
			s.route("GET", "/manage/" + kind + "/edit-novelimg-delete/id/{id}", ManageApi::deleteWorkImage);
		}
		s.route("POST", "/manage/illust/edit-illustimg/id/{id}", r -> uploadWork(r, "illustimg"));
		s.route("GET", "/manage/illust/delete/id/{id}", ManageApi::deleteWorkImage);
		s.route("GET", "/manage/profile/image/rotate/clockwise", ManageApi::rotateProfile);
		s.route("POST", "/manage/profile/image", ManageApi::uploadProfile);
		s.route("GET", "/manage/profile/image-delete", ManageApi::deleteProfileImage);
	}

	static BufferedImage read(byte[] b) {
		try {
			return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
		} catch (IOException e) {
			return null;
		}
	}

	static boolean isPng(byte[] b) {
		return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	static boolean isJpeg(byte[] b) {
		return b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
	}

	/** Whether an illust image breaks the size rule (MAX_SIDE, MAX_BYTES). */
	static boolean tooLarge(byte[] b) {
		BufferedImage img = read(b);
		return b.length > MAX_BYTES || img != null && (img.getWidth() > MAX_SIDE || img.getHeight() > MAX_SIDE);
	}

	/** The uploaded file part, stored among the images under a new name (PNG and JPEG kept as sent, others made PNG); 400 when missing or not an image. */
	static String store(Req r, String part) throws IOException {
		byte[] b = r.file(part);
		BufferedImage img = read(b);
		if (img == null) throw new Req.Fail(Status.BAD_REQUEST, "画像を送ってください");
		if (!isPng(b) && !isJpeg(b)) b = Data.png(img);
		return put(r.data, b, isJpeg(b) ? "jpg" : "png");
	}

	/** Numbers of stored images: never used twice, so a changed image never has the URL of an earlier one. */
	private static final AtomicInteger uploads = new AtomicInteger();

	static String put(Data d, byte[] b, String ext) {
		String name;
		do name = "u" + uploads.incrementAndGet() + "." + ext;
		while (d.imageBytes.containsKey(name));
		d.imageBytes.put(name, b);
		return name;
	}

	/** The image turned a quarter clockwise, stored under a new name (so cached copies of the old one are not shown); 404 when there is none. */
	static String rotated(Data d, String name) throws IOException {
		BufferedImage src = name == null ? null : read(d.imageBytes.get(name));
		if (src == null) throw new Req.Fail(Status.NOT_FOUND, "画像がありません");
		boolean jpeg = name.matches(".*\\.jpe?g");
		int w = src.getWidth(), h = src.getHeight();
		BufferedImage dst = new BufferedImage(h, w, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst.setRGB(h - 1 - y, x, src.getRGB(x, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, jpeg ? "jpg" : "png", out);
		d.imageBytes.remove(name);
		return put(d, out.toByteArray(), jpeg ? "jpg" : "png");
	}

	/** M1, M4. */
	static Object rotateWork(Req r) throws IOException {
		Data.Work w = NovelApi.own(r);
		w.image = rotated(r.data, w.image);
		return StubServer.msg("ok");
	}

	/** M2, M5 (part novelimg), M7 (part illustimg: {"message":"isInvalid"} when too large). */
	static Object uploadWork(Req r, String part) throws IOException {
		Data.Work w = NovelApi.own(r);
		byte[] b = r.file(part);
		if ("illustimg".equals(part) && b != null && tooLarge(b)) return StubServer.msg("isInvalid");
		w.image = store(r, part);
		return StubServer.msg("ok");
	}

	/** M3, M6, M8: back to the placeholder. */
	static Object deleteWorkImage(Req r) {
		NovelApi.own(r).image = null;
		return StubServer.msg("ok");
	}

	/** M9. */
	static Object rotateProfile(Req r) throws IOException {
		Data.Member me = r.needMe();
		me.image = rotated(r.data, me.image);
		return StubServer.msg("ok");
	}

	/** M10: part profimg. */
	static Object uploadProfile(Req r) throws IOException {
		r.needMe().image = store(r, "profimg");
		return StubServer.msg("ok");
	}

	/** M11. */
	static Object deleteProfileImage(Req r) {
		r.needMe().image = null;
		return StubServer.msg("ok");
	}
}
