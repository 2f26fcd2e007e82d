// Replacement for the fm_manager backend and picture server that Util/CommUtil.java names, which
// can't be had here. A small HTTP server on the JDK's com.sun.net.httpserver: the app reaches it
// through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>, so CommUtil's URLs
// stay. Every POST takes and answers the JSON fields the app writes and reads; GET serves the
// pictures below the data file's folder. State lives in memory, seeded from the data file.
package fmmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FmManagerServer {
    /** Rows a page holds. */
    public static final int PAGE = 5;

    private static final String[] PICTURE_FIELDS = {"Id", "Name", "CoinNum", "Desc", "CommentNum",
            "ShareNum", "DefaultImgUrl", "UserName", "UserImgUrl", "CreateTime"};
    private static final String[] TEXT_FIELDS = {"Id", "Content", "PraiseNum", "DiscussNum", "ShareNum"};
    private static final String[] COMMENT_FIELDS = {"Id", "Content", "UserId", "CreateTime", "Status",
            "PraiseNum", "UserName", "UserImgUrl"};

    private final HttpServer server;
    private final File dir;
    private final JsonObject data;
    private final Set<String> praised = new HashSet<>();
    private int nextId;
    /** The operation (last path segment) of every request, in order of arrival. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private FmManagerServer(int port, File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (String table : new String[]{"users", "pictures", "texts", "comments"}) {
            for (JsonElement row : data.getAsJsonArray(table)) {
                nextId = Math.max(nextId, Integer.parseInt(str(row.getAsJsonObject(), "Id")));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on port (0 picks a free one) with the state the data file holds. */
    public static FmManagerServer start(int port, File dataFile) throws IOException {
        return new FmManagerServer(port, dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port [data file]; the data file defaults to stubs/backend/data.json. */
    public static void main(String[] args) throws IOException {
        FmManagerServer s = start(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("fm_manager replacement on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if ("GET".equals(ex.getRequestMethod())) {
            File f = new File(dir, path);
            body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            status = f.isFile() ? 200 : 404;
        } else {
            String op = path.substring(path.lastIndexOf('/') + 1);
            log.add(op);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject req = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject()
                    : new JsonObject();
            JsonObject res;
            synchronized (this) {
                res = reply(op, req);
            }
            if (res == null) {
                status = 404;
                res = result("0001", "unknown operation " + op);
            }
            body = res.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject reply(String op, JsonObject req) {
        String userId = str(req, "UserId");
        switch (op) {
            case "FMqueryPictureList":
                return page("FMPicList", rows("pictures", null, null), str(req, "GroupId"), PICTURE_FIELDS, null, userId);
            case "FMqueryDocumentList":
                return page("FMContentList", rows("texts", null, null), str(req, "LastId"), TEXT_FIELDS, "1", userId);
            case "FMqueryAllComms":
                return page("FMReviewsList", rows("comments", str(req, "ModeType"), str(req, "RelationId")),
                        str(req, "LastId"), COMMENT_FIELDS, "2", userId);
            case "FMUserPraiseOp":
                return praise(str(req, "ModeType"), str(req, "RelationId"), userId);
            case "FMdiscuss":
                return discuss(req, userId);
            case "FMqueryUserInfo": {
                JsonObject user = find("users", userId);
                if (user == null) {
                    return result("0001", "用户不存在");
                }
                JsonObject res = result("0000", null);
                res.addProperty("CoinNum", str(user, "CoinNum"));
                res.addProperty("UserName", str(user, "UserName"));
                return res;
            }
            case "FMreward":
                return reward(userId, str(req, "RelationId"), str(req, "CoinNum"));
            case "FMUserRegist": {
                JsonObject user = new JsonObject();
                user.addProperty("Id", String.valueOf(++nextId));
                user.addProperty("UserName", "用户" + nextId);
                user.addProperty("CoinNum", str(data, "NewUserCoinNum"));
                data.getAsJsonArray("users").add(user);
                JsonObject res = result("0000", null);
                res.addProperty("UserId", str(user, "Id"));
                res.addProperty("UserName", str(user, "UserName"));
                return res;
            }
            default:
                return null;
        }
    }

    /**
     * The PAGE rows after the row whose Id is lastId (from the first row when it is empty), under
     * key; without key when no row follows. A field that a stored row lacks stays out of its reply.
     * With praiseMode, each row tells by IsPraise whether userId has praised it.
     */
    private JsonObject page(String key, List<JsonObject> rows, String lastId, String[] fields, String praiseMode,
                            String userId) {
        int start = 0;
        if (!lastId.isEmpty()) {
            start = rows.size();
            for (int i = 0; i < rows.size(); i++) {
                if (lastId.equals(str(rows.get(i), "Id"))) {
                    start = i + 1;
                }
            }
        }
        JsonObject res = result("0000", null);
        if (start < rows.size()) {
            JsonArray list = new JsonArray();
            for (JsonObject row : rows.subList(start, Math.min(start + PAGE, rows.size()))) {
                JsonObject out = new JsonObject();
                for (String f : fields) {
                    if (row.has(f)) {
                        out.addProperty(f, str(row, f));
                    }
                }
                if (praiseMode != null) {
                    boolean done = praised.contains(praiseMode + "/" + str(row, "Id") + "/" + userId);
                    out.addProperty("IsPraise", done ? "1" : "0");
                }
                list.add(out);
            }
            res.add(key, list);
        }
        return res;
    }

    /** A praise counts once per user and text (ModeType 1) or comment (ModeType 2). */
    private JsonObject praise(String modeType, String relationId, String userId) {
        JsonObject row = find("1".equals(modeType) ? "texts" : "2".equals(modeType) ? "comments" : "", relationId);
        if (row == null || find("users", userId) == null) {
            JsonObject res = result("0000", "点赞对象不存在");
            res.addProperty("ErrorCode", "0001");
            return res;
        }
        boolean first = praised.add(modeType + "/" + relationId + "/" + userId);
        if (first) {
            add(row, "PraiseNum", 1);
        }
        JsonObject res = result("0000", null);
        res.addProperty("ErrorCode", first ? "0000" : "0002");
        res.addProperty("PraiseNum", str(row, "PraiseNum"));
        return res;
    }

    /** Stores a comment on a picture group (ModeType 0) or a text (ModeType 1), newest first. */
    private JsonObject discuss(JsonObject req, String userId) {
        String modeType = str(req, "ModeType");
        JsonObject target = find("0".equals(modeType) ? "pictures" : "1".equals(modeType) ? "texts" : "",
                str(req, "RelationId"));
        JsonObject user = find("users", userId);
        if (target == null || user == null || str(req, "Content").isEmpty()) {
            JsonObject res = result("0001", "评论对象不存在");
            res.addProperty("ErrorCode", "0001");
            return res;
        }
        JsonObject c = new JsonObject();
        c.addProperty("Id", String.valueOf(++nextId));
        c.addProperty("ModeType", modeType);
        c.addProperty("RelationId", str(req, "RelationId"));
        c.addProperty("Content", str(req, "Content"));
        c.addProperty("UserId", userId);
        c.addProperty("UserName", str(user, "UserName"));
        c.addProperty("UserImgUrl", "");
        c.addProperty("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        c.addProperty("Status", "0");
        c.addProperty("PraiseNum", "0");
        JsonArray comments = data.getAsJsonArray("comments");
        JsonArray sorted = new JsonArray();
        sorted.add(c);
        sorted.addAll(comments);
        data.add("comments", sorted);
        add(target, "0".equals(modeType) ? "CommentNum" : "DiscussNum", 1);
        JsonObject res = result("0000", null);
        res.addProperty("ErrorCode", "0000");
        return res;
    }

    /** Moves coins from the user to the picture group. */
    private JsonObject reward(String userId, String groupId, String coinNum) {
        JsonObject user = find("users", userId);
        JsonObject group = find("pictures", groupId);
        int amount = coinNum.matches("\\d{1,9}") ? Integer.parseInt(coinNum) : 0;
        if (user == null || group == null || amount <= 0) {
            return result("0001", "打赏失败");
        }
        int bal = Integer.parseInt(str(user, "CoinNum"));
        JsonObject res;
        if (amount > bal) {
            res = result("0002", "余额不足");
        } else {
            add(user, "CoinNum", -amount);
            add(group, "CoinNum", amount);
            res = result("0000", null);
        }
        res.addProperty("CoinBal", str(user, "CoinNum"));
        return res;
    }

    private List<JsonObject> rows(String table, String modeType, String relationId) {
        List<JsonObject> rows = new ArrayList<>();
        if (data.has(table)) {
            for (JsonElement e : data.getAsJsonArray(table)) {
                JsonObject row = e.getAsJsonObject();
                if (modeType == null || (modeType.equals(str(row, "ModeType")) && relationId.equals(str(row, "RelationId")))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private JsonObject find(String table, String id) {
        for (JsonObject row : rows(table, null, null)) {
            if (str(row, "Id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static void add(JsonObject row, String field, int n) {
        row.addProperty(field, String.valueOf(Integer.parseInt(str(row, field)) + n));
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject result(String resCode, String resMsg) {
        JsonObject res = new JsonObject();
        res.addProperty("ResCode", resCode);
        if (resMsg != null) {
            res.addProperty("ResMsg", resMsg);
        }
        return res;
    }
}
