/*
 * Draws a stroked circular arc centred in the view, sized from the view's shorter side and
 * coloured from the resource id given at construction.
 */
package com.jalribex.lib_project.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class MyView1 extends View {
  Context context;
  int colorId;

  public MyView1(Context context,int colorId) {
    super(context);
    this.context=context;
    this.colorId=colorId;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float viewWidth=getWidth();
    float viewHeight=getHeight();
    float radius;
    // The radius is a quarter of the shorter side, so the circle spans half of it; a 400x200 view
    // gives radius 50.
    if(viewWidth>viewHeight){
      radius=viewHeight/4.0f;
    }else{
      radius=viewWidth/4.0f;
    }
    Path path = new Path();
    path.addCircle(viewWidth/2.0f, viewHeight/2.0f,radius,Path.Direction.CW);
    Paint paint = new Paint();
    // colorId must name a color resource; it is looked up again on every draw.
    paint.setColor(context.getResources().getColor(colorId));
    paint.setStrokeWidth(5f);
    paint.setStyle(Paint.Style.FILL);
    RectF rectF=new RectF();
    paint.setStyle(Paint.Style.STROKE);
    rectF.set((viewWidth/2.0f)-radius,
                (viewHeight/2.0f)-radius,
                (viewWidth/2.0f)+radius,
                (viewHeight/2.0f)+radius);
    // Open arc covering 150 degrees, starting at the bottom of the circle
    canvas.drawArc(rectF,90,150,false, paint);
  }
}
