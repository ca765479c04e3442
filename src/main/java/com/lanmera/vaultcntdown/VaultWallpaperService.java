/*
 * Runs a live wallpaper that counts down to a fixed moment, showing months, days, hours, minutes
 * and seconds under a chosen caption and tint. The engine inflates a layout off-screen, sizes it
 * to the display, and redraws it onto the wallpaper surface every 125 ms while visible. A
 * one-second timer writes the remaining time into the layout's text views, which live in service
 * fields shared with the engine. The timer also flags when the moment has passed, so the caption
 * switches to its ending text. Colour and caption codes are re-read from shared preferences before
 * each frame.
 */
package com.lanmera.vaultcntdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VaultWallpaperService extends WallpaperService 
{
    /**
     * Shared by the engine and the timer; each engine constructor reassigns the views and the
     * size.
     */
    private int color;
    private Point size;
    private TextView months, days, hours, minutes, seconds, seal;
    private View v;
    private String text = "", endText = "";
    
    @Override
    public Engine onCreateEngine() 
    {
        return new MyWallpaperEngine();
    }

    private class MyWallpaperEngine extends Engine 
    {
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() 
        {
            @Override
            public void run() 
            {
                draw();
            }
        };
        private boolean visible = true;
        private MyCount countdown;
        private int width;
        private int height;
        
        public MyWallpaperEngine()
        {
            text = "";
            setTextAndColor();
            PreferenceManager.getDefaultSharedPreferences(VaultWallpaperService.this);
            // The post is queued on this thread's looper, so draw first runs after the constructor
            // has finished and v exists.
            handler.post(drawRunner);
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            // The layout is never attached to a window, so it is measured and laid out by hand
            // below at the full display size before draw can render it onto the canvas.
            v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wallpaper_layout, null); 
            overrideFonts(VaultWallpaperService.this, v);
            TextView sealView = v.findViewById(R.id.seal);
            sealView.setText(text);
            ImageView logo = v.findViewById(R.id.logo);
            logo.setColorFilter(color);
            setColor(VaultWallpaperService.this, v);
            int measureWidth = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY);
            v.measure(measureWidth, measuredHeight);
            v.layout(0, 0, size.x, size.y);
            // These lookups must come before the timer starts, because onTick writes straight into
            // these fields.
            months = v.findViewById(R.id.months);
            days = v.findViewById(R.id.days);
            hours = v.findViewById(R.id.hours);
            minutes = v.findViewById(R.id.minutes);
            seconds = v.findViewById(R.id.seconds);
            seal = v.findViewById(R.id.seal);
            countdown=new MyCount(1000);
            countdown.start();
        }
        
        private void setTextAndColor()
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VaultWallpaperService.this);
            // Missing keys default to green and the first caption. An unknown colour code falls
            // through to amber, while an unknown text code leaves the previous caption in place,
            // and "bl" blanks both.
            String col = sp.getString("color", "g");
            if(col.equals("g"))
            {
                color = getResources().getColor(R.color.green);
            }
            else if(col.equals("b"))
            {
                color = getResources().getColor(R.color.blue);
            }
            else if(col.equals("r"))
            {
                color = getResources().getColor(R.color.red);
            }
            else if(col.equals("gt"))
            {
                color = getResources().getColor(R.color.green_tint);
            }
            else if(col.equals("ot"))
            {
                color = getResources().getColor(R.color.orange_tint);
            }
            else if(col.equals("w"))
            {
                color = getResources().getColor(R.color.white);
            }
            else
            {
                color = getResources().getColor(R.color.amber);
            }
            
            String tex = sp.getString("text", "vs");
            if(tex.equals("vs"))
            {
                text = "Vault 111 seals in";
                endText = "The vault has been sealed";
            }
            else if(tex.equals("vo"))
            {
                text = "Vault 111 opens in";
                endText = "The vault has been opened";
            }
            else if(tex.equals("na"))
            {
                text = "Nuclear apocalypse in";
                endText = "The world has ended";
            }
            else if(tex.equals("bf"))
            {
                text = "Bombs fall in";
                endText = "The bombs fell";
            }
            else if(tex.equals("f4"))
            {
                text = "Fallout 4 launches in";
                endText = "Fallout 4 has launched";
            }
            else if(tex.equals("nd"))
            {
                text = "Until nuclear detonation";
                endText = "Detonated";
            }
            else if(tex.equals("bl"))
            {
                text = "";
                endText = "";
            }
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) 
        {
            this.visible = visible;
            // Showing restarts the frame loop at once; hiding removes the queued frame, and draw
            // will not re-post because visible is now false.
            if(visible) 
            {
                handler.post(drawRunner);
            } 
            else 
            {
                handler.removeCallbacks(drawRunner);
            }
            setTextAndColor();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) 
        {
            super.onSurfaceDestroyed(holder);
            this.visible = false;
            setTextAndColor();
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onDestroy() 
        {
            super.onDestroy();
            // Stops onTick, which would otherwise keep writing into views for a destroyed engine.
            countdown.cancel();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
            this.width = width;
            this.height = height;
            setTextAndColor();
            super.onSurfaceChanged(holder, format, width, height);
        }

        /**
         * Each frame reapplies colour and the text that matches the countdown's state, then posts
         * itself again only while visible, so a hidden wallpaper stops redrawing.
         */
        private void draw() 
        {
            setTextAndColor();
            ((ImageView)v.findViewById(R.id.logo)).setColorFilter(color);
            ((TextView)v.findViewById(R.id.seal)).setText(countdown.finished ? endText : text);
            setColor(VaultWallpaperService.this, v);
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try 
            {
                // lockCanvas can return null when the surface is not ready; then this frame is
                // skipped, and only a canvas that was locked is posted back.
                canvas = holder.lockCanvas();
                if(canvas != null) 
                {
                    v.draw(canvas);
                }
            } finally 
            {
                if(canvas != null) 
                {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Clearing first keeps a single pending frame even when onVisibilityChanged has also
            // posted one, giving eight frames a second.
            handler.removeCallbacks(drawRunner);
            if(visible) 
            {
                handler.postDelayed(drawRunner, 125);
            }
        }
        
        /**
         * Walks the view tree depth-first and gives each text view the bundled font, loading the
         * asset once per view. An exception in one view is caught in that view's own call, so its
         * siblings are still processed.
         */
        private void overrideFonts(final Context context, final View v) 
        {
            try 
            {
                if(v instanceof ViewGroup) 
                {
                    ViewGroup vg = (ViewGroup)v;
                    for(int i = 0; i < vg.getChildCount(); i++) 
                    {
                        View child = vg.getChildAt(i);
                        overrideFonts(context, child);
                    }
                } 
                else if(v instanceof TextView) 
                {
                    ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "BebasNeue.ttf"));
                }
            } 
            catch(Exception e) { }
        }
        
        /**
         * Same walk as overrideFonts, but applies the current colour to every text view; draw
         * calls it each frame, so a new colour preference shows up without recreating the engine.
         */
        private void setColor(final Context context, final View v) 
        {
            try 
            {
                if(v instanceof ViewGroup) 
                {
                    ViewGroup vg = (ViewGroup)v;
                    for(int i = 0; i < vg.getChildCount(); i++) 
                    {
                        View child = vg.getChildAt(i);
                        setColor(context, child);
                    }
                } 
                else if(v instanceof TextView) 
                {
                    ((TextView) v).setTextColor(color);
                }
            } 
            catch(Exception e) { }
        }
    }

    /**
     * Fires once a second and owns the finished flag that draw reads to choose between the running
     * and ending captions.
     */
    public class MyCount extends CountDownTimer
    {
        private boolean finished = false;
        
        /**
         * The total length of about 2.89e12 ms, roughly 91 years, keeps onTick running for the
         * engine's lifetime.
         */
        public MyCount(long interval)
        {
            // Very long total duration so the timer keeps ticking indefinitely
            super(2894227200000L, interval);
        }
        
        @Override
        public void onFinish() 
        {
            
        }

        @Override
        public void onTick(long millisUntilFinished) 
        {
            Calendar calendar = new GregorianCalendar();
            TimeZone timeZone = calendar.getTimeZone();
            // Subtracting the raw offset, which leaves out daylight saving, moves the deadline so
            // it is reached when the device's standard local time shows the clock time the
            // constant has in UTC. At an offset of plus one hour, diff reaches zero one hour
            // earlier in absolute time.
            int gmtOffset = timeZone.getRawOffset();
            long vault = 1447113600000L; //Tue, 10 Nov 2015 00:00:00 GMT
            long diff = (vault - System.currentTimeMillis() - gmtOffset);
            
            // Crossing below zero zeroes every field and shows the ending caption once. If the
            // clock later moves back before the deadline, the next branch restores the running
            // caption. A diff of exactly zero changes neither flag.
            if(diff < 0 && !finished)
            {
                months.setText("00");
                days.setText("00");
                hours.setText("00");
                minutes.setText("00");
                seconds.setText("00");
                seal.setText(endText);
                finished = true;
            }
            
            if(diff > 0 && finished)
            {
                seal.setText(text);
                finished = false;
            }
            
            if(!finished)
            {
                // For example, diff = 3,723,000 ms gives 3 seconds, 2 minutes and 1 hour.
                long s = diff / 1000 % 60;
                long mi = diff / (60 * 1000) % 60;
                long h = diff / (60 * 60 * 1000) % 24;
                // The remainder is read as a date from the epoch in UTC, so no zone shifts it and the
                // zero-based month and the day of month minus one give whole elapsed months and days.
                Date dt = new Date(diff);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(dt);
                // For example, 40 days and 3 hours after the epoch falls on the tenth day of the
                // second month, so month is 1 and d is 9, shown as 01 and 09. Months count by
                // calendar lengths starting from January.
                int month = cal.get(Calendar.MONTH);
                int d = cal.get(Calendar.DAY_OF_MONTH); d--;

                // Only single digits are padded; the values here are never negative, because a
                // negative diff has already set finished.
                String monthstr = month < 10 ? "0" + month:"" + month;
                String daystr = d < 10 ? "0" + d:"" + d;
                String hourstr = h < 10 ? "0" + h:"" + h;
                String minutestr = mi < 10 ? "0" + mi:"" + mi;
                String secondstr = s < 10 ? "0" + s:"" + s;

                months.setText(monthstr);
                days.setText(daystr);
                hours.setText(hourstr);
                minutes.setText(minutestr);
                seconds.setText(secondstr);
            }
        }
    }
}
