/*
 * Extends the plot so a one-finger drag pans the domain and a two-finger horizontal pinch zooms
 * it, both kept inside the X range of the added data. addSeries records the smallest and largest X
 * and Y over every series added. onTouch tracks the gesture mode and the last finger position,
 * then computes new domain bounds through scroll or zoom. Those bounds are clamped and applied as
 * fixed boundaries before redrawing.
 */
package ru.telroria.currency;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;

/**
 * Plot that scrolls its domain with one finger and zooms it with two.
 */
public class MultitouchPlot extends XYPlot
implements View.OnTouchListener,View.OnClickListener {
	Context cont;
  private static final int NONE = 0;
  private static final int ONE_FINGER_DRAG = 1;
  private static final int TWO_FINGERS_DRAG = 2;
  /**
   * Current gesture: ACTION_DOWN sets a one-finger drag, a second finger more than 5 pixels away
   * switches to two fingers, and lifting one of two fingers returns to a one-finger drag.
   */
  private int mode = NONE;
  private float lastScrolling;
  private PointF firstFinger;
  /**
   * Signed horizontal gap between pointers 0 and 1, so its sign shows which finger is on the left.
   */
  private float distBetweenFingers;
  Number newMinX;

Number newMaxX;
Number maxYSeriesValue;
/**
 * Extremes across all series added so far; they are never reset, and while they stay null no
 * clamping happens.
 */
Number maxXSeriesValue;
Number minYSeriesValue;
Number minXSeriesValue;

  public MultitouchPlot(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initTouchHandling();
  }

  public MultitouchPlot(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initTouchHandling();
  }

  public MultitouchPlot(Context context, String title) {
	super(context, title);
	  cont = context;
	  initTouchHandling();
}

private void initTouchHandling() {
    // register our interest in hearing about touch events
    setOnTouchListener(this);

  }
  public boolean addSeries(final com.androidplot.xy.XYSeries series,
          final XYSeriesFormatter<?> formatter) {
	  // Values are compared as doubles, but the original Number objects are kept.
	  for(int i =0;i<series.size();i++){
		  if(minXSeriesValue == null || minXSeriesValue.doubleValue()>series.getX(i).doubleValue() )
		  {
			  minXSeriesValue = series.getX(i);
		  }
		  if(maxXSeriesValue == null || maxXSeriesValue.doubleValue()<series.getX(i).doubleValue())
		  {
			  maxXSeriesValue = series.getX(i);
		  }
		  if(minYSeriesValue == null || minYSeriesValue.doubleValue()>series.getY(i).doubleValue() )
		  {
			  minYSeriesValue = series.getY(i);
		  }
		  if(maxYSeriesValue == null || maxYSeriesValue.doubleValue()<series.getY(i).doubleValue())
		  {
			  maxYSeriesValue = series.getY(i);
		  }
	  }
      return super.addSeries(series, formatter);
  }
  
  @Override
  public boolean onTouch(final View view, final MotionEvent event) {
    // handle touch events here
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        firstFinger = new PointF(event.getX(), event.getY());
        mode = ONE_FINGER_DRAG;
        break;
      case MotionEvent.ACTION_UP:
      	break;
      case MotionEvent.ACTION_POINTER_UP:
        // The pan goes on from the finger that stays down.
        int stays = event.getActionIndex() == 0 ? 1 : 0;
        firstFinger = new PointF(event.getX(stays), event.getY(stays));
        mode = ONE_FINGER_DRAG;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        distBetweenFingers = distance(event);
        // the distance check is done to avoid false alarms
        if (distBetweenFingers > 5f || distBetweenFingers < -5f) {
          mode = TWO_FINGERS_DRAG;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (mode == ONE_FINGER_DRAG) {
          // Refreshes the plot's calculated domain before scroll reads it.
          calculateMinMaxVals();
          final PointF oldFirstFinger = firstFinger;
          firstFinger = new PointF(event.getX(), event.getY());
          // Dragging left gives a positive pan, which moves the domain toward larger X.
          lastScrolling = oldFirstFinger.x - firstFinger.x;
          scroll(lastScrolling);
          fixBoundariesForScroll();
          setDomainBoundaries(newMinX,newMaxX, BoundaryMode.FIXED);
          redraw();

        } else if (mode == TWO_FINGERS_DRAG) {
          calculateMinMaxVals();
  	      final float oldDist = distBetweenFingers;
  	      final float newDist = distance(event);
  	      
  	      // skip the move when the fingers have crossed over each other
          if( (oldDist > 0 && newDist < 0) || (oldDist < 0 && newDist > 0) ) {
  	        // A sign change means the fingers swapped sides; the move is consumed without zooming
  	        // and the old distance is kept.
  	        return true;
  	      } else {
  	    	distBetweenFingers = newDist;  
  	      }
          
          // Fingers spreading from 100 to 200 pixels give scale 0.5, which halves the visible
          // span.
          zoom(oldDist / newDist);
          fixBoundariesForZoom();
          setDomainBoundaries(newMinX,newMaxX, BoundaryMode.FIXED);
          redraw();                    
        }
        break;
    }
    return true;
  }
  
  private void scroll(float pan) {
    float domainSpan = getCalculatedMaxX().floatValue() - 
                       getCalculatedMinX().floatValue();
    
    // Pixels become domain units: a span of 100 over a 500-pixel view gives 0.2 per pixel, so a
    // 50-pixel pan shifts both bounds by 10.
    float step = domainSpan / getWidth();
    float offset = pan * step;
    newMinX = getCalculatedMinX().floatValue() + offset;
    newMaxX = getCalculatedMaxX().floatValue() + offset;
  }
  /**
	 * применяется когда происходит сдвиг
	 */
	void fixBoundariesForScroll() { 
		float curDomainBoundaryMin = newMinX.floatValue();
		float curDomainBoundaryMax = newMaxX.floatValue();
		// Width of the shifted window, kept when the window is pushed back inside the data.
		float defaultDomainMax = curDomainBoundaryMax - curDomainBoundaryMin;
		
		// чтоб не вылетать дальше 
		if (minXSeriesValue!=null) {	
			// Example: with data from 0 to 50, the window -3 to 17 becomes 0 to 20; the maximum
			// check runs after this one, so a window wider than the data ends aligned to the
			// maximum.
			if(curDomainBoundaryMin<minXSeriesValue.floatValue())
			{
				newMinX = minXSeriesValue;
				newMaxX = newMinX.floatValue()+defaultDomainMax;
			}
		}
		
		if (maxXSeriesValue!=null) {	
			if(newMaxX.floatValue()>maxXSeriesValue.floatValue())
			{
				newMaxX = maxXSeriesValue;
				newMinX = newMaxX.floatValue()-defaultDomainMax;
			}
		}
	}

  
  private float distance(final MotionEvent event) {
    // horizontal distance between the first two pointers
    return event.getX(0) - event.getX(1);
  }  
  private void zoom(float scale) { 
	  // A new distance of 0 gives an infinite or NaN scale; such moves are ignored, as are scales
	  // near zero.
	  if(Float.isInfinite(scale) || Float.isNaN(scale)){
		  return;
	  }
	  if(scale>-0.001 && scale<0.001)
		  return;
	  float domainSpan = getCalculatedMaxX().floatValue() - 
      getCalculatedMinX().floatValue();

  // Zooms about the centre: a domain of 0 to 100 with scale 0.5 gives midpoint 50, offset 25 and
  // bounds 25 to 75.
  float domainMidPoint = getCalculatedMaxX().floatValue() - (domainSpan / 2.0f);
  float offset = domainSpan * scale / 2.0f;

  newMinX = domainMidPoint - offset;
  newMaxX = domainMidPoint + offset;
	}
	
  private void fixBoundariesForZoom() {
		if (minXSeriesValue!=null) {	
			// Each end is clamped on its own, so zooming out past the data narrows the window to
			// the data range instead of shifting it.
			if(newMinX.floatValue()<minXSeriesValue.floatValue())
			{
				newMinX = minXSeriesValue;
			}
		}
		
		if (maxXSeriesValue!=null) {	
			if(newMaxX.floatValue()>maxXSeriesValue.floatValue())
			{
				newMaxX = maxXSeriesValue;
			}
		}
	}

@Override
  public void onClick(View v) {
  }
  
}
