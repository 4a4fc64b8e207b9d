/*
 * Renders the "txt" parameter as a PNG. Text is wrapped to the requested width less margins, and
 * the canvas is filled with bgcol and optionally tiled with a background image named by "bg". The
 * lines are then drawn inside the margins with the chosen alignment.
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
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

public class T2IServlet extends CachedGraphicsServlet {

	@Override
	public String[] getActualParameterNames() {
		return new String[]{"txt", "font", "col", "bgcol", "bg", "w", "h", "fh", "mw", "mh", "align", "bgalign"};
	}


	@Override
	public String getContentType(HttpServletRequest req) {
		return "image/png";
	}

	@Override
	public void serve(BasicHttpRequest req, ByteArrayOutputStream baos) throws Exception {
		String fontpath = getParam(req, "font", "arial.ttf");
		Color col = getColorParam(req, "col", 0x000000);
		Color bgcol = getColorParam(req, "bgcol", 0xffffff);
		
		// This is null when "bg" is absent, resolves outside the backgrounds directory or cannot
		// be read, and tileBackground then draws nothing.
		BufferedImage bgim = getImageParam(req, "bg");
		
		String txt = getParam(req, "txt", "Hello world");
		int fontHeight = getParam(req, "fh", 12);
		if (fontHeight > 400)
			fontHeight = 400;

		int margin_width = getParam(req, "mw", 2);
		if (margin_width > 2000)
			margin_width = 2000;
		int margin_height = getParam(req, "mh", 2);
		if (margin_height > 2000)
			margin_height = 2000;


		// With w=200 and mw=10 the wrap width is 180; with w omitted it is negative, so lines are
		// not wrapped.
		int fitWidth = getParam(req, "w", 0) - (margin_width * 2);
		if (fitWidth>2000)
			fitWidth = 2000;
		int fitHeight = getParam(req, "h", 0) - (margin_height * 2);
		if (fitHeight>2000)
			fitHeight = 2000;
		int textAlign = getAlignParameter(req, "align", ALIGN_LEFT | ALIGN_TOP);
		int bgAlign = getAlignParameter(req, "bgalign", ALIGN_LEFT | ALIGN_TOP);

		Font font = loadFontFromPath(fontpath, fontHeight);
		FontMetrics fm = getMetrics(font);
		List lines = splitText(txt, fm, fitWidth);
		Dimension required_size = getRequiredRect(lines, fm, fitWidth, fitHeight);
		
		// The canvas is the required size plus a margin on each side, so it reaches the requested
		// w and h when those are positive and under the caps.
		int width = (int) Math.ceil(required_size.getWidth() + (2 * margin_width));
		int height = (int) Math.ceil(required_size.getHeight() + (2 * margin_height));
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = im.createGraphics();
		setRenderingHints(graphics);

		graphics.setBackground(bgcol);
		graphics.clearRect(0,0,im.getWidth(),im.getHeight());	
		
		tileBackground(im, graphics, bgim, bgAlign);

		graphics.setFont(font);
		graphics.setColor(col);

		// The rectangle covers the whole area inside the margins, which may be wider than the
		// longest line: with w=200, mw=10 and a 120-pixel line, centred text starts at
		// 10+(180-120)/2=40.
		Rectangle text_rect = new Rectangle(margin_width, margin_height, width - (2 * margin_width), height - (2 * margin_height));
		drawLines(graphics, lines, text_rect, fm, textAlign);

		ImageIO.write(im, "png", baos);
		graphics.dispose();


	}

}
