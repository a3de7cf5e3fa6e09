/*
 * Runs a Robolectric activity with the example layout and lets the sector animation play through.
 * It then renders the view into a bitmap, saves it as a PNG and prints the file path with each
 * sector's share and degrees. Native graphics mode makes the drawing produce real pixels.
 */
package com.zenrerix.circlediagramlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Пример, а не тест: Activity с пирогом из разметки, анимация до конца,
 * картинка в target/food-circle-example.png и доли секторов в консоли.
 * Запуск: mvn -q test -Dtest=FoodCircleExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodCircleExample {

	@Test
	public void showFoodCircle() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.food_circle_example);
		FoodCircleView view = activity.findViewById(R.id.food_circle);
		view.setAminationDuration(500);
		view.startAnimation();
		// Главный поток идет секунду: 500 мс анимации с запасом.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The bitmap matches the laid-out view size, and drawing into it runs the view's drawing
		// code, which also sets the degrees that the loop below prints.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File png = new File("target/food-circle-example.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png.getAbsolutePath());
		for (Sector sector : view.getSectors()) {
			System.out.println("share " + sector.getPercent() + ": " + sector.getDegrees() + " degrees");
		}
	}
}
