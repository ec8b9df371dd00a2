/*
 * Static factories that build media-player drawables. One is a translucent handle bitmap; the
 * others are backgrounds tinted from the launcher data's FOOTER_RGBA colour. Two backgrounds fill
 * a path with a vertical two-stop gradient, and one tiles a 4x4 dotted texture across the device
 * width. Each call reads the config again and builds new paths, shaders and drawables.
 */
package com.zalralor.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerBuilder {

    public static BitmapDrawable newMediaPlayerHandle() {
        BitmapDrawable b = (BitmapDrawable) App
            .get()
            .getResources()
            .getDrawable(R.drawable.mp_playnub2x);

        // Alpha 170 out of 255 makes the handle about two-thirds opaque.
        b.setAlpha(170);
      return b;
    }

    public static ShapeDrawable newProMediaPlayerButtonBackground() {
        // Launcher data must be present, because its FOOTER_RGBA int is read below without a
        // check.
        DataRow launcherData = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);

        Path p = new Path();
        p.moveTo(0, 0);

        // The earlier moveTo(0, 0) is replaced by this one, so the outline starts at (35, 0). It
        // runs to a point at (48, 21) and back in to (35, 42), giving a box 42 high with an
        // arrow-shaped right side.
        p.moveTo(35, 0);
        p.lineTo(48, 21); // Slanted right edge
        p.lineTo(35, 42); // bottom of right slanted edge
        p.lineTo(0, 42);
        p.lineTo(0, 0);
        p.close();

        // The standard width of 50 is wider than the path's 48, so 2 units stay empty on the right
        // once PathShape scales the path to the drawable's bounds.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(p, 50, 42));

        // The base tint is the footer colour shifted by +0.3 through getHsvChange; the dark stop
        // shifts that base by -0.3.
        int backgroundColor = GraphicsHelper.getHsvChange(launcherData.getInt(R.string.FOOTER_RGBA), .3f);
        int backgroundColorDark = GraphicsHelper.getHsvChange(backgroundColor, -.3f);

        // The gradient runs down the line x = 25 from y = 0 to y = 50 in path units. The shape
        // ends at y = 42, so its bottom edge reaches only 42/50 of the way to the dark colour, and
        // the MIRROR region is never drawn.
        LinearGradient gradient = new LinearGradient(25, 0, 25, 50,
                new int[] {
                    backgroundColor,
                    backgroundColorDark},
                    null,
                    Shader.TileMode.MIRROR);

        drawable.getPaint().setColor(backgroundColor);
        // The shader takes over filling the shape from the plain colour set just above.
        drawable.getPaint().setShader(gradient);

        return drawable;
    }

    public static ShapeDrawable newProTexturedBackground() {
        int screenWidth = Utils.getDeviceWidth();

        int backgroundColor =
                GraphicsHelper.getHsvChange(ConfigManager.get().getData(R.string.K_LAUNCHER_DATA).getInt(R.string.FOOTER_RGBA), -.1f);

        int dotColor = GraphicsHelper.getHsvChange(backgroundColor, .05f);

        // RGB_565 has no alpha. The dots at (0, 0) and (2, 2) repeat every 4 pixels in both
        // directions, giving a diagonal dot grid such as (4, 4), (6, 6) and (8, 8).
        Bitmap textureBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(textureBitmap);

        tempCanvas.drawColor(backgroundColor);

        Paint dotPaint = new Paint();
        dotPaint.setColor(dotColor);
        tempCanvas.drawPoint(0, 0, dotPaint);
        tempCanvas.drawPoint(2, 2, dotPaint);

        BitmapShader newShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Path p = new Path();
        p.moveTo(0, 0);

        // The rectangle is as wide as the device and 35 high; with bounds of the same size,
        // PathShape keeps the texture at one path unit per pixel.
        p.moveTo(screenWidth, 0);
        p.lineTo(screenWidth, 35);
        p.lineTo(0, 35);
        p.lineTo(0, 0);
        p.close();

        ShapeDrawable drawable = new ShapeDrawable(new PathShape(p, screenWidth, 35));

        drawable.getPaint().setColor(backgroundColor);
        drawable.getPaint().setShader(newShader);

        return drawable;
    }

    public static ShapeDrawable newProPlainBackground() {
        DataRow launcherData = ConfigManager.get().getData(R.string.K_LAUNCHER_DATA);

        Path p = new Path();
        p.moveTo(0, 0);

        // This is a plain 45 by 35 box that uses the same gradient as the button. The gradient's
        // end at 50 lies below the box's bottom at 35.
        p.lineTo(45, 0);
        p.lineTo(45, 35);
        p.lineTo(0, 35);
        p.lineTo(0, 0);
        p.close();

        ShapeDrawable drawable = new ShapeDrawable(new PathShape(p, 45, 35));

        int backgroundColor = GraphicsHelper.getHsvChange(launcherData.getInt(R.string.FOOTER_RGBA), .3f);
        int backgroundColorDark = GraphicsHelper.getHsvChange(backgroundColor, -.3f);

        LinearGradient gradient = new LinearGradient(25, 0, 25, 50,
                new int[] {
                    backgroundColor,
                    backgroundColorDark},
                    null,
                    Shader.TileMode.MIRROR);

        drawable.getPaint().setColor(backgroundColor);
        drawable.getPaint().setShader(gradient);

        return drawable;
    }

}
