/*
 * Shows a month grid in which every numbered day cell carries a moon picture chosen from the
 * moon–sun longitude difference, the moon's age at noon, and a coloured label on days of new moon,
 * first quarter, full moon or last quarter; on destruction it pushes the same kind of data for the
 * current moment to the home screen widget. onCreate builds the screen through initParam,
 * initEvents, drawHeader and drawBody in that order. Flicks, the date picker and the today menu
 * item change the shared calendar field and call redraw, which strips the old day rows and draws
 * again. Phase moments come from iterative solvers built on the longitude series CalcLambda and
 * CalcLambdaS, with Calcmjd and mjd2date converting between calendar dates and Modified Julian
 * Days. Those moments are kept as unpadded "month/day" strings and matched against a string built
 * the same way for each day.
 */
package com.TalveNix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is main activity of the application. This application displays a
 * calendar.
 * 
 */
public class TalveNix extends Activity {

	/**
	 * Text of the padding cells before day 1 and after the last day; drawBody compares each cell
	 * against it to skip the moon part for padding.
	 */
	private static final String BLANK = "";
	/**
	 * Length of both slide animations in milliseconds, the unit Animation.setDuration takes.
	 */
	private static final int DURATION_SLIDE = 300;
	/**
	 * Values for calendarSlide: NEXT selects the animation entering from the right, any other
	 * value the one entering from the left.
	 */
	private static final int DIRECTION_NEXT = 1;
	private static final int DIRECTION_PREVIOUS = 2;
    /**
     * Shorthand for wrap-content, used for both RelativeLayout parameter sets built in each day
     * cell.
     */
    private final int WC = LayoutParams.WRAP_CONTENT;
	/**
	 * The month on screen. drawBody uses only its year and month, while drawHeader also copies its
	 * day into the static day field; flicks and menu items change it and then call redraw.
	 */
	private Calendar calendar;
	/**
	 * Taken from the launching intent under "calendar"; when present, its calendar replaces the
	 * current date as the first month shown.
	 */
	private CalendarActivityModel model;

	/**
	 * Number of TableRows the last drawBody appended; redraw removes exactly this many, so it must
	 * always match what that pass added.
	 */
	private int rowCount;
	/**
	 * A seventh of the screen width in pixels, used as column width, as the square bound of each
	 * moon picture and as the maximum width of phase labels.
	 */
	private int cellWidth;
	private int width;
	/**
	 * Thirty phase pictures for the calendar cells, indexed by the value getImageIndex returns, 0
	 * to 29.
	 */
	int[] images;
	/**
	 * Pictures for the widget, kept in the same order as images so that one index serves both
	 * tables.
	 */
	int[] widgetImages;
    /**
     * Banner created in onCreate and destroyed first thing in onDestroy.
     */
    private AdView adView;

	private TranslateAnimation slideNextAnimation;
	private TranslateAnimation slidePreviousAnimation;

	private CalendarFlickListenerImpl calendarFlickListener;
	private SlideAnimationListenerImpl slideAnimationListener;

	/**
	 * X position of the last ACTION_DOWN, compared with each later move to detect a horizontal
	 * flick.
	 */
	private float touchDownX;
	/**
	 * Set once a gesture has changed the month, so the remaining move events of that gesture do
	 * nothing; cleared on the next ACTION_DOWN.
	 */
	private boolean isSlided;

	/**
	 * Backgrounds for ordinary cells and today's cell, loaded once in initParam and shared by
	 * every cell drawn.
	 */
	private Drawable default_day_style;
	private Drawable today_day_style;
    
    /**
     * Item ids for the options menu; onOptionsItemSelected switches on the same values.
     */
    public static final int MENU_SETTING = 0;
    public static final int MENU_SETDATE = 1;
    public static final int MENU_SETTODAY = 2;

	
    /**
     * Fills both picture tables. Order matters: position i must hold the picture for the band
     * getImageIndex maps to i, and drawBody also picks positions 0, 7, 14 and 22 directly for the
     * four named phases.
     */
    public TalveNix(){
    	
       images = new int[]{R.drawable.p0,R.drawable.p1,R.drawable.p2,R.drawable.p3,
												 R.drawable.p4,R.drawable.p5,R.drawable.p6,R.drawable.p7,
												 R.drawable.p8,R.drawable.p9,R.drawable.p10,R.drawable.p11,
												 R.drawable.p12,R.drawable.p13,R.drawable.p14,R.drawable.p15,
												 R.drawable.p16,R.drawable.p17,R.drawable.p18,R.drawable.p19,
												 R.drawable.p20,R.drawable.p21,R.drawable.p22,R.drawable.p23,
												 R.drawable.p24,R.drawable.p25,R.drawable.p26,R.drawable.p27,
												 R.drawable.p28,R.drawable.p29};
        widgetImages = new int[]{R.drawable.p0l,R.drawable.p1l,R.drawable.p2l,R.drawable.p3l,
											     R.drawable.p4l,R.drawable.p5l,R.drawable.p6l,R.drawable.p7l,
											     R.drawable.p8l,R.drawable.p9l,R.drawable.p10l,R.drawable.p11l,
											     R.drawable.p12l,R.drawable.p13l,R.drawable.p14l,R.drawable.p15l,
											     R.drawable.p16l,R.drawable.p17l,R.drawable.p18l,R.drawable.p19l,
											     R.drawable.p20l,R.drawable.p21l,R.drawable.p22l,R.drawable.p23l,
											     R.drawable.p24l,R.drawable.p25l,R.drawable.p26l,R.drawable.p27l,
											     R.drawable.p28l,R.drawable.p29l};
    }

    /**
     * Year, month (1 to 12) and day of the displayed calendar, written by drawHeader and read to
     * initialise the date picker; being static, they are shared by all instances.
     */
    static int year;
    static int month;
    static int day;
    /**
     * Widget id returned from finish(); stays 0 unless the launching intent carries
     * EXTRA_APPWIDGET_ID.
     */
    int mAppWidgetId = 0;

    // Refresh the home screen widget when the activity closes.
    @Override
    protected void onDestroy()
    {
       // The banner is torn down before the superclass call; the work after super.onDestroy only
       // builds RemoteViews and hands them to AppWidgetManager rather than touching this
       // activity's views.
       adView.destroy();
       super.onDestroy();
       
    	 // Preferences are stored as strings with "1" as every default and are parsed with
    	 // Integer.parseInt, so a value that is not a number throws NumberFormatException here.
    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         String mylist = prefs.getString("mylist", "1");
         String ageshow = prefs.getString("ageshow", "1");
         String nameshow = prefs.getString("nameshow", "1");
         int listnum_hemisphere =Integer.parseInt(prefs.getString("hemisphere", "1"));
         int listnum_age=Integer.parseInt(ageshow);
         
         Date now0 = new Date();
         // Converts Unix milliseconds to a Julian Date: 86400000 ms per day, and 2440587.5 is the
         // Julian Date of the Unix epoch.
         double julian = now0.getTime() / 86400000.0 + 2440587.5;

         	// k counts mean lunations of 29.530589 days after the reference instant 2451550.09765,
         	// and nmoon is the new moon of lunation k with two sine corrections; 0.017453292519943
         	// turns degrees into radians. Example: julian = 2451560.09765 gives k = 0, t = 0,
         	// corrections +0.1497 and +0.0077, nmoon about 2451550.2550, and an age of about 9.84
         	// days.
         	double k=Math.floor((julian-2451550.09765)/29.530589);
         	double t=k/1236.85;
         	double nmoon=2451550.09765+29.530589*k+0.0001337*t*t-0.4072*Math.sin((201.5643+385.8169*k)*0.017453292519943)+0.17241*Math.sin((2.5534+29.1054*k)*0.017453292519943);
         	double r=julian-nmoon;
         	
         	// A negative r means the moment lies before the estimated new moon of lunation k, so
         	// 29.5 days are added to give the age counted from the previous one.
         	if(r<0){
         		r=29.5+r;
         	}
         	
         	// One decimal place and at least one integer digit, so 9.8426 prints as "9.8" and 0.04
         	// as "0.0".
         	DecimalFormat df2 = new DecimalFormat("#0.0");
         	String moonage = df2.format(r);
    		

    	// Only hemisphere and list values 1 to 3 select a layout; the setter calls below expect
    	// view to have been set by one of those cases.
    	RemoteViews view = null;
    	
    	 int listnum =Integer.parseInt(mylist);
    	
    	// Hemisphere 1 uses the plain layouts and hemisphere 2 the _so ones; within each, mylist
    	// picks one of three, and hiding the age swaps in the matching _h layout and blanks
    	// textView.
    	switch(listnum_hemisphere){
    	case 1:
    		switch(listnum){
    		case 1:
    			view = new RemoteViews(getPackageName(), R.layout.widget);
    			break;
    		case 2:
    			view = new RemoteViews(getPackageName(), R.layout.widget2);
    			break;
    		case 3:
    			view = new RemoteViews(getPackageName(), R.layout.widget3);
    			break;
    		}
    		// With ageshow 1 the chosen layout receives the formatted age; any other value
    		// replaces it with the _h layout of the same list number.
    		if(listnum_age==1){view.setTextViewText(R.id.textView, moonage);}
    		else{
    			switch(listnum){
    			case 1:
    				view = new RemoteViews(getPackageName(), R.layout.widget_h);
    				break;
    			case 2:
    				view = new RemoteViews(getPackageName(), R.layout.widget2_h);
    				break;
    			case 3:
    				view = new RemoteViews(getPackageName(), R.layout.widget3_h);
    				break;
    			}
    			view.setTextViewText(R.id.textView, "");
    		}
    		break;
    	case 2:
    		switch(listnum){
    		case 1:
    			view = new RemoteViews(getPackageName(), R.layout.widget_so);
    			break;
    		case 2:
    			view = new RemoteViews(getPackageName(), R.layout.widget2_so);
    			break;
    		case 3:
    			view = new RemoteViews(getPackageName(), R.layout.widget3_so);
    			break;
    		}
    		if(listnum_age==1){view.setTextViewText(R.id.textView, moonage);}
    		else{
    			switch(listnum){
    			case 1:
    				view = new RemoteViews(getPackageName(), R.layout.widget_h_so);
    				break;
    			case 2:
    				view = new RemoteViews(getPackageName(), R.layout.widget2_h_so);
    				break;
    			case 3:
    				view = new RemoteViews(getPackageName(), R.layout.widget3_h_so);
    				break;
    			}
    			view.setTextViewText(R.id.textView, "");
    		}
    		break;
    	}
    	
    	// Phase moments of the current year as unpadded "month/day" strings, one slot per sample,
    	// filled exactly as in drawBody; slots whose event falls in another year stay null.
    	String[] nm = new String[14];
        String[] fm = new String[14];
    	String[] fq = new String[14];
    	String[] lq = new String[14];

        // Same fraction-of-a-day shift as drawBody, so each event moment is moved by the raw zone
        // offset before its calendar date is taken.
        double offseth=TimeZone.getDefault().getRawOffset()/3600000.0;
        double offset=offseth/24;
        double mjds;
        double mjdf;
        double mjdl;
        double mjdm;
    	
    	
    	Calendar cal_mjd=Calendar.getInstance();
	     // This local year, and the local month and day further down, shadow the static fields of
	     // the same names, so the values drawHeader stored are left as they were.
	     int year=cal_mjd.get(Calendar.YEAR);
	     // Sampling matches drawBody: the first sample is 0h of January 28 of the current year,
	     // and each later one is 29 days on.
	     double mjd = Calcmjd(year,1,28);
    	DecimalFormat df_mjd = new DecimalFormat("#0");
    	// Fourteen samples, one array slot per sample, so each array has room for one event from
    	// every sample.
    	for(int i = 0;i<=13;i++){
    		// Each solver returns its event at or before the input and within one mean lunation of
    		// it; the new moon is searched back from the full moon just found rather than from
    		// mjd.
    		mjdm = CalcFullMoon(mjd)+offset;
    		mjds = CalcNewMoon(mjdm)+offset;
    		mjdf = CalcFirstQuarter(mjd)+offset;
    		mjdl = CalcLastQuarter(mjd)+offset;
    		
    		
    		//NM
    		double[] ye_nm = mjd2date(mjds);
    		// Only events whose shifted date lies in the current year are stored, because the
    		// strings carry no year and would otherwise match the same day of a different year.
    		if(ye_nm[0]==year){
    		// DecimalFormat("#0") prints these whole numbers without padding, so month 3 and day 7
    		// give "3/7", the same form as mja below.
    		String m0_nm = df_mjd.format(ye_nm[1]);
    		String d0_nm = df_mjd.format(ye_nm[2]);
    		String day0_nm = m0_nm+"/"+d0_nm;
    		nm[i]=day0_nm;
    		}
    		//FQ
    		double[] ye_fq = mjd2date(mjdf);
    		if(ye_fq[0]==year){
    		String m0_fq = df_mjd.format(ye_fq[1]);
    		String d0_fq = df_mjd.format(ye_fq[2]);
    		String day0_fq = m0_fq+"/"+d0_fq;
    		fq[i]=day0_fq;
    		}
    		//LQ
    		double[] ye_lq = mjd2date(mjdl);
    		if(ye_lq[0]==year){
    		String m0_lq = df_mjd.format(ye_lq[1]);
    		String d0_lq = df_mjd.format(ye_lq[2]);
    		String day0_lq = m0_lq+"/"+d0_lq;
    		lq[i]=day0_lq;
    		}
    		//FM
    		double[] ye_fm = mjd2date(mjdm);
    		if(ye_fm[0]==year){
    		String m0_fm = df_mjd.format(ye_fm[1]);
    		String d0_fm = df_mjd.format(ye_fm[2]);
    		String day0_fm = m0_fm+"/"+d0_fm;
    		fm[i]=day0_fm;
    		}
    		
    		mjd=mjd+29.0;
    	}
    	
     int month=cal_mjd.get(Calendar.MONTH)+1;
     int day=cal_mjd.get(Calendar.DATE);
     // HOUR_OF_DAY runs from 0 to 23.
     int hour=cal_mjd.get(Calendar.HOUR_OF_DAY);
     
     String day_st=Integer.toString(day);
     String month_st=Integer.toString(month);
     // Built with Integer.toString so today's key has the same unpadded form as the stored phase
     // strings.
     String mja=month_st+"/"+day_st;
     CharSequence phasename="";
     
     // Phase names appear only when nameshow is 1; if today sits in several arrays, the last loop
     // that matches wins, in the order new, full, first quarter, last quarter.
     int listnum_name =Integer.parseInt(nameshow);
     if(listnum_name==1){
     for(String nm0 : nm){
         if(mja.equals(nm0)){
        	phasename=getString(R.string.newmoon);
         }
     }
     
     for(String fm0 : fm){
         if(mja.equals(fm0)){
        	phasename=getString(R.string.fullmoon);
         }
     }
     
     for(String fq0 : fq){
         if(mja.equals(fq0)){
        	phasename=getString(R.string.firstquarter);
         }
     }
     
     for(String lq0 : lq){
         if(mja.equals(lq0)){
        	phasename=getString(R.string.lastquarter);
         }
     }
     }else{
    	 phasename="";
     }
     
     // phasename stays empty on days without an event or when names are off, so the widget label
     // is cleared on those days.
     view.setTextViewText(R.id.phasename, phasename);

     // Adds the whole hours elapsed today as a fraction of a day, for example 18:40 gives 18 / 24
     // = 0.75; minutes are ignored, and Calcmjd itself counts from 0h of the date.
     double mjd_h=Calcmjd(year,month,day)+(hour)/24.0;
     // The index is used on widgetImages, whose order mirrors images.
     int index = getImageIndex(mjd_h);
     view.setImageViewResource(R.id.moonimg, widgetImages[index]);
      
     // updateAppWidget with a ComponentName updates every placed instance of MoonWidget at once.
     ComponentName thisWidget = new ComponentName(this, MoonWidget.class);
      
     // A click on the widget's base layout starts this activity again through this PendingIntent.
     Intent intent = new Intent(this,TalveNix.class);
     PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
     view.setOnClickPendingIntent(R.id.baselayout, pendingIntent);

     
    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    manager.updateAppWidget(thisWidget, view);
    
	
	// Calls the overridden finish(), which sets the widget result before the superclass finish
	// runs.
	finish();
    }

    // finish() hands the result to the caller, so it is set here and not in onDestroy.
    @Override
    public void finish()
    {
		// Reads the widget id from the launch intent on every call; with no extras the field keeps
		// its current value, 0 unless set earlier.
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
	        }
		
    // Always reports RESULT_OK, replacing the RESULT_CANCELED set in onCreate, and returns the
    // widget id under the key the widget host reads.
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_OK, resultValue);
    super.finish();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Default result until finish() replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
       
        // Must come before setContentView; Android rejects window features requested after content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calendar);

	    // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // Lookup the LinearLayout that holds the ad
        LinearLayout layout = findViewById(R.id.adds);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());

		// Order matters: initEvents attaches the listeners and animations created in initParam,
		// and both draw methods need calendar, width and cellWidth from initParam.
		initParam();
		initEvents();
		drawHeader();
		drawBody();
	}

	/**
	 * Draw table on a screen again.
	 */
	private void redraw() {
		// remove table rows from index 2
		TableLayout calendarTable = findViewById(R.id.calendar_table);
		// Keeps the first two children of the table and removes the rowCount rows the last
		// drawBody appended; drawBody then resets rowCount and counts afresh, so these two calls
		// must stay in this order.
		calendarTable.removeViews(2, rowCount);
		// to redraw
		drawHeader();
		drawBody();

	}

	/**
	 * Initial parameter.
	 */
	private void initParam() {
		// Null when the launching intent has no "calendar" extra, as with the intent the widget
		// click builds in onDestroy; then today's month is shown.
		model = (CalendarActivityModel) getIntent().getSerializableExtra(
				"calendar");
		if (model == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = model.getCalendar();
		}

		// get screen width and cell width
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Display.getWidth gives pixels; cellWidth uses integer division, so 720 px gives 102 px
		// columns with 6 px left over.
		width = display.getWidth();
		cellWidth = width / 7;

		// set animation
		slideNextAnimation = new TranslateAnimation(width, 0, 0, 0);
		slideNextAnimation.setDuration(DURATION_SLIDE);

		slidePreviousAnimation = new TranslateAnimation(-width, 0, 0, 0);
		slidePreviousAnimation.setDuration(DURATION_SLIDE);

		calendarFlickListener = new CalendarFlickListenerImpl();
		slideAnimationListener = new SlideAnimationListenerImpl();

		default_day_style = getResources().getDrawable(
				R.drawable.cal_default_cell);
		today_day_style = getResources().getDrawable(R.drawable.cal_today_cell);
	}

	/**
	 * Initial events.
	 */
	private void initEvents() {
		LinearLayout calendarFrame = findViewById(R.id.calendar_frame);
		// The listener receives touches on the whole calendar frame, and both animations share one
		// listener whose end callback re-enables that frame.
		calendarFrame.setOnTouchListener(calendarFlickListener);
		slideNextAnimation.setAnimationListener(slideAnimationListener);
		slidePreviousAnimation.setAnimationListener(slideAnimationListener);
	}

	/**
	 * Draw body table which contains days.
	 */
	private void drawBody() {
		// Reset before any row is added so the next redraw removes only the rows of this pass.
		rowCount = 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every draw, so a changed hemisphere preference takes effect on the next redraw.
        String hemisphere = prefs.getString("hemisphere", "1");
        
        
		TableLayout calendarTable = findViewById(R.id.calendar_table);

		// A clone pinned to day 1, so the shown calendar keeps its own day while the first weekday
		// and month length are read from the copy.
		Calendar firstDayCalendar = (Calendar) calendar.clone();
		firstDayCalendar.set(Calendar.DATE, 1);

		Calendar todayCal = Calendar.getInstance();
		// Today's date, used only to pick the highlighted cell.
		int day = todayCal.get(Calendar.DAY_OF_MONTH);
		int month0 = todayCal.get(Calendar.MONTH) + 1;
		int year0 = todayCal.get(Calendar.YEAR);

		int year = firstDayCalendar.get(Calendar.YEAR);
		int month = firstDayCalendar.get(Calendar.MONTH) + 1;
		// DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so the grid starts on Sunday and
		// startWeek - 1 blanks precede day 1.
		int startWeek = firstDayCalendar.get(Calendar.DAY_OF_WEEK);
		int endDay = firstDayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Capacity 40; a month needs at most 42 cells (six blanks plus 31 days, padded to six
		// weeks), beyond which the list simply grows.
		ArrayList<String> calendarDayList = new ArrayList<String>(40);

        TimeZone tz = TimeZone.getDefault();
        double offseth=tz.getRawOffset()/3600000.0;
        // Hours from the raw offset, as a fraction of a day: +9 hours gives 0.375. The raw
        // offset leaves out daylight saving time.
        double offset=offseth/24;
        double mjds;
        double mjdf;
        double mjdl;
        double mjdm;


     // Samples start at 0h of January 28 of the displayed year, not the current year, so phases
     // are labelled for whichever year is on screen.
     double mjd = Calcmjd(year,1,28);
     String[] nm = new String[14];
     String[] fm = new String[14];
     String[] fq = new String[14];
 	 String[] lq = new String[14];
	 DecimalFormat df_mjd = new DecimalFormat("#0");
 	 // Takes 14 samples 29 days apart starting from January 28 of the displayed year, about 406
 	 // days in all. The step is shorter than any lunation, so no event falls between two samples.
 	 // Events outside that year leave their slot null. mja.equals(null) is false, so those slots
 	 // never match. When an event is found twice from neighbouring samples, the same
 	 // string is stored twice, which is harmless for the lookups below.
 	 for(int i = 0;i<=13;i++){
 		// The new moon is solved back from the full moon found for this sample, so it lies before
 		// that full moon; the two quarters are solved from the sample itself.
 		mjdm = CalcFullMoon(mjd)+offset;
 		mjds = CalcNewMoon(mjdm)+offset;
 		mjdf = CalcFirstQuarter(mjd)+offset;
 		mjdl = CalcLastQuarter(mjd)+offset;
 		
 		
 		//NM
 		double[] ye_nm = mjd2date(mjds);
 		if(ye_nm[0]==year){
 		String m0_nm = df_mjd.format(ye_nm[1]);
 		String d0_nm = df_mjd.format(ye_nm[2]);
 		String day0_nm = m0_nm+"/"+d0_nm;
 		nm[i]=day0_nm;
 		}
 		//FQ
 		double[] ye_fq = mjd2date(mjdf);
 		if(ye_fq[0]==year){
 		String m0_fq = df_mjd.format(ye_fq[1]);
 		String d0_fq = df_mjd.format(ye_fq[2]);
 		String day0_fq = m0_fq+"/"+d0_fq;
 		fq[i]=day0_fq;
 		}
 		//LQ
 		double[] ye_lq = mjd2date(mjdl);
 		if(ye_lq[0]==year){
 		String m0_lq = df_mjd.format(ye_lq[1]);
 		String d0_lq = df_mjd.format(ye_lq[2]);
 		String day0_lq = m0_lq+"/"+d0_lq;
 		lq[i]=day0_lq;
 		}
 		//FM
 		double[] ye_fm = mjd2date(mjdm);
 		if(ye_fm[0]==year){
 		String m0_fm = df_mjd.format(ye_fm[1]);
 		String d0_fm = df_mjd.format(ye_fm[2]);
 		String day0_fm = m0_fm+"/"+d0_fm;
 		fm[i]=day0_fm;
 		}
 		
 		mjd=mjd+29.0;
 	}
         
        
		
		//add null items(before the first day)
		for (int n = 1; n < startWeek; n++) {
			calendarDayList.add(BLANK);
		}
		//add days items
		for (int n = 1; n <= endDay; n++) {
			calendarDayList.add(String.valueOf(n));
		}
		
		//add null items(after the end day)
		int endWeek = calendarDayList.size() % 7;
		if(endWeek != 0){
			for(int n = endWeek+1; n<=7; n++){
				calendarDayList.add(BLANK);
			}
		}

		// pos starts at 0, so the first pass creates a row before row.addView is reached.
		TableRow row = null;
		int pos = 0;
		// index counts only numbered cells, because it advances inside the non-blank branch; it
		// therefore equals the day number minus one for the next numbered cell, however many
		// blanks came first.
		int index = 0;
		
	        Calendar dayCal = Calendar.getInstance();
		for (String tmpDay : calendarDayList) {
			
	    	// Noon local time of that day; Calendar months are 0-based, hence month - 1. The value
	    	// is also computed for blank cells, where it is not used.
	    	dayCal.set(year,month-1,index+1,12,00,00);
	    	
	    	//Julian day of selected date
	        long MilliSeconds0 = dayCal.getTimeInMillis();
	        // Same Julian Date conversion and age formula as in onDestroy, here giving the age at
	        // noon of the cell's day.
	        double julian = MilliSeconds0 / 86400000.0 + 2440587.5;
	        
	        
	        //Moon's age of selected date
	        	double k=Math.floor((julian-2451550.09765)/29.530589);
	        	double t=k/1236.85;
	        	double nmoon=2451550.09765+29.530589*k+0.0001337*t*t-0.4072*Math.sin((201.5643+385.8169*k)*0.017453292519943)+0.17241*Math.sin((2.5534+29.1054*k)*0.017453292519943);
	        	double r=julian-nmoon;
	        	
	        	if(r<0){
	        		r=29.5+r;
	        	}
	        	
	        	DecimalFormat df2 = new DecimalFormat("#0.0");
	        	String moonage = df2.format(r);
	        	
	        	
			// A new TableRow starts every seven cells; rowCount records each one for the next
			// redraw.
			if (pos % 7 == 0) {
				row = new TableRow(this);
				calendarTable.addView(row);
				rowCount++;
			}

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			TextView dayText = new TextView(this);
			dayText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Text sizes follow the is_tablet boolean resource, which decides between the larger
			// and smaller sizes.
			if(isTabletMode()){
			dayText.setTextSize(21);
			}else{
			dayText.setTextSize(14);
			}
			dayText.setTextColor(Color.WHITE);
			dayText.setShadowLayer( 1, 1, 1, 0xff000000 );
			dayText.setPadding(0, 4, 0, 0);
			dayText.setText(tmpDay);
			
			linearLayout.addView(dayText);
			
			//moon image, age and phase name
			if (!tmpDay.equals(BLANK)) {

				
				// Only numbered days get the picture, age, labels and a background; blank cells
				// keep just their empty day text.
				RelativeLayout relativeLayout=new RelativeLayout(this);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC, WC);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(WC, WC);
				// param2 places a view below the view with id 1, the age text, and centres it;
				// param centres the age text. Rule values other than 0 count as true for
				// CENTER_HORIZONTAL, so both 2 and 1 switch it on.
				param2.addRule(RelativeLayout.BELOW, 1);
				param2.addRule(RelativeLayout.CENTER_HORIZONTAL, 2);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
				param.addRule(RelativeLayout.ALIGN_TOP, 1);
				
				ImageView img = new ImageView(this);
				// The picture may not exceed one column in either direction; adjustViewBounds
				// keeps its aspect ratio inside that bound.
				img.setMaxWidth(cellWidth);
				img.setMaxHeight(cellWidth);
				img.setAdjustViewBounds(true);
				img.setPadding(4, 0, 4, 0);
				

	        	// The image is for 0h of that day.
	        	double mjd_h=Calcmjd(year,month,Integer.parseInt(tmpDay));
	        	// Band 0 to 29 from the moon–sun longitude difference at 0h of the day, used as
	        	// the default picture.
	        	int imgindex = getImageIndex(mjd_h);
	        	
	        	
            // Hemisphere values other than 1 and 2 leave the picture unset unless a named-phase
            // match below sets one.
            switch(Integer.parseInt(hemisphere)){
             case 1:
		        img.setImageResource(images[imgindex]);
				break;
             case 2:
                    // southern hemisphere: show the image rotated by 180 degrees
	               Display display = getWindowManager().getDefaultDisplay();
	               DisplayMetrics dm  = new DisplayMetrics();
	                    display.getMetrics( dm );
	                    
	                    // With MATRIX scale type the picture is drawn only through mtr: scaled to
	                    // fit the column minus the 4 px side paddings, turned 180 degrees about
	                    // the origin, which moves it into negative coordinates, then shifted back
	                    // by that same width.
	                    img.setScaleType(ImageView.ScaleType.MATRIX);
	                    Matrix mtr = new Matrix();
	                    
	                    float sc= dm.scaledDensity;
	                    // Example: cellWidth 102 and scaledDensity 2 give ss = 94 / 288, about
	                    // 0.326, and a shift of 94 px in both directions.
	                    float ss= (cellWidth-8)/(144.0f*sc);
	                    mtr.postScale(ss,ss);
	                    mtr.postRotate(180);
	            		mtr.postTranslate(cellWidth-8, cellWidth-8);
	                    
	                    img.setImageMatrix(mtr);
	                    img.setImageResource(images[imgindex]);
		        break;
            }
            
		        relativeLayout.addView(img);
		        
		        TextView moontxt =new TextView(this);
		        moontxt.setTextColor(0xffd7d7d7);
		        // Age at noon of this day, for example "9.8".
		        moontxt.setText(moonage);
		        moontxt.setShadowLayer( 1, 1, 1, 0xff000000 );
		        
		        if(isTabletMode()){
			        // Locale.equals needs language and country both to match, so only ja_JP gets
			        // the extra bottom padding.
			        if(Locale.JAPAN.equals(Locale.getDefault())){  
			        moontxt.setPadding(0, 5, 0, 11);
			        }else{
			        moontxt.setPadding(0, 5, 0, 0);
			        }
		        	moontxt.setTextSize(12);
		        }else{
			        moontxt.setPadding(0, 1, 0, 1);
		        	moontxt.setTextSize(10);	
		        }
		        // Id 1 is the anchor that param2 refers to with its BELOW rule.
		        moontxt.setId(1);
		        relativeLayout.addView(moontxt,param);

	             String day_st=tmpDay;
	             String month_st=Integer.toString(month);

	             // Same unpadded "month/day" form as the stored phase strings, for example "3/7".
	             String mja=month_st+"/"+day_st;
	             
	             float phasename_size;
	             if(isTabletMode()){
	            	 phasename_size = 16;
	             } else {
	            	 phasename_size = 12;
	             }
	             
	             // Line spacing multiplier for phase labels that wrap inside the column width; 0.8
	             // tightens the lines, and 1 keeps normal spacing for ja_JP.
	             float phasename_margin = 0.8f;
	             if(Locale.JAPAN.equals(Locale.getDefault())){
	            	 phasename_margin = 1;
	             }
	             
	             //NM
	             for(String nm0 : nm){
	                 if(mja.equals(nm0)){
	                   
	                	 String phasename0=getString(R.string.newmoon);
	 
	                    TextView phasename = new TextView(this);
	                    phasename.setTextSize(phasename_size);
	                    phasename.setTextColor(0xff66ccff);
	                    phasename.setText(phasename0);
	                    phasename.setShadowLayer( 1, 1, 1, 0xff000000 );
	 					phasename.setMaxWidth(cellWidth);
	                 	phasename.setGravity(Gravity.CENTER);
	                 	phasename.setLineSpacing(0, phasename_margin);
	                    relativeLayout.addView(phasename,param2);
	     		
	     		        // In the southern case this replaces the rotated picture too; the matrix
	     		        // set above still applies to the new drawable.
	     		        img.setImageResource(images[0]);
	                	 
	                 }
	             }
	             //FM
	             for(String fm0 : fm){
	                 if(mja.equals(fm0)){
	                	 
	                	 String phasename0=getString(R.string.fullmoon);
	                     TextView phasename = new TextView(this);
	                     phasename.setTextSize(phasename_size);
	                     phasename.setTextColor(0xffff44cc);
	                     phasename.setText(phasename0);
	                     phasename.setShadowLayer( 1, 1, 1, 0xff000000 );
	  					 phasename.setMaxWidth(cellWidth);
	                     phasename.setGravity(Gravity.CENTER);
	                     phasename.setLineSpacing(0, phasename_margin);
	                     relativeLayout.addView(phasename,param2);
	     		
	     		        img.setImageResource(images[14]);
	                	 
	                 }
	             }
	             //FQ
	             for(String fq0 : fq){
	                 if(mja.equals(fq0)){
	                	 
	                	 String phasename0=getString(R.string.firstquarter);
	                	 TextView phasename = new TextView(this);
	                	 phasename.setTextSize(phasename_size);
	                     phasename.setTextColor(0xffffffff);
	                     phasename.setText(phasename0);
	                     phasename.setShadowLayer( 1, 1, 1, 0xff000000 );
	  					 phasename.setMaxWidth(cellWidth);
	                     phasename.setGravity(Gravity.CENTER);
	                     phasename.setLineSpacing(0, phasename_margin);
	                     relativeLayout.addView(phasename,param2);
	     		
	     		        img.setImageResource(images[7]);
	                	 
	                 }
	             }
	             //LQ
	             for(String lq0 : lq){
	                 if(mja.equals(lq0)){
	                	 
	                	 String phasename0=getString(R.string.lastquarter);
	                	 TextView phasename = new TextView(this);
	                	 phasename.setTextSize(phasename_size);
	                     phasename.setTextColor(0xffffffff);
	                     phasename.setText(phasename0);
	                     phasename.setShadowLayer( 1, 1, 1, 0xff000000 );
	  					 phasename.setMaxWidth(cellWidth);
	                     phasename.setGravity(Gravity.CENTER);
	                     phasename.setLineSpacing(0, phasename_margin);
	                     relativeLayout.addView(phasename,param2);
	     		
	     		        img.setImageResource(images[22]);
	                	 
	                 }
	             }
	            linearLayout.addView(relativeLayout);
	    		
	    		// Empty text view placed under the moon part; its text size sets the height of a
	    		// spacer line in each numbered cell.
	    		TextView phasename = new TextView(this);
	    		  phasename.setText("");
					if(isTabletMode()){
				       phasename.setTextSize(14);
					}else{
				       phasename.setTextSize(10);
					}
	            linearLayout.addView(phasename);
	            
				// Highlights only the cell whose day, month and year equal today's.
				if (!tmpDay.equals(BLANK) && Integer.parseInt(tmpDay) == day && year == year0 && month == month0) {
					linearLayout.setBackgroundDrawable(today_day_style);
				} else {
					linearLayout.setBackgroundDrawable(default_day_style);
				}
		        index++;
	        }
			row.addView(linearLayout);

			pos++;
		}
	}
	
	/**
	 * Draw header which contains "year", "month", "week day".
	 */
	private void drawHeader() {
		//set year and month
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added; the result indexes the month name arrays,
		// whose slot 0 is an empty string.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		String txt_year=getString(R.string.cl_year);
		String txt_month=getString(R.string.cl_month);
		String[] month_en = {"",getString(R.string.m1),getString(R.string.m2),getString(R.string.m3),
							getString(R.string.m4),getString(R.string.m5),getString(R.string.m6),
							getString(R.string.m7),getString(R.string.m8),getString(R.string.m9),
							getString(R.string.m10),getString(R.string.m11),getString(R.string.m12)};
		String[] month_ja = {"",getString(R.string.m1j),getString(R.string.m2j),getString(R.string.m3j),
				getString(R.string.m4j),getString(R.string.m5j),getString(R.string.m6j),
				getString(R.string.m7j),getString(R.string.m8j),getString(R.string.m9j),
				getString(R.string.m10j),getString(R.string.m11j),getString(R.string.m12j)};

		TextView calendarDateText = findViewById(R.id.calendar_date);
		
		// For month 3 the header reads the m3 name, the year with its cl_year suffix, then the m3j
		// name with its cl_month suffix.
		calendarDateText.setText(month_en[month] + " " + year + txt_year + " " + month_ja[month] + txt_month);
		// The header spans the screen and each weekday label spans one column, so the labels line
		// up with the day cells below.
		calendarDateText.setWidth(width);
        calendarDateText.setShadowLayer( 1, 1, 1, 0xff000000 );
		
		//set days of the week
		TextView monday_textview = findViewById(R.id.monday_label);
		monday_textview.setWidth(cellWidth);

		TextView tuesday_textview = findViewById(R.id.tuesday_label);
		tuesday_textview.setWidth(cellWidth);

		TextView wednesday_textview = findViewById(R.id.wednesday_label);
		wednesday_textview.setWidth(cellWidth);

		TextView thursday_textview = findViewById(R.id.thursday_label);
		thursday_textview.setWidth(cellWidth);

		TextView friday_textview = findViewById(R.id.friday_label);
		friday_textview.setWidth(cellWidth);

		TextView saturday_textview = findViewById(R.id.saturday_label);
		saturday_textview.setWidth(cellWidth);

		TextView sunday_textview = findViewById(R.id.sunday_label);
		sunday_textview.setWidth(cellWidth);
	}

	/**
	 * It becomes slid animation.
	 * 
	 * @param direction
	 */
	private void calendarSlide(int direction) {
		LinearLayout calendarFrame = findViewById(R.id.calendar_frame);
		// The frame is disabled while the slide runs; SlideAnimationListenerImpl.onAnimationEnd
		// enables it again.
		calendarFrame.setEnabled(false);
		if (direction == DIRECTION_NEXT) {
			calendarFrame.startAnimation(slideNextAnimation);
		} else {
			calendarFrame.startAnimation(slidePreviousAnimation);
		}
	}
	
	/**
	 * Turns a horizontal drag into a one-month step: the first move more than 20 px from the
	 * touch-down point changes the month, and isSlided blocks further steps until the next
	 * ACTION_DOWN.
	 */
	private class CalendarFlickListenerImpl implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isSlided = false;
				touchDownX = event.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				if (!isSlided) {
					float x = event.getX();

					// Example: touch-down at x = 300 and a move to x = 275 give 25 > 20, a left
					// flick, so the next month is shown.
					if ((touchDownX - x) > 20) {
						// left flick -> show next month
						calendar.add(Calendar.MONTH, 1);
						// The month is changed and the table redrawn before the animation starts,
						// so the new month is what slides into view.
						redraw();
						calendarSlide(DIRECTION_NEXT);
						isSlided = true;

					} else if ((x - touchDownX) > 20) {
						// right flick -> show previous month
						calendar.add(Calendar.MONTH, -1);
						redraw();
						calendarSlide(DIRECTION_PREVIOUS);
						isSlided = true;
					}
				}
				break;

			default:
				break;
			}
			// Returning true consumes ACTION_DOWN, which Android requires for this listener to
			// receive the move events that follow.
			return true;
		}
	}
	
	/**
	 * Only the end callback does work: it re-enables the frame that calendarSlide disabled.
	 */
	private class SlideAnimationListenerImpl implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			findViewById(R.id.calendar_frame).setEnabled(true);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
		/**
		 * Maps the moon's longitude minus the sun's, wrapped into 0 to 360 degrees, onto 30
		 * pictures. Where two bands overlap the later test wins, for example 44.8 matches both 3
		 * and 4 and returns 4; a value matching no test, such as 3 or 356, keeps 0. Examples: 90
		 * gives 7, 180 gives 14, 270 gives 22.
		 */
		private int getImageIndex(double mjd){
			int img_index=0;
			
			double ym = CalcLambda(mjd);
	     	double ys = CalcLambdaS(mjd);	
	     	double dy = ym - ys;
	     	// ym and ys each lie in 0 to 360, so dy lies between -360 and 360; adding 360 to a
	     	// negative value brings it into 0 to 360.
	     	if(dy < 0){
	             dy = 360+dy;
	         }
	         if(354.37 < dy && dy < 6.42){img_index=0;}
	         if(6.41 < dy && dy < 19.27){img_index=1;}
	         if(19.26 < dy && dy < 32.12){img_index=2;}
	         if(32.11 < dy && dy < 45){img_index=3;}
	         if(44.49 < dy && dy < 57.85){img_index=4;}
	         if(57.84 < dy && dy < 70.7){img_index=5;}
	         if(70.69 < dy && dy < 83.55){img_index=6;}
	         if(83.54 < dy && dy < 96.4){img_index=7;}
	         if(96.39 < dy && dy < 109.25){img_index=8;}
	         if(109.24 < dy && dy < 122.1){img_index=9;}
	         if(122.09 < dy && dy < 135){img_index=10;}
	         if(134.99 < dy && dy < 147.85){img_index=11;}
	         if(147.84 < dy && dy < 160.7){img_index=12;}
	         if(160.69 < dy && dy < 173.55){img_index=13;}
	         if(173.54 < dy && dy < 185.63){img_index=14;}
	         // From here the bands narrow to 11.25 degrees, so pictures 15 to 29 share the 168.75
	         // degrees from 185.63 to 354.38.
	         if(185.62 < dy && dy < 196.88){img_index=15;}
	         if(196.87 < dy && dy < 208.13){img_index=16;}
	         if(208.12 < dy && dy < 219.38){img_index=17;}
	         if(219.37 < dy && dy < 230.63){img_index=18;}
	         if(230.62 < dy && dy < 241.88){img_index=19;}
	         if(241.87 < dy && dy < 253.13){img_index=20;}
	         if(253.12 < dy && dy < 264.38){img_index=21;}
	         if(264.37 < dy && dy < 275.63){img_index=22;}
	         if(275.62 < dy && dy < 286.88){img_index=23;}
	         if(286.87 < dy && dy < 298.13){img_index=24;}
	         if(298.12 < dy && dy < 309.38){img_index=25;}
	         if(309.37 < dy && dy < 320.63){img_index=26;}
	         if(320.62 < dy && dy < 331.88){img_index=27;}
	         if(331.87 < dy && dy < 343.13){img_index=28;}
	         if(343.12 < dy && dy < 354.38){img_index=29;}

	         
			return img_index;
		}
		 /**
		  * Finds the new moon at or before mjd and no more than one mean lunation earlier. Each
		  * step moves mjdc by the remaining longitude difference divided by the mean daily gain of
		  * 12.1818 degrees; if the result falls outside that window it is shifted by one or two
		  * mean lunations and refined again.
		  */
		 private double CalcNewMoon(double mjd){
		     double dif=12.1818;   // daily change of the moon-sun longitude difference (degrees)
		     double rdif=29.552282913855095;   // average revolution day
		     double mjdc=mjd;
		     int i=1;
		     
		     for(i=1;i<15;i++){        // 14 times at most
		         double ym = CalcLambda(mjdc);
		         double ys = CalcLambdaS(mjdc);
		         double dy = ym - ys;
		         // stop once the moon's longitude agrees with the sun's
		         if(0 <= dy && dy <= 0.0001){
		             break;
		         }
		         if(-0.0001 <= dy && dy < 0){
		             break;
		         }
		         
		         // Example: dy = 24.36 degrees moves mjdc 2 days back; dy near 350 moves it about
		         // 28.7 days back.
		         mjdc = mjdc - dy / dif;
		         
		     }
		     
		     // geturei is how far the found event lies before mjd: negative means after mjd, above
		     // rdif means more than a mean lunation before it.
		     double geturei=mjd-mjdc;
		     if(geturei < 0 || geturei > rdif){  // if the calcuration mjd is out of range 
		         
		     if(geturei < 0){
		         mjdc = mjdc - rdif;
		         // More than a lunation after mjd needs a second step back.
		         if(geturei < -rdif){
		             mjdc = mjdc - rdif;
		         }
		    }else{
		         mjdc = mjdc + rdif;
		    }
		         // Re-Calcuration
		         for(i=1;i<30;i++){
		             double ym = CalcLambda(mjdc);
		             double ys = CalcLambdaS(mjdc);
		             double dy = ym - ys;
		             if(0 <= dy && dy <= 0.0001){
		                 break;
		             }
		             if(-0.0001 <= dy && dy < 0){
		                 break;
		             }
		             // dy below -300 is a wrapped angle, the moon being 360 + dy degrees past the
		             // sun; the step is shrunk by 1.2 there. Example: dy = -350 gives a forward
		             // step of 350 / 12.1818 / 1.2, about 23.9 days.
		             if(dy < -300){      // cross zero point near 360 and 0 
		                 mjdc = mjdc - dy / dif / 1.2;
		             }else{            // normal case
		                 mjdc = mjdc - dy / dif;
		             }
		         }
		     }
		   return mjdc;
		 }

		 /**
		  * Same search as CalcNewMoon with 180 degrees as the target difference; -180 is the same
		  * opposition seen through the wrap, so both signs end the search.
		  */
		 private double CalcFullMoon(double mjd){
		     double dif=12.1818;   // daily change of the moon-sun longitude difference (degrees)
		     double rdif=29.552282913855095;   // average revolution day
		     double mjdc=mjd;
		     double i=1;
		     
		     for(i=1;i<15;i=i+1){        // 14 times at most
		         double ym = CalcLambda(mjdc);
		         double ys = CalcLambdaS(mjdc);
		         double dy = ym - ys;
		         // stop once the moon is opposite the sun
		         if(180.0 <= dy && dy <= 180.0001){
		             break;
		         }
		         if(179.9999 <= dy && dy < 180.0){
		             break;
		         }
		         if(-180.0001 <= dy && dy <= -180.0){
		             break;
		         }
		         if(-180.0 < dy && dy <= -179.9999){
		             break;
		         }
		         // Days to move so the difference reaches 180, folded by one mean lunation into
		         // about -29 to +30. Example: dy = -300, the moon 60 degrees past the sun, gives
		         // -39.40, below -29, so 29.55 is added and mjdc moves 9.85 days forward.
		         double difmjd = (dy-180.0) / dif;
		         // diffence to be forwarded at this time
		         if(difmjd < -29) difmjd = difmjd + rdif;
		         if(30 < difmjd) difmjd = difmjd - rdif;
		         
		         mjdc = mjdc - difmjd;
		         
		     }
		     
		     // Same window rule as CalcNewMoon: the result must lie at or before mjd and within
		     // rdif days of it.
		     double geturei=mjd-mjdc;
		     if(geturei < 0 || geturei > rdif){  // if the calcuration mjd is out of range 
		         
		     if(geturei < 0){
		         mjdc = mjdc - rdif;
		         if(geturei < -rdif){
		             mjdc = mjdc - rdif;
		         }
		    }else{
		         mjdc = mjdc + rdif;
		    }
		         // Re-Calcuration
		         for(i=1;i<30;i=i+1){
		             double ym = CalcLambda(mjdc);
		             double ys = CalcLambdaS(mjdc);
		             double dy = ym - ys;
		    	     if(180.0 <= dy && dy <= 180.0001){
		    	    	 break;
			         }
			         if(179.9999 <= dy && dy < 180.0){
			             break;
			         }
			         if(-180.0001 <= dy && dy <= -180.0){
			             break;
			         }
			         if(-180.0 < dy && dy <= -179.9999){
			             break;
			         }
		             double difmjd = (dy-180.0) / dif;
				     if(difmjd < -29) difmjd = difmjd + rdif;
				     if(30 < difmjd) difmjd = difmjd - rdif;
				     
				     mjdc = mjdc - difmjd;
		         
		         }
		     }
		   return mjdc;
		 }

		 /**
		  * Same search as CalcFullMoon with 90 degrees as the target difference; the result
		  * likewise lies at or before mjd within one mean lunation.
		  */
		 private double CalcFirstQuarter(double mjd){
		     double dif=12.1818;   // daily change of the moon-sun longitude difference (degrees)
		     double rdif=29.552282913855095;   // average revolution day
		     double mjdc=mjd;
		     double i=1;
		     
		     for(i=1;i<15;i=i+1){        // 14 times at most
		         double ym = CalcLambda(mjdc);
		         double ys = CalcLambdaS(mjdc);
		         double dy = ym - ys;
		         // stop once the moon is 90 degrees ahead of the sun
		         if(90.0 <= dy && dy <= 90.0001){
		             break;
		         }
		         if(89.9999 <= dy && dy < 90.0){
		             break;
		         }
		         if(-90.0001 <= dy && dy <= -90.0){
		             break;
		         }
		         if(-90.0 < dy && dy <= -89.9999){
		             break;
		         }
		         // Example: dy = 60 gives (60 - 90) / 12.1818 = -2.46, so mjdc moves 2.46 days
		         // forward.
		         double difmjd = (dy-90.0) / dif;
		         // diffence to be forwarded at this time
		         if(difmjd < -29) difmjd = difmjd + rdif;
		         if(30 < difmjd) difmjd = difmjd - rdif;
		         
		         mjdc = mjdc - difmjd;
		         
		     }
		     
		     double geturei=mjd-mjdc;
		     if(geturei < 0 || geturei > rdif){  // if the calcuration mjd is out of range 
		         
		     if(geturei < 0){
		         mjdc = mjdc - rdif;
		         if(geturei < -rdif){
		             mjdc = mjdc - rdif;
		         }
		    }else{
		         mjdc = mjdc + rdif;
		    }
		         // Re-Calcuration
		         for(i=1;i<30;i=i+1){
		             double ym = CalcLambda(mjdc);
		             double ys = CalcLambdaS(mjdc);
		             double dy = ym - ys;
		             if(90.0 <= dy && dy <= 90.0001){
		    	    	 break;
			         }
			         if(89.9999 <= dy && dy < 90.0){
			             break;
			         }
			         if(-90.0001 <= dy && dy <= -90.0){
			             break;
			         }
			         if(-90.0 < dy && dy <= -89.9999){
			             break;
			         }
		             double difmjd = (dy-90.0) / dif;
				     if(difmjd < -29) difmjd = difmjd + rdif;
				     if(30 < difmjd) difmjd = difmjd - rdif;
				     
				     mjdc = mjdc - difmjd;
		         
				     
		         }
		     }
		   return mjdc;
		 }

		 /**
		  * Same search as CalcFullMoon with 270 degrees as the target difference and the same
		  * window rule.
		  */
		 private double CalcLastQuarter(double mjd){
		     double dif=12.1818;   // daily change of the moon-sun longitude difference (degrees)
		     double rdif=29.552282913855095;   // average revolution day
		     double mjdc=mjd;
		     double i=1;
		     
		     for(i=1;i<15;i=i+1){        // 14 times at most
		         double ym = CalcLambda(mjdc);
		         double ys = CalcLambdaS(mjdc);
		         double dy = ym - ys;
		         // stop once the moon is 270 degrees ahead of the sun
		         if(270.0 <= dy && dy <= 270.0001){
		             break;
		         }
		         if(269.9999 <= dy && dy < 270.0){
		             break;
		         }
		         if(-270.0001 <= dy && dy <= -270.0){
		             break;
		         }
		         if(-270.0 < dy && dy <= -269.9999){
		             break;
		         }
		         // Example: dy = 300 gives 30 / 12.1818, 2.46 days back; dy = 10 gives -21.34,
		         // inside the fold limits, so mjdc moves 21.34 days forward.
		         double difmjd = (dy-270.0) / dif;
		         // diffence to be forwarded at this time
		         if(difmjd < -29) difmjd = difmjd + rdif;
		         if(30 < difmjd) difmjd = difmjd - rdif;
		         
		         mjdc = mjdc - difmjd;
		         
		     }
		     
		     double geturei=mjd-mjdc;
		     if(geturei < 0 || geturei > rdif){  // if the calcuration mjd is out of range 
		         
		     if(geturei < 0){
		         mjdc = mjdc - rdif;
		         if(geturei < -rdif){
		             mjdc = mjdc - rdif;
		         }
		    }else{
		         mjdc = mjdc + rdif;
		    }
		         // Re-Calcuration
		         for(i=1;i<30;i=i+1){
		             double ym = CalcLambda(mjdc);
		             double ys = CalcLambdaS(mjdc);
		             double dy = ym - ys;
		             if(270.0 <= dy && dy <= 270.0001){
		    	    	 break;
			         }
			         if(269.9999 <= dy && dy < 270.0){
			             break;
			         }
			         if(-270.0001 <= dy && dy <= -270.0){
			             break;
			         }
			         if(-270.0 < dy && dy <= -269.9999){
			             break;
			         }
			         
		             double difmjd = (dy-270.0) / dif;
				     if(difmjd < -29) difmjd = difmjd + rdif;
				     if(30 < difmjd) difmjd = difmjd - rdif;
				     
				     mjdc = mjdc - difmjd;
		         
		         }
		     }
		   return mjdc;
		 }

		 /**
		  * Ecliptic longitude of the moon in degrees (0 to 360) for the given MJD.
		  */
		 private double CalcLambda(double mjdc){
		     double   PI=3.14159265358979;
		     double   RAD =180.0/PI;
		     double   DEG =1.0/RAD;
		     // dt is a small correction computed in seconds and divided by 86400 to give days; it
		     // grows with the years counted from MJD 51544.5.
		     double   dt=(((mjdc-51544.5)/365.2425+64)/86400);
		     // T counts Julian centuries of 36525 days from MJD 51544.5.
		     double   T    =(mjdc-51544.5+dt)/36525.0;
		
		     // The mean longitude grows about 481268 degrees per century, about 13.18 per day; the
		     // cosine terms below add periodic corrections, largest first, with degree arguments
		     // turned into radians by DEG.
		     double y=(    (218.3166)+                                                                   
		           (     481267.8811)*T                                                                    
		          -(           0.0015)*T*T                    );                                       
		    y=y+(         +  (  6.2888) * Math.cos( (477198.868 * T + 44.963 ) * DEG ) );   
		    y=y+(         +  (  1.2740) * Math.cos( (413335.350 * T + 10.740 ) * DEG ) );  
		    y=y+(         +  (  0.6583) * Math.cos( (890534.220 * T + 145.70 ) * DEG ) );  
		    y=y+(         +  (  0.2136) * Math.cos( (954397.740 * T + 179.93 ) * DEG ) );  
		    y=y+(         +  (  0.1851) * Math.cos( ( 35999.050 * T + 87.530 ) * DEG ) );  
		    y=y+(         +  (  0.1144) * Math.cos( (966404.000 * T + 276.50 ) * DEG ) );  
		    y=y+(         +  (  0.0588) * Math.cos( ( 63863.500 * T + 124.20 ) * DEG ) );  
		    y=y+(         +  (  0.0571) * Math.cos( (377336.300 * T + 13.200 ) * DEG ) );  
		    y=y+(         +  (  0.0533) * Math.cos( (1367733.10 * T + 280.70 ) * DEG ) );  
		    y=y+(         +  (  0.0458) * Math.cos( (854535.200 * T + 148.20 ) * DEG ) );  
		    y=y+(         +  (  0.0409) * Math.cos( (441199.800 * T + 47.400 ) * DEG ) );  
		    y=y+(         +  (  0.0347) * Math.cos( (445267.100 * T + 27.900 ) * DEG ) );  
		    y=y+(         +  (  0.0304) * Math.cos( (513197.900 * T + 222.50 ) * DEG ) );  
		    y=y+(         +  (  0.0154) * Math.cos( ( 75870.000 * T + 41.000 ) * DEG ) );  
		    y=y+(         +  (  0.0125) * Math.cos( (1443603.00 * T + 52.000 ) * DEG ) );  
		    y=y+(         +  (  0.0110) * Math.cos( ( 489205.000 * T + 142.00 ) * DEG ) );  
		    y=y+(         +  (  0.0107) * Math.cos( (1303870.00 * T + 246.00 ) * DEG ) );  
		    y=y+(         +  (  0.0100) * Math.cos( (1431597.00 * T + 315.00 ) * DEG ) );  
		    y=y+(         +  (  0.0085) * Math.cos( ( 826671.000 * T + 111.00 ) * DEG ) );  
		    y=y+(         +  (  0.0079) * Math.cos( ( 449334.000 * T + 188.00 ) * DEG ) );  
		    y=y+(         +  (  0.0068) * Math.cos( ( 926533.000 * T + 323.00 ) * DEG ) );  
		    y=y+(         +  (  0.0052) * Math.cos( ( 31932.0000 * T + 107.00 ) * DEG ) );  
		    y=y+(         +  (  0.0050) * Math.cos( ( 481266.000 * T + 205.00 ) * DEG ) );  
		    y=y+(         +  (  0.0040) * Math.cos( (1331734.00 * T + 283.00 ) * DEG ) );  
		    y=y+(         +  (  0.0040) * Math.cos( (1844932.00 * T + 56.000 ) * DEG ) );  
		    y=y+(         +  (  0.0040) * Math.cos( ( 133.0000 * T + 29.000 ) * DEG ) );  
		    y=y+(         +  (  0.0038) * Math.cos( (1781068.00 * T + 21.000 ) * DEG ) );  
		    y=y+(         +  (  0.0037) * Math.cos( ( 541062.000 * T + 259.00 ) * DEG ) );  
		    y=y+(         +  (  0.0028) * Math.cos( ( 1934.00000 * T + 145.00 ) * DEG ) );  
		    y=y+(         +  (  0.0027) * Math.cos( ( 918399.000 * T + 182.00 ) * DEG ) );  
		    y=y+(         +  (  0.0026) * Math.cos( (1379739.00 * T + 17.000 ) * DEG ) );  
		    y=y+(         +  (  0.0024) * Math.cos( ( 99863.0000 * T + 122.00 ) * DEG ) );  
		    y=y+(         +  (  0.0023) * Math.cos( ( 922466.000 * T + 163.00 ) * DEG ) );  
		    y=y+(         +  (  0.0022) * Math.cos( ( 818536.000 * T + 151.00 ) * DEG ) );  
		    y=y+(         +  (  0.0021) * Math.cos( ( 990397.000 * T + 357.00 ) * DEG ) );  
		    y=y+(         +  (  0.0021) * Math.cos( ( 71998.0000 * T + 85.000 ) * DEG ) );  
		    y=y+(         +  (  0.0021) * Math.cos( ( 341337.000 * T + 16.000 ) * DEG ) );  
		    y=y+(         +  (  0.0018) * Math.cos( ( 401329.000 * T + 274.00 ) * DEG ) );  
		    y=y+(         +  (  0.0016) * Math.cos( (1856938.00 * T + 152.00 ) * DEG ) );  
		    y=y+(         +  (  0.0012) * Math.cos( (1267871.00 * T + 249.00 ) * DEG ) );  
		    y=y+(         +  (  0.0011) * Math.cos( (1920802.00 * T + 186.00 ) * DEG ) );  
		    y=y+(         +  (  0.0009) * Math.cos( (  858602.00 * T + 129.00 ) * DEG ) );  
		    y=y+(         +  (  0.0008) * Math.cos( (1403732.00 * T + 98.000 ) * DEG ) );  
		    y=y+(         +  (  0.0007) * Math.cos( ( 790672.000 * T + 114.00 ) * DEG ) );  
		    y=y+(         +  (  0.0007) * Math.cos( ( 405201.000 * T + 50.000 ) * DEG ) );  
		    y=y+(         +  (  0.0007) * Math.cos( ( 485333.000 * T + 186.00 ) * DEG ) );  
		    y=y+(         +  (  0.0007) * Math.cos( ( 27864.0000 * T + 127.00 ) * DEG ) );  
		    y=y+(         +  (  0.0006) * Math.cos( ( 111869.000 * T + 38.000 ) * DEG ) );  
		    y=y+(         +  (  0.0006) * Math.cos( (2258267.00 * T + 156.00 ) * DEG ) );  
		    y=y+(         +  (  0.0005) * Math.cos( (1908795.00 * T + 90.000 ) * DEG ) );  
		    y=y+(         +  (  0.0005) * Math.cos( (1745069.00 * T + 24.000 ) * DEG ) );  
		    y=y+(         +  (  0.0005) * Math.cos( ( 509131.000 * T + 242.00 ) * DEG ) );  
		    y=y+(         +  (  0.0004) * Math.cos( ( 39871.0000 * T + 223.00 ) * DEG ) );
		    y=y+(         +  (  0.0004) * Math.cos( ( 12006.0000 * T + 187.00 ) * DEG ) );  
		    // Java's % keeps the sign of y, so a negative remainder is lifted by 360 into 0 to
		    // 360.
		    y = y % 360.;                                                                    
		     if(y<0){
		    	 y=360.+y;
		     }
		    
		    return y;
		 }


		 /**
		  * Ecliptic longitude of the sun in degrees (0 to 360) for the given MJD.
		  */
		 private double CalcLambdaS(double mjd){
		     double PI =3.14159265358979;
		     double RAD=180.0/PI;
		     double DEG=1.0/RAD;
		     double dt=(((mjd-51544.5)/365.2425+64)/86400);
		     // Ts counts Julian years of 365.25 days from MJD 51544.5, so the mean term advances
		     // about 360.008 degrees per year.
		     double Ts=(mjd - 51544.5 + dt)/ 365.25;
		     double ys=280.4603  + 360.00769*Ts;
		     // Periodic corrections in sine form, coefficients in degrees, the largest term's
		     // amplitude drifting slowly with Ts.
		     ys=ys+(+( +1.91460 -  0.00005*Ts) * Math.sin((359.991*Ts + 357.538) * DEG ));
		     ys=ys+(+(               0.02000) * Math.sin((719.981*Ts + 355.050) * DEG ));
		     ys=ys+(+(0.00480                ) * Math.sin(( 19.341*Ts + 234.950) * DEG ));
		     ys=ys+(+(0.00200                ) * Math.sin((329.640*Ts + 247.100) * DEG ));
		     ys=ys+(+(0.00180                ) * Math.sin((4452.67*Ts + 297.800) * DEG ));
		     ys=ys+(+(0.00180                ) * Math.sin((  0.20*Ts + 251.300) * DEG ));
		     ys=ys+(+(0.00150                ) * Math.sin(( 450.37*Ts + 343.200) * DEG ));
		     ys=ys+(+(0.00130                ) * Math.sin((225.180*Ts + 81.4000) * DEG ));
		     ys=ys+(+(0.00080                ) * Math.sin((659.290*Ts + 132.500) * DEG ));
		     ys=ys+(+(0.00070                ) * Math.sin(( 90.380*Ts + 153.300) * DEG ));
		     ys=ys+(+(0.00070                ) * Math.sin(( 30.350*Ts + 206.800) * DEG ));
		     ys=ys+(+(0.00060                ) * Math.sin((337.180*Ts + 29.8000) * DEG ));
		     ys=ys+(+(0.00050                ) * Math.sin((  1.50*Ts + 207.400) * DEG ));
		     ys=ys+(+(0.00050                ) * Math.sin(( 22.810*Ts + 291.200) * DEG ));
		     ys=ys+(+(0.00040                ) * Math.sin((315.560*Ts + 234.900) * DEG ));
		     ys=ys+(+(0.00040                ) * Math.sin((299.300*Ts + 157.300) * DEG ));
		     ys=ys+(+(0.00040                ) * Math.sin((720.020*Ts + 21.1000) * DEG ));
		     ys=ys+(+(0.00030                ) * Math.sin((1079.97*Ts + 352.500) * DEG ));
		     ys=ys+(+(0.00030                ) * Math.sin(( 44.430*Ts + 329.700) * DEG ));
		     // Same wrapping as CalcLambda, needed because the remainder of a negative value is
		     // negative in Java.
		     ys =ys % 360;                                                                                               
		     if(ys<0){
		         ys=360 + ys;
		     }
		     
		    return ys;
		 }

		 /**
		  * Modified Julian Day of the given date.
		  */
		 private double Calcmjd(int yy,int mm,int dd){
		     // January and February count as months 13 and 14 of the previous year, so any leap
		     // day falls at the end of the counted year; for mm = 1 the month term is floor(30.59
		     // * 11) = 336.
		     int y=yy;
		     int m=mm;
		     if(m<=2){
		         y=y-1;
		         m=m+12;
		     }
		     // y / 400 and y / 100 are int divisions, truncated before Math.floor sees them; for y
		     // = 1999 they give 4 and 19.
		     return Math.floor( 365.25 * y )
		        + Math.floor(   y /400 )
		        - Math.floor(   y /100 )
		        + Math.floor( 30.59 * ( m - 2 ) )
		        + dd - 678912;
		 }

		 /**
		  * Converts a Modified Julian Day into {year, month, day}.
		  */
		 private double [] mjd2date(double mjd){
		     // Adds 2400000.5 to reach the Julian Date and another 0.5 before flooring, because
		     // Julian Dates start at noon; MJD 51544.0 and 51544.8 both give ijd 2451545.
		     double jd=mjd+2400000.5 +0.5;
		     double ijd=Math.floor(jd);
		     
		     // Julian-day-to-Gregorian conversion. Example: ijd 2451545 gives a = 15, b = 2453082,
		     // c = 6715, d = 2452653, e = 14, hence year 1999, month 13 and day 429 - 428 = 1
		     // before the wrap below.
		     double a=Math.floor( ( ijd - 1867216.25 ) / 36524.25 );
		     double b= 1 + ijd + a - Math.floor( a / 4 ) + 1524;
		     double c=  Math.floor( ( b -122.1 ) / 365.25 );
		     double d=  Math.floor( 365.25 * c );
		     double e=  Math.floor( ( b - d) / 30.6001 );
		     double YEAR_c  = c - 4716;
		     double MONTH_c = e - 1;
		     double DAY_c   = b - d - Math.floor( 30.6001 * e );
		     
		     // MONTH_c comes out from 3 to 14; 13 and 14 are January and February of the following
		     // year, so they become 1 and 2 and the year goes up by one.
		     if(MONTH_c > 12) {
		         MONTH_c = MONTH_c - 12;
		         YEAR_c = YEAR_c + 1;
		     }
		     double [] m = new double[3];
		     m[0]=YEAR_c;
		     m[1]=MONTH_c;
		     m[2]=DAY_c;
		     return m;
		 }
		 
		 @Override
		 public boolean onCreateOptionsMenu(Menu menu) {
			 // Item ids match the MENU_ constants tested in onOptionsItemSelected, each with a
			 // standard platform icon.
			 menu.add(0, MENU_SETTING, 0, R.string.menu_setting)
			 .setIcon(android.R.drawable.ic_menu_preferences);
			 menu.add(0, MENU_SETDATE, 0, R.string.menu_setdate)
			 .setIcon(android.R.drawable.ic_menu_month);
			 menu.add(0, MENU_SETTODAY, 0, R.string.menu_settoday)
			 .setIcon(android.R.drawable.ic_menu_today);
			 return true;
		 }
		 
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
			 switch (item.getItemId()) {
			 case MENU_SETTING:
			     Intent intent = new Intent(this, MyPrefActivity.class);
			     // Request code 123 tags this launch; drawBody reads the hemisphere preference on
			     // each draw, so a change shows after the next redraw.
			     startActivityForResult(intent, 123);
				return true;
			 case MENU_SETDATE:
				 int mYear = year;
			     // DatePickerDialog months are 0-based, while the static month runs 1 to 12.
			     int mMonth = month-1;
			     int mDay = day;
			     // Date picker dialog, initialized to the displayed date.
			     
			        DatePickerDialog.OnDateSetListener mDateSetListener =
			            new DatePickerDialog.OnDateSetListener() {
			                public void onDateSet(DatePicker view, int year, 
			                                      int monthOfYear, int dayOfMonth) {
			                	// The parameter year shadows the static field. All three fields
			                	// are set before redraw reads the calendar, and redraw's
			                	// drawHeader then writes the static year, month and day afresh.
			                	calendar.set(Calendar.YEAR,year);
			                	calendar.set(Calendar.MONTH,monthOfYear);
			                	calendar.set(Calendar.DATE,dayOfMonth);
			                	redraw();
			                }
			            };
			        DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				    
			     
				    dialog.show();
				return true;
			 case MENU_SETTODAY:
			     // Copies only year, month and date of the current moment; the shown calendar's
			     // time of day is kept, and drawBody does not use it.
			     Calendar cal = Calendar.getInstance();
			     int mYear0 = cal.get(Calendar.YEAR);
			     int mMonth0 = cal.get(Calendar.MONTH);
			     int mDay0 = cal.get(Calendar.DATE);
			     
			     	//setting current date 
			     	calendar.set(Calendar.YEAR,mYear0);
			     	calendar.set(Calendar.MONTH,mMonth0);
			     	calendar.set(Calendar.DATE,mDay0);
                	redraw();
   		        return true;
			 }
			 // Unhandled item ids return false, leaving the framework to process them.
			 return false;
		 }
		 
		 private boolean isTabletMode(){
			 // The value comes from the is_tablet boolean resource, so configuration-specific
			 // resource folders decide it per device.
			 return getResources().getBoolean(R.bool.is_tablet);
		 }
}
