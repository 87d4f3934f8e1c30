/*
 * Extends an image button with touch handling that tells a plain tap from a scrolled touch and
 * from a hard press, judged by the reported touch size. It also draws an optional gray text label
 * centred over the image. The view registers itself as its own touch listener and keeps pressed,
 * hard-pressed and scrolled flags across the events of one gesture. It reports taps and hard
 * presses to a single listener set by setOnAnimatedImageButtonClickListener. An inactive button is
 * dimmed and its touches are ignored.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class AnimatedImageButton extends ImageButton implements View.OnTouchListener {
	private static final String TAG = "AnimatedImageButton";
	/**
	 * Half the side, in raw screen pixels, of the square around the down point that a finger may
	 * stay in before the touch counts as scrolled.
	 */
	private static final Float SCROLL_RECT=10f;
	
	MyAnimations mMyAnimations = new MyAnimations();
	private boolean bActive = true;
	private boolean buttonPressed = false;
	/**
	 * True while the current press has crossed the hard-press size threshold; on release it
	 * decides whether OnClick can fire.
	 */
	private boolean buttonPressedDown = false;
	private OnAnimatedImageButtonClickListener mListener=null;
	private RectF mDownRectF = new RectF();
	private float mDownX,mDownY;
	/**
	 * Set once a move leaves mDownRectF; it blocks both OnClick and OnHardClick until the next
	 * down event resets it.
	 */
	private boolean mScrolled;
	private String mText="";
	private float mTextSize=35f ;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * OnHardClick fires when a press grows past the size threshold, and OnClick fires on the
	 * release of a press that was neither hard nor scrolled.
	 */
	public interface OnAnimatedImageButtonClickListener 
	{
	    public void OnHardClick(View v);
	    public void OnClick(View v);
	}
	
    private Vibrator mVibrator;
	
	public AnimatedImageButton(Context context) {
		super(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Each constructor registers the view as its own touch listener, so a later
		// setOnTouchListener call replaces this handling.
		this.setOnTouchListener(this);
	}

	public AnimatedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.setOnTouchListener(this);
	}

	public AnimatedImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.setOnTouchListener(this);
	}
	
	void setOnAnimatedImageButtonClickListener(OnAnimatedImageButtonClickListener listener)
	{
	    mListener = listener;
	}

    /**
     * @return the bActive
     */
    public boolean isbActive() {
        return bActive;
    }

    /**
     * @param bActive the bActive to set
     */
    public void setbActive(boolean bActive) {
        // Only the alpha and the touch gate change here; the view stays enabled, so an inactive
        // button still passes touches on to ImageButton.
        this.bActive = bActive;
        if (this.bActive) {
            this.setAlpha(1.0f);
        } else {
            this.setAlpha(0.5f);
        };
        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i(TAG,""+event.getAction());
        // Events from other views, and every event while inactive, fall through untouched.
        if ((v==this) && (bActive)) {
             if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   buttonPressed = true;
                   buttonPressedDown=false;
                   mScrolled=false;
                   
                   mDownX=event.getRawX();
                   mDownY=event.getRawY();
                   // Raw coordinates keep the square fixed on screen. Example: a down at (100,
                   // 200) gives the square 90 to 110 by 190 to 210, so a move to (115, 200) lies
                   // outside it and marks the touch as scrolled.
                   mDownRectF.set(mDownX-SCROLL_RECT, mDownY-SCROLL_RECT, mDownX+SCROLL_RECT, mDownY+SCROLL_RECT);
                   mMyAnimations.ButtonDown(this,buttonPressedDown);
              } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                  float x=event.getRawX();
                  float y=event.getRawY();

                  if (!mDownRectF.contains(x, y))
                  {
                      mScrolled=true;
                  }
              } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    buttonPressed = false;
                    // A release after a hard press only gives a short vibration; OnClick is
                    // skipped, since OnHardClick already fired for that press unless it had
                    // scrolled.
                    if (buttonPressedDown) {
                        //release
                        mVibrator.vibrate(10L);
                        buttonPressedDown = false;
                    } else {
                        if (!mScrolled) {
                            if (mListener!=null) mListener.OnClick(this);
                        }
                    }
                    mMyAnimations.ButtonUp(this,buttonPressedDown);
              } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                 // Cancel only undoes the pressed state if a down was handled, so ButtonUp is not
                 // called again after an up or for a gesture that began while inactive.
                 if (buttonPressed) {
                        buttonPressed = false;
                        mMyAnimations.ButtonUp(this,buttonPressedDown);
                 };

            }
             // a larger touch size while pressed counts as a hard press, a smaller one releases it
              if (buttonPressed) {
                  // The size test runs after the action branch on every event of a pressed
                  // gesture, including the down event itself; up and cancel clear buttonPressed
                  // first, so they never reach it. The two thresholds leave a band where the state
                  // holds: 0.021 sets the hard press, 0.019 keeps it, and 0.017 resets it.
                  if ((event.getSize()>0.02f) && (!buttonPressedDown)) {
                      buttonPressedDown = true;
                      mVibrator.vibrate(10L);
                      if (!mScrolled) {
                          if (mListener!=null) mListener.OnHardClick(this);
                      }
                   } else if ((event.getSize()<0.0175f) && (buttonPressedDown)) {
                     //reset
                     buttonPressedDown = false;
                     mVibrator.vibrate(10L);
                  }
              }
        }
        
        // Returning false leaves the event unconsumed, so ImageButton's own touch, pressed-state
        // and click handling still run.
        return false;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
        invalidate();
    }

    
    
    /**
     * @return the mTextSize
     */
    public float getmTextSize() {
        return mTextSize;
    }

    /**
     * @param mTextSize the mTextSize to set
     */
    public void setmTextSize(float mTextSize) {
        this.mTextSize = mTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        // Size and colour are set on every draw because the one Paint object is shared; the text
        // size is in pixels.
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(Color.GRAY);
        if (mText.length()>0) {
            // The baseline sits above the vertical centre by a tenth of the width divided by 2.5.
            // Example: a 200 by 100 view with text 60 wide draws at x = 100 - 30 = 70 with its
            // baseline at y = 50 - 8 = 42.
            canvas.drawText(mText, w/2f-(mPaint.measureText(mText)/2), h/2f-(w/10f/2.5f), mPaint);
        }


    }

    
    
}
