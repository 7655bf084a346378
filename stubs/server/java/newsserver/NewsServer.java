/*
 * NewsServer: a stand-in for the app's news server (https://api.news.example/api.php), which can't
 * be had. Written from the app's calls (see API.md): it serves that API on 127.0.0.1, answering
 * from the seed data (/newsserver/seed.json) and from what earlier calls changed (comments, likes,
 * feedback, push tokens). Images are one-colour PNG placeholders it serves itself under /img/.
 * Not a product: state lives in the instance, nothing is persisted.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServer {
	/** feed_back texts, in the order received. */
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	/** push token -> last push_enabled value ("1" or "0"). */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final HttpServer server;
	private final ExecutorService pool;
	private final String base;
	private final Map<Integer, JSONObject> news = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> channels = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();
	private final JSONArray maps, filler;
	/** All comments, newest first (guarded by this). */
	private final List<Comment> comments = new ArrayList<Comment>();
	private int nextCommentId;

	static final class Comment {
		int id, newsId, typeId, userId, favorites;
		String content, time;
	}

	static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private NewsServer(int port) throws IOException {
		try {
			JSONObject seed = loadSeed();
			JSONArray a = seed.getJSONArray("news");
			for (int i = 0; i < a.length(); i++)
				news.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
			a = seed.getJSONArray("channels");
			for (int i = 0; i < a.length(); i++)
				channels.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
			a = seed.getJSONArray("users");
			for (int i = 0; i < a.length(); i++)
				users.put(a.getJSONObject(i).getInt("user_id"), a.getJSONObject(i));
			maps = seed.getJSONArray("maps");
			filler = seed.getJSONArray("filler");
			a = seed.getJSONArray("comments");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Comment c = new Comment();
				c.id = o.getInt("comment_id");
				c.newsId = o.getInt("news_id");
				c.typeId = o.getInt("type_id");
				c.userId = o.getInt("user_id");
				c.favorites = o.getInt("favorite_count");
				c.content = o.getString("content");
				c.time = o.getString("time");
				comments.add(c);
				nextCommentId = Math.max(nextCommentId, c.id);
			}
		} catch (JSONException e) {
			throw new IOException("bad seed.json: " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "news-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	private static JSONObject loadSeed() throws IOException, JSONException {
		try (InputStream in = NewsServer.class.getResourceAsStream("/newsserver/seed.json")) {
			if (in == null)
				throw new IOException("resource /newsserver/seed.json not found");
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static NewsServer start(int port) throws IOException {
		NewsServer s = new NewsServer(port);
		s.server.start();
		return s;
	}

	public String url() {
		return base + "/api.php?action=";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		NewsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.url());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if ("/api.php".equals(path)) {
				Map<String, String> p = new HashMap<String, String>();
				parseForm(ex.getRequestURI().getRawQuery(), p);
				String action = p.get("action");
				if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
					parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
				if (action != null)
					p.put("action", action);
				send(ex, 200, "application/json; charset=utf-8", answer(p).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/img/[A-Za-z0-9_.-]+\\.png")) {
				send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Parses k=v&k=v; the text holds the raw bytes as ISO-8859-1 chars (raw UTF-8 may be among them). */
	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		String s = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a stray '%': keep the text as sent
		}
	}

	/** A 160x90 PNG of one mid-tone colour derived from the name. */
	static byte[] png(String name) throws IOException {
		int h = name.hashCode() * 0x9E3779B1;
		int rgb = Color.HSBtoRGB(((h >>> 8) % 360) / 360f, 0.35f + ((h >>> 4) & 7) * 0.04f, 0.62f + (h & 15) * 0.015f);
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[160 * 90];
		Arrays.fill(px, rgb);
		img.setRGB(0, 0, 160, 90, px, 0, 160);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- API ----

	private JSONObject answer(Map<String, String> p) throws JSONException {
		try {
			synchronized (this) {
				return action(p);
			}
		} catch (ApiError e) {
			return error(e.status, e.getMessage());
		} catch (JSONException | RuntimeException e) {
			return error(500, "服务器错误：" + e);
		}
	}

	private static JSONObject error(int status, String text) throws JSONException {
		return new JSONObject().put("status", status).put("massage", text).put("message", text);
	}

	private JSONObject action(Map<String, String> p) throws JSONException, ApiError {
		String action = str(p, "action");
		JSONObject ok = new JSONObject().put("status", 200);
		switch (action) {
		case "get_map": {
			String size = p.getOrDefault("size", "").replaceAll("[^A-Za-z0-9]", "");
			JSONArray imgs = new JSONArray();
			for (int i = 0; i < maps.length(); i++)
				imgs.put(new JSONObject().put("image_url", img(maps.getString(i) + (size.isEmpty() ? "" : "_" + size))));
			return ok.put("images", imgs);
		}
		case "token": {
			String token = str(p, "token"), on = str(p, "push_enabled");
			if (!on.equals("1") && !on.equals("0"))
				throw new ApiError(400, "参数错误：push_enabled");
			tokens.put(token, on);
			return ok.put("message", "推送设置已保存");
		}
		case "second_title": {
			int type = num(p, "type_id");
			if (type < 1 || type > 3)
				throw new ApiError(404, "栏目类型不存在");
			JSONArray result = new JSONArray();
			for (JSONObject c : channels.values())
				if (c.getInt("type") == type)
					result.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title")).put("display", c.getInt("display")));
			return ok.put("result", result);
		}
		case "news_list": {
			JSONObject c = channel(p, 1);
			JSONArray rows = c.getJSONArray("rows"), stick = c.optJSONArray("stick");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject sub = rows.optJSONObject(i);
				if (sub == null) {
					int id = rows.getInt(i);
					boolean pinned = false;
					for (int k = 0; stick != null && k < stick.length(); k++)
						pinned |= stick.getInt(k) == id;
					out.add(newsRow(id, pinned));
				} else {
					JSONArray subNews = new JSONArray(), ids = sub.getJSONArray("news");
					for (int k = 0; k < ids.length(); k++)
						subNews.put(newsRow(ids.getInt(k), false));
					out.add(new JSONObject().put("subject_title", sub.getString("subject")).put("subject_news", subNews));
				}
			}
			return paged(ok, out, p);
		}
		case "picture_list": {
			JSONArray rows = channel(p, 3).getJSONArray("rows");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject n = news.get(rows.getInt(i));
				List<String> imgs = images(n);
				out.add(new JSONObject().put("news_id", n.getInt("id")).put("news_title", n.getString("title"))
						.put("news_comment", commentCount(n.getInt("id"))).put("news_count", imgs.size())
						.put("news_url", imgs.isEmpty() ? "" : imgs.get(0)));
			}
			return paged(ok, out, p);
		}
		case "video_list": {
			JSONArray rows = channel(p, 2).getJSONArray("rows");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject n = news.get(rows.getInt(i));
				out.add(new JSONObject().put("news_id", n.getInt("id")).put("news_title", n.getString("title"))
						.put("news_minute", n.getString("minute")).put("thumb", images(n).get(0))
						.put("news_url", video(n.getInt("id"))));
			}
			return paged(ok, out, p);
		}
		case "get_news":
		case "get_video": {
			boolean isVideo = action.equals("get_video");
			JSONObject n = item(p, isVideo ? 2 : 1);
			num(p, "type_id");
			int id = n.getInt("id");
			JSONObject r = new JSONObject().put("news_title", n.getString("title")).put("news_source", n.getString("source"))
					.put("news_time", n.getString("time")).put("comment_count", commentCount(id));
			if (isVideo)
				r.put("news_video_url", video(id)).put("thumb", images(n).get(0));
			r.put("news_content", content(n));
			JSONArray rel = new JSONArray(), relIds = n.optJSONArray("rel");
			for (int i = 0; relIds != null && i < relIds.length(); i++) {
				JSONObject o = news.get(relIds.getInt(i));
				if (o != null)
					rel.put(new JSONObject().put("news_id", o.getInt("id")).put("news_type", o.getInt("type"))
							.put("type_id", o.getInt("type")).put("news_title", o.getString("title")));
			}
			List<Comment> hot = commentsOf(id);
			hot.sort((a, b) -> b.favorites - a.favorites);
			JSONArray hotRows = new JSONArray();
			for (Comment c : hot.subList(0, Math.min(3, hot.size())))
				hotRows.put(commentRow(c));
			return ok.put("result", r.put("news_rel", rel).put("news_comment", hotRows));
		}
		case "get_image": {
			JSONObject n = item(p, 3);
			num(p, "type_id");
			JSONArray caps = n.getJSONArray("caps"), imgs = new JSONArray();
			List<String> urls = images(n);
			for (int i = 0; i < urls.size(); i++)
				imgs.put(new JSONObject().put("img_url", urls.get(i)).put("img_content", caps.getString(i)));
			return ok.put("result", new JSONObject().put("news_title", n.getString("title"))
					.put("news_comment", commentCount(n.getInt("id"))).put("news_images", imgs));
		}
		case "get_newscomment": {
			JSONObject n = item(p, 0);
			num(p, "type_id");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (Comment c : commentsOf(n.getInt("id")))
				out.add(commentRow(c));
			return paged(ok, out, p);
		}
		case "add_comment": {
			JSONObject n = item(p, 0);
			int typeId = num(p, "type_id");
			JSONObject u = user(p);
			String text = str(p, "comment_content");
			if (text.trim().isEmpty())
				throw new ApiError(400, "评论内容不能为空");
			Comment c = new Comment();
			c.id = ++nextCommentId;
			c.newsId = n.getInt("id");
			c.typeId = typeId;
			c.userId = u.getInt("user_id");
			c.content = text;
			c.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			comments.add(0, c);
			return ok.put("message", "评论成功");
		}
		case "modify_laud": {
			Comment c = comment(p);
			c.favorites++;
			return ok.put("result", new JSONObject().put("comment_count", c.favorites)).put("message", "点赞成功");
		}
		case "get_mycomment": {
			int uid = user(p).getInt("user_id");
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (Comment c : comments) {
				if (c.userId != uid)
					continue;
				JSONObject n = news.get(c.newsId);
				out.add(new JSONObject().put("id", c.id).put("comment_content", c.content).put("comment_time", c.time)
						.put("favorite_count", c.favorites).put("news_title", n.getString("title"))
						.put("news_type", n.getInt("type")).put("news_id", c.newsId).put("type_id", c.typeId));
			}
			return paged(ok, out, p);
		}
		case "del_mycomment":
			comments.remove(comment(p));
			return ok.put("message", "删除成功");
		case "feed_back": {
			user(p);
			String text = str(p, "feed_content");
			if (text.trim().isEmpty())
				throw new ApiError(400, "反馈内容不能为空");
			feedback.add(text);
			return ok.put("message", "感谢您的反馈！");
		}
		case "login": {
			String name = str(p, "username"), pass = str(p, "password");
			for (JSONObject u : users.values())
				if (u.getString("username").equals(name) && u.getString("password").equals(pass))
					return ok.put("result", new JSONObject().put("user_id", u.getInt("user_id"))
							.put("username", name).put("userface", img(u.getString("userface")))).put("message", "登录成功");
			throw new ApiError(401, "用户名或密码错误");
		}
		default:
			throw new ApiError(404, "未知的接口：" + action);
		}
	}

	// ---- helpers ----

	private static String str(Map<String, String> p, String k) throws ApiError {
		String v = p.get(k);
		if (v == null)
			throw new ApiError(400, "缺少参数：" + k);
		return v;
	}

	private static int num(Map<String, String> p, String k) throws ApiError {
		try {
			return Integer.parseInt(str(p, k).trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "参数错误：" + k);
		}
	}

	/** The channel named by type_id, which must be of the given kind (1 news, 2 video, 3 pictures). */
	private JSONObject channel(Map<String, String> p, int kind) throws ApiError, JSONException {
		JSONObject c = channels.get(num(p, "type_id"));
		if (c == null || c.getInt("type") != kind)
			throw new ApiError(404, "栏目不存在");
		return c;
	}

	/** The news named by news_id; kind 0 = any, else its news_type must match. */
	private JSONObject item(Map<String, String> p, int kind) throws ApiError, JSONException {
		JSONObject n = news.get(num(p, "news_id"));
		if (n == null || (kind != 0 && n.getInt("type") != kind))
			throw new ApiError(404, "新闻不存在");
		return n;
	}

	private JSONObject user(Map<String, String> p) throws ApiError {
		JSONObject u = users.get(num(p, "user_id"));
		if (u == null)
			throw new ApiError(404, "用户不存在");
		return u;
	}

	private Comment comment(Map<String, String> p) throws ApiError {
		int id = num(p, "comment_id");
		for (Comment c : comments)
			if (c.id == id)
				return c;
		throw new ApiError(404, "评论不存在");
	}

	private List<Comment> commentsOf(int newsId) {
		List<Comment> out = new ArrayList<Comment>();
		for (Comment c : comments)
			if (c.newsId == newsId)
				out.add(c);
		return out;
	}

	private int commentCount(int newsId) {
		return commentsOf(newsId).size();
	}

	private JSONObject commentRow(Comment c) throws JSONException {
		JSONObject u = users.get(c.userId);
		return new JSONObject().put("comment_id", c.id).put("user_name", u.getString("username"))
				.put("comment_content", c.content).put("comment_time", c.time).put("favorite_count", c.favorites)
				.put("head_url", img(u.getString("userface")));
	}

	private JSONObject paged(JSONObject ok, List<JSONObject> rows, Map<String, String> p) throws ApiError, JSONException {
		int size = num(p, "page_size"), page = num(p, "page_num");
		if (size < 1 || page < 1)
			throw new ApiError(400, "分页参数错误");
		JSONArray result = new JSONArray();
		for (long i = (long) (page - 1) * size; i < Math.min((long) page * size, rows.size()); i++)
			result.put(rows.get((int) i));
		return ok.put("page", new JSONObject().put("page_num", page).put("page_size", size).put("count", rows.size()))
				.put("result", result);
	}

	private JSONObject newsRow(int id, boolean stick) throws JSONException {
		JSONObject n = news.get(id);
		List<String> imgs = images(n);
		return new JSONObject().put("news_id", id).put("news_type", n.getInt("type")).put("news_title", n.getString("title"))
				.put("comment_count", commentCount(id)).put("news_desc", n.getString("desc"))
				.put("news_images", new JSONArray(imgs.subList(0, Math.min(3, imgs.size()))))
				.put("images_count", imgs.size()).put("news_stick", stick ? "1" : "0");
	}

	/** Image URLs of a news: article images (text), the thumb (video) or the set's pictures. */
	private List<String> images(JSONObject n) throws JSONException {
		int id = n.getInt("id"), type = n.getInt("type");
		List<String> out = new ArrayList<String>();
		if (type == 2)
			out.add(img("v" + id));
		int count = type == 1 ? n.optInt("img") : type == 3 ? n.getJSONArray("caps").length() : 0;
		for (int k = 1; k <= count; k++)
			out.add(img((type == 1 ? "n" : "p") + id + "_" + k));
		return out;
	}

	/** Article HTML: the desc, body and two filler paragraphs, with the article images between them. */
	private String content(JSONObject n) throws JSONException {
		int id = n.getInt("id");
		String[] paras = { n.getString("desc"), n.getString("body"), filler.getString(id % filler.length()),
				filler.getString((id + 1) % filler.length()) };
		List<String> imgs = n.getInt("type") == 1 ? images(n) : new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.max(paras.length, imgs.size()); i++) {
			if (i < paras.length)
				sb.append("<p>").append(paras[i]).append("</p>");
			if (i < imgs.size())
				sb.append("<img _lazysrc=\"").append(imgs.get(i)).append("\">");
		}
		return sb.toString();
	}

	private String img(String name) {
		return base + "/img/" + name + ".png";
	}

	private String video(int id) {
		return base + "/video/" + id + ".mp4";
	}
}
