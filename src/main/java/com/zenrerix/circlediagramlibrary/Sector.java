/*
 * A small mutable value: the constructor parses a color and a share from text, the share and
 * degrees can be changed later, and clone returns an independent copy.
 */
package com.zenrerix.circlediagramlibrary;

import android.graphics.Color;

/**
 * Сектор пирога {@link FoodCircleView}: цвет, доля от целого (0.6 - это 216
 * градусов) и градусы, которые вычисляет
 * {@link FoodCircleView} при отрисовке.
 * 
 */
public class Sector implements Cloneable {

	/**
	 * Цвет сектора.
	 */
	private int color;

	/**
	 * Доля сектора от целого пирога (от 0 до 1).
	 */
	private float percent;

	/**
	 * Градусы сектора.
	 */
	private int degrees = 0;

	/**
	 * Создает сектор.
	 * 
	 * @param color - цвет в виде "#FF0000", разбирается как в {@link Color#parseColor(String)}.
	 * @param percent - доля от целого в виде "0.6".
	 */
	public Sector(String color, String percent) {
		// Bad text fails here: parseColor throws IllegalArgumentException, and parseFloat throws
		// NumberFormatException, a subclass of it, so a caller can catch both as one type.
		this.color = Color.parseColor(color);
		this.percent = Float.parseFloat(percent);
	}

	/**
	 * @return the color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @return the percent
	 */
	public float getPercent() {
		return percent;
	}

	/**
	 * @param percent the percent to set
	 */
	public void setPercent(float percent) {
		this.percent = percent;
	}

	/**
	 * @return the degrees
	 */
	public int getDegrees() {
		return degrees;
	}

	/**
	 * @param degrees the degrees to set
	 */
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

	/**
	 * Копия сектора, нужна для анимации.
	 */
	@Override
	public Sector clone() {
		try {
			// All fields are primitives, so the shallow copy shares nothing with the original.
			return (Sector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
