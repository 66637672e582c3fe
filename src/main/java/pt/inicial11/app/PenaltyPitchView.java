/*
 * Paints a penalty-kick scene (dotted dark backdrop, striped grass, penalty area, netted goal, aim
 * ring, keeper, striker and ball) and animates one shot at a time. Callers move the yellow ring
 * with setAim. animateShot runs a 760 ms animator whose progress drives the keeper's dive, the
 * striker's kick and the ball's flight, all computed in onDraw. resetPitch and detaching from the
 * window cancel the shot. Horizontal positions are fractions of a width, clamped to 0.02–0.98.
 */
package pt.inicial11.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class PenaltyPitchView extends View {
  /**
   * Alternated by stripe index parity, so the eight grass stripes swap colour each time.
   */
  private static final int[] GRASS_COLORS = {
      Color.rgb(8, 127, 73),
      Color.rgb(7, 116, 67)
  };

  /**
   * Shared by every draw call, so style, colour, stroke width and cap carry over; each block sets
   * what it needs before drawing.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF goal = new RectF();
  private final RectF area = new RectF();
  private final RectF actor = new RectF();
  /**
   * Identity of the current shot; the delayed end callback compares against it to ignore stale
   * shots.
   */
  private ValueAnimator shotAnimator;
  private float aim = 0.5f;
  private float placement = 0.5f;
  /**
   * Fraction of the view width, not the goal, that the keeper dives toward; 0.5 is centre.
   */
  private float keeperTarget = 0.5f;
  /**
   * Animator value in 0..1, already shaped by the decelerate interpolator; 0 draws the rest pose.
   */
  private float progress;

  PenaltyPitchView(Context context) {
    super(context);
  }

  void setAim(float value) {
    aim = clamp(value);
    invalidate();
  }

  void resetPitch() {
    if (shotAnimator != null) {
      shotAnimator.cancel();
    }
    // Nulling after the cancel makes the pending end callback's identity check fail, so nothing is
    // reported.
    shotAnimator = null;
    progress = 0f;
    keeperTarget = 0.5f;
    aim = 0.5f;
    placement = 0.5f;
    invalidate();
  }

  /**
   * Starts a new shot, cancelling any running one. Target and keeper zone are clamped like the
   * aim. The callback runs 260 ms after the animation ends, and only if the view is still
   * attached and the shot was neither replaced nor reset.
   */
  void animateShot(float target, float keeperZone, Runnable finished) {
    if (shotAnimator != null) {
      shotAnimator.cancel();
    }
    placement = clamp(target);
    keeperTarget = clamp(keeperZone);
    // Reset before start so a frame drawn before the first update shows the rest pose, not the
    // previous shot's end.
    progress = 0f;
    shotAnimator = ValueAnimator.ofFloat(0f, 1f);
    shotAnimator.setDuration(760);
    // Starts fast and slows toward the end, like a struck ball losing speed.
    shotAnimator.setInterpolator(new DecelerateInterpolator(1.7f));
    shotAnimator.addUpdateListener(animation -> {
      progress = (float) animation.getAnimatedValue();
      invalidate();
    });
    // Cancelling an Animator also fires onAnimationEnd, so `finished` runs only while this shot is
    // still the current one: a shot that is replaced, reset or detached reports nothing.
    shotAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        postDelayed(() -> {
          if (finished != null && isAttachedToWindow() && shotAnimator == animation) {
            finished.run();
          }
        }, 260);
      }
    });
    shotAnimator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (shotAnimator != null) {
      shotAnimator.cancel();
    }
    shotAnimator = null;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    // Before layout the size is zero and every proportional coordinate would collapse, so nothing
    // is drawn.
    if (width <= 0f || height <= 0f) {
      return;
    }

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(22, 34, 51));
    canvas.drawRect(0f, 0f, width, height * 0.25f, paint);

    paint.setColor(Color.argb(95, 237, 242, 249));
    float offset = dp(7);
    float spacing = dp(13);
    float dot = dp(1.25f);
    // Rows start 7 dp down and step 13 dp while below 23% of the height; at density 2 and height
    // 800, rows sit at 14, 40 … 170, giving seven rows.
    for (float row = offset; row < height * 0.23f; row += spacing) {
      for (float col = dp(6); col < width; col += spacing) {
        canvas.drawCircle(col, row, dot, paint);
      }
    }

    float stripeWidth = width / 8f;
    for (int index = 0; index < 8; index++) {
      paint.setColor(GRASS_COLORS[index % 2]);
      // The extra pixel overlaps the next stripe so float rounding leaves no visible seam.
      canvas.drawRect(stripeWidth * index, height * 0.25f, stripeWidth * (index + 1) + 1f, height, paint);
    }

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(2));
    paint.setColor(Color.argb(125, 255, 255, 255));
    area.set(width * 0.07f, height * 0.53f, width * 0.93f, height * 0.96f);
    canvas.drawRect(area, paint);
    canvas.drawCircle(width * 0.5f, height * 0.96f, width * 0.18f, paint);

    float density = getResources().getDisplayMetrics().density;
    // Width in dp decides the layout; a 1080 px view at density 2.625 is about 411 dp, so it is
    // compact and the goal spans 8%–92% of the width.
    boolean compact = (width / density) <= 600f;
    goal.set(
        width * (compact ? 0.08f : 0.18f),
        height * (compact ? 0.18f : 0.17f),
        width * (compact ? 0.92f : 0.82f),
        height * (compact ? 0.52f : 0.55f));
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(dp(6));
    canvas.drawRect(goal, paint);
    paint.setColor(Color.argb(120, 255, 255, 255));
    paint.setStrokeWidth(dp(1));
    // Eight vertical and five horizontal lines split the goal into a 9 by 6 net.
    for (int index = 1; index < 9; index++) {
      float x = goal.left + goal.width() * index / 9f;
      canvas.drawLine(x, goal.top, x, goal.bottom, paint);
    }
    for (int index = 1; index < 6; index++) {
      float y = goal.top + goal.height() * index / 6f;
      canvas.drawLine(goal.left, y, goal.right, y, paint);
    }

    // A goal 907 px wide starting at 86 px with aim 0.25 puts the ring centre near 312.75 px.
    float targetX = goal.left + aim * goal.width();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(3));
    paint.setColor(Color.rgb(255, 239, 115));
    canvas.drawCircle(targetX, height * 0.31f, dp(25), paint);
    paint.setStyle(Paint.Style.FILL);

    // Adds a quadratic ease-out on top of the interpolator; progress 0.5 gives 0.75.
    float eased = 1f - (1f - progress) * (1f - progress);
    // The keeper covers only 75% of the offset from centre; keeperTarget 0.98 at eased 1 lands at
    // 0.5 + 0.48 × 0.75 = 0.86 of the width.
    float keeperX = width * (0.5f + (keeperTarget - 0.5f) * 0.75f * eased);
    drawKeeper(canvas, keeperX, height * 0.43f, eased);
    drawStriker(canvas, width * 0.13f, height * 0.73f, eased);

    float ballStartX = width * 0.5f;
    float ballStartY = height * 0.82f;
    // The ball travels in a straight line from below centre to the placement point, scaled by the
    // same eased value.
    float ballEndX = goal.left + placement * goal.width();
    float ballEndY = height * 0.34f;
    drawBall(
        canvas,
        ballStartX + (ballEndX - ballStartX) * eased,
        ballStartY + (ballEndY - ballStartY) * eased,
        eased);
  }

  private void drawKeeper(Canvas canvas, float x, float y, float action) {
    canvas.save();
    // Tilts up to 24° toward the dive side about a pivot 20 dp below the body; a target of exactly
    // 0.5 tilts right.
    canvas.rotate((keeperTarget < 0.5f ? -1f : 1f) * 24f * action, x, y + dp(20));
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(201, 139, 98));
    canvas.drawCircle(x, y - dp(60), dp(15), paint);
    paint.setColor(Color.rgb(246, 190, 20));
    actor.set(x - dp(24), y - dp(43), x + dp(24), y + dp(24));
    canvas.drawRoundRect(actor, dp(12), dp(12), paint);
    paint.setColor(Color.rgb(27, 36, 50));
    canvas.drawRect(x - dp(25), y + dp(18), x + dp(25), y + dp(31), paint);
    paint.setColor(Color.rgb(201, 139, 98));
    paint.setStrokeWidth(dp(12));
    paint.setStrokeCap(Paint.Cap.ROUND);
    // Arms stretch up to 20 dp further outward as the dive progresses.
    canvas.drawLine(x - dp(17), y - dp(25), x - dp(43) - dp(20) * action, y - dp(54), paint);
    canvas.drawLine(x + dp(17), y - dp(25), x + dp(43) + dp(20) * action, y - dp(54), paint);
    paint.setStrokeWidth(dp(11));
    canvas.drawLine(x - dp(13), y + dp(27), x - dp(24), y + dp(58), paint);
    canvas.drawLine(x + dp(13), y + dp(27), x + dp(24), y + dp(58), paint);
    // Undoes the rotation so the striker and ball are drawn upright.
    canvas.restore();
  }

  private void drawStriker(Canvas canvas, float x, float y, float action) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(201, 139, 98));
    canvas.drawCircle(x, y - dp(52), dp(13), paint);
    paint.setColor(Color.rgb(226, 34, 50));
    actor.set(x - dp(20), y - dp(37), x + dp(20), y + dp(17));
    canvas.drawRoundRect(actor, dp(8), dp(8), paint);
    paint.setColor(Color.rgb(24, 30, 43));
    canvas.drawRect(x - dp(20), y + dp(14), x + dp(20), y + dp(26), paint);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(dp(9));
    paint.setColor(Color.rgb(201, 139, 98));
    canvas.drawLine(x - dp(17), y - dp(26), x - dp(34), y + dp(4), paint);
    canvas.drawLine(x + dp(17), y - dp(26), x + dp(34), y + dp(4), paint);
    paint.setColor(Color.rgb(238, 239, 244));
    canvas.drawLine(x - dp(10), y + dp(23), x - dp(15), y + dp(55), paint);
    // The kicking leg swings 15 dp forward and 8 dp up at full action, and the boot line below
    // starts where this leg ends.
    canvas.drawLine(
        x + dp(10), y + dp(23), x + dp(18) + dp(15) * action, y + dp(44) - dp(8) * action, paint);
    paint.setColor(Color.rgb(28, 29, 32));
    canvas.drawLine(
        x + dp(18) + dp(15) * action,
        y + dp(44) - dp(8) * action,
        x + dp(34) + dp(18) * action,
        y + dp(44) - dp(8) * action,
        paint);
  }

  private void drawBall(Canvas canvas, float x, float y, float action) {
    // Shrinks to 66% at full action so the ball looks farther away; 15 dp becomes 9.9 dp.
    float radius = dp(15) * (1f - action * 0.34f);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(x, y, radius, paint);
    paint.setColor(Color.rgb(22, 24, 29));
    canvas.drawCircle(x, y, radius * 0.34f, paint);
    canvas.drawCircle(x - radius * 0.58f, y - radius * 0.35f, radius * 0.15f, paint);
    canvas.drawCircle(x + radius * 0.56f, y + radius * 0.4f, radius * 0.15f, paint);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  private float clamp(float value) {
    // Keeps ring, ball and keeper targets just inside the edges; 1.3 becomes 0.98 and -0.1 becomes
    // 0.02.
    return Math.max(0.02f, Math.min(0.98f, value));
  }
}
