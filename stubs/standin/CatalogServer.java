package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's catalog and account API: JSON over HTTP, served from the start state in
 * stubs/catalog.json (genres, artists, albums with tracks and photos, users, the about and contact
 * messages). Requests are matched by path only, with or without a trailing slash; params come from
 * the form body (or the query). The track charts page through the free tracks and the tracks by sales. Logins, new users and device subscriptions live in memory. Image and
 * audio URLs point back at this server: "<image>/r/WxH" is a solid PNG of that size, a track's
 * audioUrl a short WAV of silence.
 */
public class CatalogServer implements HttpHandler {

    static final String[] ROLES = {"singer", "player", "composer", "arranger", "poet"};
    /** Items per kind in the overall search; the per-kind searches page through the rest. */
    static final int OVERALL_LIMIT = 10;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern IMAGE = Pattern.compile("/media/image/(.+?)(?:/r/(\\d+)x(\\d+))?");
    static final Pattern AUDIO = Pattern.compile("/media/audio/([^/]+)\\.wav");
    static final int DEFAULT_IMAGE_SIZE = 300, MAX_IMAGE_SIZE = 2048;

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static CatalogServer instance;

    private final Data data;
    private final Map<String, GenreNode> genres = new HashMap<>();
    private final Map<String, ArtistData> artists = new HashMap<>();
    private final Map<String, AlbumData> albums = new HashMap<>();
    private final Map<String, TrackData> tracks = new LinkedHashMap<>();
    private final Set<String> images = new HashSet<>();
    private final List<User> users = new ArrayList<>();
    /** Login token to the user's email. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Device id to the day (epoch day) its subscription ends. */
    private final Map<String, Long> devices = new HashMap<>();

    public static void register(HttpServer server) {
        instance = new CatalogServer(load("catalog.json", Data.class));
        server.createContext("/service/", instance);
        server.createContext("/api/about", instance);
        server.createContext("/sdp/resource/example/3g/getMessage", instance);
        server.createContext("/media/", instance);
    }

    /**
     * A test's own call: gives the device a subscription of the given days from today, which
     * authenticate-by-device then reports. No device has one at start.
     */
    public static void subscribe(String deviceId, int days) {
        synchronized (instance) {
            instance.devices.put(deviceId, today() + days);
        }
    }

    /** Reads stubs/<name> into the given type, from the project root or, failing that, beside target/classes. */
    static <T> T load(String name, Class<T> type) {
        File file = new File("stubs", name);
        try {
            if (!file.exists()) {
                // target/classes -> the project root
                File classes = new File(CatalogServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes.getParentFile().getParentFile(), "stubs/" + name);
            }
            try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                return gson.fromJson(in, type);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    CatalogServer(Data data) {
        this.data = data;
        for (GenreNode genre : data.genres) {
            genres.put(genre.id, genre);
            if (genre.children != null) {
                for (GenreNode child : genre.children) {
                    child.parent = genre.id;
                    genres.put(child.id, child);
                }
            }
        }
        for (ArtistData artist : data.artists) {
            artists.put(artist.id, artist);
            if (!artist.noImage) images.add("artist/" + artist.id);
        }
        for (AlbumData album : data.albums) {
            albums.put(album.id, album);
            images.add("album/" + album.id);
            for (int i = 1; i <= album.photos; i++) images.add("album/" + album.id + "/photo/" + i);
            for (TrackData track : album.tracks) {
                track.album = album;
                tracks.put(track.id, track);
            }
        }
        users.addAll(Arrays.asList(data.users));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Request request = new Request(exchange);
            if (path.startsWith("/media/")) {
                media(exchange, path);
                return;
            }
            if (path.startsWith("/service/") && !path.startsWith("/service/user/") && !request.authorized()) {
                send(exchange, 401, error(401, "invalid login token"));
                return;
            }
            Object reply = route(path, request);
            if (reply == null) send(exchange, 404, error(404, "not found: " + path));
            else send(exchange, request.status, reply);
        } catch (NumberFormatException e) {
            send(exchange, 400, error(400, "bad number: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Object route(String path, Request request) {
        switch (path) {
            case "/service/album/agent-latest-albums":
                return page(sorted(albumsIn(request.param("genre")), new Comparator<AlbumData>() {
                    @Override
                    public int compare(AlbumData a, AlbumData b) {
                        return b.publishYear.compareTo(a.publishYear);
                    }
                }), request, albumWriter(request));
            case "/service/album/agent-best-sell": {
                final String period = request.param("period") == null ? "CURRENT_WEEK" : request.param("period");
                return page(sorted(albumsIn(request.param("genre")), new Comparator<AlbumData>() {
                    @Override
                    public int compare(AlbumData a, AlbumData b) {
                        return Integer.compare(b.sales(period), a.sales(period));
                    }
                }), request, albumWriter(request));
            }
            case "/service/album/agent-featured-albums": {
                List<AlbumData> featured = albumsIn(request.param("genre"));
                if (featured == null) return null;
                for (int i = featured.size() - 1; i >= 0; i--) if (!featured.get(i).featured) featured.remove(i);
                return page(featured, request, albumWriter(request));
            }
            case "/service/track/free": {
                List<TrackData> free = new ArrayList<>();
                for (TrackData track : tracks.values()) if (track.free) free.add(track);
                return page(free, request, trackWriter(request));
            }
            case "/service/track/best-sell":
                return page(sorted(new ArrayList<>(tracks.values()), new Comparator<TrackData>() {
                    @Override
                    public int compare(TrackData a, TrackData b) {
                        return Integer.compare(b.sales, a.sales);
                    }
                }), request, trackWriter(request));
            case "/service/album/album-playlist": {
                AlbumData album = albums.get(request.header("album"));
                if (album == null) return null;
                return write(Arrays.asList(album.tracks), trackWriter(request));
            }
            case "/service/album/info": {
                AlbumData album = albums.get(request.header("id"));
                return album == null ? null : album(album, request.base);
            }
            case "/service/artist/info": {
                ArtistData artist = artists.get(request.param("id"));
                return artist == null ? null : artist(artist, request.base);
            }
            case "/service/agent-artist/creations-by-role":
                return creations(request);
            case "/service/search/agent-overall": {
                Map<String, Object> reply = new LinkedHashMap<>();
                String keyword = request.param("keyword");
                reply.put("artists", limit(write(matching(data.artists, keyword), artistWriter(request))));
                reply.put("albums", limit(write(matching(data.albums, keyword), albumWriter(request))));
                reply.put("tracks", limit(write(matching(tracks.values(), keyword), trackWriter(request))));
                return reply;
            }
            case "/service/search/agent-artist":
                return page(matching(data.artists, request.param("keyword")), request, artistWriter(request));
            case "/service/search/agent-album":
                return page(matching(data.albums, request.param("keyword")), request, albumWriter(request));
            case "/service/search/agent-track":
                return page(matching(tracks.values(), request.param("keyword")), request, trackWriter(request));
            case "/service/genre/genre-with-children":
                return genreTree();
            case "/service/user/login":
                return login(request);
            case "/service/user/register":
                return register(request);
            case "/service/user/password/reset-request":
                return mailRequest(request, false);
            case "/service/user/send-verification-email":
                return mailRequest(request, true);
            case "/service/agent-user/authenticate-by-device":
                return deviceDays(request.param("deviceId"));
            case "/api/about":
                return message(request, data.about);
            case "/sdp/resource/example/3g/getMessage":
                return message(request, data.contact);
            default:
                return null;
        }
    }

    // ---- catalog

    /** Every album, or those with the genre or one of its children; null for an unknown genre. */
    private List<AlbumData> albumsIn(String genre) {
        if (genre == null || genre.isEmpty()) return new ArrayList<>(Arrays.asList(data.albums));
        if (!genres.containsKey(genre)) return null;
        List<AlbumData> result = new ArrayList<>();
        for (AlbumData album : data.albums) {
            for (String id : album.genres) {
                if (id.equals(genre) || genre.equals(genres.get(id).parent)) {
                    result.add(album);
                    break;
                }
            }
        }
        return result;
    }

    private static <T> List<T> sorted(List<T> list, Comparator<T> order) {
        if (list != null) Collections.sort(list, order);
        return list;
    }

    /** Items [begin, begin + total) of the list; with no total, the rest of it. */
    private static <T> List<Object> page(List<T> list, Request request, Writer<T> writer) {
        if (list == null) return null;
        String beginParam = request.param("begin"), totalParam = request.param("total");
        int begin = beginParam == null ? 0 : Integer.parseInt(beginParam);
        int total = totalParam == null ? list.size() : Integer.parseInt(totalParam);
        if (begin < 0 || total < 0) throw new NumberFormatException("begin " + begin + ", total " + total);
        int from = Math.min(begin, list.size());
        return write(list.subList(from, (int) Math.min((long) from + total, list.size())), writer);
    }

    private static <T> List<Object> write(Iterable<T> items, Writer<T> writer) {
        List<Object> result = new ArrayList<>();
        for (T item : items) result.add(writer.write(item));
        return result;
    }

    private static List<Object> limit(List<Object> list) {
        return list.size() > OVERALL_LIMIT ? list.subList(0, OVERALL_LIMIT) : list;
    }

    /** Items whose name holds the keyword, case aside; none for an empty keyword. */
    private static <T extends Named> List<T> matching(Iterable<T> items, String keyword) {
        List<T> result = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) return result;
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        for (T item : items) if (item.name().toLowerCase(Locale.ROOT).contains(key)) result.add(item);
        return result;
    }

    private static <T extends Named> List<T> matching(T[] items, String keyword) {
        return matching(Arrays.asList(items), keyword);
    }

    private Object creations(Request request) {
        String id = request.param("artist");
        if (!artists.containsKey(id)) return null;
        Map<String, Object> reply = new LinkedHashMap<>();
        List<AlbumData> owned = new ArrayList<>();
        for (AlbumData album : data.albums) if (Arrays.asList(album.owners).contains(id)) owned.add(album);
        if (!owned.isEmpty()) reply.put("albums", write(owned, albumWriter(request)));
        for (String role : ROLES) {
            List<TrackData> credited = new ArrayList<>();
            for (TrackData track : tracks.values()) {
                String[] ids = track.roles == null ? null : track.roles.get(role);
                if (ids != null && Arrays.asList(ids).contains(id)) credited.add(track);
            }
            if (!credited.isEmpty()) reply.put(role, write(credited, trackWriter(request)));
        }
        return reply;
    }

    private Object genreTree() {
        List<Object> reply = new ArrayList<>();
        for (GenreNode genre : data.genres) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("genre", genre(genre));
            if (genre.children != null) {
                List<Object> children = new ArrayList<>();
                for (GenreNode child : genre.children) children.add(genre(child));
                node.put("children", children);
            }
            reply.add(node);
        }
        return reply;
    }

    // ---- accounts

    /**
     * A request that carries a login token must carry one this server gave for that email; one
     * without a token is anonymous.
     */
    private synchronized boolean authorized(String email, String token) {
        return token == null || token.isEmpty() || (email != null && email.equalsIgnoreCase(sessions.get(token)));
    }

    private synchronized User user(String email) {
        for (User user : users) if (user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    private synchronized Object login(Request request) {
        String email = request.header("email"), password = request.header("password");
        Map<String, Object> reply = new LinkedHashMap<>();
        User user = user(email);
        reply.put("result", false);
        if (email == null || !EMAIL.matcher(email).matches()) {
            reply.put("errorCode", 2008);
        } else if (user == null || !user.password.equals(password)) {
            reply.put("errorCode", 3001);
            reply.put("message", "wrong email or password");
        } else if (!user.activated) {
            reply.put("errorCode", 3009);
        } else {
            String token = UUID.randomUUID().toString();
            sessions.put(token, user.email);
            reply.put("result", true);
            reply.put("errorCode", 0);
            reply.put("token", token);
            reply.put("email", user.email);
            reply.put("firstName", user.firstName);
            reply.put("id", user.id);
            reply.put("credit", user.credit);
        }
        return reply;
    }

    private synchronized Object register(Request request) {
        String name = request.param("firstname"), email = request.param("email"), password = request.param("password");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        if (email == null || !EMAIL.matcher(email).matches()) {
            reply.put("errorCode", 2008);
        } else if (user(email) != null) {
            reply.put("errorCode", 3002);
        } else if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
            reply.put("errorCode", 2001);
            reply.put("message", "name and password are required");
        } else {
            User user = new User();
            long id = 0;
            for (User other : users) id = Math.max(id, other.id);
            user.id = id + 1;
            user.email = email;
            user.password = password;
            user.firstName = name.trim();
            users.add(user);
            reply.put("success", true);
            reply.put("identifier", user.id);
            reply.put("errorCode", 0);
        }
        return reply;
    }

    /** A password reset or a new verification email: the user must exist, and for the latter not be activated. */
    private synchronized Object mailRequest(Request request, boolean verification) {
        // Nothing is mailed here, unlike the real service, whose reset and verification requests
        // send an email; nothing here activates a user, so one registered here stays unactivated
        // and its login always answers 3009.
        User user = user(request.param("email"));
        Map<String, Object> reply = new LinkedHashMap<>();
        int code = user == null ? 3003 : verification && user.activated ? 3007 : 0;
        reply.put("success", code == 0);
        reply.put("errorCode", code);
        return reply;
    }

    private synchronized Object deviceDays(String deviceId) {
        Long ends = devices.get(deviceId);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", ends != null);
        reply.put("errorCode", ends == null ? 3003 : 0);
        reply.put("message", String.valueOf(ends == null ? 0 : Math.max(0, ends - today())));
        return reply;
    }

    private static long today() {
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
    }

    /** The about and contact messages; both callers send an X-Token header. */
    private static Object message(Request request, String text) {
        Map<String, Object> reply = new LinkedHashMap<>();
        boolean token = request.header("X-Token") != null;
        request.status = token ? 200 : 403;
        reply.put("success", String.valueOf(token));
        reply.put("code", String.valueOf(request.status));
        reply.put("message", token ? text : "X-Token header missing");
        return reply;
    }

    // ---- JSON shapes of the app's models

    private static Map<String, Object> genre(GenreNode genre) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", genre.id);
        json.put("name", genre.name);
        return json;
    }

    private Map<String, Object> artist(ArtistData artist, String base) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", artist.id);
        json.put("artisticName", artist.artisticName);
        if (!artist.noImage) json.put("artistImage", base + "/media/image/artist/" + artist.id);
        return json;
    }

    private List<Object> owners(String[] ids, String base) {
        List<Object> owners = new ArrayList<>();
        for (String id : ids) owners.add(artist(artists.get(id), base));
        return owners;
    }

    private List<Object> genres(String[] ids) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) list.add(genre(genres.get(id)));
        return list;
    }

    private Map<String, Object> album(AlbumData album, String base) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", album.id);
        json.put("primaryImage", base + "/media/image/album/" + album.id);
        json.put("name", album.name);
        json.put("genres", genres(album.genres));
        json.put("publishYear", album.publishYear);
        json.put("owners", owners(album.owners, base));
        List<String> photos = new ArrayList<>();
        for (int i = 1; i <= album.photos; i++) photos.add(base + "/media/image/album/" + album.id + "/photo/" + i);
        json.put("images", photos);
        return json;
    }

    /** A track's owners are its singers, else its album's owners; its image and genres are its album's. */
    private Map<String, Object> track(TrackData track, String base) {
        Map<String, Object> json = new LinkedHashMap<>();
        String[] singers = track.roles == null ? null : track.roles.get("singer");
        json.put("id", track.id);
        json.put("name", track.name);
        json.put("listens", track.listens);
        json.put("primaryImage", base + "/media/image/album/" + track.album.id);
        json.put("audioUrl", base + "/media/audio/" + track.id + ".wav");
        json.put("owners", owners(singers == null ? track.album.owners : singers, base));
        json.put("genres", genres(track.album.genres));
        return json;
    }

    private Writer<AlbumData> albumWriter(final Request request) {
        return new Writer<AlbumData>() {
            @Override
            public Object write(AlbumData album) {
                return album(album, request.base);
            }
        };
    }

    private Writer<ArtistData> artistWriter(final Request request) {
        return new Writer<ArtistData>() {
            @Override
            public Object write(ArtistData artist) {
                return artist(artist, request.base);
            }
        };
    }

    private Writer<TrackData> trackWriter(final Request request) {
        return new Writer<TrackData>() {
            @Override
            public Object write(TrackData track) {
                return track(track, request.base);
            }
        };
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", false);
        json.put("errorCode", code);
        json.put("message", message);
        return json;
    }

    // ---- media

    private void media(HttpExchange exchange, String path) throws IOException {
        Matcher image = IMAGE.matcher(path), audio = AUDIO.matcher(path);
        if (image.matches() && images.contains(image.group(1))) {
            int width = image.group(2) == null ? DEFAULT_IMAGE_SIZE : Integer.parseInt(image.group(2));
            int height = image.group(3) == null ? DEFAULT_IMAGE_SIZE : Integer.parseInt(image.group(3));
            if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                send(exchange, 400, error(400, "image size out of range: " + width + "x" + height));
            } else {
                sendBytes(exchange, 200, "image/png", png(width, height, image.group(1).hashCode()));
            }
        } else if (audio.matches() && tracks.containsKey(audio.group(1))) {
            sendBytes(exchange, 200, "audio/wav", silence(2));
        } else {
            send(exchange, 404, error(404, "not found: " + path));
        }
    }

    /** A PNG of one solid colour taken from seed: 8-bit RGB, every row unfiltered. */
    static byte[] png(int width, int height, int seed) throws IOException {
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (64 + (seed & 0x7f));
            row[2 + 3 * x] = (byte) (64 + (seed >> 7 & 0x7f));
            row[3 + 3 * x] = (byte) (64 + (seed >> 14 & 0x7f));
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) deflater.write(row);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    /** A WAV of the given seconds of silence: PCM, 8 kHz, 8-bit mono. */
    static byte[] silence(int seconds) {
        int rate = 8000, size = rate * seconds;
        byte[] wav = new byte[44 + size];
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return wav;
    }

    // ---- HTTP

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request body as UTF-8 text. */
    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Puts a form's (or a query's) name=value pairs, URL-decoded, into params. */
    static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!name.isEmpty()) params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** One request's form params (body and query), headers, and the scheme://host:port it reached. */
    private class Request {
        final Map<String, String> params = new HashMap<>();
        final HttpExchange exchange;
        final String base;
        int status = 200;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
            }
            base = "http://" + host;
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(body(exchange), params);
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        boolean authorized() {
            return CatalogServer.this.authorized(header("X-BT-EMAIL"), header("X-BT-TOKEN"));
        }
    }

    private interface Writer<T> {
        Object write(T item);
    }

    interface Named {
        String name();
    }

    // ---- the data file

    static class Data {
        GenreNode[] genres;
        ArtistData[] artists;
        AlbumData[] albums;
        User[] users;
        String about;
        String contact;
    }

    static class GenreNode {
        String id;
        String name;
        GenreNode[] children;
        transient String parent;
    }

    static class ArtistData implements Named {
        String id;
        String artisticName;
        boolean noImage;

        @Override
        public String name() {
            return artisticName;
        }
    }

    static class AlbumData implements Named {
        String id;
        String name;
        String publishYear;
        String[] genres;
        String[] owners;
        int photos;
        boolean featured;
        Map<String, Integer> sales;
        TrackData[] tracks;

        int sales(String period) {
            Integer count = sales == null ? null : sales.get(period);
            return count == null ? 0 : count;
        }

        @Override
        public String name() {
            return name;
        }
    }

    static class TrackData implements Named {
        String id;
        String name;
        int listens;
        int sales;
        boolean free;
        Map<String, String[]> roles;
        transient AlbumData album;

        @Override
        public String name() {
            return name;
        }
    }

    static class User {
        long id;
        String email;
        String password;
        String firstName;
        int credit;
        boolean activated;
    }
}
