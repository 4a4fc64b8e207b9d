/*
 * A base servlet that renders a response into memory, stores the bytes in a file cache keyed by a
 * SHA digest of the class name and selected request parameters, and replays the stored bytes until
 * they expire. init optionally loads a list of allowed Referer hosts, then sets up the cache
 * directory, the digest and the cleanup thread. Each request enters through
 * service(ServletRequest, ServletResponse), which wraps the request, derives a lifetime from
 * wtk_ttl and sets Expires. The three-argument service then checks the Referer and serves from the
 * cache or renders fresh output. Parameters missing from the request fall back to a preset
 * properties file named by wtk_defaults, then to servlet init parameters.
 */
package com.dorvero.servlet.core;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class CachedServlet extends HttpServlet {

	/**
	 * Default rendering hook: closing the PrintWriter flushes its text into baos, and service then
	 * sends and caches those bytes.
	 */
	protected void serve(BasicHttpRequest req, ByteArrayOutputStream baos)
			throws Exception {
		PrintWriter pw = new PrintWriter(baos);
		pw.println("Hello here is " + getClass().getName());
		pw.close();
	}

	/**
	 * Names of the parameters that form the cache key; null means the key covers only the class
	 * name, so all requests share one entry.
	 */
	protected String[] getActualParameterNames() {
		return null;
	}

	protected String getContentType(HttpServletRequest req) {
		return "text/html";
	}

	protected void setResponseHeaders(HttpServletRequest req,
			HttpServletResponse res) {
	}

	/**
	 * Synchronized because a single MessageDigest is shared by all request threads; reset clears
	 * any state left in it. Values are sorted so that "a","b" and "b","a" give the same key, and a
	 * parameter absent from the request is keyed by its preset or init-parameter default.
	 */
	protected String countHash(BasicHttpRequest req,
			String[] parameterNames) throws UnsupportedEncodingException {
		String hash;
		synchronized (digest) {
			digest.reset();
			digest.update(getClass().getName().getBytes());
			for (int i = 0; (parameterNames != null) && (i < parameterNames.length); i++) {
				String parameterName = parameterNames[i];
				String[] vals = req.getParameterValues(parameterName);
				if (vals != null) {
					if (vals.length > 0) {
						Arrays.sort(vals);
					}
					for (int j = 0; j < vals.length; j++) {
						digest.update(vals[j].getBytes("UTF-8"));
					}

				} else {
					String val = seekDefault(req, parameterName);
					if (val != null) {
						digest.update(val.getBytes("UTF-8"));
					}
				}
			}
			// "SHA" yields 20 bytes, which Base64 turns into 28 characters ending in one '='; the
			// replacements leave only characters usable in a file name.
			hash = Base64.encodeBytes(digest.digest());
			// make the hash safe to use as a file name
			hash = hash.replace('=', '_');
			hash = hash.replace('+', '.');
			hash = hash.replace('/', '-');
		}

		return hash;

	}

	/**
	 * For class com.x.MapServlet this reads the classpath resource MapServlet.hosts, one host per
	 * line, trimmed and lower-cased, skipping blank lines. If it is absent, allowedHosts stays
	 * null and Referer checks are off; read errors are printed rather than thrown.
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		String name = getClass().getName();
		if (name.indexOf('.') >= 0) {
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		name = name + ".hosts";
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					name);
			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				allowedHosts = new ArrayList();
				while (true) {
					String s = reader.readLine();
					if (s == null) {
						break;
					}
					s = s.trim();
					if (s.length() > 0) {
						allowedHosts.add(s.toLowerCase());
					}
				}
				reader.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (allowedHosts == null) {
			System.out.println("WARNING:" + name + " file not found. "
					+ "Access unrestricted!");
		}
		// Runs after super.init, because getWorkingDir needs getServletContext.
		initCache(servletConfig);
	}

	/**
	 * The cache directory defaults to WEB-INF/tmp/<class name with dots replaced by underscores>
	 * under the webapp root; a cache_dir init parameter overrides it.
	 */
	private void initCache(ServletConfig servletConfig) throws ServletException {
		base_path = getBasePath(servletConfig.getServletContext());
		File f = getWorkingDir("cache_dir", "WEB-INF/tmp/" + getClass().getName().replace('.', '_'), true);
		cache = new ServletCache(f);
		try {
			digest = MessageDigest.getInstance("SHA");
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
		cache.start();
	}


	private static String getBasePath(ServletContext servletContext) {
		return servletContext.getRealPath("/");
	}

	public File getWorkingDir(String paramName, String deft,
			boolean create) {
		return getWorkingDir(getServletContext(), paramName, deft, create);
	}

	/**
	 * A path that starts with "/" or has a drive letter such as "C:" is used as is; any other
	 * path, such as "data/cache", resolves to <root>/data/cache.
	 */
	public static File getWorkingDir(ServletContext context,
			String paramName, String deft, boolean create) {
		File f = new File(getBasePath(context));
		String path = context.getInitParameter(paramName);
		if (path == null) {
			f = new File(f, deft);
		} else {
			path = path.trim();
			if (path.startsWith("/") || (path.length() > 1 && path.charAt(1) == ':')) {
				f = new File(path);
			} else {
				f = new File(f, path);
			}
		}
		if (create) {
			createDir(f);
		}
		return f;
	}

	/**
	 * Creates missing ancestors first, recursing up to the first existing one.
	 */
	private static void createDir(File f) {
		if (f.exists()) {
			return;
		}
		if (!f.getParentFile().exists()) {
			createDir(f.getParentFile());
		}
		f.mkdir();
	}

	/**
	 * Durations in seconds, with 30-day months and a 360-day year; getExpiration scales them to
	 * milliseconds.
	 */
	public static final long YEAR = 12 * 30 * 24 * 60 * 60L;
	public static final long MONTH = 30 * 24 * 60 * 60L;
	public static final long WEEK = 7 * 24 * 60 * 60L;
	public static final long DAY = 24 * 60 * 60L;
	public static final long HOUR = 60 * 60L;
	public static final String TTL = "wtk_ttl";

	protected void service(BasicHttpRequest req, HttpServletResponse res,
			long expiration) throws ServletException, IOException {
		String hash = countHash(req, getActualParameterNames());
		String ref = req.getHeader("Referer");
		// Checked only when a host list was loaded and a Referer is present; an unparsable Referer
		// throws into the empty catch, so the request goes on.
		if ((allowedHosts != null) && (ref != null)) {
			try {
				URL r = new URL(ref);
				String host = r.getHost();
				host = host.toLowerCase();
				if (!allowedHosts.contains(host)) {
					System.out.println("Access disabled from " + r);
					res.setContentType("text/html");
					res.setStatus(HttpServletResponse.SC_FORBIDDEN);
					PrintWriter wr = res.getWriter();
					wr.println("<html><body>");
					// The host comes from a request header, so it is escaped before being written
					// into HTML.
					wr.println("<h1>Access from host " + escapeHtml(host) + " not allowed</h1>");
					wr.println("</body></html>");
					wr.flush();
					wr.close();
					return;
				}
			} catch (Exception ex) {
			}
		}
		byte[] data = null;

		try {
				// wtk_cache_clean empties the cache before the lookup; wtk_mode_no_cache skips the
				// read, but the fresh result is still stored below.
				String clean = req.getParameter("wtk_cache_clean");
				if (clean != null) {
					cache.dropAll();
				}
				boolean nocache = req.getParameter("wtk_mode_no_cache") != null;
				if (!nocache) {
					data = cache.get(hash);
				}
				if (data == null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The body is fully buffered before the status and headers are set, so an
					// exception in serve reaches the catch before anything is written.
					serve(req, baos);
					res.setStatus(HttpServletResponse.SC_OK);
					res.setContentType(getContentType(req));
					setResponseHeaders(req, res);
					OutputStream os = res.getOutputStream();
					data = baos.toByteArray();
					os.write(data);
					os.flush();
					os.close();
					// The entry is stored only after it has been sent, with the same lifetime used
					// for the Expires header.
					cache.put(hash, data, expiration);

				} else {
					res.setStatus(HttpServletResponse.SC_OK);
					res.setContentType(getContentType(req));
					setResponseHeaders(req, res);
					OutputStream os = res.getOutputStream();
					os.write(data);
					os.flush();
					os.close();
				}
			
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		try {
			BasicHttpRequest request = new BasicHttpRequest((HttpServletRequest) req);
			HttpServletResponse response = (HttpServletResponse) res;
			long expiration = getExpiration(request);
			// Absolute time in milliseconds: now plus the lifetime from wtk_ttl.
			response.setDateHeader("Expires", (System.currentTimeMillis() + expiration));
			service(request, response, expiration);
		} catch (ClassCastException e) {
			throw new ServletException("non-HTTP request or response");
		}
	}

	/**
	 * The number is in seconds, scaled by an optional suffix: "3d" gives 1000*86400*3 = 259200000
	 * ms, and "90" gives 90000 ms. An unknown letter, as in "5x", scales nothing, so the result is
	 * 5000 ms. A missing or blank value means "1w", and a parse failure falls back to one week.
	 */
	protected long getExpiration(HttpServletRequest req) {
		String ttl = req.getParameter(TTL);
		if (ttl == null || (ttl = ttl.trim()).length() == 0) {
			ttl = "1w";
		}
		long exp = 1000;
		try {
			switch (ttl.charAt(ttl.length() - 1)) {
			case 'y':
				exp *= YEAR;
				break;
			case 'm':
				exp *= MONTH;
				break;
			case 'w':
				exp *= WEEK;
				break;
			case 'd':
				exp *= DAY;
				break;
			case 'h':
				exp *= HOUR;
				break;
			}
			if (Character.isLetter(ttl.charAt(ttl.length() - 1))) {
				exp *= Integer.parseInt(ttl.substring(0, ttl.length() - 1));
			} else {
				exp *= Integer.parseInt(ttl);
			}
		} catch (Exception ex) {
			exp = 1000 * WEEK;
		}
		return exp;
	}
	
	/**
	 * Null means the Referer check is off.
	 */
	private List allowedHosts;
	private ServletCache cache;
	/**
	 * Static, so all instances share it; each init overwrites it.
	 */
	private static String base_path;
	MessageDigest digest = null;
	/**
	 * Loaded preset files keyed by their wtk_defaults name, shared by all servlet instances.
	 */
	private static Hashtable presets = new Hashtable();
	
	public String getBasePath() {
		return base_path;
	}

	public void destroy() {
		cache.stop();
		super.destroy();
	}
	
	
	/**
	 * Properties that reload from their file when its modification time increases.
	 */
	static class FileProperties extends Properties {
		
		FileProperties(File file) throws IOException {
			this.file = file;
			lastCheck = file.lastModified();
			lastModified = lastCheck;
			loadFile();
		}

		private void loadFile() throws IOException {
			FileInputStream in = new FileInputStream(file);
			try {
				load(in);
			} finally {
				in.close();
			}
		}

		/**
		 * Stats the file at most once per PROPERTIES_CHECK_PERIOD (10 s): a call 4 s after the
		 * last check returns without touching the file.
		 */
		void renew() throws IOException {
			long t = System.currentTimeMillis();
			if (t < lastCheck + PROPERTIES_CHECK_PERIOD) {
				return;
			}
			lastCheck = t;
			long newLastModified = file.lastModified();
			if (newLastModified > lastModified) {
				lastModified = newLastModified;
				loadFile();
			}
		}

		private File file;

		private long lastCheck;

		private long lastModified;

		private long PROPERTIES_CHECK_PERIOD = 10 * 1000;

	}
	
	/**
	 * A value taken from the request is returned untrimmed; only fallback values are trimmed.
	 */
	public String seekParam(BasicHttpRequest req, String name) {
		String v = req.getParameter(name);
		if (v == null) {
			v = seekDefault(req, name);
			if (v != null) {
				v = v.trim();
			}
		}
		return v;
	}

	/**
	 * The first use of a preset loads <preset>.properties from the classpath, and later uses call
	 * renew. On any failure the entry is removed so the next request reloads it, and the init
	 * parameter is used instead. If the preset loads but lacks the key, null is returned without
	 * consulting init parameters.
	 */
	private String seekDefault(BasicHttpRequest req,
			String name) {
		String preset = req.getParameter("wtk_defaults");
		if (preset != null) {
			try {
				FileProperties p = (FileProperties)presets.get(preset);
				if (p == null) {
					URL u = getClass().getClassLoader().getResource(preset + ".properties");
					File f = new File(u.toURI());
					p = new FileProperties(f);
					presets.put(preset, p);
				} else {
					p.renew();
				}
				if (p != null) {
					return (String) p.get(name);
				}
			} catch (Exception e) {
				presets.remove(preset);
				System.err.println("T2I err reading defaults " + preset + ".properties");
				e.printStackTrace();
			}
		}
		return getInitParameter(name);
	}


}
