/*
 * Lets the user place, drag, resize, rotate and delete text boxes over the static image
 * FirstActivity.fetchedImage, and then bake them into that image. Every TextProperties lives in
 * arrayList, and the field textProperties marks the one that all hit tests, edit setters and
 * gestures act on. onTouchEvent picks that text and sets the touch flags. ACTION_MOVE edits its
 * tx/ty, rect or angle, and onDraw repaints every text onto the image-sized layer transBitmap.
 * savebitmap draws that layer onto both FirstActivity.fetchedImage and FaceSwapScreen.orgBitmap
 * and replaces them, so fetchedImage must already be set before the view is built.
 */
package com.evvemex.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.ArrayList;
import java.util.Random;

public class CustomTextView extends View {
    Context context;
    GestureDetector gestureDetector;
    /**
     * x,y hold the last touch point in view coordinates and are overwritten on every ACTION_MOVE,
     * so dx,dy are per-event deltas and not offsets from the first touch.
     */
    float x,y,x1,y1,dx,dy;
    /**
     * Angle in degrees from the selected text's centre to the finger at the last rotation event;
     * setAngle adds only the change from this value to the text's angle.
     */
    float preangle;
    /**
     * Transparent layer the same size as the image, so text positions (tx, ty) are image pixels;
     * onDraw offsets it by shiftx.
     */
    Bitmap transBitmap;
    Canvas transCanvas;
    TextPaint textPaint;
    DynamicLayout dynamicLayout;
    StaticLayout staticLayout;
    Bitmap scale,cscale,rotate,crotate,cancel,ccancel;
    Paint rectPaint,mPaint;
    /**
     * Draw order is list order, so the last entry is painted on top and is also the first one
     * tested for a touch.
     */
    ArrayList<TextProperties> arrayList;
    /**
     * textProperties is the selected text read by every setter and hit test;
     * previousTextProperties is the last text a touch landed on, used to set isDoubleTap.
     */
    TextProperties textProperties,previousTextProperties;
    Rect rect;
    /**
     * previous receives the time of an ACTION_UP that followed a touch on the same text as the one
     * before.
     */
    long previous,current;
    int halfScreenWidth,halfScreenHeight;
    boolean isDoubleTap=false;
    int filterColor= Color.parseColor("#ABADCB");
    Path mPath;
    int width=100,height=400;
    /**
     * These flags last from one ACTION_DOWN to the next (scale and rotation until ACTION_UP) and
     * decide both what ACTION_MOVE edits and whether drawtransbitmap shows the selection box.
     */
    boolean isTextTouch=false,isRotationTouch=false,isScaleButtonTouch=false;
    float shiftx;
    float density;
    /**
     * When true, drawtransbitmap leaves out the selection box and handles so they do not end up in
     * the saved bitmap.
     */
    boolean isSavingTime=false;
    public CustomTextView(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public CustomTextView(Context context) {
        super(context);
        init(context);
    }
    /**
     * Every constructor funnels here; arrayList and density must be set before addText, which
     * reads both, and FirstActivity.fetchedImage must be non-null because it sizes the first text
     * and the layer.
     */
    public void init(Context context){
        this.context=context;
        gestureDetector = new GestureDetector(context, new CustomTextView.GestureListener());
        density=context.getResources().getDisplayMetrics().density;
        Log.d("Tag","density"+density);
        // A zero density would make the first text box 0 by 0, so it falls back to 1.
        if(density==0)
            density=1;
       arrayList=new ArrayList<TextProperties>();
       // The view starts with one placeholder text that is already selected.
       addText();

       halfScreenWidth=(getResources().getDisplayMetrics().widthPixels)/2;
       halfScreenHeight=(getResources().getDisplayMetrics().heightPixels)/2;
       scale=BitmapFactory.decodeResource(getResources(), R.drawable.scale);
       cscale=BitmapFactory.decodeResource(getResources(), R.drawable.cscale);
       rotate=BitmapFactory.decodeResource(getResources(), R.drawable.rotateonly);
       crotate=BitmapFactory.decodeResource(getResources(), R.drawable.crotate);
       cancel= BitmapFactory.decodeResource(getResources(), R.drawable.clear);
        ccancel=BitmapFactory.decodeResource(getResources(),R.drawable.cclear);

       rectPaint=new Paint();
        rectPaint.setColor(Color.parseColor("#80ffffff"));
        rectPaint.setStyle(Paint.Style.FILL);
        mPath=new Path();
        mPaint=new Paint();


        // Sized from the image at creation time; drawtransbitmap reuses this bitmap for every
        // frame.
        transBitmap= Bitmap.createBitmap(FirstActivity.fetchedImage.getWidth(),FirstActivity.fetchedImage.getHeight(), Bitmap.Config.ARGB_8888);
        transCanvas=new Canvas(transBitmap);
        // horizontal offset that centres the image on screen
        shiftx=halfScreenWidth-0.5f*FirstActivity.fetchedImage.getWidth();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Same x offset as shiftx, so the image and the text layer line up exactly.
        canvas.drawBitmap(FirstActivity.fetchedImage,halfScreenWidth-0.5f*FirstActivity.fetchedImage.getWidth(),0,null);
        // The layer is rebuilt before it is drawn, so changes to any text show up on the next
        // invalidate.
        drawtransbitmap();
        canvas.drawBitmap(transBitmap,shiftx,0,null);
        canvas.restore();
    }

    public void addText(){
        // Box is 30% of each image side scaled by density; for a 1000x800 image at density 2 it is
        // 600x480.
        rect=new Rect(0,0, (int) (FirstActivity.fetchedImage.getWidth()*0.30f*density), (int) (FirstActivity.fetchedImage.getHeight()*0.30f*density));
        textPaint=new TextPaint();
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(40);
        textPaint.setStrokeWidth(110);
        textPaint.setShadowLayer(10.0f, 20.0f, 10.0f, Color.GRAY);

        textProperties=new TextProperties("Double Tap To Edit", Layout.Alignment.ALIGN_CENTER,textPaint,rect);
        Random random = new Random();
        Log.d("CustomTextView"," Width "+FirstActivity.fetchedImage.getWidth()+" Height "+FirstActivity.fetchedImage.getHeight());
        // random position inside the image, falling back to the centre when the text box does not fit
        int rangeX = FirstActivity.fetchedImage.getWidth()-rect.width();
        // For that 1000-wide image, rangeX is 400 and x falls in 0..399; at density 4 the box is
        // 1200 wide, rangeX is -200, x is -1 and the check below moves it to 500.
        int x = rangeX > 0 ? random.nextInt(rangeX) : -1;
        if(x<0||x>FirstActivity.fetchedImage.getWidth())
            x= (int) (FirstActivity.fetchedImage.getWidth()*0.5f);
        int rangeY = FirstActivity.fetchedImage.getHeight()-rect.height();
        int y = rangeY > 0 ? random.nextInt(rangeY) : -1;
        if(y<0||y>FirstActivity.fetchedImage.getHeight())
            y= (int) (FirstActivity.fetchedImage.getHeight()*0.5f);
        // tx,ty are the box's top-left corner in image pixels; the hit tests add shiftx to reach
        // view coordinates.
        textProperties.tx=x;
        textProperties.ty=y;
        // Adding to the end puts the new text on top, and it becomes the selected text because the
        // field was reassigned above.
        arrayList.add(textProperties);
        invalidate();
    }

    public void drawtransbitmap(){
        // CLEAR wipes every pixel to transparent; drawing TRANSPARENT with the default mode would
        // leave the previous frame visible.
        transCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for(TextProperties textProperties:arrayList) {
            transCanvas.save();
            transCanvas.translate(textProperties.tx, textProperties.ty);
            // Rotation is about the box centre taken as right/2 and bottom/2; this holds because
            // rect starts at (0,0) and only right and bottom change when scaling.
            transCanvas.rotate(textProperties.angle, textProperties.rect.right * 0.5f, textProperties.rect.bottom * 0.5f);
            // selection box and handles only for the active text, never in the saved image
            if((isTextTouch||isRotationTouch||isScaleButtonTouch)&&textProperties.equals(this.textProperties)&&!isSavingTime) {
                // Drawn in box-local coordinates after translate/rotate, so the box and its
                // handles turn with the text: scale at bottom-right, rotate at bottom-left, cancel
                // at top-left.
                transCanvas.drawRect(textProperties.rect, rectPaint);
                if(isScaleButtonTouch)
                   transCanvas.drawBitmap(cscale,textProperties.rect.right-scale.getWidth(),textProperties.rect.bottom-scale.getHeight(),null);
                else
                   transCanvas.drawBitmap(scale,textProperties.rect.right-scale.getWidth(),textProperties.rect.bottom-scale.getHeight(),null);

                if(isRotationTouch)
                   transCanvas.drawBitmap(crotate,textProperties.rect.left,textProperties.rect.bottom-rotate.getHeight(),null);
                else
                   transCanvas.drawBitmap(rotate,textProperties.rect.left,textProperties.rect.bottom-rotate.getHeight(),null);

                transCanvas.drawBitmap(cancel,textProperties.rect.left,textProperties.rect.top,null);
            }

            // The text is drawn last so it sits over the selection box.
            drawText(transCanvas, textProperties);
            transCanvas.restore();
        }

    }

    public void drawText(Canvas canvas,TextProperties textProperties){
        mPath.addCircle(0.5f*textProperties.rect.right, 0.5f*textProperties.rect.bottom,textProperties.rect.width(), Path.Direction.CCW);
        mPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        mPaint.setColor(Color.YELLOW);
        // Wraps the text to the box width and always centres it, whatever alignment is stored; it
        // is rebuilt on each draw, so changes to text or paint need no other refresh.
        staticLayout=new StaticLayout( textProperties.text, textProperties.textPaint,textProperties.rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
        staticLayout.draw(canvas);
    }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the detector first so that onDoubleTap can fire even though this
            // method handles the event as well.
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The cancel icon is drawn only while the text is selected.
                    boolean cancelShown = isTextTouch;
                    // Cleared so that only a hit in the loop below keeps a text selected.
                    isTextTouch = false;
                    x = event.getX();
                    y = event.getY();
                    // Deletes the selected text, but only when its cancel icon was visible at the
                    // moment of the touch.
                    if (cancelShown && isCanceButtonTouch(event.getX(), event.getY())) {
                        arrayList.remove(textProperties);
                        invalidate();
                    }
                    // Scale and rotation handles are tested against the currently selected text,
                    // before any reselection.
                    if (isScaleButtonTouch(event.getX(), event.getY())) {
                        isScaleButtonTouch = true;
                        isDoubleTap=false;
                        Log.d("Tag", "isScaleTouch " + isScaleButtonTouch);
                    }
                    if (isRotationButtonTouch(event.getX(), event.getY())) {
                        isRotationTouch = true;
                        isDoubleTap=false;
                        // The centre is given in view coordinates (shiftx added, no y offset
                        // because the image is drawn at y 0).
                        preangle = rotationAngle(textProperties.rect.right * 0.5f + shiftx + textProperties.tx, textProperties.rect.bottom * 0.5f + textProperties.ty, x, y);
                        Log.d("Tag", "isRotationTouch " + isRotationTouch);
                    }
                    if (!isRotationTouch && !isScaleButtonTouch) {
                        // topmost text first; the touched one is moved to the end of the list
                        TextProperties selected = textProperties;
                        // The loop reassigns the field because isTextTouch reads textProperties
                        // rather than taking a parameter.
                        for (int i = arrayList.size() - 1; i >= 0; i--) {
                            textProperties = arrayList.get(i);
                            if (isTextTouch(event.getX(), event.getY())) {
                                isTextTouch = true;
                                if(previousTextProperties!=null) {
                                    // isDoubleTap becomes true when this touch hits the same text
                                    // as the last touch that hit anything.
                                    if (previousTextProperties.equals(textProperties))
                                        isDoubleTap = true;
                                    else
                                        isDoubleTap = false;
                                }
                                previousTextProperties=textProperties;
                                // Removing and re-adding moves the hit text to the end, so it is
                                // drawn on top and tested first next time.
                                arrayList.remove(textProperties);
                                arrayList.add(textProperties);
                                Log.d("Tag", "isTouchTrue " + isTextTouch);
                                break;
                            }
                            else
                                isDoubleTap=false;
                        }
                        // A touch that misses every text keeps the earlier selection for the edits.
                        if (!isTextTouch && arrayList.contains(selected))
                            textProperties = selected;
                    }
                    Log.d("Text", "Down");
                    break;
                case MotionEvent.ACTION_UP:
                    if (isDoubleTap) {
                        previous = System.currentTimeMillis();
                    }
                    // isTextTouch is not cleared here, so the selection box stays visible after
                    // the finger lifts.
                    isRotationTouch = false;
                    isScaleButtonTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    x1 = event.getX();
                    y1 = event.getY();
                    // Because x,y are updated at the end of each move, a drag from 100 to 130 over
                    // three events adds 10, 10, 10 instead of 10, 20, 30.
                    dx = x1 - x;
                    dy = y1 - y;
                    if (isTextTouch) {
                        // View and image pixels have the same scale, so a view delta can be added
                        // straight to the image-space position.
                        textProperties.tx = (dx + textProperties.tx);
                        textProperties.ty = (textProperties.ty + dy);
                        if(dx>0.5&&dy>0.5)
                        isDoubleTap=false;
                    }
                    if (isScaleButtonTouch) {
                        // The (int) cast drops fractions: right 300 with dx 12.7 becomes 312;
                        // right 5 with dx -9 would be -4 and is set to 2, so the box never
                        // collapses.
                        textProperties.rect.right = textProperties.rect.right + (int) dx;
                        if (textProperties.rect.right <= 0) {
                            textProperties.rect.right = 2;
                            isDoubleTap=false;
                        }
                        textProperties.rect.bottom = textProperties.rect.bottom + (int) dy;
                        if (textProperties.rect.bottom <= 0) {
                            textProperties.rect.bottom = 2;
                            isDoubleTap=false;
                        }
                    }
                    if (isRotationTouch) {
                        // Angle change is taken from the new finger point against preangle, which
                        // setAngle then updates.
                        setAngle(x1, y1);
                        isDoubleTap=false;
                    }
                    x=x1;
                    y=y1;
                    Log.d("Text", "Move");
                    // Each move triggers a full redraw of the layer through onDraw.
                    invalidate();
                    break;
            }
            // Returning true keeps this view receiving the MOVE and UP events of the gesture.
            return true;
        }


    /**
     * Tests whether a view point falls inside the selected text's box, allowing for its rotation.
     */
    public boolean isTextTouch(float x,float y){

        double cosTheta = Math.cos(- textProperties.angle * Math.PI / 180.0);
        double sinTheta = Math.sin(- textProperties.angle * Math.PI / 180.0);
        // Unrotated box bounds in view coordinates; shiftx is cast to int here, as in the centre
        // terms below.
        int textleft=textProperties.rect.left+(int) textProperties.tx+(int)shiftx;
        int textright=textProperties.rect.right+(int) textProperties.tx+(int)shiftx;
        int texttop=textProperties.rect.top+(int) textProperties.ty;
        int textbottom=textProperties.rect.bottom+(int) textProperties.ty;

        // touch point rotated back around the text centre into the unrotated frame
        double rotatedx=textProperties.rect.right*0.5f +textProperties.tx +(int)shiftx+ cosTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) - sinTheta * (y - (textProperties.rect.bottom*0.5f + textProperties.ty));
        double rotatedy=textProperties.rect.bottom*0.5f+ textProperties.ty+ sinTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) + cosTheta * (y -(textProperties.rect.bottom*0.5f + textProperties.ty));

        Log.d("Tag","Touch "+"Left:"+textleft+" right: "+textright+" top: "+texttop+" bottom: "+textbottom);
        Log.d("Tag", "x "+rotatedx+" y: "+rotatedy);
        // Example: angle 90, centre (100,100), touch (100,150) gives cos 0 and sin -1, so rotatedx
        // is 150 and rotatedy is 100; a point below a box turned 90 degrees clockwise maps to its
        // right side. Edges are exclusive.
        if(textleft < rotatedx && rotatedx < textright && texttop < rotatedy && rotatedy < textbottom)
                    return true;
                else
                    return false;
    }

    /**
     * The hit zone is centred on the bottom-right corner and twice the icon size, so it also
     * catches touches just outside the box.
     */
    public boolean isScaleButtonTouch(float x,float y){
        double cosTheta = Math.cos(- textProperties.angle * Math.PI / 180.0);
        double sinTheta = Math.sin(- textProperties.angle * Math.PI / 180.0);
        int textleft=textProperties.rect.right+(int) textProperties.tx+(int)shiftx-scale.getWidth();
        int textright=textProperties.rect.right+scale.getWidth()+(int) textProperties.tx+(int)shiftx;
        int texttop=textProperties.rect.bottom+(int) textProperties.ty-scale.getHeight();
        int textbottom=textProperties.rect.bottom+scale.getHeight()+(int) textProperties.ty;

        // Same inverse rotation about the box centre as isTextTouch.
        double rotatedx=textProperties.rect.right*0.5f +textProperties.tx+(int)shiftx+ cosTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) - sinTheta * (y - (textProperties.rect.bottom*0.5f + textProperties.ty));
        double rotatedy=textProperties.rect.bottom*0.5f + textProperties.ty+ sinTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) + cosTheta * (y -(textProperties.rect.bottom*0.5f + textProperties.ty));

        Log.d("Tag","Scale "+"Left:"+textleft+" right: "+textright+" top: "+texttop+" bottom: "+textbottom);
        Log.d("Tag", "x "+rotatedx+" y: "+rotatedy);
        if(textleft < rotatedx && rotatedx < textright && texttop < rotatedy && rotatedy < textbottom)
            return true;
        else
            return false;

    }
    /**
     * Zone starts at the box's left edge, is one icon wide, and spans one icon height above and
     * below the bottom edge.
     */
    public boolean isRotationButtonTouch(float x,float y){
        double cosTheta = Math.cos(- textProperties.angle * Math.PI / 180.0);
        double sinTheta = Math.sin(- textProperties.angle * Math.PI / 180.0);
        int textleft=textProperties.rect.left+(int) textProperties.tx+(int)shiftx;
        int textright=textProperties.rect.left+rotate.getWidth()+(int) textProperties.tx+(int)shiftx;
        int texttop=textProperties.rect.bottom+(int) textProperties.ty-rotate.getHeight();
        int textbottom=textProperties.rect.bottom+rotate.getHeight()+(int) textProperties.ty;

        double rotatedx=textProperties.rect.right*0.5f +textProperties.tx+(int)shiftx+ cosTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) - sinTheta * (y - (textProperties.rect.bottom*0.5f + textProperties.ty));
        double rotatedy=textProperties.rect.bottom*0.5f + textProperties.ty+ sinTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) + cosTheta * (y -(textProperties.rect.bottom*0.5f + textProperties.ty));

        Log.d("Tag","Rotation "+"Left:"+textleft+" right: "+textright+" top: "+texttop+" bottom: "+textbottom);
        Log.d("Tag", "x "+rotatedx+" y: "+rotatedy);
        if(textleft < rotatedx && rotatedx < textright && texttop < rotatedy && rotatedy < textbottom)
            return true;
        else
            return false;
    }

    /**
     * Returns the angle in degrees of the vector from (x,y) to (x1,y1), in the range -180..180,
     * with y pointing down as on screen.
     */
    public float rotationAngle(float x,float y,float x1,float y1){
        double deltaX = (x1 - x);
        double deltaY = (y1 - y);
        double radians = Math.atan2(deltaY, deltaX);

        return (float) Math.toDegrees(radians);
    }

        public void setAngle(float x, float y){

           // Example: preangle 179 and newAngle -179 give da -358; the text turns by -358 degrees,
           // which looks the same as +2, so crossing the atan2 seam causes no visible jump.
           float newAngle=rotationAngle(textProperties.rect.right*0.5f+textProperties.tx+shiftx,textProperties.rect.bottom*0.5f+textProperties.ty,x,y);
           float da=newAngle-preangle;
           preangle=newAngle;
           Log.d("Tag","new Angle");
           textProperties.angle+=da;
        }

    public void setFontStyle(Typeface tf){
        // Every style setter changes only the selected text's own paint and then requests a
        // redraw.
        textProperties.textPaint.setTypeface(tf);
        invalidate();
    }

    public void setColorFont(String color){
        textProperties.textPaint.setColor(Color.parseColor(color));
        invalidate();
    }
    public void setColorFont(int color){
        textProperties.textPaint.setColor(color);
        invalidate();
    }
    public void setFontSize(int size ){
        // A size of 0 becomes 3.
        if(size==0)
            size=3;
        textProperties.textPaint.setTextSize(size);
        invalidate();
    }

    public void setBlurness(int blurness){
        if(blurness==0)
            blurness=5;
        // Integer division: a slider value of 12 gives 2, and 0 is first raised to 5 so that it
        // gives 1.
        textProperties.blur=blurness/5;
        // setShadowLayer replaces all shadow settings at once, so the stored blur, offsets and
        // colour are passed together every time.
        textProperties.textPaint.setShadowLayer(textProperties.blur, textProperties.shadowDx, textProperties.shadowDy, textProperties.shadowColor);

        invalidate();
    }
    /**
     * Changes the shadow offset, not the view position.
     */
    public void setShadowDx(int x){
        if(x==0)
            x=3;
        // Integer division by 3: 7 gives 2; 0 becomes 3 and then 1.
        textProperties.shadowDx=x/3;
        textProperties.textPaint.setShadowLayer(textProperties.blur, textProperties.shadowDx, textProperties.shadowDy, textProperties.shadowColor);
        invalidate();
    }  public void setShadowDy(int y){
        if(y==0)
            y=3;
        // Same mapping as setShadowDx: 0 gives 1, 7 gives 2.
        textProperties.shadowDy=y/3;
        textProperties.textPaint.setShadowLayer(textProperties.blur, textProperties.shadowDx, textProperties.shadowDy, textProperties.shadowColor);
        invalidate();
    }

    /**
     * Bakes all texts into two new bitmaps of the image size and replaces FaceSwapScreen.orgBitmap
     * and FirstActivity.fetchedImage with them.
     */
    public void savebitmap(){
        Bitmap finalBitmap=Bitmap.createBitmap(FirstActivity.fetchedImage.getWidth(),FirstActivity.fetchedImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(finalBitmap);
        c.save();
        // Set before drawtransbitmap so the selection box and handles are left out of the saved
        // result.
        isSavingTime=true;
        drawtransbitmap();
        // Drawn at (0,0) and not at shiftx, because the layer already uses image coordinates.
        c.drawBitmap(FirstActivity.fetchedImage,0,0,null);
        c.drawBitmap(transBitmap,0,0,null);
        c.restore();

        Bitmap finalOrgBitmap=Bitmap.createBitmap(FirstActivity.fetchedImage.getWidth(),FirstActivity.fetchedImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(finalOrgBitmap);
        canvas.save();
        isSavingTime=true;
        drawtransbitmap();
        // The same text layer goes over FaceSwapScreen.orgBitmap at the origin; the new bitmap
        // keeps fetchedImage's size.
        canvas.drawBitmap(FaceSwapScreen.orgBitmap,0,0,null);
        canvas.drawBitmap(transBitmap,0,0,null);
        canvas.restore();

        // Both static images are swapped only after the two composites are finished.
        FaceSwapScreen.orgBitmap=finalOrgBitmap;
        FirstActivity.fetchedImage=finalBitmap;
    }

    public void changeText(String str){
        // Replaces the selected text's string; the layout is rebuilt from it on the next draw.
        textProperties.text=str;
        invalidate();
    }
    public void changeShadowColor(int color){
        textProperties.shadowColor=color;
        textProperties.textPaint.setShadowLayer(textProperties.blur, textProperties.shadowDx, textProperties.shadowDy, textProperties.shadowColor);
        invalidate();
    }

    /**
     * Unlike the scale zone, this one matches the cancel icon's drawn bounds exactly, at the box's
     * top-left corner.
     */
    public boolean isCanceButtonTouch(float x,float y){
        double cosTheta = Math.cos(- textProperties.angle * Math.PI / 180.0);
        double sinTheta = Math.sin(- textProperties.angle * Math.PI / 180.0);
        int textleft=textProperties.rect.left+(int) textProperties.tx+(int)shiftx;
        int textright=textProperties.rect.left+(int) textProperties.tx+(int)shiftx+cancel.getWidth();
        int texttop=textProperties.rect.top+(int) textProperties.ty;
        int textbottom=textProperties.rect.top+(int) textProperties.ty+cancel.getHeight();

        double rotatedx=textProperties.rect.right*0.5f +textProperties.tx+(int)shiftx+ cosTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) - sinTheta * (y - (textProperties.rect.bottom*0.5f + textProperties.ty));
        double rotatedy=textProperties.rect.bottom*0.5f + textProperties.ty+ sinTheta * (x - (textProperties.rect.right*0.5f + textProperties.tx+(int)shiftx)) + cosTheta * (y -(textProperties.rect.bottom*0.5f + textProperties.ty));

        if(textleft < rotatedx && rotatedx < textright && texttop < rotatedy && rotatedy < textbottom)
            return true;
        else
            return false;
    }

    public void colorDialog(){
        // The colour goes to the selected text only when OK is pressed; the live selection
        // listener and Cancel do nothing.
        final ColorPickerDialogBuilder colorPickerDialog = ColorPickerDialogBuilder.with(context);
        colorPickerDialog.setTitle("Choose color").initialColor(filterColor).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selectedColor) {
            }
        })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    // Calls the int overload, which sets the paint colour of whichever text is
                    // selected when OK is pressed.
                    setColorFont(selectedColor);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).build().show();
    }

        /**
         * Detects double taps from the events forwarded by onTouchEvent.
         */
        private class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is needed for the detector to follow the sequence and
                // report onDoubleTap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
               // A double tap anywhere opens the text dialog; the view must be hosted in a
               // TextActivity, or the cast below throws ClassCastException.
               float childX=e.getX();
                float childy=e.getY();
            ((TextActivity)context).textDialog();
                Log.d("Double Tap", "Tapped at: (" +childX + "," + childy + ")");

                return true;
            }
        }
    }
