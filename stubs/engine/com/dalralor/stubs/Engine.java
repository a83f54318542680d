package com.dalralor.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native game engine (libBurger.so), which is not rebuilt here. The shadows in
 * this package replace every native method of the Java side: each call is printed as
 * "engine <- name(args)" and recorded in {@link #calls}; a method that returns a value answers
 * from {@link #answers}, which the caller sets (false, null or an empty array where unset).
 */
public final class Engine {
	/** One call that the engine received, with the thread it arrived on. */
	public static final class Call {
		public final String name;
		public final Object[] args;
		public final String thread;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
			this.thread = Thread.currentThread().getName();
		}

		public boolean onGLThread() {
			return thread.startsWith("GLThread");
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				text.append(i == 0 ? "" : ", ");
				Object arg = args[i];
				text.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
			}
			return text.append(')').toString();
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public static final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<String, Object>());

	private Engine() {
	}

	static void record(String name, Object... args) {
		Call call = new Call(name, args);
		System.out.println("engine <- " + call);
		calls.add(call);
	}

	static boolean answerBoolean(String name, Object... args) {
		record(name, args);
		Object answer = answers.get(name);
		return answer != null && (Boolean) answer;
	}

	static String[] answerStrings(String name) {
		record(name);
		Object answer = answers.get(name);
		return answer == null ? new String[0] : (String[]) answer;
	}

	/** The calls of that name, oldest first. */
	public static List<Call> callsNamed(String name) {
		List<Call> named = new ArrayList<Call>();
		synchronized (calls) {
			for (Call call : calls) {
				if (call.name.equals(name)) {
					named.add(call);
				}
			}
		}
		return named;
	}

	/** Forgets the recorded calls and the answers. */
	public static void reset() {
		calls.clear();
		answers.clear();
	}
}
