/*
 * Draws an icon that morphs between three horizontal bars and an arrow, as a Drawable sized from
 * theme attributes. The constructor reads colour, stroke thickness, spin flag, bar gap, size and
 * segment lengths from the DrawerArrowToggle style. Each setter stores its value and calls
 * invalidateSelf only when the value differs from the current one. draw rebuilds one shared Path
 * on every call, interpolating each length, angle and rotation by the progress k, which runs from
 * 0 (bars) to 1 (arrow), and strokes it with the single Paint.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class b extends Drawable {
   /**
    * 45 degrees in radians: the final angle of the arrow's side strokes and the factor used to
    * compute the stroke-width inset l.
    */
   private static final float b = (float)Math.toRadians(45.0D);
   private float c;
   private float e;
   private float d;
   private boolean j_2 = false;
   private int m = 2;
   /**
    * Stroke-only paint shared by all segments; colour, alpha, colour filter and stroke width are
    * kept on it rather than in fields.
    */
   private final Paint a_4 = new Paint();
   private final Path h = new Path();
   private float k;
   private final int i_3;
   private float l;

   public b(Context context) {
      super();
      this.a_4.setStyle(Paint.Style.STROKE);
      this.a_4.setStrokeJoin(Paint.Join.MITER);
      this.a_4.setStrokeCap(Paint.Cap.BUTT);
      this.a_4.setAntiAlias(true);
      // Falls back to the drawerArrowStyle theme attribute and the base widget style; gap, bar
      // length and head length are rounded to whole pixels, while the shaft length stays
      // fractional.
      TypedArray typedArray = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
      this.a(typedArray.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
      this.a(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
      this.a(typedArray.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
      this.b((float)Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
      this.i_3 = typedArray.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
      this.d = (float)Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
      this.c = (float)Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
      this.e = typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
      typedArray.recycle();
   }

   /**
    * Linear interpolation: fraction 0 gives start and 1 gives end, e.g. a(0, 10, 0.25) = 2.5.
    */
   private static float a(float start, float end, float fraction) {
      return (end - start) * fraction + start;
   }

   public void draw(Canvas canvas) {
      Rect bounds = this.getBounds();
      // Whether the arrow is mirrored, from the mode and the layout direction
      boolean mirrored;
      // With m at its initial 2 the default branch applies, mirroring only under a right-to-left
      // layout (direction 1); mode 3 inverts that test.
      switch(this.m) {
      case 0:
         mirrored = false;
         break;
      case 1:
         mirrored = true;
         break;
      case 3:
         mirrored = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0;
         break;
      default:
         mirrored = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1;
      }

      // Diagonal of a square with side c, i.e. c·√2; a head length of 8 gives about 11.31, the
      // length of each arrow side at k = 1.
      float headDiagonal = (float)Math.sqrt((double)(this.c * this.c * 2.0F));
      // At k = 0 the sides and the shaft all equal the bar length d, giving three bars; at k = 1
      // they become headDiagonal and e.
      float sideLength = a(this.d, headDiagonal, this.k);
      float shaftLength = a(this.d, this.e, this.k);
      float shaftInset = (float)Math.round(a(0.0F, this.l, this.k));
      float angle = a(0.0F, b, this.k);
      float startRotation;
      if(mirrored) {
         startRotation = 0.0F;
      } else {
         startRotation = -180.0F;
      }

      float endRotation;
      if(mirrored) {
         endRotation = 180.0F;
      } else {
         endRotation = 0.0F;
      }

      // Non-mirrored, the icon turns from -180 to 0 degrees; mirrored, from 0 to 180. For example,
      // k = 0.5 gives -90 or 90.
      float rotation = a(startRotation, endRotation, this.k);
      // At angle 0 the side stroke ends at (sideLength, 0), a flat bar; at 45° both components are
      // about sideLength·0.707, rounded to pixels.
      float dx = (float)Math.round((double)sideLength * Math.cos((double)angle));
      float dy = (float)Math.round((double)sideLength * Math.sin((double)angle));
      this.h.rewind();
      // At k = 0 the sides sit one stroke width plus gap f above and below the middle bar; at k =
      // 1 the offset is -l, so the two sides start just across the centre line.
      float sideOffset = a(this.a_4.getStrokeWidth() + this.f, -this.l, this.k);
      // The path is built around the origin and centred on the shaft; the canvas is translated to
      // the bounds afterwards.
      float left = -shaftLength / 2.0F;
      this.h.moveTo(shaftInset + left, 0.0F);
      this.h.rLineTo(shaftLength - shaftInset * 2.0F, 0.0F);
      this.h.moveTo(left, sideOffset);
      this.h.rLineTo(dx, dy);
      this.h.moveTo(left, -sideOffset);
      this.h.rLineTo(dx, -dy);
      this.h.close();
      // save/restore keeps the translate and rotate from affecting later drawing on the same
      // canvas.
      canvas.save();
      float strokeWidth = this.a_4.getStrokeWidth();
      // The space left after three strokes and two gaps is quartered with integer division and
      // doubled, then 1.5 strokes plus one gap are added; height 24, stroke 2 and gap 3 give (12 /
      // 4 * 2) + 3 + 3 = 12.
      float centerY = (float)((float)((int)(bounds.height() - 3.0F * strokeWidth - this.f * 2.0F) / 4 * 2) + ((double)strokeWidth * 1.5D + (double)this.f));
      canvas.translate((float)bounds.centerX(), centerY);
      // With spinning (g) the icon turns by the interpolated angle, reversed when exactly one of
      // mirrored and j_2 is true; without spinning, a mirrored icon is only turned half round.
      if(this.g) {
         canvas.rotate((float)(mirrored ^ this.j_2 ? -1 : 1) * rotation);
      } else if(mirrored) {
         canvas.rotate(180.0F);
      }

      canvas.drawPath(this.h, this.a_4);
      canvas.restore();
   }

   private float f;
   /**
    * Width and height both come from the drawableSize attribute, so the intrinsic shape is square.
    */
   public int getIntrinsicHeight() {
      return this.i_3;
   }

   public int getIntrinsicWidth() {
      return this.i_3;
   }

   public int getOpacity() {
      return -3;
   }

   public void setAlpha(int alpha) {
      if(alpha != this.a_4.getAlpha()) {
         this.a_4.setAlpha(alpha);
         this.invalidateSelf();
      }

   }

   public void a(int color) {
      if(color != this.a_4.getColor()) {
         this.a_4.setColor(color);
         this.invalidateSelf();
      }

   }

   public void setColorFilter(ColorFilter filter) {
      this.a_4.setColorFilter(filter);
      this.invalidateSelf();
   }

   public void b(boolean value) {
      if(this.j_2 != value) {
         this.j_2 = value;
         this.invalidateSelf();
      }

   }

   public void b(float value) {
      if(value != this.f) {
         this.f = value;
         this.invalidateSelf();
      }

   }

   /**
    * Progress k drives every interpolation in draw.
    */
   public void c(float value) {
      if(this.k != value) {
         this.k = value;
         this.invalidateSelf();
      }

   }

   private boolean g;

   public void a(boolean value) {
      if(this.g != value) {
         this.g = value;
         this.invalidateSelf();
      }

   }

   /**
    * Also recomputes l = width/2 · cos 45°, so a width of 2 gives about 0.707; draw uses l for the
    * shaft inset and the final side offset.
    */
   public void a(float width) {
      if(this.a_4.getStrokeWidth() != width) {
         this.a_4.setStrokeWidth(width);
         this.l = (float)((double)(width / 2.0F) * Math.cos((double)b));
         this.invalidateSelf();
      }

   }
}
