/*
 * Renders the "txt" parameter as a PNG inside a frame built from nine JPEG tiles, which are read
 * from a subdirectory of the frames working directory named by "frame". The requested size, the
 * margins and the sizes of the top-left and bottom-right tiles fix the text area. The inherited
 * helpers then wrap and size the text, the frame is painted around it, and drawLines places the
 * text before the image is written into baos.
 */
package com.dorvero.servlet;

import com.dorvero.servlet.core.BasicHttpRequest;
import com.dorvero.servlet.core.CachedGraphicsServlet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

public class FramerServlet extends CachedGraphicsServlet {

	@Override
	public String[] getActualParameterNames() {
		return new String[]{"txt", "font", "col", "bgcol", "w", "h", "fh", "mw", "mh", "align","frame"};
	}


	@Override
	public String getContentType(HttpServletRequest req) {
		return "image/png";
	}

	@Override
	public void serve(BasicHttpRequest req, ByteArrayOutputStream baos) throws Exception {
		String fontpath = getParam(req, "font", "arial.ttf");
		String frame = getParam(req, "frame", "blue");
		Color col = getColorParam(req, "col", 0x000000);
		Color bgcol = getColorParam(req, "bgcol", 0xffffff);
		
		String txt = getParam(req, "txt", "Hello world");
		
		// The frame name comes from the request, so the resolved directory is compared with the
		// base by canonical path, and any name that resolves outside the base is rejected before a
		// tile is read.
		File framesBase = getWorkingDir("frames_dir", "frames", false);
		File framesDir = new File(framesBase,frame);
		if (!isInsideDir(framesBase, framesDir))
			throw new IOException("Can't load frame: " + frame);

		// Each tile file is read here; the sizes of tl and br set the layout below.
		BufferedImage tl = ImageIO.read(new File(framesDir, "tl.jpg"));
		BufferedImage t = ImageIO.read(new File(framesDir, "t.jpg"));
		BufferedImage tr = ImageIO.read(new File(framesDir, "tr.jpg"));
		BufferedImage bl = ImageIO.read(new File(framesDir, "bl.jpg"));
		BufferedImage b = ImageIO.read(new File(framesDir, "b.jpg"));
		BufferedImage br = ImageIO.read(new File(framesDir, "br.jpg"));
		BufferedImage r = ImageIO.read(new File(framesDir, "r.jpg"));
		BufferedImage c = ImageIO.read(new File(framesDir, "c.jpg"));
		BufferedImage l = ImageIO.read(new File(framesDir, "l.jpg"));
		
		
		
		

		// Font height and margins get only upper bounds, and values that fail to parse fall back
		// to the defaults.
		int fontHeight = getParam(req, "fh", 12);
		if (fontHeight > 400)
			fontHeight = 400;

		int margin_width = getParam(req, "mw", 2);
		if (margin_width > 2000)
			margin_width = 2000;
		int margin_height = getParam(req, "mh", 2);
		if (margin_height > 2000)
			margin_height = 2000;


		// This is the text width left after margins and both side tiles: w=300, mw=2 and 20-pixel
		// tl and br give 300-4-20-20=256. With w omitted it goes negative, so splitText does not
		// wrap and the width comes from the longest line.
		int fitWidth = getParam(req, "w", 0) - (margin_width * 2) - tl.getWidth() - br.getWidth();
		if (fitWidth>2000)
			fitWidth = 2000;
		int fitHeight = getParam(req, "h", 0) - (margin_height * 2)- tl.getHeight() - br.getHeight();
		if (fitHeight>2000)
			fitHeight = 2000;
		int textAlign = getAlignParameter(req, "align", ALIGN_LEFT | ALIGN_TOP);

		Font font = loadFontFromPath(fontpath, fontHeight);
		FontMetrics fm = getMetrics(font);
		List lines = splitText(txt, fm, fitWidth);
		// The result is at least fitWidth by fitHeight, so the frame grows to the requested size
		// or to fit the text, whichever is larger.
		Dimension required_size = getRequiredRect(lines, fm, fitWidth, fitHeight);
		int rw = (int) Math.ceil(required_size.getWidth());
		int rh = (int) Math.ceil(required_size.getHeight());
		int width = rw + (2 * margin_width) + tl.getWidth() + br.getWidth();
		int height = rh + (2 * margin_height) + tl.getHeight() + br.getHeight();
		// The text box starts past the margin and the top-left tile and spans exactly the required
		// size, so alignment works within it.
		Rectangle text_rect = new Rectangle(margin_width + tl.getWidth(), margin_height + tl.getHeight(), rw, rh);
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = im.createGraphics();
		setRenderingHints(graphics);

		graphics.setBackground(bgcol);
		graphics.clearRect(0,0,im.getWidth(),im.getHeight());	
		
		// The centre and edge tiles are stretched to fill the space between corners, and the right
		// and bottom placements use br's width and height.
		graphics.drawImage(c,tl.getWidth(),tl.getHeight(),width - tl.getWidth() - br.getWidth(),height - tl.getHeight() - br.getHeight(), null);
		graphics.drawImage(l,0,tl.getHeight(),tl.getWidth(), height - tl.getHeight() - br.getHeight(),null);
		graphics.drawImage(r,width - br.getWidth(),tl.getHeight(),br.getWidth(),height - tl.getHeight() - br.getHeight(),null);
		graphics.drawImage(t,tl.getWidth(),0,width - tl.getWidth() - br.getWidth(),tl.getHeight(),null);
		graphics.drawImage(b,tl.getWidth(),height - br.getHeight(),width - tl.getWidth() - br.getWidth(),br.getHeight(),null);
		// Corners are drawn last, at their own size, over whatever lies beneath.
		graphics.drawImage(tl,0,0,null);
		graphics.drawImage(tr,width - br.getWidth(),0, null);
		graphics.drawImage(br,width - br.getWidth(),height - br.getHeight(), null);
		graphics.drawImage(bl,0,height - br.getHeight(), null);

		graphics.setFont(font);
		graphics.setColor(col);

		drawLines(graphics, lines, text_rect, fm, textAlign);

		ImageIO.write(im, "png", baos);
		graphics.dispose();


	}

	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

}
