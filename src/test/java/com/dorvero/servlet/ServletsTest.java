/*
 * Starts Jetty on the loopback address with the webapp under src/main/webapp and points its
 * cache_dir and bg_dir init parameters at fresh temporary directories, then tests the /t2i and
 * /framer endpoints over real HTTP. Helpers open a connection, read the body from the input or
 * error stream, decode PNG answers and find where a colour appears. Every test shares the one
 * server and one cache directory, which start() must set up first. The cache is written after the
 * answer is sent, so cache tests poll the directory before they look at files.
 */
package com.dorvero.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp of src/main/webapp with its own web.xml in Jetty and asks it over HTTP.
 */
public class ServletsTest {

	/**
	 * Resolved against the working directory, so the tests expect to run from the project root.
	 */
	static final Path WEBAPP = Paths.get("src/main/webapp").toAbsolutePath();
	static Server server;
	static String base;
	/**
	 * outside holds copies of a tile, the font and the blue frame files in a directory the
	 * servlets should refuse to read from.
	 */
	static Path cache, outside;

	@BeforeClass
	public static void start() throws Exception {
		Path tmp = Files.createTempDirectory("servlets");
		cache = Files.createDirectory(tmp.resolve("cache"));
		Path bg = Files.createDirectory(tmp.resolve("bg"));
		outside = Files.createDirectory(tmp.resolve("outside"));
		// A solid blue 4x4 tile, so a background tiled from it shows blue at pixel (0,0).
		BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				tile.setRGB(x, y, 0x0000ff);
		ImageIO.write(tile, "png", bg.resolve("tile.png").toFile());
		ImageIO.write(tile, "png", outside.resolve("tile.png").toFile());
		Files.copy(WEBAPP.resolve("arial.ttf"), outside.resolve("arial.ttf"));
		for (File f : WEBAPP.resolve("frames/blue").toFile().listFiles())
			Files.copy(f.toPath(), outside.resolve(f.getName()));

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty binds a free one, and getLocalPort gives its number only after
		// start().
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(WEBAPP.toString(), "/");
		// The servlets read these context parameters to find their cache and background
		// directories.
		webapp.setInitParameter("cache_dir", cache.toString());
		webapp.setInitParameter("bg_dir", bg.toString());
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Nothing is sent yet: the request goes out when the caller first asks for the response code
	 * or a stream.
	 */
	static HttpURLConnection get(String path, String referer) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (referer != null)
			c.setRequestProperty("Referer", referer);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws IOException {
		// For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the error
		// stream is read to get the message body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static BufferedImage image(String path) throws IOException {
		HttpURLConnection c = get(path, null);
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		return ImageIO.read(new ByteArrayInputStream(body(c)));
	}

	/**
	 * Only the low 24 bits are compared, so alpha is ignored; each channel may differ by 40 to
	 * allow for antialiasing. For example, 0x102000 against 0x000000 gives red 16 and green 32, so
	 * they count as near.
	 */
	static boolean near(int argb, int rgb) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((argb >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40)
				return false;
		return true;
	}

	/** The left- and rightmost column that holds a pixel of the colour. */
	static int[] inkColumns(BufferedImage im, int rgb) {
		// Stays {MAX_VALUE, -1} when the colour is absent, which is why callers test the second
		// value against 0.
		int[] span = {Integer.MAX_VALUE, -1};
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++)
				if (near(im.getRGB(x, y), rgb)) {
					span[0] = Math.min(span[0], x);
					span[1] = Math.max(span[1], x);
				}
		return span;
	}

	static int status(String path) throws IOException {
		return get(path, null).getResponseCode();
	}

	@Test
	public void t2iDrawsWrapsAndAlignsText() throws Exception {
		BufferedImage im = image("/t2i?txt=Hello+big+world&col=ff0000&bgcol=00ff00&fh=30");
		assertTrue(near(im.getRGB(0, 0), 0x00ff00));
		assertTrue(inkColumns(im, 0xff0000)[1] > 0);

		BufferedImage wrapped = image("/t2i?txt=Hello+big+world&col=ff0000&bgcol=00ff00&fh=30&w=90");
		// A 90-pixel width forces the three words onto separate lines, so the image grows to more
		// than twice the height of one line.
		assertTrue(wrapped.getHeight() > 2 * im.getHeight());

		int[] left = inkColumns(image("/t2i?txt=Hi&fh=30&w=300"), 0x000000);
		int[] right = inkColumns(image("/t2i?txt=Hi&fh=30&w=300&align=right"), 0x000000);
		// With w=300 the midpoint is 150: left-aligned ink must end before it and right-aligned
		// ink must start after it.
		assertTrue(left[1] < 150);
		assertTrue(right[0] > 150);
		int[] center = inkColumns(image("/t2i?txt=Hi&fh=30&w=300&align=center"), 0x000000);
		assertTrue(center[0] > 100 && center[1] < 200);

		BufferedImage margins = image("/t2i?txt=Hi&mw=2500&mh=2500");
		// Margins of 2500 on each side would give more than 5000 pixels, so the server must cap
		// the image size.
		assertTrue(margins.getWidth() < 4100 && margins.getHeight() < 4100);
	}

	@Test
	public void unparsableParametersFallBackToDefaults() throws Exception {
		// Invalid col and fh values must give a body that is byte for byte the one the defaults
		// give.
		assertArrayEquals(body(get("/t2i?txt=Same", null)), body(get("/t2i?txt=Same&col=zzz&fh=big", null)));
	}

	@Test
	public void t2iTilesBackgroundFromBgDirOnly() throws Exception {
		assertTrue(near(image("/t2i?txt=Hi&bg=tile.png").getRGB(0, 0), 0x0000ff));
		assertTrue(near(image("/t2i?txt=Hi&bg=none.png").getRGB(0, 0), 0xffffff));
		// A missing file and a ../ path that leaves bg_dir both fall back to the white background.
		assertTrue(near(image("/t2i?txt=Hi&bg=../outside/tile.png").getRGB(0, 0), 0xffffff));
	}

	@Test
	public void framerDrawsTextInsideBlueFrame() throws Exception {
		BufferedImage im = image("/framer?txt=Hello&fh=30");
		int w = im.getWidth() - 1, h = im.getHeight() - 1;
		for (int[] p : new int[][]{{0, 0}, {w, 0}, {0, h}, {w, h}})
			assertTrue(near(im.getRGB(p[0], p[1]), 0x2050c0));
		// Cuts 8 pixels from every edge so that frame pixels do not count as black text.
		int[] ink = inkColumns(im.getSubimage(8, 8, w - 15, h - 15), 0x000000);
		assertTrue(ink[0] >= 0 && ink[1] > ink[0]);
		assertTrue(image("/framer?txt=Hi&mw=2500").getWidth() < 4100);

		// A frame path that climbs from the frames directory to outside must end in a server
		// error.
		assertEquals(500, status("/framer?txt=Hi&frame=" + WEBAPP.resolve("frames").relativize(outside)));
	}

	@Test
	public void fontOutsideFontDirIsRefused() throws Exception {
		assertEquals(500, status("/t2i?txt=Hi&font=" + WEBAPP.relativize(outside.resolve("arial.ttf"))));
	}

	static Set<String> cached() {
		return new HashSet<String>(Arrays.asList(cache.toFile().list()));
	}

	/** The cache writes after it answers: waits for the file that holds the data. */
	static String cachedFile(byte[] data) throws Exception {
		// Polls up to 100 times at 50 ms intervals, so it gives up after about five seconds.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (File f : cache.toFile().listFiles())
				if (Arrays.equals(data, Files.readAllBytes(f.toPath())))
					return f.getName();
		throw new AssertionError("not cached");
	}

	/** Puts junk into a cached file and keeps the expiry time that the cache stamped on it. */
	static long spoil(String file) throws IOException {
		File f = cache.resolve(file).toFile();
		// The cache stores expiry in the modification time, so it is put back after the write to
		// keep the entry alive.
		long expires = f.lastModified();
		Files.write(f.toPath(), "junk".getBytes());
		f.setLastModified(expires);
		return expires;
	}

	@Test
	public void diskCacheAnswersRepeatsUntilToldOtherwise() throws Exception {
		byte[] first = body(get("/t2i?txt=Cached", null));
		String file = cachedFile(first);
		Set<String> files = cached();
		assertArrayEquals(first, body(get("/t2i?txt=Cached", null)));
		// A repeat request must create no new cache file.
		assertEquals(files, cached());

		// the answer comes from the cached file, unless wtk_mode_no_cache asks for a new one
		spoil(file);
		// Getting the junk back proves the answer is read from the file and not rendered again.
		assertEquals("junk", new String(body(get("/t2i?txt=Cached", null))));
		assertArrayEquals(first, body(get("/t2i?txt=Cached&wtk_mode_no_cache=1", null)));

		cachedFile(body(get("/t2i?txt=Other", null)));
		// wtk_cache_clean empties the cache, and the same name comes back after the rewrite, so
		// the name depends only on the request.
		assertArrayEquals(first, body(get("/t2i?txt=Cached&wtk_cache_clean=1", null)));
		assertEquals(file, cachedFile(first));
		// The entry for Other was removed and only the rewritten file for Cached is left.
		assertEquals(Collections.singleton(file), cached());
	}

	@Test
	public void cachedImageExpiresWithItsTtl() throws Exception {
		byte[] first = body(get("/t2i?txt=Short&wtk_ttl=1", null));
		long expires = spoil(cachedFile(first));
		// Sleeps until 400 ms past the stamped expiry; the fresh image replacing the junk shows
		// the expired entry was rendered again.
		Thread.sleep(Math.max(0, expires + 400 - System.currentTimeMillis()));
		assertArrayEquals(first, body(get("/t2i?txt=Short&wtk_ttl=1", null)));
	}

	@Test
	public void readersNeverGetAHalfWrittenCacheFile() throws Exception {
		final byte[] first = body(get("/t2i?txt=Race", null));
		cachedFile(first);
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<byte[]>> answers = new ArrayList<Future<byte[]>>();
		for (int i = 0; i < 300; i++) {
			// Every third request bypasses the cache and rewrites the file while the other
			// requests read it, so a partly written file would show up as a mismatch.
			final String path = i % 3 == 0 ? "/t2i?txt=Race&wtk_mode_no_cache=1" : "/t2i?txt=Race";
			answers.add(pool.submit(new Callable<byte[]>() {
				public byte[] call() throws Exception {
					return body(get(path, null));
				}
			}));
		}
		for (Future<byte[]> answer : answers)
			assertArrayEquals(first, answer.get());
		pool.shutdown();
	}

	@Test
	public void ttlMovesExpires() throws Exception {
		long day = 24 * 60 * 60 * 1000L;
		// getExpiration parses the Expires header in milliseconds. With no wtk_ttl it is seven
		// days away, and a minute of tolerance absorbs clock drift.
		long week = get("/t2i?txt=Ttl", null).getExpiration() - System.currentTimeMillis();
		long twoDays = get("/t2i?txt=Ttl&wtk_ttl=2d", null).getExpiration() - System.currentTimeMillis();
		assertEquals(7 * day, week, 60000);
		assertEquals(2 * day, twoDays, 60000);
	}

	@Test
	public void refererHostMustBeListed() throws Exception {
		HttpURLConnection refused = get("/t2i?txt=Hi", "http://other.example/page");
		assertEquals(403, refused.getResponseCode());
		// The 403 body names the refused host.
		assertTrue(new String(body(refused)).contains("other.example not allowed"));
		assertEquals(200, get("/t2i?txt=Hi", "http://good.example/page").getResponseCode());
	}

	@Test
	public void presetGivesMissingParameters() throws Exception {
		// The preset alone must supply the text and a red colour, because the query gives neither.
		BufferedImage preset = image("/t2i?wtk_defaults=testpreset");
		assertTrue(inkColumns(preset, 0xff0000)[1] > 0);
		assertTrue(preset.getHeight() >= 30);
		// An unknown preset is ignored and the given text still renders in the default black.
		assertTrue(inkColumns(image("/t2i?wtk_defaults=nosuch&txt=Hi"), 0x000000)[1] >= 0);
	}
}
