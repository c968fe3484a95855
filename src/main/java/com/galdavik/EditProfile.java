/*
 * Builds an on-screen controller over a FrameLayout and turns touches on it into key events for a
 * Marketplace6.GameListener, sent through KeyInjector. The controller has a directional stick,
 * drawn as nine swappable images at the bottom left, and four action keys stacked at the bottom
 * right. The constructor loads the views, reads the display size and picks the direction key
 * codes; layoutKeys places the views and their hit rectangles once; onTouchEvent handles every
 * touch after that. The stick maps a touch to an angle and then to one of four or eight
 * directions, and it presses and releases keys only when that direction changes. Direction state
 * lives in static fields shared by every instance, and each key remembers the pointer holding it,
 * so several fingers can press and release keys independently.
 */
package com.galdavik;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.awsuper.drally.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds layout and touch state for one controller. layoutKeys should run before touches arrive,
 * because key hit rectangles stay empty until it fills them.
 */
public final class EditProfile
{
	/**
	 * Float value of pi, used to turn the atan result from radians into degrees.
	 */
	private final float piValue = 3.1415927f;
	
    /**
     * Number of stick directions: 4 uses only the axis keys, 8 adds the diagonals. With any other
     * value the angle test leaves currentDirection unchanged and a release removes no views.
     */
    private int layoutMode = 8;
	/**
	 * Selects the direction key codes in the constructor: 0 for the arrow keys, 1 for W, A, S and
	 * D. Any other value keeps whatever DpadKeyCodes already holds.
	 */
	private int profile = 0;
    /**
     * When false, layoutKeys places a fixed stick. When true, the stick appears under the first
     * qualifying finger and is removed when that finger lifts.
     */
    private boolean editing = false;
    /**
     * When true, touches outside the stick press keys. When false, they are forwarded as raw
     * coordinates.
     */
    private boolean keyMode = true;
    
   

    /**
     * Key codes sent for each stick direction. They are static, so each constructor call rewrites
     * them for every instance.
     */
    public static final class DpadKeyCodes
    {
        public static int dpadLeft = KeyEvent.KEYCODE_DPAD_LEFT;
    	public static int dpadRight = KeyEvent.KEYCODE_DPAD_RIGHT;
    	public static int dpadUp = KeyEvent.KEYCODE_DPAD_UP;
    	public static int dpadDown = KeyEvent.KEYCODE_DPAD_DOWN;
    }
    
    /**
     * Stick direction codes: -1 none, 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6
     * down-left, 7 down-right. previousDirection is the direction whose keys are currently held.
     */
    public static final class DirectionState
    {
        public static int previousDirection = -1;
    	public static int currentDirection = -1;
    }

    private FrameLayout container;
    private Marketplace6.GameListener listener;
    private int screenWidth;
    private int screenHeight;
    /**
     * Minimum distance from the stick centre, on the -1..1 scale of normX and normY, before any
     * direction is chosen.
     */
    private final float stickDeadzone = 0.2f;
    /**
     * Fraction of the screen height, counted up from the bottom, where the floating stick may
     * appear.
     */
    private final float keyRatio = 0.60F;
    /**
     * Key and stick sizes are fractions of the screen height, not the width.
     */
    private final float keySizeRatio = 0.20F;
    private final float stickSizeRatio = 0.35F;
    /**
     * Fraction of the screen width, from the left edge, where the floating stick may appear.
     */
    private final float edgeRatio = 0.20F;
    /**
     * All four margins are fractions of the screen height as well.
     */
    private final float marginLeft = 0.03F;
    private final float marginTop = 0.03F;
    private final float marginRight = 0.03F;
    private final float marginBottom = 0.03F;
    /**
     * Nine stick images share one position, and showDirection keeps at most one of them visible.
     */
    public StickLayout neutralStick;
    public StickLayout upStick;
    public StickLayout downStick;
    public StickLayout leftStick;
    public StickLayout rightStick;
    public StickLayout upRightStick;
    public StickLayout upLeftStick;
    public StickLayout downRightStick;
    public StickLayout downLeftStick;
    /**
     * Action keys that send A, S, Q and E.
     */
    public KeyLayout keyLayoutA;
    public KeyLayout keyLayoutB;
    public KeyLayout keyLayoutC;
    public KeyLayout keyLayoutD;
    public boolean layoutInitialized = false;
    /**
     * Results of the last stick touch; a release resets angle, normX and normY to zero but leaves
     * magnitude as it was.
     */
    float angle;
    float magnitude;
    float normX;
    float normY;
    /**
     * True while a floating stick is on screen. It stops a second stick from spawning until the
     * first is released.
     */
    private boolean stickActive = false;
    /**
     * Stick square in screen coordinates. It is empty until updateStickBounds runs, and
     * Rect.contains is false for an empty rectangle, so no touch reaches the stick before then.
     */
    Rect touchArea = new Rect();
    /**
     * Keys tested by onTouchEvent, in the order layoutKeys adds them.
     */
    public List<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();
    private int stickSize = 0;
    private int keySize = 0;
    /**
     * currentPoint is the clamped touch. minPoint, centerPoint and maxPoint are the stick's
     * corners and middle, used to scale that touch to -1..1.
     */
    private Point currentPoint = new Point();
    private Point centerPoint = new Point();
    private Point minPoint = new Point();
    private Point maxPoint = new Point();
    /**
     * Pointer last seen inside the stick, or -1. A POINTER_UP from this pointer releases the stick
     * while the other fingers stay down.
     */
    private int activePointerId = -1;
    private int lastPointerId = -1;

    /**
     * Creates every view up front and reads the display size once; nothing in this class updates
     * those sizes or the rectangles built from them later.
     */
    public EditProfile(Context ctx, FrameLayout root, Marketplace6.GameListener listener)
    {
        this.container = root;
        this.rightStick = new StickLayout(ctx, R.drawable.kright);
        this.leftStick = new StickLayout(ctx, R.drawable.kleft);
        this.upStick = new StickLayout(ctx, R.drawable.kup);
        this.downStick = new StickLayout(ctx, R.drawable.kdown);
        this.upRightStick = new StickLayout(ctx, R.drawable.kup_right);
        this.upLeftStick = new StickLayout(ctx, R.drawable.kup_left);
        this.downRightStick = new StickLayout(ctx, R.drawable.kdown_right);
        this.downLeftStick = new StickLayout(ctx, R.drawable.kdown_left);
        this.keyLayoutA = new KeyLayout(ctx, KeyEvent.KEYCODE_A, R.drawable.ktouch0);
        this.keyLayoutB = new KeyLayout(ctx, KeyEvent.KEYCODE_S, R.drawable.ktouch1);
        this.keyLayoutC = new KeyLayout(ctx, KeyEvent.KEYCODE_Q, R.drawable.ktouch2);
        this.keyLayoutD = new KeyLayout(ctx, KeyEvent.KEYCODE_E, R.drawable.ktouch3);
        this.neutralStick = new StickLayout(ctx, R.drawable.knone);
        Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        this.listener = listener;
        // With a 1080-pixel height the stick is 378 pixels square and a key 216.
        stickSize = (int)(screenHeight * stickSizeRatio);
        keySize = (int)(screenHeight * keySizeRatio);
        
        // profile is still 0 here, from its field initializer, so the arrow-key branch is taken.
        if (this.profile == 0)
        {
            DpadKeyCodes.dpadLeft = KeyEvent.KEYCODE_DPAD_LEFT;
            DpadKeyCodes.dpadRight = KeyEvent.KEYCODE_DPAD_RIGHT;
            DpadKeyCodes.dpadUp = KeyEvent.KEYCODE_DPAD_UP;
            DpadKeyCodes.dpadDown = KeyEvent.KEYCODE_DPAD_DOWN;
        }
        else if (this.profile == 1)
        {
            DpadKeyCodes.dpadLeft = KeyEvent.KEYCODE_A;
            DpadKeyCodes.dpadRight = KeyEvent.KEYCODE_D;
            DpadKeyCodes.dpadUp = KeyEvent.KEYCODE_W;
            DpadKeyCodes.dpadDown = KeyEvent.KEYCODE_S;
        }
    }

    public final void layoutKeys()
    {
        // The guard runs the body only once. Later calls just set the flag again, so no view is
        // added twice.
        if(!layoutInitialized) {
           

            // The int cast truncates: 1080 × 0.03 = 32.4 gives 32.
            int margin_left = (int)( screenHeight * marginLeft );
            int margin_top = (int)( screenHeight * marginTop );

            int margin_right = (int)( screenHeight * marginRight );
            int margin_bottom = (int)( screenHeight * marginBottom );

            // While editing, the stick is not placed here; onTouchEvent spawns it under the finger
            // instead.
            if (!editing)
            {
                // The top margin is passed as the distance from the bottom; both margins equal 3%
                // of the height.
                addStickViews(margin_left, margin_top);
            }

            // A sits in the bottom-right corner. Its hit rectangle is built separately because
            // onTouchEvent tests these rectangles, not the view bounds. On 1920x1080 it spans x
            // 1672..1888 and y 832..1048.
            container.addView(keyLayoutA, createKeyParams(keySize, keySize, margin_right, margin_bottom));
            keyLayoutA.hitRect = createHitRect(margin_right, margin_bottom);
            keyLayouts.add(keyLayoutA);

            // B sits nine margins in from the right, to the left of A. With a 32-pixel margin its
            // right edge is 288 pixels in, so its box spans x 1416..1632 and does not overlap A's.
            container.addView(keyLayoutB, createKeyParams(keySize, keySize, margin_right + ( margin_right * 8 ), margin_bottom));
            keyLayoutB.hitRect = createHitRect(margin_right + ( margin_right * 8 ),margin_bottom);
            keyLayouts.add(keyLayoutB);

            // C stacks above A, one key plus two margins up. On a 1080-high screen its box runs
            // from y 584 to 800.
            container.addView(keyLayoutC, createKeyParams(keySize, keySize, margin_right, ( margin_bottom * 2 ) + keySize));
            keyLayoutC.hitRect = createHitRect(margin_right, ( margin_bottom * 2 ) + keySize);
            keyLayouts.add(keyLayoutC);

            // D is three quarters size and stacks above C, at three margins plus two keys up.
            // createHitRect assumes full size, so the next two lines shrink its rectangle toward
            // the bottom-right corner to match the smaller view.
            container.addView(keyLayoutD,createKeyParams(keySize * 3 / 4, keySize * 3 / 4, margin_right, ( margin_bottom * 3 ) + keySize * 2) );
            keyLayoutD.hitRect = createHitRect(margin_right, ( margin_bottom * 3 ) + keySize * 2);
            // Example: right edge 1888 minus 162 gives left 1726, and bottom 552 minus 162 gives
            // top 390.
            keyLayoutD.hitRect.left = keyLayoutD.hitRect.right - keySize * 3 / 4;
            keyLayoutD.hitRect.top = keyLayoutD.hitRect.bottom - keySize * 3 / 4;
            keyLayouts.add(keyLayoutD);
        }
        layoutInitialized = true;
    }
    
    /**
     * Sets the stick square from a left margin and a distance from the bottom, matching where
     * createStickParams puts the views. Example: size 378, left 11 and bottom 191 on a 1080-high
     * display give the area x 11..389, y 511..889, with centre (200, 700).
     */
    private void updateStickBounds(int size, int left, int bottom)
    {
        touchArea.left = left;
        touchArea.top = screenHeight - size - bottom;
        touchArea.right = left + size;
        touchArea.bottom = screenHeight - bottom;
        minPoint.x = touchArea.left;
        minPoint.y = touchArea.top;
        maxPoint.x = touchArea.right;
        maxPoint.y = touchArea.bottom;
        centerPoint.x = touchArea.left + size/2;
        centerPoint.y = screenHeight - (size/2 ) - bottom;

    }

    /**
     * Builds a full key-size rectangle offset from the bottom-right corner in screen coordinates,
     * mirroring the gravity and margins of createKeyParams.
     */
    private Rect createHitRect(int right, int bottom)
    {
        Rect hit = new Rect();
        hit.left = screenWidth - keySize - right;
        hit.top = screenHeight - keySize - bottom;
        hit.right = screenWidth - right;
        hit.bottom = screenHeight - bottom;
        return hit;
    }

    /**
     * Sends each key of direction dir with closing argument 1, the counterpart of the 0 that
     * onTouchEvent passes on a press. -1 and any unlisted code send nothing.
     */
    private void releaseDirection(int dir)
    {
        switch(dir)
        {
            case 0:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,1)).dispatchKey(listener);
                break;
            case 1:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,1)).dispatchKey(listener);
                break;
            case 2:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,1)).dispatchKey(listener);
                break;
            case 3:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,1)).dispatchKey(listener);
                break;
            // Diagonals release two keys, horizontal first.
            case 4:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,1)).dispatchKey(listener);
                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,1)).dispatchKey(listener);
                break;
            case 5:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,1)).dispatchKey(listener);
                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,1)).dispatchKey(listener);
                break;
            case 6:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,1)).dispatchKey(listener);
                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,1)).dispatchKey(listener);
                break;
            case 7:
                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,1)).dispatchKey(listener);
                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,1)).dispatchKey(listener);
                break;
        }
    }

    /**
     * Hides every image first, so switching from any direction leaves only the new one showing. -1
     * shows the neutral image, and an unknown code shows none.
     */
    private void showDirection(int dir)
    {
        this.neutralStick.setVisibility(View.INVISIBLE);
        this.downStick.setVisibility(View.INVISIBLE);
        this.upStick.setVisibility(View.INVISIBLE);
        this.rightStick.setVisibility(View.INVISIBLE);
        this.leftStick.setVisibility(View.INVISIBLE);
        this.downRightStick.setVisibility(View.INVISIBLE);
        this.upRightStick.setVisibility(View.INVISIBLE);
        this.downLeftStick.setVisibility(View.INVISIBLE);
        this.upLeftStick.setVisibility(View.INVISIBLE);
        switch(dir)
        {
            case -1:
                this.neutralStick.setVisibility(View.VISIBLE);
                break;
            case 0:
                this.upStick.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.downStick.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.leftStick.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.rightStick.setVisibility(View.VISIBLE);
                break;
            case 4:
                this.upLeftStick.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.upRightStick.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.downLeftStick.setVisibility(View.VISIBLE);
                break;
            case 7:
                this.downRightStick.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Removes only the five views that the four-way spawn in onTouchEvent adds.
     */
    private void removeStickViews()
    {
        container.removeView(neutralStick);
        container.removeView(upStick);
        container.removeView(downStick);
        container.removeView(leftStick);
        container.removeView(rightStick);
    }
    /**
     * Removes all nine views that addStickViews adds for the eight-way stick.
     */
    private void removeAllStickViews()
    {
        container.removeView(neutralStick);
        container.removeView(upStick);
        container.removeView(downStick);
        container.removeView(leftStick);
        container.removeView(rightStick);
        container.removeView(upRightStick);
        container.removeView(downRightStick);
        container.removeView(upLeftStick);
        container.removeView(downLeftStick);
    }
    /**
     * Adds the nine images at the same spot with only the neutral one visible, then records the
     * matching touch square so hits line up with the drawn stick.
     */
    private void addStickViews(int left, int bottom)
    {
        container.addView(neutralStick, createStickParams(stickSize, stickSize, left, bottom));
        container.addView(rightStick, createStickParams(stickSize, stickSize, left, bottom));
        this.rightStick.setVisibility(View.INVISIBLE);
        container.addView(leftStick, createStickParams(stickSize, stickSize, left, bottom));
        this.leftStick.setVisibility(View.INVISIBLE);
        container.addView(upStick, createStickParams(stickSize, stickSize, left, bottom));
        this.upStick.setVisibility(View.INVISIBLE);
        container.addView(downStick, createStickParams(stickSize, stickSize, left, bottom));
        this.downStick.setVisibility(View.INVISIBLE);
        container.addView(upRightStick, createStickParams(stickSize, stickSize, left, bottom));
        this.upRightStick.setVisibility(View.INVISIBLE);
        container.addView(upLeftStick, createStickParams(stickSize, stickSize, left, bottom));
        this.upLeftStick.setVisibility(View.INVISIBLE);
        container.addView(downRightStick, createStickParams(stickSize, stickSize, left, bottom));
        this.downRightStick.setVisibility(View.INVISIBLE);
        container.addView(downLeftStick, createStickParams(stickSize, stickSize, left, bottom));
        this.downLeftStick.setVisibility(View.INVISIBLE);
        updateStickBounds(stickSize, left, bottom);
    }
    
    /**
     * Bottom-left gravity makes the left and bottom margins count from that corner, the same frame
     * updateStickBounds uses.
     */
    private static FrameLayout.LayoutParams createStickParams(int width, int height, int left, int bottom)
    {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        layout.leftMargin = left;
        layout.bottomMargin = bottom;
        layout.gravity = Gravity.BOTTOM | Gravity.LEFT;
        return layout;
    }
    /**
     * Bottom-right gravity; createHitRect mirrors these margins to get the touch rectangle.
     */
    private static FrameLayout.LayoutParams createKeyParams(int width, int height, int right, int bottom)
    {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width,height);
        layout.rightMargin = right;
        layout.bottomMargin = bottom;
        layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        return layout;
    }

    /**
     * Up, cancel and pointer-up release whatever the lifting finger held. Every other action,
     * moves included, checks each pointer against the stick and, on a down, against the keys.
     * Returns whether anything was handled.
     */
    public final boolean onTouchEvent(MotionEvent e)
    {
        int pointerId = -1;
        int rawAction = e.getAction();
        // The low byte holds the action, and the next bits hold the index of the pointer that
        // changed for pointer-down and pointer-up.
        int action = rawAction & MotionEvent.ACTION_MASK;
        int index = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        try
        {
            pointerId = e.getPointerId(index);
        }
        catch(Error err)
        {
            pointerId = (rawAction & 8) >> 8;
        }
        // The last finger is lifted or the gesture is cancelled: centre the stick, release its
        // keys, and release every key still held by any pointer.
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Centres the stick before releasing, so the next touch starts from neutral.
            this.currentPoint.x = this.centerPoint.x;
            this.currentPoint.y = this.centerPoint.y;
            this.angle = 0.0F;
            this.normY = 0.0F;
            this.normX = 0.0F;
            this.activePointerId = -1;
            // Releases using currentDirection, which equals previousDirection after every stick
            // update.
            this.showDirection(-1);
            this.releaseDirection(DirectionState.currentDirection);
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
            // A floating stick is removed and unlocked so the next touch can spawn a new one; a
            // fixed stick stays.
            if(this.editing)
            {
                if(this.layoutMode == 4)
                {
                    this.removeStickViews();
                }
                else if(this.layoutMode == 8)
                {
                    this.removeAllStickViews();
                }

                this.stickActive = false;
            }

            // Setting pressed to false sends toggleState down its release branch: shrink by 4
            // pixels and send argument 1.
            for(index = 0; index < this.keyLayouts.size(); ++index)
            {
                KeyLayout kitem = this.keyLayouts.get(index);
                if(kitem.pointerId != -1)
                {
                    kitem.pressed = false;
                    kitem.pointerId = -1;
                    kitem.toggleState();
                }
            }

            // Returns false even when keys were released.
            return false;
        }
        else if(action == MotionEvent.ACTION_POINTER_UP && pointerId == this.activePointerId)
        {
            // Only the stick's finger lifted. This is the same reset as a full release, but keys
            // held by other fingers stay down.
            this.currentPoint.x = this.centerPoint.x;
            this.currentPoint.y = this.centerPoint.y;
            this.angle = 0.0F;
            this.normY = 0.0F;
            this.normX = 0.0F;
            this.activePointerId = -1;
            this.showDirection(-1);
            this.releaseDirection(DirectionState.currentDirection);
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
            if(this.editing)
            {
                if(this.layoutMode == 4)
                {
                    this.removeStickViews();
                }
                else if(this.layoutMode == 8)
                {
                    this.removeAllStickViews();
                }

                this.stickActive = false;
            }

            return true;
        }
        else if(action == MotionEvent.ACTION_POINTER_UP)
        {
            // Another finger lifted: release the first key it holds and return true, or return
            // false if it held none.
            int j = 0;

            while(true)
            {
                if(j >= this.keyLayouts.size())
                {
                    return false;
                }

                KeyLayout ki = this.keyLayouts.get(j);
                if(ki.pointerId == pointerId)
                {
                    ki.pressed = false;
                    ki.pointerId = -1;
                    ki.toggleState();
                    return true;
                }

                ++j;
            }
        }
        else
        {
            boolean stickTouched = false;
            boolean keyPressed = false;
            boolean touchSent = false;

            for(index = 0; index < e.getPointerCount(); ++index)
            {
                int ptr = e.getPointerId(index);
                int x = (int)e.getX(index);
                int y = (int)e.getY(index);

                // The stick spawns in the left edgeRatio of the width and the lower keyRatio of
                // the height. For example 1920x1080 spawns it only when x < 384 and y >= 432.
                if((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && x < this.screenWidth * edgeRatio && y > this.screenHeight * (1.0F - keyRatio) && this.editing && !this.stickActive)
                {
                    // Locks the stick so only one floating stick exists until release.
                    this.stickActive = true;
                    if(this.layoutMode == 4)
                    {
                        // Centres the stick on the finger. With stickSize 378, a touch at (200,
                        // 700) on a 1080-high screen gives left 11 and bottom 191, so
                        // updateStickBounds puts the centre back at (200, 700).
                        int left = x - this.stickSize / 2;
                        int bottom = this.screenHeight - y - this.stickSize / 2;
                        this.container.addView(this.neutralStick, createStickParams(this.stickSize, this.stickSize, left, bottom));
                        // Always true here, since the spawn test requires editing, so the neutral
                        // image starts hidden.
                        if(this.editing)
                        {
                            this.neutralStick.setVisibility(View.INVISIBLE);
                        }

                        // Four-way mode adds only the axis images, which is why removeStickViews
                        // removes just these five.
                        this.container.addView(this.rightStick, createStickParams(this.stickSize, this.stickSize, left, bottom));
                        this.rightStick.setVisibility(View.INVISIBLE);
                        this.container.addView(this.leftStick, createStickParams(this.stickSize, this.stickSize, left, bottom));
                        this.leftStick.setVisibility(View.INVISIBLE);
                        this.container.addView(this.upStick, createStickParams(this.stickSize, this.stickSize, left, bottom));
                        this.upStick.setVisibility(View.INVISIBLE);
                        this.container.addView(this.downStick, createStickParams(this.stickSize, this.stickSize, left, bottom));
                        this.downStick.setVisibility(View.INVISIBLE);
                        this.updateStickBounds(this.stickSize, left, bottom);
                    }
                    else if(this.layoutMode == 8)
                    {
                        // Eight-way mode applies the same centring through addStickViews.
                        this.addStickViews(x - this.stickSize / 2, this.screenHeight - y - this.stickSize / 2);
                    }
                }

                // Runs for every pointer on every non-up action, so a moving finger keeps
                // steering. When several pointers are inside, the last one in index order sets
                // activePointerId and the direction.
                if(this.touchArea.contains(x, y))
                {
                    stickTouched = true;
                    this.activePointerId = ptr;
                    this.currentPoint.x = x;
                    this.currentPoint.y = y;

                    // Clamp the touch point to the stick bounds
                    if(this.currentPoint.x > this.maxPoint.x)
                    {
                        // The clamps keep normX and normY within -1..1.
                        this.currentPoint.x = this.maxPoint.x;
                    }

                    if(this.currentPoint.x < this.minPoint.x)
                    {
                        this.currentPoint.x = this.minPoint.x;
                    }

                    if(this.currentPoint.y > this.maxPoint.y)
                    {
                        this.currentPoint.y = this.maxPoint.y;
                    }

                    if(this.currentPoint.y < this.minPoint.y)
                    {
                        this.currentPoint.y = this.minPoint.y;
                    }

                    // Each half is scaled on its own. With min 11, centre 200 and max 389, x 389
                    // gives 1, x 11 gives -1, and x 105 gives 94/189 - 1, about -0.50.
                    if(this.currentPoint.x == this.centerPoint.x)
                    {
                        this.normX = 0.0F;
                    }
                    else if(this.currentPoint.x >= this.centerPoint.x)
                    {
                        this.normX = (float)(this.currentPoint.x - this.centerPoint.x) / (float)(this.maxPoint.x - this.centerPoint.x);
                    }
                    else
                    {
                        this.normX = (float)(this.currentPoint.x - this.minPoint.x) / (float)(this.centerPoint.x - this.minPoint.x) - 1.0F;
                    }

                    // normY follows screen coordinates, so a positive value means below the
                    // centre.
                    if(this.currentPoint.y == this.centerPoint.y)
                    {
                        this.normY = 0.0F;
                    }
                    else if(this.currentPoint.y >= this.centerPoint.y)
                    {
                        this.normY = (float)(this.currentPoint.y - this.centerPoint.y) / (float)(this.maxPoint.y - this.centerPoint.y);
                    }
                    else
                    {
                        this.normY = (float)(this.currentPoint.y - this.minPoint.y) / (float)(this.centerPoint.y - this.minPoint.y) - 1.0F;
                    }

                    // With normX 0 the division gives an infinity and atan gives ±90 degrees; with
                    // both 0 it gives NaN, but the magnitude test below then picks -1. The next
                    // lines map the result to 0..360 with down at 0, right 90, up 180 and left
                    // 270: normX -1, normY -1 gives 45 - 90 - 180 = -225, then 225.
                    this.angle = (float)Math.atan(this.normY / this.normX) * 180.0F / this.piValue;
                    this.angle -= 90.0F;
                    if(this.normX < 0.0F)
                    {
                        this.angle -= 180.0F;
                    }

                    this.angle = Math.abs(this.angle);
                    // Ranges from 0 up to about 1.41 at a corner, where both axes reach 1.
                    this.magnitude = (float)Math.sqrt(this.normX * this.normX + this.normY * this.normY);
                    // Example: normX 0.1 and normY 0.15 give about 0.18, which is under 0.2, so no
                    // direction is chosen.
                    if(this.magnitude >= stickDeadzone)
                    {
                        if(this.layoutMode == 4)
                        {
                            // Four sectors of 90 degrees, each centred on an axis; 315 and above
                            // joins values below 45 as down.
                            if(this.angle >= 315.0D || this.angle < 45.0D)
                            {
                                DirectionState.currentDirection = 1;
                            }
                            else if(this.angle >= 45.0D && this.angle < 135.0D)
                            {
                                DirectionState.currentDirection = 3;
                            }
                            else if(this.angle >= 135.0D && this.angle < 225.0D)
                            {
                                DirectionState.currentDirection = 0;
                            }
                            else if(this.angle >= 225.0D && this.angle < 315.0D)
                            {
                                DirectionState.currentDirection = 2;
                            }
                        }
                        else if(this.layoutMode == 8)
                        {
                            // Axis sectors are 60 degrees wide and diagonal sectors 30; the outer
                            // test sends 330..360 and 0..30 to down. Example: 135, from normX 1
                            // and normY -1, lands in 120..150, up-right.
                            if(this.angle < 330.0D && this.angle >= 30.0D)
                            {
                                if(this.angle >= 30.0D && this.angle < 60.0D)
                                {
                                    DirectionState.currentDirection = 7;
                                }
                                else if(this.angle >= 60.0D && this.angle < 120.0D)
                                {
                                    DirectionState.currentDirection = 3;
                                }
                                else if(this.angle >= 120.0D && this.angle < 150.0D)
                                {
                                    DirectionState.currentDirection = 5;
                                }
                                else if(this.angle >= 150.0D && this.angle < 210.0D)
                                {
                                    DirectionState.currentDirection = 0;
                                }
                                else if(this.angle >= 210.0D && this.angle < 240.0D)
                                {
                                    DirectionState.currentDirection = 4;
                                }
                                else if(this.angle >= 240.0D && this.angle < 300.0D)
                                {
                                    DirectionState.currentDirection = 2;
                                }
                                else if(this.angle >= 300.0D && this.angle < 330.0D)
                                {
                                    DirectionState.currentDirection = 6;
                                }
                            }
                            else
                            {
                                DirectionState.currentDirection = 1;
                            }
                        }
                    }
                    else
                    {
                        // Inside the deadzone the direction becomes neutral, which releases any
                        // held keys below.
                        DirectionState.currentDirection = -1;
                    }

                    // Keys change only when the direction does, so a finger held still or moving
                    // within one sector sends nothing.
                    if(DirectionState.previousDirection != DirectionState.currentDirection)
                    {
                        // Release comes before the new press. Going from up-right to up releases
                        // both right and up, then presses up again.
                        this.releaseDirection(DirectionState.previousDirection);
                        // Presses use closing argument 0, and a diagonal presses its horizontal
                        // key first.
                        switch(DirectionState.currentDirection)
                        {
                            case 0:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,0)).dispatchKey(this.listener);
                                break;
                            case 1:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,0)).dispatchKey(this.listener);
                                break;
                            case 2:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,0)).dispatchKey(this.listener);
                                break;
                            case 3:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,0)).dispatchKey(this.listener);
                                break;
                            case 4:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,0)).dispatchKey(this.listener);
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,0)).dispatchKey(this.listener);
                                break;
                            case 5:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,0)).dispatchKey(this.listener);
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadUp, 1,0)).dispatchKey(this.listener);
                                break;
                            case 6:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadLeft, 1,0)).dispatchKey(this.listener);
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,0)).dispatchKey(this.listener);
                                break;
                            case 7:
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadRight, 1,0)).dispatchKey(this.listener);
                                (new KeyInjector(0, 0, DpadKeyCodes.dpadDown, 1,0)).dispatchKey(this.listener);
                        }
                    }

                    // Recorded even when unchanged, so the next event compares against this one.
                    DirectionState.previousDirection = DirectionState.currentDirection;
                    this.showDirection(DirectionState.currentDirection);
                }
                else if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                {
                    // Reached only for pointers outside the stick, and only on a down. Every
                    // pointer is scanned, not only the new one, so an older finger resting on a
                    // free key also presses it here.
                    if(this.keyMode)
                    {
                        for(int i = 0; i < this.keyLayouts.size(); ++i)
                        {
                            KeyLayout ki = this.keyLayouts.get(i);
                            // A key already held by any pointer is skipped, so a second finger
                            // cannot press it again.
                            if(ki.hitRect.contains(x, y) && ki.pointerId == -1)
                            {
                                // Setting pressed to true sends toggleState down its press branch:
                                // grow by 4 pixels and send argument 0. toggleState then flips
                                // pressed back to false.
                                ki.pressed = true;
                                ki.pointerId = ptr;
                                ki.toggleState();
                                keyPressed = true;
                            }
                        }
                    }
                    else
                    {
                        (new KeyInjector(x, y, 0, 0,0)).dispatch(this.listener);
                        // Forwarded touches go through dispatch rather than dispatchKey.
                        touchSent = true;
                    }
                }
            }

            // True if any pointer hit the stick, pressed a key or was forwarded.
            return stickTouched || keyPressed || touchSent;
        }
    }

    /**
     * An action key view. As an inner class it sends through the outer listener, and its hitRect,
     * not its view bounds, decides hits.
     */
    public class KeyLayout extends FrameLayout
    {
        private int drawableRes = -1;
        private int keyCode = -1;
        private boolean pressed = false;
        /**
         * Pointer holding this key, or -1 when the key is free.
         */
        private int pointerId = -1;
        private Rect hitRect = new Rect();

        public KeyLayout(Context context, int keyCode, int resourceId)
        {
            super(context);
            this.drawableRes = resourceId;
            this.keyCode = keyCode;
            this.setBackgroundResource(resourceId);
        }

        /**
         * Acts on pressed as the caller set it, then inverts it, so pressed reads false after a
         * press call and true after a release call. It edits the layout params assigned in
         * layoutKeys, so it must not run before the view is added.
         */
        public final void toggleState()
        {
            if(this.pressed)
            {
                // Growing by 4 pixels on press and shrinking by 4 on release keeps the size steady
                // only while each press is matched by one release.
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)this.getLayoutParams();
                layout.width += 4;
                layout.height += 4;
                this.setLayoutParams(layout);
                (new KeyInjector(0, 0, this.keyCode, 1,0)).dispatch(listener);
                this.pressed = false;
            }
            else
            {
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)this.getLayoutParams();
                layout.width -= 4;
                layout.height -= 4;
                this.setLayoutParams(layout);
                (new KeyInjector(0, 0, this.keyCode, 1,1)).dispatch(listener);
                this.pressed = true;
            }
        }
    }

    /**
     * One direction image of the stick; it carries only a background drawable.
     */
    public class StickLayout extends FrameLayout
    {
        private int drawableRes = -1;
        private int slot = -1;

        public StickLayout(Context context, int resourceId)
        {
            super(context);
            this.drawableRes = resourceId;
            this.setBackgroundResource(resourceId);
        }
    }
}
