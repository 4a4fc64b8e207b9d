package com.dorvero.servlet.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Базовый класс сервлетов, рисующих изображения средствами
 * java.awt.Graphics2D по параметрам http-запроса.
 * Дочерние классы переопределяют методы
 * com.dorvero.servlet.core.CachedGraphicsServlet#getContentType(HttpServletRequest),
 * com.dorvero.servlet.core.CachedGraphicsServlet#getActualParameterNames(),
 * com.dorvero.servlet.core.CachedGraphicsServlet#serve(BasicHttpRequest, ByteArrayOutputStream).
 * 
 */

public abstract class CachedGraphicsServlet extends CachedServlet {
	
	private Graphics2D sampleGraphics;
	
	/**
	 * Верхнее выравнивание текста
	 */
	public static final int ALIGN_TOP = 0;
	/**
	 * Среднее выравнивание текста
	 */
	public static final int ALIGN_MIDDLE = 1;
	/**
	 * Нижнее выравнивание текста
	 */
	public static final int ALIGN_BOTTOM = 2;
	/**
	 * Выравнивание по левому краю
	 */
	public static final int ALIGN_LEFT = 0;
	/**
	 * Выравнивание по центру
	 */
	public static final int ALIGN_CENTER = 4;
	/**
	 * Выравнивание по правому краю
	 */
	public static final int ALIGN_RIGHT = 8;
	
	File font_dir;
	
	/**
	 * Метод возвращает имена параметров http-запроса, используемых сервлетом.
	 * Переопределяется в дочерних классах.
	 */
	public abstract String[] getActualParameterNames();
	/**
	 * Метод позволяет вернуть тип контента серверной части http-запроса. 
	 * Переопределяется в дочерних классах.
	 */
	public abstract String getContentType(HttpServletRequest req);
	/**
	 * Метод формирует изображение по параметрам запроса и записывает его в baos.
	 * Переопределяется в дочерних классах.
	 */
	public abstract void serve(BasicHttpRequest req, ByteArrayOutputStream baos) throws Exception;

	/**
	 * Инициализация Servlet-а
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		sampleGraphics = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB).createGraphics();
		setRenderingHints(sampleGraphics);			
		font_dir = getWorkingDir("font_dir", "", false);
	}
	
	/**
	 * Метод устанавливает параметры рендеринга изображения
	 * 
	 * @param g двумерный контекст
	 */
	public void setRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	
	/**
	 * Метод позволяет загрузить файл шрифта из директории шрифтов
	 * 
	 * @param fontpath имя файла шрифта
	 * @param fontSize размер шрифта
	 */
	public Font loadFontFromPath(String fontpath, int fontSize) throws IOException, FontFormatException {		
		Font font = null;

		while (fontpath.startsWith("/"))
			fontpath = fontpath.substring(1);

		File fontfile = new File(font_dir, fontpath);
		if (!isInsideDir(font_dir, fontfile))
			throw new IOException("Can't load font: " + fontpath);
		InputStream is = new FileInputStream(fontfile);
		if (is != null) {
			try {
				font = Font.createFont(Font.TRUETYPE_FONT, is);
			} finally {
				is.close();
			}
		}

		if (font == null)
			throw new IOException("Can't load font: " + fontfile.getAbsolutePath());

		font = font.deriveFont((float) fontSize);

		return font;
	}

	
	/**
	 * Метод возвращает метрики шрифта, полученного в методе 
	 * com.dorvero.servlet.core.CachedGraphicsServlet#loadFontFromPath(String, int)
	 * 
	 * @param font шрифт
	 */
	public FontMetrics getMetrics(Font font) {
		return sampleGraphics.getFontMetrics(font);
	}

	
	/**
	 * Получаем цвет
	 * 
	 * @param deft цвет по умолчанию
	 */
	public Color getColorParam(BasicHttpRequest req, String name, int deft) {		
		try {
			return new Color((int) Long.parseLong(seekParam(req, name), 16));
		} catch (Exception e) {			
			return new Color(deft);
		}
	}

	
	/**
	 * Получаем строковое значение параметра
	 * 
	 * @param deft значение по умолчанию
	 */
	public String getParam(BasicHttpRequest req, String name, String deft) {		
		String v = seekParam(req, name);
		return v == null
				? deft
				: v;
	}

	
	/**
	 * Получаем значение целочисленного параметра
	 * 
	 * @param deft значение по умолчанию
	 */
	public int getParam(BasicHttpRequest req, String name, int deft) {		
		try {
			return Integer.parseInt(seekParam(req, name));
		} catch (Exception e) {			
			return deft;
		}
	}

	
	/**
	 * Получаем значение 16-ричного целочисленного параметра
	 * 
	 * @param deft значение по умолчанию
	 */
	public int getHexParam(BasicHttpRequest req, String name, int deft) {		
		try {
			return (int) Long.parseLong(seekParam(req, name), 16);
		} catch (Exception e) {
			e.printStackTrace();
			return deft;
		}
	}

	
	/**
	 * Получаем значение параметра, отвечающего за выравнивание, 
	 * регулируется http-запросом
	 * 
	 * @param deft выравнивание по умолчанию
	 */
	public int getAlignParameter(BasicHttpRequest req, String name, int deft) {	
		int ret = deft;
		String val = seekParam(req, name);
		if (val == null)
			return deft;

		val = val.toLowerCase();

		if (val.indexOf("top") >= 0) {			
			ret = (ret & 0xC) | ALIGN_TOP;
		} else if (val.indexOf("middle") >= 0) {			
			ret = (ret & 0xC) | ALIGN_MIDDLE;
		} else if (val.indexOf("bottom") >= 0) {
			ret = (ret & 0xC) | ALIGN_BOTTOM;
		}

		if (val.indexOf("left") >= 0) {			
			ret = (ret & 0x3) | ALIGN_LEFT;
		} else if (val.indexOf("center") >= 0) {			
			ret = (ret & 0x3) | ALIGN_CENTER;
		} else if (val.indexOf("right") >= 0) {			
			ret = (ret & 0x3) | ALIGN_RIGHT;
		}

		return ret;
	}

	
	/**
	 * Метод разбиения текста
	 * 
	 * @param text исходный текст
	 * @param fm метрики шрифта
	 * @param w ширина строки текста; если не больше нуля, ширина не ограничена, иначе - перенос.
	 * @return список строк
	 */
	public ArrayList splitText(String text, FontMetrics fm, int w) {		
		if (w <= 0)
			w = Integer.MAX_VALUE;

		StringTokenizer st = new StringTokenizer(text, "\r\n\t ", true);
		ArrayList list = new ArrayList();
		String line = "";
		while (st.hasMoreTokens()) {

			String t = st.nextToken();

			if (t.equals("\r")) {
				//skip
			} else if (t.equals("\n")) {
				list.add(line.trim());
				line = "";
			} else if (t.equals(" ") | t.equals("\t")) {
				if (line.length() > 0)
					line += ' ';
			} else if (line.length() == 0 | fm.stringWidth(line + t) < w) {
				line += t;
			} else {
				list.add(line.trim());
				line = t;
			}
		}

		if (line.length() > 0)
			list.add(line);

		return list;
	}

	
	/**
	 * Метод позволяет получить размеры прямоугольника минимального размера, 
	 * в который следует вписать текстовые данные
	 * 
	 * @param lines строки текста
	 * @param fm метрики шрифта
	 * @param minWidth минимальный размер ширины прямоугольника
	 * @param minHeight минимальный размер высоты прямоугольника
	 * @return требуемый размер
	 */
	public Dimension getRequiredRect(List lines, FontMetrics fm, int minWidth, int minHeight) {
		int w = minWidth;
		int h = Math.max(lines.size() * fm.getHeight(), minHeight);

		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.get(i);
			w = Math.max(fm.stringWidth(s), w);
		}

		return new Dimension(w, h);
	}

	
	/**
	 * Метод позволяет отрисовать заданные строки текста
	 * 
	 * @param text_rect прямоугольник, в который выводится текст
	 * @param align выравнивание текста
	 */
	public void drawLines(Graphics2D graphics, List lines, Rectangle text_rect, FontMetrics fm, int align) {
		int w = text_rect.width;
		int h = text_rect.height;

		int valign = align & 0x3;
		int x0 = 0;
		int y0 = 0;

		//vertical align
		if (valign == ALIGN_TOP) {			
			y0 = 0;
		} else if (valign == ALIGN_MIDDLE) {			
			y0 = (h - lines.size() * fm.getHeight()) / 2;
		} else if (valign == ALIGN_BOTTOM) {			
			y0 = h - lines.size() * fm.getHeight();
		}
		y0 += text_rect.y;

		int halign = align & 0xC;
		y0 += fm.getMaxAscent();

		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (halign == ALIGN_LEFT) {				
				x0 = text_rect.x;
			} else if (halign == ALIGN_CENTER) {				
				x0 = text_rect.x + (w - fm.stringWidth(line)) / 2;
			} else if (halign == ALIGN_RIGHT) {				
				x0 = text_rect.x + (w - fm.stringWidth(line));
			}
			graphics.drawString(line, x0, y0);
			y0 += fm.getHeight();
		}
	}
	
	/**
	 * Метод загружает изображение из директории фонов по имени,
	 * переданному в параметре запроса
	 * 
	 * @param name имя параметра запроса
	 * 
	 * @return изображение или null, если параметр не задан или загрузка не удалась
	 */
	public BufferedImage getImageParam(BasicHttpRequest req, String name) {		
		String path = req.getParameter(name);
		if (path == null || path.length() == 0)
			return null;

		try {
			File base = getWorkingDir("bg_dir", "backgrounds", false);
			File image = new File(base, path);
			if (!isInsideDir(base, image))
				return null;
			return ImageIO.read(image);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Метод заполняет изображение фоновым рисунком, повторяя его плиткой
	 * 
	 * @param im изображение, которое заполняется
	 * @param graphics контекст, на котором рисуем
	 * @param bgim текущий фоновый рисунок
	 * @param align выравнивание фонового рисунка
	 */
	public static void tileBackground(BufferedImage im, Graphics2D graphics, BufferedImage bgim, int align) {
		if (bgim == null)
			return;

		int bgw = bgim.getWidth();
		int bgh = bgim.getHeight();

		int imw = im.getWidth();
		int imh = im.getHeight();

		if (bgw <= 0 || bgh <= 0)
			return;

		int valign = align & 0x3;		

		int x0 = 0;
		int y0 = 0;

		if (valign == ALIGN_TOP) {			
			y0 = 0;
		} else if (valign == ALIGN_MIDDLE) {			
			y0 = (imh % bgh) / 2 - bgh;
		} else if (valign == ALIGN_BOTTOM) {			
			y0 = imh % bgh - bgh;
		}

		int halign = align & 0xC;


		if (halign == ALIGN_LEFT) {			
			x0 = 0;
		} else if (halign == ALIGN_CENTER) {			
			x0 = (imw % bgw) / 2 - bgw;
		} else if (halign == ALIGN_RIGHT) {			
			x0 = (imw % bgw) - bgw;
		}

		for (int i = x0; i < imw; i += bgw) {			

			for (int j = y0; j < imh; j += bgh) {
				graphics.drawImage(bgim, i, j, null);
			}
		}
	}

	/**
	 * Отдает папку, в которой лежат шрифты
	 */
	public File getFontsDir() {
		return font_dir;
	}

	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
