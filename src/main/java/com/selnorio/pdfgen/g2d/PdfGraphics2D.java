/*
 * Implements Graphics2D by turning each drawing call into elements added to one PdfPage: shapes
 * become PdfPath or PdfFillRect, text becomes a PdfString or filled glyph outlines, and images
 * become a PdfImage that is also registered with the image manager. Transform, paint, composite,
 * clip and font belong to each graphics object, and create copies them. All copies share one
 * PageState, so a copy knows which clip and stroke the content stream already holds and writes a
 * new PdfClip or PdfStroke only when its own differ. dispose does nothing.
 */
package com.selnorio.pdfgen.g2d;

import com.selnorio.common.utils.AtDebug;
import com.selnorio.pdfgen.font.FontEntry;
import com.selnorio.pdfgen.font.FontNotFoundException;
import com.selnorio.pdfgen.font.FontUtilities;
import com.selnorio.pdfgen.font.FontWriter;
import com.selnorio.pdfgen.font.writer.Type3Font;
import com.selnorio.pdfgen.objects.PdfClip;
import com.selnorio.pdfgen.objects.PdfFillRect;
import com.selnorio.pdfgen.objects.PdfImage;
import com.selnorio.pdfgen.objects.PdfPage;
import com.selnorio.pdfgen.objects.PdfPath;
import com.selnorio.pdfgen.objects.PdfStroke;
import com.selnorio.pdfgen.objects.PdfString;
import com.selnorio.pdfgen.util.PdfGenUtil;
import com.selnorio.pdfgen.util.PdfGlobalInfo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * The Graphics2D a page is drawn on. Every drawing call becomes content elements of the page, in
 * drawing order. Page space is the page's PageFormat (points, y down): shapes, clips and images go
 * to the elements already transformed, strings with the transform.
 */
public class PdfGraphics2D extends Graphics2D
{
	// Transforms under which a PDF stroke draws as Java's does: translation, quarter turns, flips.
	private static final int STROKE_SAFE = AffineTransform.TYPE_TRANSLATION | AffineTransform.TYPE_QUADRANT_ROTATION |
			AffineTransform.TYPE_FLIP;

	/**
	 * What the page's content stream holds now, shared by the graphics created from one another:
	 * the clip and the stroke last written.
	 */
	private static class PageState
	{
		/**
		 * Compared by reference with each graphics' clip. It starts null, like a new graphics'
		 * clip, so nothing is written until a clip is set.
		 */
		Shape clip;
		/**
		 * Set to null whenever a clip is written, which makes the next BasicStroke draw write its
		 * stroke again.
		 */
		Stroke stroke;
	}

	private final PdfGlobalInfo gInfo;
	private final PdfPage page;
	private final boolean autoCorrectFontName;
	private final PageState pageState;
	private AffineTransform transform;
	private Paint paint;
	private Color color;
	private Color background;
	private Stroke stroke;
	private Font font;
	private Composite composite;
	// in page space, null for none
	private Shape clip;
	private RenderingHints hints;

	public PdfGraphics2D(PdfGlobalInfo gInfo, PdfPage page, boolean autoCorrectFontName)
	{
		this.gInfo = gInfo;
		this.page = page;
		this.autoCorrectFontName = autoCorrectFontName;
		this.pageState = new PageState();
		this.transform = new AffineTransform();
		// Paint and color start as the same object. setColor keeps them together, while setPaint
		// with a gradient or texture leaves color at the last colour, which placeImage uses for
		// its alpha.
		this.paint = this.color = Color.BLACK;
		this.background = Color.WHITE;
		this.stroke = new BasicStroke();
		this.composite = AlphaComposite.SrcOver;
		this.hints = new RenderingHints(null);
		// Goes through setFont so that the default font is also replaced by a physical font when
		// autoCorrectFontName is on.
		setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
	}

	private PdfGraphics2D(PdfGraphics2D g)
	{
		this.gInfo = g.gInfo;
		this.page = g.page;
		this.autoCorrectFontName = g.autoCorrectFontName;
		this.pageState = g.pageState;
		// The transform and hints are copied, so the copy's changes do not reach its parent. The
		// clip is shared, but clip and setClip replace the field instead of changing the Shape, so
		// the parent never sees the copy's clip.
		this.transform = new AffineTransform(g.transform);
		this.paint = g.paint;
		this.color = g.color;
		this.background = g.background;
		this.stroke = g.stroke;
		this.font = g.font;
		this.composite = g.composite;
		this.clip = g.clip;
		this.hints = (RenderingHints) g.hints.clone();
	}

	public Graphics create()
	{
		return new PdfGraphics2D(this);
	}

	public void dispose()
	{
	}

	// ---------------------------------------------------------------- elements

	// Brings the page's clip to this graphics' one; the clip restores the saved state, so the
	// stroke is written again after it (the stream forgets its colours itself).
	private void syncClip()
	{
		// A reference comparison: a copy drawing with the clip it inherited writes nothing, but an
		// equal Shape held in a different object writes the clip again.
		if (pageState.clip != clip)
		{
			page.addElement(new PdfClip(clip, transform, page));
			pageState.clip = clip;
			pageState.stroke = null;
		}
	}

	private float getCompositeAlpha()
	{
		// Any composite other than AlphaComposite counts as opaque.
		return composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
	}

	// The paint in page space, the composite's alpha applied to a colour.
	private Paint getPagePaint()
	{
		if (paint instanceof Color)
		{
			Color c = (Color) paint;
			// A colour with alpha 255 under a 0.5 composite gets round(127.5) = 128.
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(c.getAlpha() * getCompositeAlpha()));
		}
		if (paint instanceof GradientPaint)
		{
			GradientPaint gp = (GradientPaint) paint;
			// Gradient end points are mapped into page space; the composite alpha is not applied
			// to gradient colours.
			return new GradientPaint(transform.transform(gp.getPoint1(), null), gp.getColor1(),
					transform.transform(gp.getPoint2(), null), gp.getColor2(), gp.isCyclic());
		}
		if (paint instanceof TexturePaint)
		{
			TexturePaint tp = (TexturePaint) paint;
			// The anchor becomes the bounding box of the transformed anchor, so a rotation or
			// shear of a texture becomes an axis-aligned box; any other paint passes through
			// untransformed.
			return new TexturePaint(tp.getImage(), transform.createTransformedShape(tp.getAnchorRect()).getBounds2D());
		}
		return paint;
	}

	public void fill(Shape s)
	{
		syncClip();
		page.addElement(new PdfPath(transform.createTransformedShape(s), true, getPagePaint(), null, page));
	}

	public void draw(Shape s)
	{
		// A scale of 2 has TYPE_UNIFORM_SCALE, which is outside the mask, so a 1-wide line is
		// stroked in user space and its outline is filled 2 wide on the page.
		if (!(stroke instanceof BasicStroke) || (transform.getType() & ~STROKE_SAFE) != 0)
		{
			// the outline of the stroke, so widths and dashes follow the transform
			fill(stroke.createStrokedShape(s));
			return;
		}
		syncClip();
		// BasicStroke equality compares width, caps, joins, miter limit and dashes, so an equal
		// stroke in a new object writes nothing; PdfStroke receives both the old stroke and the
		// new one.
		if (!stroke.equals(pageState.stroke))
		{
			page.addElement(new PdfStroke(pageState.stroke, stroke, page));
			pageState.stroke = stroke;
		}
		page.addElement(new PdfPath(transform.createTransformedShape(s), false, getPagePaint(), null, page));
	}

	// ---------------------------------------------------------------- shapes

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		// An empty or negative size draws nothing.
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// Any scale, rotation or shear takes the general path. With translation alone only the
		// offsets are added: translate(72, 36) then fillRect(10, 10, ...) puts the corner at (82,
		// 46).
		if ((transform.getType() & ~AffineTransform.TYPE_TRANSLATION) != 0)
		{
			fill(new Rectangle(x, y, width, height));
			return;
		}
		syncClip();
		page.addElement(new PdfFillRect(x + transform.getTranslateX(), y + transform.getTranslateY(), width, height,
				getPagePaint(), null, null, null, page));
	}

	public void drawRect(int x, int y, int width, int height)
	{
		draw(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height)
	{
		// Fills with the background at full opacity and then restores paint and composite; color
		// is not touched.
		Paint oldPaint = paint;
		Composite oldComposite = composite;
		paint = background;
		composite = AlphaComposite.SrcOver;
		fillRect(x, y, width, height);
		paint = oldPaint;
		composite = oldComposite;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height)
	{
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height)
	{
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
	{
		// No points draws nothing, and a single point gives a path that holds only a moveTo.
		if (nPoints < 1)
		{
			return;
		}
		Path2D path = new Path2D.Float();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++)
		{
			path.lineTo(xPoints[i], yPoints[i]);
		}
		draw(path);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{
		// a PDF page cannot be read back
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke)
	{
		// Tests in page space: rect is taken as page coordinates and the shape is transformed into
		// them.
		return transform.createTransformedShape(onStroke ? stroke.createStrokedShape(s) : s).intersects(rect);
	}

	// ---------------------------------------------------------------- text

	public void drawString(String str, int x, int y)
	{
		drawString(str, (float) x, (float) y);
	}

	/**
	 * Glyph outlines when text is drawn as glyphs or the font is not supported; else a PdfString,
	 * in a Type 3 font when fonts are embedded as Type3.
	 */
	public void drawString(String str, float x, float y)
	{
		if (str.length() == 0)
		{
			return;
		}
		FontWriter fontWriter = gInfo.getDelayFontQueue().getFontWriter();
		// Type3 mode needs both embedding and "Type3"; in that mode the string is written even if
		// isFontSupported would reject the font.
		boolean type3 = gInfo.isEmbedFonts() && "Type3".equals(gInfo.getEmbedFontAs());
		if (!gInfo.isDrawTextAsGlyphs() && (type3 || fontWriter.isFontSupported(font)))
		{
			try
			{
				FontEntry entry;
				if (type3)
				{
					entry = fontWriter.getType3FontEntry(font);
					Type3Font type3Font = (Type3Font) entry.getFontWriter();
					for (int i = 0; i < str.length(); i++)
					{
						// Each character is registered so that the Type 3 font gets a glyph for it
						// before it is written.
						type3Font.registerGlyph(str.charAt(i));
					}
				}
				else
				{
					entry = fontWriter.getFontEntry(font);
				}
				entry.setFontUsed(true);
				syncClip();
				// Unlike shapes, the string keeps user coordinates and is given the transform.
				page.addElement(new PdfString(x, y, 0, str, font, type3, getPagePaint(), null, transform, null, null, page));
				return;
			}
			catch (FontNotFoundException e)
			{
				// A missing font is logged at warning level and the text falls through to being
				// drawn as outlines.
				AtDebug.debug(7, e);
			}
		}
		// The outline is built at (x, y) in user space, and fill then transforms it into page
		// space.
		fill(font.createGlyphVector(getFontRenderContext(), str).getOutline(x, y));
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y)
	{
		drawString(iterator, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y)
	{
		// TextLayout draws back onto this graphics, so its runs go through the text and fill calls
		// of this class.
		new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y)
	{
		fill(g.getOutline(x, y));
	}

	public FontRenderContext getFontRenderContext()
	{
		// Built fresh on each call with an identity transform; antialiasing and fractional metrics
		// are on only when the hints say so.
		return new FontRenderContext(null,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
				RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
	}

	public FontMetrics getFontMetrics(Font f)
	{
		return PdfGenUtil.getFontMetrics(f);
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		if (font != null)
		{
			// A null font is ignored, so the font is never null.
			this.font = autoCorrectFontName ? FontUtilities.getPhysicalFont(font) : font;
		}
	}

	// ---------------------------------------------------------------- images

	public boolean drawImage(Image img, int x, int y, ImageObserver observer)
	{
		return drawImage(img, x, y, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
	{
		// toBufferedImage gives null while the size is unknown, and placeImage then returns false.
		return placeImage(toBufferedImage(img), AffineTransform.getTranslateInstance(x, y), bgcolor);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
	{
		return drawImage(img, x, y, width, height, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
	{
		BufferedImage bi = toBufferedImage(img);
		if (bi == null)
		{
			return false;
		}
		AffineTransform xform = AffineTransform.getTranslateInstance(x, y);
		// A 16 by 16 image drawn 64 by 64 gets a scale of 4 in each direction.
		xform.scale(width / (double) bi.getWidth(), height / (double) bi.getHeight());
		return placeImage(bi, xform, bgcolor);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer)
	{
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	/**
	 * Draws the part (sx1, sy1)-(sx2, sy2) of the image on (dx1, dy1)-(dx2, dy2), flipped where
	 * the corners are.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer)
	{
		BufferedImage bi = toBufferedImage(img);
		// Equal source corners select no pixels: nothing is drawn, and the result is true only
		// when the image is available.
		if (bi == null || sx1 == sx2 || sy1 == sy2)
		{
			return bi != null;
		}
		int x = Math.min(sx1, sx2);
		int y = Math.min(sy1, sy2);
		BufferedImage part = bi.getSubimage(x, y, Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
		AffineTransform xform = AffineTransform.getTranslateInstance(dx1, dy1);
		// With sx1 = 10, sx2 = 0, dx1 = 0 and dx2 = 20, x is 0 and the scale is -2; after the
		// translate by -10, pixel 0 maps to 20 and pixel 10 maps to 0, so the part is drawn
		// mirrored.
		xform.scale((dx2 - dx1) / (double) (sx2 - sx1), (dy2 - dy1) / (double) (sy2 - sy1));
		xform.translate(x - sx1, y - sy1);
		return placeImage(part, xform, bgcolor);
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
	{
		return placeImage(toBufferedImage(img), xform, null);
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
	{
		// The filter's result is a new image, which is placed in place of the original.
		placeImage(op != null ? op.filter(img, null) : img, AffineTransform.getTranslateInstance(x, y), null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform)
	{
		BufferedImage bi;
		if (img instanceof BufferedImage)
		{
			bi = (BufferedImage) img;
		}
		else
		{
			ColorModel cm = img.getColorModel();
			// BufferedImage needs a raster whose origin is (0, 0), so the copied data is moved
			// there; the colour model is kept.
			bi = new BufferedImage(cm, img.copyData(null).createWritableTranslatedChild(0, 0), cm.isAlphaPremultiplied(), null);
		}
		placeImage(bi, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform)
	{
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	// The image, its pixel space mapped to user space by xform; a translucent composite draws it
	// translucent.
	private boolean placeImage(BufferedImage img, AffineTransform xform, Color bgcolor)
	{
		if (img == null)
		{
			return false;
		}
		if (bgcolor != null)
		{
			Paint oldPaint = paint;
			paint = bgcolor;
			fill(xform.createTransformedShape(new Rectangle(0, 0, img.getWidth(), img.getHeight())));
			paint = oldPaint;
		}
		syncClip();
		// Maps image pixels to user space through xform and then to page space through the
		// graphics transform.
		AffineTransform at = new AffineTransform(transform);
		at.concatenate(xform);
		// Carries the current colour with the composite alpha, so 0.5 gives 128; the colour's own
		// alpha is not used.
		Paint alpha = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(255 * getCompositeAlpha()));
		PdfImage pdfImage = new PdfImage(gInfo, img, at, alpha, page);
		gInfo.getImageManager().addImage(pdfImage);
		page.addElement(pdfImage);
		return true;
	}

	// null while the image's size is not known
	private static BufferedImage toBufferedImage(Image img)
	{
		if (img instanceof BufferedImage)
		{
			return (BufferedImage) img;
		}
		// An image that has not loaded reports -1 for its size, which gives null.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w <= 0 || h <= 0)
		{
			return null;
		}
		// ARGB keeps the image's transparency.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	// ---------------------------------------------------------------- transform

	public void translate(int x, int y)
	{
		// Transform changes affect only later calls; the clip is already stored in page space, so
		// it does not move with them.
		transform.translate(x, y);
	}

	public void translate(double tx, double ty)
	{
		transform.translate(tx, ty);
	}

	public void rotate(double theta)
	{
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y)
	{
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy)
	{
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy)
	{
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx)
	{
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx)
	{
		// Copied both here and in getTransform, so the caller's matrix and this one never share
		// changes.
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform()
	{
		return new AffineTransform(transform);
	}

	// ---------------------------------------------------------------- clip

	public void clip(Shape s)
	{
		if (s == null)
		{
			clip = null;
			return;
		}
		// After translate(72, 0), clipRect(0, 0, 100, 100) stores x from 72 to 172, intersected
		// with any clip already set.
		Area area = new Area(transform.createTransformedShape(s));
		if (clip != null)
		{
			area.intersect(new Area(clip));
		}
		clip = area;
	}

	public void clipRect(int x, int y, int width, int height)
	{
		clip(new Rectangle(x, y, width, height));
	}

	public void setClip(int x, int y, int width, int height)
	{
		setClip(new Rectangle(x, y, width, height));
	}

	public void setClip(Shape s)
	{
		// Replaces the clip instead of intersecting with it.
		clip = s != null ? transform.createTransformedShape(s) : null;
	}

	public Shape getClip()
	{
		if (clip == null)
		{
			return null;
		}
		try
		{
			// Maps the clip back through the current transform; a transform that cannot be
			// inverted, such as a scale of 0, reports null, the same as having no clip.
			return transform.createInverse().createTransformedShape(clip);
		}
		catch (NoninvertibleTransformException e)
		{
			return null;
		}
	}

	public Rectangle getClipBounds()
	{
		Shape s = getClip();
		return s != null ? s.getBounds() : null;
	}

	// ---------------------------------------------------------------- paint, stroke, composite

	public Paint getPaint()
	{
		return paint;
	}

	public void setPaint(Paint paint)
	{
		// Colours go through setColor so that color stays in step; null is ignored.
		if (paint instanceof Color)
		{
			setColor((Color) paint);
		}
		else if (paint != null)
		{
			this.paint = paint;
		}
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		if (c != null)
		{
			paint = color = c;
		}
	}

	public void setPaintMode()
	{
		// Drops any alpha composite, so later drawing is opaque.
		composite = AlphaComposite.SrcOver;
	}

	public void setXORMode(Color c1)
	{
		// PDF has no XOR mode: drawing goes on in paint mode
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color color)
	{
		background = color;
	}

	public Stroke getStroke()
	{
		return stroke;
	}

	public void setStroke(Stroke s)
	{
		stroke = s;
	}

	public Composite getComposite()
	{
		return composite;
	}

	public void setComposite(Composite comp)
	{
		composite = comp;
	}

	// ---------------------------------------------------------------- hints, device

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
	{
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey)
	{
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map hints)
	{
		this.hints.clear();
		// Replaces all hints, unlike addRenderingHints, which merges them.
		this.hints.putAll(hints);
	}

	public void addRenderingHints(Map hints)
	{
		this.hints.putAll(hints);
	}

	public RenderingHints getRenderingHints()
	{
		return (RenderingHints) hints.clone();
	}

	public GraphicsConfiguration getDeviceConfiguration()
	{
		// A page has no device of its own, so the configuration is taken from the graphics of a 1
		// by 1 offscreen image.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		GraphicsConfiguration gc = g.getDeviceConfiguration();
		g.dispose();
		return gc;
	}
}
