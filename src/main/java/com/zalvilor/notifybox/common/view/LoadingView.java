/*
 * Draws a spinning arc with round dots at both ends. Each onDraw advances the angles and schedules
 * the next frame through AnimationHandler, which increments speed and calls postInvalidate. The
 * arc alternates between a growing phase, where its far end speeds up until the arc spans 300
 * degrees, and a shrinking phase, where its start catches up until 30 degrees remain. Each switch
 * resets speed, rebuilds the paints and waits a little longer before the next frame.
 */
package com.zalvilor.notifybox.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class LoadingView extends View {
	
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF arcRect;
    /**
     * Width in pixels of the arc and diameter of its end dots; it also insets the drawing rect.
     */
    private int strokeWidth = 10;
    private float startAngle;
    private float sweepAngle;
    /**
     * Absolute angle of the arc's far end; sweepAngle is always recomputed as sweepEnd minus
     * startAngle.
     */
    private float sweepEnd;
    private int size;
    private int radius;
    /**
     * Grows by one with each handler message and is reset to 1 at each phase switch, so steps
     * speed up within a phase.
     */
    private int speed;
    private int step;
    private boolean growing;
    private int[] colors = new int[]{0xFF009688, 0xFF009688, 0xFF009688, 0xFF009688};
    private Handler handler = new AnimationHandler();


    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        
        startAngle = 0;
        sweepAngle = 10;
        speed = 1;
        growing = true;
    }

    public LoadingView(Context context) {
        super(context);
        initPaints();
        
        startAngle = 0;
        sweepAngle = 10;
        speed = 1;
        growing = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(arcRect==null){
            // size is the larger of width and height; for a 200x150 canvas, size is 200, radius is
            // 90 and the rect runs from 10 to 190 on both axes.
            size = canvas.getWidth()-canvas.getHeight()>0?canvas.getWidth():canvas.getHeight();
            radius = size/2-strokeWidth;
            arcRect = new RectF(strokeWidth, strokeWidth, size-strokeWidth, size-strokeWidth);
        }
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, strokePaint);
        float[] headPoint = pointAt(startAngle);
        // Dots of radius strokeWidth/2 (5 px) cap both ends of the arc.
        canvas.drawCircle(headPoint[0], headPoint[1], strokeWidth/2, fillPaint);
        float[] tailPoint = pointAt(startAngle+sweepAngle);
        canvas.drawCircle(tailPoint[0], tailPoint[1], strokeWidth/2, fillPaint);
        
        if(growing) {
			startAngle += 8;
			// Integer division: speed 3 gives 1, speed 6 gives 7, speed 7 gives 9, so the arc only
			// lengthens once the step passes the start's 8 degrees per frame.
			step = speed * speed / 5;
			sweepEnd += step;
			sweepAngle = sweepEnd - startAngle;
			
			// Equivalent to the sweep exceeding 300 degrees.
			if (sweepEnd - 360 - startAngle > -60) {
				growing = false;
				speed = 1;
				// Clamps the sweep to exactly 300 degrees before shrinking starts.
				sweepEnd = startAngle + 360 - 60;
				sweepAngle = sweepEnd - startAngle;
				initPaints();
				// A 30 ms pause before the first shrinking frame.
				handler.sendEmptyMessageDelayed(0, 30);
				return;
			}
			
		}else{
			sweepEnd += 8;
        	// Integer division: speed 1 gives a step of 10, speed 2 gives 20, speed 3 gives 24,
        	// and speed above 20 gives 30, so the sweep loses 2, 12, 16 and then 22 degrees per
        	// frame.
        	int rs = 20 / speed;
			step = 30 - rs;
        	startAngle += step;
			sweepAngle = sweepEnd - startAngle;
			
			// Below 30 degrees, the sweep is set to exactly 30 and growing resumes.
			if (sweepEnd - startAngle < 30) {
				growing = true;
				speed = 1;
				startAngle = sweepEnd - 30;
				sweepAngle = sweepEnd - startAngle;
				initPaints();
				handler.sendEmptyMessageDelayed(0, 50);
				return;
			}
			
		}
        
        // Ordinary frames come every 25 ms.
        handler.sendEmptyMessageDelayed(0, 25);
    }
    
    private void initPaints(){
        // Picks an index from 0 to colors.length-2; all entries hold the same value here, so the
        // colour stays the same.
        int color = colors[new Random().nextInt(colors.length-1)];
        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        
        fillPaint = new Paint();//fillPaint 画笔原点
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(1);
    }
    
    /**
     * Maps an angle in degrees to a point on the circle around (size/2, size/2), handled quadrant
     * by quadrant; y grows downward, so for size 200 and radius 90, 90 degrees gives (100, 190).
     */
    private float[] pointAt(float angle){
        float[] point = new float[2];
        float rasterAngle = angle%360;
        if(rasterAngle<90){
            point[0] = (float) (size/2+Math.cos(toRadians(rasterAngle))*radius);
            point[1] = (float) (size/2+Math.sin(toRadians(rasterAngle))*radius);
        }else if(rasterAngle<180){
            point[0] = (float) (size/2-Math.cos(toRadians(180-rasterAngle))*radius);
            point[1] = (float) (size/2+Math.sin(toRadians(180-rasterAngle))*radius);
        }else if(rasterAngle<270){
            point[0] = (float) (size/2-Math.cos(toRadians(rasterAngle-180))*radius);
            point[1] = (float) (size/2-Math.sin(toRadians(rasterAngle-180))*radius);
        }else{
            point[0] = (float) (size/2+Math.cos(toRadians(360-rasterAngle))*radius);
            point[1] = (float) (size/2-Math.sin(toRadians(360-rasterAngle))*radius);
        }
        return point;
    }
    
    private double toRadians(float angle){
        return (double)angle*Math.PI/180;
    }
    
    
    
    /**
     * Created on the thread that builds the view; each message increments speed and requests a
     * redraw, whose onDraw queues the next message, so frames stop once no draw happens.
     */
    class AnimationHandler extends Handler{
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            speed++;
            postInvalidate();
        }
    }
}
