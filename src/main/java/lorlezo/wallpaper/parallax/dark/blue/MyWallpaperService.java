/*
 * Renders a parallax live wallpaper by drawing one scaled background bitmap shifted by two
 * offsets: a horizontal swipe offset driven by the launcher's page position, and a gravity offset
 * driven by accelerometer deltas. Static state is shared between the service's static methods and
 * the single engine: SetScaledBitmap sizes the bitmap and derives the swipe range from the surface
 * size and the maximum gravity offsets. Sensor and swipe events only set target values and post a
 * redraw. drawWallpaper then eases the current offsets toward those targets and reposts itself
 * every RefreshTime ms until they settle.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyWallpaperService extends WallpaperService {
	/**
	 * Bitmap actually drawn; when it is null, drawWallpaper lazily loads the stored image, or else
	 * the default one, once the surface size is known.
	 */
	public static Bitmap _backgroundScaledBitmap;
	public static Bitmap _standartBitmap;
	
    public static int RefreshTime=5;
    
    public static boolean SwipeOffsetEnabled;
    public static boolean CenteringImage;
    
    public static boolean SideAppearing=true;
    
    /**
     * Gravity movement received from the sensor but not yet applied; each frame drains 1/_kOffset
     * of it into the current gravity offset.
     */
    static float _CamulativeGravityOffsetX;
    static float _CamulativeGravityOffsetY;
    
    public static int _maxGravityOffsetX;
    public static int _maxGravityOffsetY;
    
    private static boolean _verticalParallax=true;
    
    /**
     * Equals _maxGravityOffsetX, which leaves room for gravity movement left of the leftmost swipe
     * position.
     */
    private static int _minSwipeOffsetX;
    
    private static int _maxSwipeOffsetX;
    /**
     * Target swipe offset, set by launcher page changes, centering or scaling; the engine's
     * current swipe offset eases toward it.
     */
    static float _needSwipeOffsetX;

    /**
     * Surface size copied in onSurfaceChanged; zero until then, so scaling done earlier ignores
     * the screen size.
     */
    public static int width;
    public static int height;
       
    /**
     * Multiplier applied to accelerometer deltas.
     */
    public static float AccelerometerOffsetK=20;    
   
	/**
	 * Most recently created or shown engine; static methods use it to save the bitmap and to post
	 * redraws.
	 */
	static MyWallpaperEngine _myEngine;
	
    private static MyWallpaperService _this;
    
    @Override
    public Engine onCreateEngine() {    	
    	_this=this;
    	_myEngine=new MyWallpaperEngine();
        return  _myEngine;
    }
    
    /**
     * Stores twice the argument as the multiplier and derives the parallax margins from it; with
     * argument 20, K becomes 40, max X offset 120 and max Y offset 80, or 0 when vertical parallax
     * is off.
     */
    public static void SetGravityAmplification(float halfK) {
    	AccelerometerOffsetK=2*halfK;
    	_maxGravityOffsetX = (int) (3*AccelerometerOffsetK);
        _maxGravityOffsetY = (_verticalParallax?2*(int)AccelerometerOffsetK:0);
    }
    
    public static void SetBitmapBackground(Bitmap bmp)
    {
    	if(bmp==null)
    		return;
    	// Save before scaling, since scaling may recycle bmp
    	if(_myEngine!=null)
    		_myEngine.SaveBitmapToStorage(bmp);
    	SetScaledBitmap(bmp);
    }
    
    public static void SetVerticalParallax(boolean on)
    {
    	_verticalParallax=on;
    	SetGravityAmplification(AccelerometerOffsetK/2);
    	// Rescales the current bitmap because the vertical margin just changed.
    	SetScaledBitmap(_backgroundScaledBitmap);
    }
    
    /**
     * Scales the bitmap to fit the screen height plus vertical parallax room
     * and at least the screen width plus horizontal parallax room.
     */
    public static void SetScaledBitmap(Bitmap bmp)
    {
    	// A null argument falls back to the default drawable; if that is also null, the previous
    	// scaled bitmap and swipe range stay unchanged.
    	if(bmp==null)
    		bmp=_standartBitmap;
    	if(bmp==null)
    		return;
    	float neededHeight;
    	float neededWidth;
    	float actualWidth=bmp.getWidth();
    	float actualHeight=bmp.getHeight();
    	float k=0;
    	
    	neededHeight=(_verticalParallax?height+_maxGravityOffsetY*2:height);
    	neededWidth=width+_maxGravityOffsetX*2;
    	
    	// First fits the height exactly, including 2*maxY margin; then enlarges again if the width
    	// is still short of width plus 2*maxX. Example: a 1080x1920 surface with margins 120/80
    	// needs 2080 high and 1320 wide, so a 1000x1500 bitmap becomes about 1386x2080 and needs
    	// no second step.
    	if(actualHeight<neededHeight || actualHeight>neededHeight)
    	{
    		k=neededHeight/bmp.getHeight();
        	actualHeight*=k;
    		actualWidth*=k;
    	}
    	
    	if(actualWidth<neededWidth)
    	{
    		k=neededWidth/actualWidth;
    		actualHeight=actualHeight*k;
    		actualWidth=actualWidth*k;
    	}
    	
    	// k stays 0 only when the height already matched and the width was wide enough, so the
    	// source is used unscaled.
    	if(k!=0)
    		_backgroundScaledBitmap=Bitmap.createScaledBitmap(bmp, (int)actualWidth, (int)actualHeight, true);
    	else
    		_backgroundScaledBitmap=bmp;
    	
    	// The source is recycled only when a new scaled copy replaced it and it is not the default
    	// bitmap, which must remain available for later fallbacks.
    	if(_backgroundScaledBitmap!=bmp && bmp!=_standartBitmap)
    		bmp.recycle();
    	
    	_minSwipeOffsetX=_maxGravityOffsetX;
    	// In the example, the range is 120 to (int)(1386.67-1080-120)=186, and the target starts
    	// at the midpoint 153.
    	_maxSwipeOffsetX=(int) (actualWidth-width-_maxGravityOffsetX);
    	_needSwipeOffsetX=((_maxSwipeOffsetX-_minSwipeOffsetX)*0.5f+_minSwipeOffsetX);
    }
    private class MyWallpaperEngine extends Engine {
        private boolean visible = true;
        SensorManager _sensorManager;
        SensorDataManager _sensorDataManager=new SensorDataManager();
                    	     
        /**
         * Easing divisor: each frame moves an offset by 1/30 of its remaining distance.
         */
        int _kOffset=30;

        float _curentGravityOffsetX=0;
        float _curentGravityOffsetY=0;
        float _curentSwipeOffsetX=0;
        
        Paint _paint = new Paint();
               
        private long _lastTime;

    	private float _redrawCount=0;
    	private float _instantRedrawCount=0;
    	private int _millisecs=0;
        private int _instantMs=0;
        
        public MyWallpaperEngine() {
        	// Each preference read is wrapped separately, so one unreadable or wrongly typed value
        	// falls back to its own default. For example, the antiShock default 23 gives a
        	// threshold of 0.1+23/50=0.56.
        	SharedPreferences _sharedPreferences= PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
        	try{
        		SwipeOffsetEnabled=_sharedPreferences.getBoolean("touchOffsetEnabled", true);
        	}catch(Exception ex){ 
        		SwipeOffsetEnabled=true;
        	}
        	try{
        		CenteringImage=_sharedPreferences.getBoolean("centerImageEnabled", true);
        	}catch(Exception ex){
        		CenteringImage=true; 
        	}     	 	
        	try{
        		SetGravityAmplification(_sharedPreferences.getInt("parallaxSlider", 80)/4f);	
        	}catch(Exception ex){
        		SetGravityAmplification(20);	
        	}
        	try{
        		SensorDataManager.MinAntiShockThreshold=0.1f+_sharedPreferences.getInt("antiShock", 23)/50f;
        	}catch(Exception ex){
        		SensorDataManager.MinAntiShockThreshold=0.5f;
        	}
        	try{
        		SideAppearing=_sharedPreferences.getBoolean("sideAppearing", true);        	 
        	}catch(Exception ex){
        		SideAppearing=true; 
        	}
        	try{
        		SetVerticalParallax(_sharedPreferences.getBoolean("verticalOffset", true));       	 
        	}catch(Exception ex){
        		SetVerticalParallax(true); 
        	}
        	// Decoded after the settings above, so the SetVerticalParallax call there still finds
        	// no default bitmap when nothing is scaled yet.
        	_standartBitmap = BitmapFactory.decodeResource(_this.getResources(), R.drawable.blue_dew_on_a_dark_leaf);
    	    _sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        	
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {    	             
        	this.visible = visible;
        	if (visible) {
        		_myEngine=this;
        		// The accelerometer is skipped when the multiplier is zero, because its deltas
        		// would add nothing.
        		if(AccelerometerOffsetK!=0)
        			_sensorManager.registerListener(_sensorDataManager, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        		// Gravity offsets restart at zero on every show, so tilt from while hidden is
        		// discarded.
        		_CamulativeGravityOffsetX=0;
        		_CamulativeGravityOffsetY=0;
        		_curentGravityOffsetX=0;
        		_curentGravityOffsetY=0;
                                
        		if (CenteringImage)
        			_needSwipeOffsetX=(_maxSwipeOffsetX+_minSwipeOffsetX)/2;
        		if (SideAppearing)
                {
        			// Jumps to the edge opposite the current half, so the image slides in from the
        			// side toward the target swipe offset.
        			if(_curentSwipeOffsetX<(_maxSwipeOffsetX+_minSwipeOffsetX)/2)
        				_curentSwipeOffsetX = _maxSwipeOffsetX;
        			else
        				_curentSwipeOffsetX = _minSwipeOffsetX;
                }        		
        		
        		drawWallpaper();       		
            } else {
                stopHandlers();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            this.visible = false;
            stopHandlers();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            MyWallpaperService.width=width;
            MyWallpaperService.height=height;
            // Rescales the current bitmap and swipe range to the new size.
            if(_backgroundScaledBitmap!=null)
            	SetScaledBitmap(_backgroundScaledBitmap);
        		
            super.onSurfaceChanged(holder, format, width, height);

        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {        		
        	if(SwipeOffsetEnabled) {
        		// xOffset from 0 to 1 maps linearly onto the swipe range; 0.5 gives the midpoint.
        		_needSwipeOffsetX=_minSwipeOffsetX+((_maxSwipeOffsetX-_minSwipeOffsetX)*xOffset);
        		// Removing before posting coalesces bursts of events into a single pending redraw.
        		handler.removeCallbacks(drawRunner);
        		handler.post(drawRunner);
        	}
        	
        	super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset); 
        }

        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
            	drawWallpaper();
            }
        };

        private void drawWallpaper() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
        		    setRealOffsetsFromNeeded();
        		    
        		    // Loads the saved image, which may be null; SetScaledBitmap then falls back to
        		    // the default bitmap.
        		    if (_backgroundScaledBitmap==null)
        		    	SetScaledBitmap(LoadBitmapFromStorage());
        		               		    	
        		    c.clipRect(0, 0, width, height);
        	    	
        	    	// The swipe offset moves the bitmap left. The vertical draw starts at -maxY,
        	    	// so at zero gravity the extra height is split evenly above and below.
        	    	float drawX=-_curentSwipeOffsetX + _curentGravityOffsetX;
        	    	float drawY=-_maxGravityOffsetY + _curentGravityOffsetY;
        		    c.drawBitmap(_backgroundScaledBitmap, drawX, drawY, null);
                }
            } finally {
                if (c != null) {
                	try{
                		holder.unlockCanvasAndPost(c);
                	} catch (Exception e) {
                		e.printStackTrace();
                		Log.i("LockCanvasError", "holder.unlockCanvasAndPost(canvas); ERROR");
                	}
                }
            }
            
            // The repost condition uses the same 1-pixel thresholds as setRealOffsetsFromNeeded,
            // so the loop stops when that method stops moving anything.
            handler.removeCallbacks(drawRunner);
            // Keep redrawing while offsets are still moving towards their targets
            if (visible && (Math.abs(_CamulativeGravityOffsetX)>1.0f || Math.abs(_CamulativeGravityOffsetY)>1.0f || 
            		Math.abs(_needSwipeOffsetX-_curentSwipeOffsetX)>1.0f)) {
                handler
                        .postDelayed(drawRunner, RefreshTime);
            }
        }
        
        /**
         * Moves the current offsets a fraction of the way towards the needed ones
         * and clamps them to the bitmap bounds.
         */
        private void setRealOffsetsFromNeeded() {
        	float _Xdiff=0;
        	float _Ydiff=0;
        	float _OffsetXdiff=0;
        			
        	// Differences of 1 pixel or less are ignored, so the geometric easing ends instead of
        	// approaching the target forever. Example: 300 px remaining moves 10, then about 9.67,
        	// and so on.
        	if (Math.abs(_CamulativeGravityOffsetX)>1.0f)
        		_Xdiff=_CamulativeGravityOffsetX/_kOffset;
        	if (Math.abs(_CamulativeGravityOffsetY)>1.0f)
        		_Ydiff=_CamulativeGravityOffsetY/_kOffset;
        	if(Math.abs(_needSwipeOffsetX-_curentSwipeOffsetX)>1.0f)
        		_OffsetXdiff=(_needSwipeOffsetX-_curentSwipeOffsetX)/_kOffset;
        	
        	if(_Xdiff==0 && _Ydiff==0 && _OffsetXdiff==0)
        		return;
        	
        	_CamulativeGravityOffsetX=_CamulativeGravityOffsetX-_Xdiff;
            _CamulativeGravityOffsetY=_CamulativeGravityOffsetY-_Ydiff;
            _curentSwipeOffsetX=_curentSwipeOffsetX+_OffsetXdiff;
            
            _curentGravityOffsetX=_curentGravityOffsetX+_Xdiff;
            // Vertical gravity is subtracted while horizontal gravity is added, which inverts the
            // sensor's Y direction on screen.
            _curentGravityOffsetY=_curentGravityOffsetY-_Ydiff;
            
            if(_curentSwipeOffsetX<_minSwipeOffsetX)
            	_curentSwipeOffsetX=_minSwipeOffsetX;            
            else if(_curentSwipeOffsetX>_maxSwipeOffsetX)
            	_curentSwipeOffsetX=_maxSwipeOffsetX;
                        
            // Limits drawX=-swipe+gravity to the range from -(bitmap width - width) to 0, so
            // neither bitmap edge enters the screen.
            if(_curentGravityOffsetX>_curentSwipeOffsetX)
            	_curentGravityOffsetX=_curentSwipeOffsetX;
            else if(_curentGravityOffsetX<-(_maxSwipeOffsetX-_curentSwipeOffsetX+_maxGravityOffsetX))
            	_curentGravityOffsetX=-(_maxSwipeOffsetX-_curentSwipeOffsetX+_maxGravityOffsetX);
            
            // Keeps drawY between -2*maxY and 0, which is inside the vertical margin added by
            // scaling.
            if(_curentGravityOffsetY>_maxGravityOffsetY)
                _curentGravityOffsetY=_maxGravityOffsetY;
            else if(_curentGravityOffsetY<-(_maxGravityOffsetY))
            	_curentGravityOffsetY=-(_maxGravityOffsetY);
        }
        
        private void showFps(Canvas c)
        {
        	
        	// The first call only records a timestamp; frame averages start with the next call.
        	if(_lastTime==0)
    			_lastTime=System.nanoTime()/1000000;
    		else
    		{
	    		long currentTime=System.nanoTime()/1000000;
	    		long currentDiff=currentTime-_lastTime;
	    		_lastTime=currentTime;
	    		
	    		_redrawCount+=1;
	    		_millisecs+=currentDiff;
	    		
	    		_instantRedrawCount+=1;
	    		_instantMs+=currentDiff;
		    	
		    	int avFps=(int)((_redrawCount/_millisecs)*1000);
		    	int currentFps=(int)((_instantRedrawCount/_instantMs)*1000);
		    	
		    	_redrawCount+=1;
		    	_paint.setARGB(255, 255, 255, 255);
		    	_paint.setTextSize(30);
		    	c.drawText("время: "+currentDiff+";\n"+" av. fps: "+avFps+";\n"+" fps: "+currentFps, 10, 100, _paint);
		    	c.drawText("_curentX: "+_curentSwipeOffsetX+"; NeededX: "+_needSwipeOffsetX, 10, 400, _paint);
		    	c.drawText("_minSwipeOffset: "+_minSwipeOffsetX, 10, 500, _paint);
		    	c.drawText("_maxSwipeOffset: "+_maxSwipeOffsetX, 10, 550, _paint);
		    	c.drawText("verticalParallax: "+_verticalParallax, 10, 590, _paint);
		    	c.drawText("_CamulativeGravityOffsetY: "+_CamulativeGravityOffsetY, 10, 680, _paint);
		    	c.drawText("_curentGravityOffsetX: "+_curentGravityOffsetX, 10, 720, _paint);
		    	c.drawText("_curentGravityOffsetY: "+_curentGravityOffsetY, 10, 760, _paint);
		    	c.drawText("actualWidth: "+_backgroundScaledBitmap.getWidth(), 10, 800, _paint);
		    	c.drawText("actualHeight: "+_backgroundScaledBitmap.getHeight(), 10, 840, _paint);
		    	// The instant rate is measured over windows of roughly 2 seconds; the average
		    	// accumulates without reset.
		    	if(_instantMs>=2000)
		    	{
		    		_instantMs=0;
		    		_instantRedrawCount=0;
		    	}
    		}
        }
        private void SaveBitmapToStorage(Bitmap bmp)
        {
        	PackageManager  m = getPackageManager();
        	String  s = MyWallpaperService.this.getPackageName();
        	try {
			    PackageInfo p = m.getPackageInfo(s, 0); 
			    // If the lookup fails, s remains the package name and the file path is built
			    // relative to it.
			    s = p.applicationInfo.dataDir; 
			} catch (PackageManager.NameNotFoundException e) {
			    Log.w("savingError", "Error Package name not found ", e); 
			}

        	FileOutputStream out = null; 
        	try {
        		File file=new File(s, "WallpaperBackground.png");
        		// A null bitmap deletes the stored file, so loading falls back to the default
        		// image.
        		if(bmp==null)
        		{
        			file.delete();
        			return;
        		}
        		out = new FileOutputStream(file); 
        		bmp.compress(Bitmap.CompressFormat.PNG, 100, out); 
        	} 
        	catch (Exception e) { 
        		e.printStackTrace(); 
        	} 
        	finally { 
        		try{
        			if (out != null) { 
        				out.close(); 
        			}
        		} catch (IOException e) { 
        			e.printStackTrace(); 
        		} 
        	} 
        }
        private Bitmap LoadBitmapFromStorage()
        {
        	PackageManager  m = getPackageManager();
        	String  s = MyWallpaperService.this.getPackageName();
        	try {
			    PackageInfo p = m.getPackageInfo(s, 0); 
			    s = p.applicationInfo.dataDir; 
			} catch (PackageManager.NameNotFoundException e) {
			    Log.w("loadingError", "Error Package name not found ", e); 
			}
        	
        	// Returns null when the file is missing or cannot be decoded.
        	return BitmapFactory.decodeFile(s+"/WallpaperBackground"+".png");
        }
        private void stopHandlers() {
        	// Unregistering stops sensor callbacks while hidden, and removing the runnable ends
        	// the redraw loop.
        	_sensorManager.unregisterListener(_sensorDataManager);
        	handler.removeCallbacks(drawRunner);
        }
    }

	public static void AccelerometerOffset(float X, float Y) {
		// Deltas accumulate until frames drain them. Y is scaled down by 1.5 and is dropped
		// entirely when vertical parallax is off.
		_CamulativeGravityOffsetX+=(X*AccelerometerOffsetK);
		if(_verticalParallax)
			_CamulativeGravityOffsetY+=(Y*AccelerometerOffsetK)/1.5f;
		
		if(_myEngine!=null)
		{
			// Posts an immediate redraw in place of any delayed one, which restarts the easing
			// loop.
			_myEngine.handler.removeCallbacks(_myEngine.drawRunner);
			_myEngine.handler.post(_myEngine.drawRunner);
		}
	}
}
