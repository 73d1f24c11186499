/*
 * Static factories for the media-player chrome drawables, colored from FOOTER_RGBA in the launcher
 * configuration. Each shape method traces a Path in its own unit box and wraps it in a PathShape,
 * which scales the path to the drawable's bounds. It then paints the path with a shader built from
 * footer colors shifted by GraphicsHelper.getHsvChange. The handle is different: it is a bitmap
 * resource drawn with reduced alpha.
 */
package com.zalralor.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.zalralor.app_518.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerBuilder {

	public static BitmapDrawable newMediaPlayerHandle() {
		BitmapDrawable d;
		d = (BitmapDrawable)App.get().getResources().getDrawable(R.drawable.mp_playnub2x);
		// An alpha of 170 out of 255 leaves the handle about two-thirds opaque.
		d.setAlpha(170);
		return d;
	}
	
	public static ShapeDrawable newProMediaPlayerButtonBackground() {
		DataRow ld = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);
		
		// This is an arrow outline: a 35 by 42 body whose right side narrows to a point at (48,
		// 21), the vertical middle.
		Path path = new Path();
		path.moveTo(0, 0);
		path.moveTo(35f, 0);
		path.lineTo(48f, 21f);
		path.lineTo(35f, 42f);
		path.lineTo(0, 42f);
		path.lineTo(0, 0);
		path.close();
		
		// The standard width of 50 leaves 2 units of empty space to the right of the tip at x =
		// 48.
		ShapeDrawable d = new ShapeDrawable(new PathShape(path, 50f, 42f));
		
		int color = ld.getInt(R.string.FOOTER_RGBA);
		int c1 = GraphicsHelper.getHsvChange(color, .3f);
		int c2 = GraphicsHelper.getHsvChange(c1, -.3f);
		
		// The gradient runs from y 0 to 50 in shape units, but the shape ends at 42, so its bottom
		// edge stops about 84% of the way from c1 to c2.
		Shader s = new LinearGradient(25f, 0f, 25f, 50f, new int[] { c1, c2 } , null, TileMode.MIRROR);
		d.getPaint().setColor(c1);
		d.getPaint().setShader(s);
		
		return d;
	}
	
	public static ShapeDrawable newProTexturedBackground() {
		// The shape's unit width equals the device width, so the horizontal scale is one unit per
		// pixel when the bounds are that wide.
		int w = Utils.getDeviceWidth();

		DataRow ld = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);
		int color = ld.getInt(R.string.FOOTER_RGBA);
		int c1 = GraphicsHelper.getHsvChange(color, -.1f);
		int c2 = GraphicsHelper.getHsvChange(c1, .05f); 
		
		// This is a 4 by 4 tile in c1 with c2 dots at (0, 0) and (2, 2). Tiled with REPEAT, it
		// gives a diagonal dot grid every 4 pixels.
		Bitmap dotBmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(dotBmap);
		c.drawColor(c1);
		Paint dotPt = new Paint();
		dotPt.setColor(c2);
		c.drawPoint(0, 0, dotPt);
		c.drawPoint(2, 2, dotPt);
		
		BitmapShader texture = new BitmapShader(dotBmap, TileMode.REPEAT, TileMode.REPEAT);
		
		Path path = new Path();
		path.moveTo(0, 0);
		path.moveTo(w, 0);
		path.lineTo(w, 35f);
		path.lineTo(0, 35f);
		path.lineTo(0, 0);
		path.close();
		
		ShapeDrawable d = new ShapeDrawable(new PathShape(path, w, 35f));
		d.getPaint().setColor(c1);
		d.getPaint().setShader(texture);
		return d;
	}
	
	public static ShapeDrawable newProPlainBackground() {
		DataRow ld = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);
		
		Path path = new Path();
		path.moveTo(0, 0);
		// This is a plain 45 by 35 rectangle, filled with the same footer gradient as the button.
		path.lineTo(45f, 0);
		path.lineTo(45f, 35f);
		path.lineTo(0, 35f);
		path.lineTo(0, 0);
		path.close();
		
		ShapeDrawable d = new ShapeDrawable(new PathShape(path, 45f, 35f));
		
		int color = ld.getInt(R.string.FOOTER_RGBA);
		int c1 = GraphicsHelper.getHsvChange(color, .3f);
		int c2 = GraphicsHelper.getHsvChange(c1, -.3f);
		
		// The shape is 35 units tall against a gradient length of 50, so its bottom edge reaches
		// 70% of the way to c2.
		Shader s = new LinearGradient(25f, 0f, 25f, 50f, new int[] { c1, c2 } , null, TileMode.MIRROR);
		d.getPaint().setColor(c1);
		d.getPaint().setShader(s);
		
		return d;
	}
	
}
