// Stand-in for the game's back end and image host (JDK only): prints each acknowledgement and serves image files.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEnd
{
    public final List<String> acks = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public BackEnd(int port, File images) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ack", exchange -> {
            String ack = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery();
            System.out.println("back end: ack " + ack);
            acks.add(ack);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/images/", exchange -> {
            File file = new File(images, exchange.getRequestURI().getPath().substring("/images/".length()));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** java stubs/backend/BackEnd.java PORT IMAGE_FOLDER */
    public static void main(String[] args) throws IOException
    {
        new BackEnd(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("back end: listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + args[0]);
    }
}
