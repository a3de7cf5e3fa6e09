/*
 * Drives FoodCircleView inside a Robolectric activity and checks the result by rendering to a
 * bitmap and reading pixel colors at chosen angles and radii. Helpers place a view at a fixed size
 * and idle the main looper so layout and animation frames run. colorAt assumes a 200x200 view
 * whose center is 100,100. Each test covers one behaviour: inflation from layout, building in
 * code, degree rounding, square measuring and animation.
 */
package com.zenrerix.circlediagramlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Задачи {@link FoodCircleView} в Activity: разметка, код, градусы, размер и
 * анимация.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodCircleViewTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Разметка со string-array: сектора от startSectorsAngle, кольцо ширины
	 * sectorsLineWidth, фон пирога и центр.
	 */
	@Test
	public void layoutWithStringArrayDrawsRing() {
		activity.setContentView(R.layout.food_circle_example);
		// Idling lets the layout pass run, so the view has its size before drawing.
		frame(0);
		FoodCircleView view = activity.findViewById(R.id.food_circle);
		Bitmap bitmap = draw(view);

		assertEquals(3, view.getSectors().size());
		assertEquals(Color.BLUE, view.getSectors().get(2).getColor());
		// Начало с 90 градусов: красный 90-270, зеленый 270-360, синий 0-45, фон 45-90.
		assertEquals(Color.RED, colorAt(bitmap, 180, 90));
		assertEquals(Color.GREEN, colorAt(bitmap, 315, 90));
		assertEquals(Color.BLUE, colorAt(bitmap, 22, 90));
		assertEquals(Color.BLACK, colorAt(bitmap, 67, 90));
		// Кольцо шириной 20px: радиус 82 еще в секторе, 78 уже в центре.
		assertEquals(Color.RED, colorAt(bitmap, 180, 82));
		assertEquals(Color.WHITE, colorAt(bitmap, 180, 78));
		assertEquals(Color.WHITE, colorAt(bitmap, 0, 0));
	}

	@Test
	public void layoutWithOneStringGivesOneSector() {
		activity.setContentView(R.layout.food_circle_single);
		FoodCircleView view = activity.findViewById(R.id.food_circle);

		assertEquals(1, view.getSectors().size());
		assertEquals(Color.RED, view.getSectors().get(0).getColor());
		assertEquals(0.6f, view.getSectors().get(0).getPercent(), 0);
	}

	@Test
	public void malformedItemStopsInflationNamingItsIndex() {
		Throwable cause = assertThrows(InflateException.class,
				() -> activity.setContentView(R.layout.food_circle_malformed));
		// Inflation wraps the constructor's failure, so the loop walks the cause chain until it
		// reaches the IllegalArgumentException carrying the view's own message, which begins with
		// the failing item's index.
		while (cause != null && !(cause instanceof IllegalArgumentException)) {
			cause = cause.getCause();
		}
		assertNotNull(cause);
		assertTrue(cause.getMessage(), cause.getMessage().startsWith("1я"));
	}

	@Test
	public void viewBuiltInCodeDraws() {
		FoodCircleView view = new FoodCircleView(activity);
		view.setSectorsLineWidth(20);
		view.setBackgroundCircleColor(Color.GRAY);
		view.setBackgroundContentColor(Color.YELLOW);
		view.setStartSectorsAngle(0);
		ArrayList<Sector> sectors = new ArrayList<Sector>();
		sectors.add(new Sector("#FF0000", "0.5"));
		view.setSectors(sectors);
		// Adding after setSectors still shows up in the drawing, so getSectors returns the same
		// list the view draws from.
		view.getSectors().add(new Sector("#0000FF", "0.25"));
		show(view, 200, 200);
		Bitmap bitmap = draw(view);

		// With start angle 0 and shares 0.5 and 0.25, red covers 0-180, blue 180-270 and the gray
		// background 270-360. Radius 70 lies inside the ring's inner edge, in the yellow center.
		assertEquals(Color.RED, colorAt(bitmap, 90, 90));
		assertEquals(Color.BLUE, colorAt(bitmap, 225, 90));
		assertEquals(Color.GRAY, colorAt(bitmap, 315, 90));
		assertEquals(Color.YELLOW, colorAt(bitmap, 0, 70));
	}

	@Test
	public void truncatedDegreesGoToTheLargestSector() {
		FoodCircleView view = ring(0.9375f);
		view.getSectors().add(new Sector("#0000FF", "0.0625"));
		draw(view);

		// 0.9375 * 360 = 337.5 and 0.0625 * 360 = 22.5. Truncated to 337 and 22, they sum to 359,
		// and the missing degree goes to the larger sector, giving 338.
		assertEquals(338, view.getSectors().get(0).getDegrees());
		assertEquals(22, view.getSectors().get(1).getDegrees());

		// Доли с суммой больше 1 приводятся к целому: 1.875 и 0.125 - это 0.9375 и 0.0625.
		view = ring(1.875f);
		view.getSectors().add(new Sector("#0000FF", "0.125"));
		draw(view);

		assertEquals(338, view.getSectors().get(0).getDegrees());
		assertEquals(22, view.getSectors().get(1).getDegrees());
	}

	@Test
	public void measuredSquareOnTheSmallerSide() {
		FoodCircleView view = show(new FoodCircleView(activity), 300, 200);

		// A 300x200 slot yields a 200x200 view, because the smaller side sets both.
		assertEquals(200, view.getWidth());
		assertEquals(200, view.getHeight());
	}

	/**
	 * Анимация растит сектор 0.5 (180 градусов) и останавливается ровно на нем:
	 * 48 мс - это 4 шага, 0 мс - один; stopAnimation() сразу показывает итог.
	 */
	@Test
	public void animationGrowsToTheShareAndStopsThere() {
		for (long duration : new long[] {48, 0}) {
			FoodCircleView view = ring(0.5f);
			view.setAminationDuration(duration);
			view.startAnimation();
			// With zero duration the first step already finishes, so only the positive case checks
			// a partial frame, where 170 degrees is still background.
			if (duration > 0) {
				frame(0);
				frame(16);
				assertEquals(Color.BLACK, colorAt(draw(view), 170, 90));
			}
			// After 160 ms the sector has stopped at 180 degrees: 170 is red and 200 stays
			// background, so it does not overshoot.
			frame(160);
			Bitmap bitmap = draw(view);
			assertEquals(Color.RED, colorAt(bitmap, 170, 90));
			assertEquals(Color.BLACK, colorAt(bitmap, 200, 90));
		}

		FoodCircleView view = ring(0.5f);
		view.setAminationDuration(1000);
		view.startAnimation();
		frame(0);
		// Stopping right after the first frame jumps to the final 180-degree state without more
		// idling.
		view.stopAnimation();
		assertEquals(Color.RED, colorAt(draw(view), 170, 90));
	}

	/**
	 * Вью 200x200 в Activity: кольцо 20px и красный сектор с долей share от 0
	 * градусов.
	 */
	private FoodCircleView ring(float share) {
		FoodCircleView view = new FoodCircleView(activity);
		view.setSectorsLineWidth(20);
		view.getSectors().add(new Sector("#FF0000", String.valueOf(share)));
		// The share goes through String.valueOf because Sector parses text.
		return show(view, 200, 200);
	}

	/**
	 * Ставит вью в Activity с размером width x height и проводит разметку.
	 */
	private FoodCircleView show(FoodCircleView view, int width, int height) {
		activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
		frame(0);
		return view;
	}

	/**
	 * Прокручивает главный поток на ms миллисекунд.
	 */
	private static void frame(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Bitmap draw(View view) {
		// This needs a laid-out view, because a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Цвет точки под углом angle (по часовой от оси X) на расстоянии radius от
	 * центра пирога 100,100.
	 */
	private static int colorAt(Bitmap bitmap, double angle, double radius) {
		// Screen y grows downward, so angles run clockwise. For example, angle 90 with radius 90
		// gives pixel 100,190, straight below the center.
		double a = Math.toRadians(angle);
		return bitmap.getPixel((int) Math.round(100 + radius * Math.cos(a)),
				(int) Math.round(100 + radius * Math.sin(a)));
	}
}
