package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 Request. Facebook's servers are not rebuilt: requests are answered
 * from an in-memory graph of objects by path ("me" is the user). GET reads the object at the path;
 * POST stores the parameters as the object at the path (a whole number as a number, as Facebook's
 * server answers it) and answers a new id. An unknown path, or a session that is not open, answers an
 * error. Callbacks run later on the main thread.
 */
public class Request {
	/** The in-memory graph, objects by path without a leading "/"; tests fill it. */
	public static final Map<String, GraphObject> graph = new HashMap<String, GraphObject>();
	private static int lastID = 0;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	/**
	 * Returns nothing, unlike the SDK, where executeAsync and executeBatchAsync return a
	 * RequestAsyncTask.
	 */
	public void executeAsync() {
		executeBatchAsync(this);
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					// A null callback throws here; the SDK accepts requests without one.
					request.callback.onCompleted(request.answer());
				}
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("no open session"));
		}
		if (httpMethod == HttpMethod.POST) {
			List<Object> properties = new ArrayList<Object>();
			for (String key : parameters.keySet()) {
				properties.add(key);
				Object value = parameters.get(key);
				properties.add(value instanceof String && ((String) value).matches("-?\\d{1,9}") ? Integer.valueOf((String) value) : value);
			}
			graph.put(graphPath, new GraphObject(properties.toArray()));
			return new Response(new GraphObject("id", String.valueOf(++lastID)), null);
		}
		GraphObject found = graph.get(graphPath);
		if (found == null) {
			return new Response(null, new FacebookRequestError("unknown path " + graphPath));
		}
		return new Response(found, null);
	}
}
