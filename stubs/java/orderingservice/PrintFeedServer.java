/*
 * Stand-in for the ordering service's print feed, a server that can't be had here.
 * GET /AndroidXmlFeed?u=<user>&p=<password>&delete=true|false answers, for the account it was
 * started with, the oldest ePOS-Print XML job in its folder and removes that job when delete=true.
 * It answers an empty body when it holds no job or the account doesn't match.
 */
package orderingservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PrintFeedServer {

    public static HttpServer start(int port, String user, String password, File jobFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AndroidXmlFeed", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = new byte[0];
            File[] jobs = jobFolder.listFiles(File::isFile);
            if (user.equals(query.get("u")) && password.equals(query.get("p")) && jobs != null && jobs.length > 0) {
                Arrays.sort(jobs, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
                body = Files.readAllBytes(jobs[0].toPath());
                if ("true".equals(query.get("delete"))) Files.delete(jobs[0].toPath());
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            query.put(keyAndValue[0], keyAndValue.length == 2 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
