/*
 * Draws a 3x3 pattern-lock grid and turns a finger path over its dots into a password string. On
 * the first onDraw, layoutGrid places the dots and builds the paints. onTouchEvent then appends
 * dots to selectedPoints while setting each Point's state, and drawGrid renders rings, lines and
 * arrows from that list and those states. On release, a path of minLength to maxLength dots goes
 * to the OnCompleteListener and input is disabled. Shorter or longer paths turn red and are
 * cleared later through scheduleReset; resetPattern and markAllError keep the list and the dot
 * states in step.
 */
package com.sample.drawpassword.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sample.drawpassword.geometry.GeometryUtil;
import com.sample.drawpassword.model.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocusPassWordView extends View {
	
	/**
	 * End point of the tail line drawn from the last selected dot to the finger.
	 */
	float touchX;
	float touchY;
	
	// 视图宽度
	private float viewWidth = 0;
	// 视图高度
	private float viewHeight = 0;
	// 是否已经初始完成布局数据
	private boolean isLayoutReady = false;
	
	private Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint;
	private Paint linePaint;
	private Paint selectedPaint;
	private Paint normalPaint;
	private Paint errorPaint;

	private Point[][] points = new Point[3][3];
	private float dotRadius = 0;

	
	private List<Point> selectedPoints = new ArrayList<Point>();
	private boolean isTracking = false;
	private long clearDelayMs = 1000;
	private int maxLength = 9;
	/**
	 * Released paths with fewer than minLength or more than maxLength dots are marked as errors
	 * instead of being reported.
	 */
	private int minLength = 4;
	private boolean isInputEnabled = true;
	
	private OnCompleteListener listener;

	public interface OnCompleteListener {
		public void onComplete(String password);
	}

	public LocusPassWordView(Context context) {
		super(context);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private int normalColor = 0xff0596f6;
	private int normalInnerColor = 0xff929292;
	private int selectedOuterColor = 0xff8cbad8;
	private int errorOuterColor = 0xff901032;
	private int normalOuterColor = 0xffd9d9d9;
	private int errorColor = 0xffea0945;
	/**
	 * A dot is normal when unselected and pressed when selected. Once the path holds more than two
	 * dots, a selected dot other than the last one is an error. Example: with path 1, 2, 3 and the
	 * finger back over dot 1, the result is error, so the touch code draws a tail line instead of
	 * adding the dot.
	 */
	private int getPointStatus(Point p)
	{
		int state = Point.STATE_NORMAL;
		if (selectedPoints.contains(p))
		{
			state = Point.STATE_PRESSED; // 选中
			if(selectedPoints.size() > 2)
			{
				Point checkPoint = selectedPoints.get(selectedPoints.size() - 1);
				// 选中但不是最后一个
				if(checkPoint.index != p.index)
				{
					state = Point.STATE_ERROR; // 标记为错误
				}
			}
		}
		return state;
	}

	/**
	 * Scans row by row and returns the first dot whose circle strictly contains the touch, with
	 * the touch coordinates truncated to int; returns null when no dot does.
	 */
	private Point findPointAt(float x, float y)
	{
		for (int i = 0; i < points.length; i++)
		{
			for (int j = 0; j < points[i].length; j++)
			{
				Point p = points[i][j];
				if (GeometryUtil.isInCircle(p.x, p.y, dotRadius, (int) x,
						(int) y))
				{
					return p;
				}
			}
		}
		return null;
	}

	private void drawGrid(Canvas canvas) {
		
		// 若有点处于错误状态，连线使用错误颜色
		boolean isError = false;
		for (int i = 0; i < points.length; i++)
		{
			for (int j = 0; j < points[i].length; j++)
			{
				Point p = points[i][j];
				if(p.state == Point.STATE_PRESSED)
				{
					selectedPaint.setColor(selectedOuterColor);
					canvas.drawCircle(p.x, p.y, dotRadius, selectedPaint);
					selectedPaint.setColor(normalColor);
					canvas.drawCircle(p.x, p.y, dotRadius / 4, selectedPaint);
				}
				else if(p.state == Point.STATE_ERROR)
				{
					isError = true;
					errorPaint.setColor(errorOuterColor);
					canvas.drawCircle(p.x, p.y, dotRadius, errorPaint);
					errorPaint.setColor(errorColor);
					canvas.drawCircle(p.x, p.y, dotRadius / 4, errorPaint);
				}
				else
				{
					normalPaint.setColor(normalOuterColor);
					canvas.drawCircle(p.x, p.y, dotRadius, normalPaint);
					normalPaint.setColor(normalInnerColor);
					canvas.drawCircle(p.x, p.y, dotRadius / 4, normalPaint);
				}
			}
		}
		
		
		if(isError)
		{
			fillPaint.setColor(errorColor);
			linePaint.setColor(errorColor);
		}
		else
		{
			fillPaint.setColor(normalColor);
			linePaint.setColor(normalColor);
		}
		
		
		// 绘制选中点之间的连线和箭头
		if(selectedPoints.size() > 0)
		{
			int alpha = basePaint.getAlpha();
			Point a = selectedPoints.get(0);
			for (int i = 1; i < selectedPoints.size(); i++)
			{
				Point b = selectedPoints.get(i);
				drawSegment(a, b, canvas, linePaint);
				// Each arrow sits near b on the segment from a, pointing along the path; 38 is the
				// tip's half-angle in degrees.
				drawArrow(canvas, fillPaint, a, b, dotRadius/4, 38);
				a = b;
			}
			
			if(showTailLine)
			{
				drawSegment(a, new Point(touchX, touchY, -1), canvas, linePaint);
			}
			
			basePaint.setAlpha(alpha);
		}
	}
	
	/**
	 * Builds a triangle along the unit direction from center to end. Its tip lies dotRadius*1.1
	 * short of end, its base lies size further back, and its base half width is tan(angle)*size.
	 * Example: d=200, dotRadius=40, size=10 and angle 38 give s=146, the tip 156 from center and a
	 * half width of about 7.8.
	 */
	private void drawArrow(Canvas canvas, Paint paint, Point center, Point end, float size, int angle) 
	{
		double d = GeometryUtil.distance(center.x, center.y, end.x, end.y);
		float x = (float) ((end.x - center.x) / d);
		float y = (float) ((end.y - center.y) / d);
		
		float k = (float) Math.tan(Math.toRadians(angle));
		float s = (float) (d - size -  dotRadius * 1.1);  //长度

		float h = k * size;  // 底边半宽
		float x0 = s * x; // 底边中点x偏移
		float y0 = s * y; // 底边中点y偏移
		float sx = h * x; // 半宽在x方向的分量
		float sy = h * y; // 半宽在y方向的分量
		
		float px = x * (s + size) + center.x;
		float py = (s + size) * y + center.y;
		
		// The two base corners sit at the base midpoint plus and minus the perpendicular (-y, x)
		// scaled by h.
		float p1x = x0 - sy + center.x;
		float p1y = y0 + sx + center.y;
		float p2x = x0 + sy + center.x;
		float p2y = y0 - sx + center.y;
		
		Path path = new Path();
		path.moveTo(px, py);    // 此点为多边形的起点
		path.lineTo(p1x, p1y);   
		path.lineTo(p2x, p2y);   
		path.close(); // 使这些点构成封闭的多边形
		
		canvas.drawPath(path, paint);
	}

	/**
	 * draw line from s to e
	 */
	private void drawSegment(Point s, Point e, Canvas canvas, Paint paint)
	{
		double d = GeometryUtil.distance(s.x, s.y, e.x, e.y);
		// 线段两端各缩进 dotRadius/4
		float x = (float) ((e.x - s.x) * (dotRadius/4) / d);
		float y = (float) ((e.y - s.y) * (dotRadius/4) / d);
		canvas.drawLine(s.x + x, s.y + y, e.x - x, e.y - y, paint);
	}

	private void addPoint(Point p) {
		// 中间点
		if (selectedPoints.size() > 0) {
			Point a = selectedPoints.get(selectedPoints.size() - 1);
			int deltaX = Math.abs(a.column() - p.column());
			int deltaY = Math.abs(a.row() - p.row());
			// A jump of two columns or rows along a row, a column or a diagonal passes over a dot,
			// and that dot is added before p unless it is already pressed. (a.index + p.index)/2 -
			// 1 gives its zero-based index. Example: 1 to 3 gives 1, which is dot 2; 1 to 9 and 3
			// to 7 both give 4, which is dot 5.
			if ((deltaX > 1 || deltaY > 1)
					&& (deltaX == 0 || deltaY == 0 || deltaX == deltaY)) {
				int index = (a.index + p.index) / 2 - 1;
				int column = index % 3;
				int row = index / 3;
				Point b = points[row][column];
				if (b.state != Point.STATE_PRESSED) {
					b.state = Point.STATE_PRESSED;
					selectedPoints.add(b);
				}
			}
		}
		// 正常点
		selectedPoints.add(p);
	}

	/**
	 * Runs from the first onDraw. The dots fill a square of side min(width, height) centered in
	 * the view, padding apart, and dotRadius is a tenth of the side. Example: a 600x800 view gives
	 * y0=100, padding 185 and dotRadius 60, so the column centers sit at x 115, 300 and 485.
	 * initPaints comes last because the stroke widths derive from dotRadius.
	 */
	private void layoutGrid() 
	{
		float x0 = 0;
		float y0 = 0;
		
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		if (viewWidth > viewHeight)
		{
			x0 = (viewWidth - viewHeight)/2;
			viewWidth = viewHeight;
		}
		else
		{
			y0 = (viewHeight - viewWidth)/2;
			viewHeight = viewWidth;
		}
		
		float padding = viewWidth/3 - 15;
		float xCenter = (viewWidth / 2);
		float yCenter = (viewHeight / 2);
		
		points[0][0] = new Point(x0 + xCenter - padding, y0 + yCenter - padding, 1);
		points[0][1] = new Point(x0 + xCenter		   , y0 + yCenter - padding, 2);
		points[0][2] = new Point(x0 + xCenter + padding, y0 + yCenter - padding, 3);
		
		points[1][0] = new Point(x0 + xCenter - padding, y0 + yCenter, 4);
		points[1][1] = new Point(x0 + xCenter          , y0 + yCenter, 5);
		points[1][2] = new Point(x0 + xCenter + padding, y0 + yCenter, 6);
		
		points[2][0]  = new Point(x0 + xCenter - padding, y0 + yCenter + padding, 7);
		points[2][1]  = new Point(x0 + xCenter			, y0 + yCenter + padding, 8);
		points[2][2]  = new Point(x0 + xCenter + padding, y0 + yCenter + padding, 9);
		
		dotRadius = viewWidth / 10;
		isLayoutReady = true;
		initPaints();
	}
	
	/*** 
	 * 初始化画刷 
	 */  
	private void initPaints(){  
		fillPaint = new Paint();
		fillPaint.setColor(normalColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(normalColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(dotRadius / 9); // 笔刷大小

		selectedPaint = new Paint();
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStrokeWidth(dotRadius / 6);

		errorPaint = new Paint();
		errorPaint.setStyle(Paint.Style.STROKE);
		errorPaint.setAntiAlias(true);
		errorPaint.setStrokeWidth(dotRadius / 6);

		normalPaint = new Paint();
		normalPaint.setStyle(Paint.Style.STROKE);
		normalPaint.setAntiAlias(true);
		normalPaint.setStrokeWidth(dotRadius / 9);

	}  
	
	/**
	 * Also re-enables input, so a reset after a reported password lets the user draw again.
	 */
	private void resetPattern()
	{
		for(Point p : selectedPoints)
		{
			p.state = Point.STATE_NORMAL;
		}
		selectedPoints.clear();
		enableInput();
	}
	
	/**
	 * Joins the dot indices in path order, so dots 1, 5, 9 give "159". It returns an empty string
	 * when the count is outside minLength..maxLength.
	 */
	private String getPassword()
	{
		String pw = "";
		if(selectedPoints.size() >= minLength && selectedPoints.size() <= maxLength)
		{
			StringBuffer buff = new StringBuffer();
			for(Point p : selectedPoints)
			{
				buff.append(p.index);
			}
			pw = buff.toString();
		}
		return pw;
	}
	
	private void markAllError()
	{
		for(Point p : selectedPoints)
		{
			p.state = Point.STATE_ERROR;
		}
	}
	
	/**
	 * Marks the current path as an error and clears it after clearDelayMs.
	 */
	public void clearPattern()
	{
		showErrorAndClear(clearDelayMs);
	}
	
	public void showErrorAndClear(long delayMs) 
	{
		markAllError();
		scheduleReset(delayMs);
	}
	
	
	public void enableInput()
	{
		isInputEnabled = true;
	}
	
	
	private Timer clearTimer = new Timer();
	private TimerTask clearTask = null;
	/**
	 * A delay of 1 ms or less resets at once. Otherwise any pending reset is cancelled so only the
	 * latest one fires. The task runs on the Timer thread and hands the reset to the UI thread,
	 * which skips it if a touch or a later reset has replaced the task meanwhile.
	 */
	public void scheduleReset(long delayMs)
	{
		if(delayMs <= 1)
		{
			resetPattern();
			postInvalidate();
		}
		else
		{
			if (clearTask != null)
			{
				clearTask.cancel();
			}
			// Redraws now so the error marks show during the delay.
			postInvalidate();
			clearTask = new TimerTask(){  
				@Override
				public void run() {
					final TimerTask task = this;
					post(new Runnable() {
						@Override
						public void run() {
							if (clearTask == task) {
								resetPattern();
								invalidate();
							}
						}
					});
				}  
			};  
			clearTimer.schedule(clearTask, delayMs);
		}
	}
	
	public void disableInput()
	{
		isInputEnabled = false;
	}
	
	
	public void scheduleDefaultReset()
	{
		scheduleReset(clearDelayMs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(!isLayoutReady)
		{
			layoutGrid();
		}
		drawGrid(canvas);
	}

	
	/**
	 * Cleared at the start of each handled event and set only while tracking with the finger off
	 * any dot or over an earlier dot of the path.
	 */
	boolean showTailLine = false;  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean hasNewPoint = false;
		boolean isFinish    = false;
		if(isInputEnabled)
		{
			showTailLine = false;
			Point findPoint = null;
			// These locals shadow the touchX and touchY fields, which change only when a tail line
			// is drawn.
			float touchX = event.getX();
			float touchY = event.getY();
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					// A new touch cancels any pending reset and nulls clearTask, so a reset
					// already posted to the UI thread is skipped as well.
					if(clearTask != null)
					{
						clearTask.cancel();
						clearTask = null;
					}
					resetPattern();
					findPoint = findPointAt(touchX, touchY);
					// Tracking starts only when the press lands on a dot, and the step below then
					// adds that dot.
					if (findPoint != null)
					{
						isTracking = true;
					}
					break;
			
				case MotionEvent.ACTION_MOVE:
					if(isTracking)
					{
						findPoint = findPointAt(touchX, touchY);
						if(findPoint == null)
						{
							showTailLine = true;
							this.touchX = touchX;
							this.touchY = touchY;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					findPoint = findPointAt(touchX, touchY);
					isTracking = false;
					isFinish = true;
					break;
			}
			
			if(!isFinish && isTracking)
			{
				if(findPoint != null)
				{
					// A pressed status is ignored; this covers the last dot and any dot of a path
					// of at most two. An error status only draws the tail line.
					int status = getPointStatus(findPoint);
					if (status == Point.STATE_ERROR)
					{
						showTailLine = true;
						this.touchX = touchX;
						this.touchY = touchY;
						hasNewPoint = true;
					}
					else if(status == Point.STATE_NORMAL)
					{
						findPoint.state = Point.STATE_PRESSED;
						addPoint(findPoint);
						hasNewPoint = true;
					}
				}
			}
			
			if(isFinish)
			{
				// A single tapped dot is cleared without being flagged as an error.
				if(selectedPoints.size() == 1)
				{
					resetPattern();
				}
				else if(selectedPoints.size() < minLength || selectedPoints.size() > maxLength)
				{
					markAllError();
					scheduleDefaultReset();
				}
				else if(this.listener != null)
				{
					// Input stays off after reporting until resetPattern or enableInput runs.
					disableInput();
					this.listener.onComplete(getPassword());
				}
			}
			this.postInvalidate();
			// Every event handled with input enabled returns true, so the view keeps receiving the
			// gesture's later events; with input disabled it returns false.
			hasNewPoint = true;
		}
		return hasNewPoint;
	}
	
	public void setOnCompleteListener(OnCompleteListener l){
		this.listener = l;
	}
	
	
}
