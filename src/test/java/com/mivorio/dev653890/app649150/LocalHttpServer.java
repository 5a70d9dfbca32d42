package com.mivorio.dev653890.app649150;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests; counts the requests it answers.
 */
final class LocalHttpServer
{
	private final HttpServer server;
	final AtomicInteger requests = new AtomicInteger();

	LocalHttpServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	void serve(final String path, final int status, final String contentType, final byte[] body)
	{
		handle(path, response(status, contentType, body));
	}

	/** A handler that answers with the given status, type and body. */
	static HttpHandler response(final int status, final String contentType, final byte[] body)
	{
		return exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// For HttpServer a length of 0 means a chunked body and -1 means no body, so an empty
			// body is sent with -1.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
	}

	void handle(final String path, final HttpHandler handler)
	{
		server.createContext(path, exchange ->
		{
			requests.incrementAndGet();
			handler.handle(exchange);
		});
	}

	String url(final String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop()
	{
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}
}
