package com.zenrerix.circlediagramlibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс отображает пирог.<br>
 * Имеет возможность динамического добавления частей пирога (добавление
 * {@link Sector}), поддержка анимации.
 * 
 */
public class FoodCircleView extends View {

	/**
	 * Стандартный конструктор, вызываемый во время создания экземпляра.
	 * 
	 * @param context
	 */
	public FoodCircleView(Context context) {
		super(context);
	}

	/**
	 * Толщина линий секторов (по умолчанию 2px).
	 */
	private int sectorsLineWidth = 2;

	/**
	 * Цвет заливки пирога (по умолчанию - BLACK)
	 */
	private int backgroundCircleColor = Color.BLACK;

	/**
	 * Цвет заливки центра пирога (по умолчанию - WHITE)
	 */
	private int backgroundContentColor = Color.WHITE;

	/**
	 * Градус 0 - 360 - градусов с которого начинается первый сектор.
	 */
	private int startSectorsAngle = 0;

	/**
	 * Заполняться в момент инициализации. Содержит все сектора, каждый сектор
	 * имеет долю процента, градусное соотношение сектора и заполняется также 
	 * в {@link #calcDegreesForEachSector()}.
	 */
	private ArrayList<Sector> sectors = new ArrayList<Sector>();

	/**
	 * Инициализирует вью с передачей ей параметров из xml-файла
	 * 
	 * @param context
	 * @param attrs
	 */
	public FoodCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initXmlParams(context, attrs);
	}

	public FoodCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initXmlParams(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FoodCircleView(Context context, AttributeSet attrs, int defStyleAttr,
						  int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initXmlParams(context, attrs);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#onFinishInflate() вызывается после xml парсинга при
	 * загрузке вью из xml документа (функция inflate() )
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		// Width wants at least the padding plus the suggested minimum; height then asks for the
		// resolved width, so the view tends to be square.
		int w = resolveSizeAndState(minw, widthMeasureSpec, 1);
		int h = resolveSizeAndState(MeasureSpec.getSize(w), heightMeasureSpec, 0);
		// Both sides take the smaller result so the view is always measured square.
		setMeasuredDimension(Math.min(w, h), Math.min(w, h));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		System.out.println("onSizeChanged:" + w + " " + h + " " + oldw + "oldh");
	}

	/**
	 * Производит считывание всех заданных параметров из xml файла.
	 * <p>
	 * {@link #sectorsLineWidth}<br>
	 * {@link #backgroundCircleColor}<br>
	 * {@link #backgroundContentColor}<br>
	 * {@link #startSectorsAngle}<br>
	 * {@link #sectors}<br>
	 * 
	 * @param context
	 * @param attrs
	 */
	private void initXmlParams(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FoodCircle, 0, 0);
		try {
			sectorsLineWidth = array.getDimensionPixelSize(R.styleable.FoodCircle_sectorsLineWidth, sectorsLineWidth);
			backgroundCircleColor = array.getColor(R.styleable.FoodCircle_backgroundCircleColor, backgroundCircleColor);
			backgroundContentColor = array.getColor(R.styleable.FoodCircle_backgroundContentColor, backgroundContentColor);
			startSectorsAngle = array.getInteger(R.styleable.FoodCircle_startSectorsAngle, startSectorsAngle);

			String[] params = null;
			int sectorsDataId = array.getResourceId(R.styleable.FoodCircle_sectorsData, -1);
			// A positive id means a string-array resource, one sector per item. Otherwise the
			// attribute is read as a single string giving one sector.
			if (sectorsDataId > 0 && !isInEditMode()) {
				params = getResources().getStringArray(sectorsDataId);
			} else {
				if (!isInEditMode()) {
					String dataStr = array.getString(R.styleable.FoodCircle_sectorsData);
					if (dataStr != null) {
						params = new String[1];
						params[0] = dataStr;
					}
				}else {
					params = new String[1];
					// The layout preview gets one fixed placeholder sector, a 0.6 share in red,
					// instead of the declared data.
					params[0] = "0.6-#FF0000";
				}
			}

			parseParams(params);
		} finally {
			// The array is recycled in finally so it is returned even when parseParams throws.
			array.recycle();
		}
	}

	/**
	 * Производит парсинг параметров и заполнение data. 
	 * Для каждого {@link Sector} 
	 * извлекаются процент и цвет, после чего сохраняются в массиве {@link #sectors}.
	 * <br>
	 * Параметры могут быть двух видов:<br>
	 * 1. задаются в виде массива строк (string-array)<br>
	 * 2. задаются одной строкой
	 * 
	 * @param params
	 */
	private void parseParams(String[] params) {
		if(params == null){
			return;
		}
		
		for (int i = 0; i < params.length; i++) {
			// Each entry is "share-color", such as "0.6-#FF0000". A value containing a second '-',
			// like a negative share, splits into three parts and is rejected.
			String[] values = params[i].split("-");
			if (values.length != 2) {
				// The index in the message is zero-based.
				throw new IllegalArgumentException(i+"я строка аргументов имеет неверный формат");
			}
			// Sector takes the color first and the share second. Sectors are appended to the
			// existing list, never replaced.
			sectors.add(new Sector(values[1], values[0]));
		}
	}

	protected void onDraw(Canvas canvas) {
		try {
			// Degrees are recalculated on every draw, so changes to the sectors list show on the
			// next invalidate.
			calcDegreesForEachSector();
			// The circle sits at the top-left corner with a diameter equal to the shorter side. A
			// 300x200 view gives a rect of 0,0,200,200.
			int maxCircleRadius = Math.min(getHeight(), getWidth()) / 2;

			/**
			 * Начало отрисовки фона под пирогом.
			 */
			Rect maxCircleRect = new Rect();
			maxCircleRect.set(0, 0, maxCircleRadius * 2, maxCircleRadius * 2);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(backgroundCircleColor);
			canvas.drawOval(new RectF(maxCircleRect), paint);

			/**
			 * Начало отрисовки секторов пирога.
			 */
			int curDegrees = startSectorsAngle;

			// This reads as (flag present and false) or (no animation copy), so both cases draw
			// the final degrees.
			if (animationFlag != null && animationFlag.get() == false || sectorsForAnimation == null) {
				for (int i = 0; i < sectors.size(); i++) {
					paint.setColor(sectors.get(i).getColor());
					// Each wedge sweeps one degree past its share so that neighbours overlap. The
					// next wedge starts at the unextended angle and paints over that extra degree.
					canvas.drawArc(new RectF(maxCircleRect), curDegrees, sectors.get(i).getDegrees() + 1, true, paint);
					curDegrees += sectors.get(i).getDegrees();
				}
			} else {
				for (int i = 0; i < sectors.size(); i++) {
					paint.setColor(sectors.get(i).getColor());
					// Start angles still advance by the final degrees, so each sector grows in
					// place from its own fixed start.
					canvas.drawArc(new RectF(maxCircleRect), curDegrees, sectorsForAnimation.get(i).getDegrees() + 1, true, paint);
					curDegrees += sectors.get(i).getDegrees();
				}
			}

			paint.setColor(backgroundContentColor);
			Rect contentCircleRect = new Rect();
			// The inner disc is drawn last and covers the wedge centres, leaving a ring
			// sectorsLineWidth wide. With a radius of 100 and a width of 2, it spans 2..198.
			contentCircleRect.set(sectorsLineWidth, sectorsLineWidth,
					maxCircleRadius * 2 - sectorsLineWidth,
					maxCircleRadius * 2 - sectorsLineWidth);

			canvas.drawOval(new RectF(contentCircleRect), paint);

		} catch (Exception e) {
			e.printStackTrace();
			// The flag is static and shared by every instance. Clearing it here after any draw
			// error also switches other views to the final-degree branch.
			if (animationFlag != null) {
				animationFlag.set(false);
			}
		}
	}

	/**
	 * Заполняет в каждом {@link Sector} градусное соотношение.
	 */
	private void calcDegreesForEachSector() {
		float persentsSum = 0;
		for (int i = 0; i < sectors.size(); i++) {
			persentsSum += Math.abs(sectors.get(i).getPercent());
		}

		// Shares that sum to more than 1 are scaled to fractions of the whole, which then sum to 1.
		if (persentsSum < 0 || persentsSum > 1) {
			for (int i = 0; i < sectors.size(); i++) {
				sectors.get(i).setPercent(Math.abs(sectors.get(i).getPercent())
										/ persentsSum);
			}
			persentsSum = 1;
		}

		// среднее количество градусов одного процента
		float averageValueForOnePercent = 360;
		int sumDegrees = 0;
		// нужно для корректировки суммы по градусам.
		int maxDegrees = -1;

		int maxDegreesIndex = -1;
		// Shares are fractions of the whole: 0.6 gives (int)(360 * 0.6) = 216 degrees, and the
		// fraction is truncated.
		for (int i = 0; i < sectors.size(); i++) {
			sectors.get(i).setDegrees(
					(int) (averageValueForOnePercent * sectors.get(i).getPercent()));
			sumDegrees += sectors.get(i).getDegrees();
			// The strict comparison means the first of several equal largest sectors is chosen. An
			// empty list leaves the index at -1.
			if (maxDegrees < sectors.get(i).getDegrees()) {
				maxDegrees = sectors.get(i).getDegrees();
				maxDegreesIndex = i;
			}
		}

		if (persentsSum == 1 && sumDegrees != 360 && maxDegreesIndex > -1) {

			// Truncation losses go to the largest sector. For shares 0.9375 and 0.0625, 337 + 22 =
			// 359, so the first sector becomes 338.
			sectors.get(maxDegreesIndex).setDegrees(maxDegrees + (360 - sumDegrees));
		}
	}

	// ---------------------------------------------------
	// ---------------------------------------------------
	// region getters and setters
	/*
	 * геттеры и сеттеры
	 */

	/**
	 * @return the sectorsLineWidth
	 */
	public int getSectorsLineWidth() {
		return sectorsLineWidth;
	}

	/**
	 * @param sectorsLineWidth the sectorsLineWidth to set
	 */
	public void setSectorsLineWidth(int sectorsLineWidth) {
		this.sectorsLineWidth = sectorsLineWidth;
	}

	/**
	 * @return the backgroundCircleColor
	 */
	public int getBackgroundCircleColor() {
		return backgroundCircleColor;
	}

	/**
	 * @param backgroundColor the backgroundCircleColor to set
	 */
	public void setBackgroundCircleColor(int backgroundColor) {
		this.backgroundCircleColor = backgroundColor;
	}

	/**
	 * @return the backgroundContentColor
	 */
	public int getBackgroundContentColor() {
		return backgroundContentColor;
	}

	/**
	 * @param backgroundContentColor the backgroundContentColor to set
	 */
	public void setBackgroundContentColor(int backgroundContentColor) {
		this.backgroundContentColor = backgroundContentColor;
	}

	/**
	 * @return the startSectorsAngle
	 */
	public int getStartSectorsAngle() {
		return startSectorsAngle;
	}

	/**
	 * @param startSectorsAngle the startSectorsAngle to set
	 */
	public void setStartSectorsAngle(int startSectorsAngle) {
		this.startSectorsAngle = startSectorsAngle;
	}

	/**
	 * @return the sectors
	 */
	public ArrayList<Sector> getSectors() {
		// This returns the live list that onDraw reads and rewrites the degrees of.
		return sectors;
	}

	/**
	 * @param sectors the sectors to set
	 */
	public void setSectors(ArrayList<Sector> sectors) {
		this.sectors = sectors;
	}

	/**
	 * @return the aminationDuration
	 */
	public long getAminationDuration() {
		return aminationDuration;
	}

	/**
	 * @param aminationDuration the aminationDuration to set
	 */
	public void setAminationDuration(long aminationDuration) {
		this.aminationDuration = aminationDuration;
	}
	
    /**
     * @see #startAnimation()
     */
	private Animator animator = null;
	
    /**
     * @see #startAnimation()
     */
	private long aminationDuration = 0;
    /**
     * @see #startAnimation()
     */
	private static volatile AtomicBoolean animationFlag = new AtomicBoolean(false);

	/**
     * Метод запускает анимацию, в течении заданного при помощи
     * {@link #setAminationDuration(long)} времени. Дополнительно см. {@link #stopAnimation()}
     * <br>
     * Во время анимации <u>НЕЛЬЗЯ</u> изменять параметры пирога, это может вызвать
     * ошибки, либо работа сломается на начале анимации и начнутся артефакты.
	 */
	public void startAnimation() {
		// Stopping first keeps an earlier Animator from reposting alongside the new one.
		stopAnimation();
		animator = new Animator(this, true, getAminationDuration());
		animator.setiUpdateAnimator(iUpdateAnimator);
		// updateData scales from the final degrees, so they are calculated before the first step
		// rather than left to the first draw.
		calcDegreesForEachSector();
		sectorsForAnimation = new ArrayList<Sector>();
		for (int i = 0; i < sectors.size(); i++) {
			// Clones keep the animated degrees apart from the final degrees that updateData scales
			// from.
			sectorsForAnimation.add(sectors.get(i).clone());
		}
		
		// The flag is set before posting so the first animated frame takes the animation branch in
		// onDraw.
		animationFlag.set(true);
		
		post(animator);
	}

	/**
	 * Завершает анимацию, дополнительно см. {@link #startAnimation()}
	 */
	public void stopAnimation() {
		if(animator != null){
			// A run that is already posted still executes once but does not repost. Its update
			// finds no animation copy and changes nothing.
			animator.setFlag(false);
		}
		
		if(sectorsForAnimation != null){
			sectorsForAnimation.clear();
		}
		
		sectorsForAnimation = null;
		animator = null;
		animationFlag.set(false);
	}

	
	private interface IUpdateAnimator{
		/**
		 * Обновляет данные анимации (по сути градусы секторов) в зависимости от
		 * времени, в течении которого следует анимировать ({@link FoodCircleView#aminationDuration} задается через {@link FoodCircleView#setAminationDuration(long)}).
		 * 
		 * @param stepCount - общее количество шагов.
		 * @param currStep - текущий шаг.
		 */
		void updateData(int stepCount, int currStep);
	}
	
	private class Animator implements Runnable{
		/**
		 * В милисекундах, Время до след шага.
		 */
		private final long UPDATE_DELEY = 16;
		
		/**
		 * Флаг выполнения.
		 */
		private boolean flag = false;
		
		/**
		 * Длительность анимации. В милисекундах
		 */
		private long duration = 0;
		
		/**
		 * Вью, в адрес которого будет продолжительное время вызываться {@link View#invalidate()}
		 */
		private View view = null;
		
		/**
		 * Интерфейс, для обновления данных анимации перед каждым шагом
		 */
		private IUpdateAnimator iUpdateAnimator = null;
		
		/**
		 * Отображает, сколько всего шагов будет отработано
		 */
		private int stepCount = 1;
		
		/**
		 * Текущий шаг.
		 */
		private int currStep = 1;
		
		/**
		 * Имеет смысл только если будет переопределена работа 
		 * {@link #iUpdateAnimator}
		 */
		Animator(){
		}
		
		Animator(View view){
			this.view = view;
		}
		
		Animator(View view, boolean flag){
			this.view = view;
			this.flag = flag;
		}
		
		Animator(View view, boolean flag, long duration){
			this.view = view;
			this.flag = flag;
			this.duration = duration;
			// There is one step per 16 ms frame plus one, so 1000 ms gives 63 steps and 0 ms gives
			// 1.
			this.stepCount = (int)(duration/UPDATE_DELEY)+1;
			this.currStep = 0;
		}
		
		@Override
		public void run() {
			// The step is incremented before the update, so the first frame already shows step 1.
			currStep++;
			if(view != null){
				iUpdateAnimator.updateData(stepCount, currStep);
				view.invalidate();
				if(flag && currStep < stepCount){
					view.postDelayed(this, UPDATE_DELEY);
				}
			}
		}

		public boolean isFlag() {
			return flag;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public IUpdateAnimator getiUpdateAnimator() {
			return iUpdateAnimator;
		}

		public void setiUpdateAnimator(IUpdateAnimator iUpdateAnimator) {
			this.iUpdateAnimator = iUpdateAnimator;
		}
		
		
	}
	
	IUpdateAnimator iUpdateAnimator = new IUpdateAnimator() {
		
		@Override
		public void updateData(int stepCount, int currStep) {
			// The lists are matched by index, so the update is skipped when sectors were added or
			// removed during animation.
			if((sectorsForAnimation != null) && (sectors != null) && (sectorsForAnimation.size() == sectors.size())){
				for(int i=0;i < sectorsForAnimation.size();i++){
					// The cast to float avoids integer division. Step 21 of 63 with a final value
					// of 180 gives 60 degrees.
					sectorsForAnimation.get(i).setDegrees((int) ((((float)currStep)/stepCount) * sectors.get(i).getDegrees()));
				}
			}
			
		}
	};
	
	private ArrayList<Sector> sectorsForAnimation = null;
	
	// ---------------------------------------------------
	/*
	 * end
	 * region getters and setters
	 */
	// ---------------------------------------------------
}
