package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in shop backend on loopback: POST/GET /<action>, images under /img/, uploads under /uploads/. */
public final class ShopServer {
    /** Seed file; override with -Dstubserver.data=PATH. */
    static final String DATA = System.getProperty("stubserver.data", "stubs/server/data/seed.json");

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    private final Router router = new Router();

    private ShopServer(Store store, int port) throws IOException {
        this.store = store;
        new CatalogueActions(store).register(router);
        new UserActions(store).register(router);
        new MemberActions(store).register(router);
        new CartActions(store).register(router);
        new AddressActions(store).register(router);
        new OrderActions(store).register(router);
        new PayActions(store).register(router);
        new AfterSaleActions(store).register(router);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        store.baseUrl = baseUrl();
    }

    /** Starts a server with fresh seed data; port 0 picks a free port. */
    public static ShopServer start(int port) {
        try {
            Path data = Paths.get(DATA);
            ShopServer s = new ShopServer(Store.load(data), port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("stub shop server at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                byte[] png;
                synchronized (store) {
                    png = Images.forPath(store, path.substring(5));
                }
                send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
                return;
            }
            if (path.startsWith("/uploads/")) {
                Store.Upload u;
                synchronized (store) {
                    u = store.uploads.get(path.substring(9));
                }
                if (u == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, u.contentType, u.bytes);
                return;
            }
            String action = path.replaceAll("^/+|/+$", "");
            Router.Action a = router.get(action);
            Map<String, Object> reply;
            int httpStatus = 200;
            if (a == null) {
                httpStatus = 404;
                reply = Json.obj("code", 404, "status", 404, "msg", "unknown action: " + action);
            } else {
                Req req;
                try {
                    req = Req.parse(action, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
                } catch (IllegalArgumentException bad) {
                    req = null;
                }
                if (req == null) {
                    reply = Json.obj("code", Actions.FAIL, "status", Actions.FAIL, "msg", "请求格式错误");
                } else {
                    synchronized (store) {
                        reply = a.handle(req);
                    }
                }
            }
            if (reply.get(Actions.RAW) instanceof String) {
                send(ex, httpStatus, "text/plain; charset=utf-8", ((String) reply.get(Actions.RAW)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, httpStatus, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            String body = Json.write(Json.obj("code", 500, "status", 500, "msg", "server error: " + e));
            send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
